/*
 * A single-method interface, so a lambda can take the fetched token.
 */
package com.renlevo.plugins;

/**
 * Receives the bearer token that getBearerToken fetched, or "" when it could not be had.
 */
public interface Callback {
    void get(String bearer);
}
