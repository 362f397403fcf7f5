/*
 * Reads the script named by the session system property, trims each line, skips blanks and #
 * comments, then drives one AppHost with it. !extra lines collect launch extras until the first
 * other line builds the host from them and prints its page. Other ! lines go to event, which maps
 * each to a host method. Any other line calls the named action with the rest of the line as its
 * JSON argument array, and prints the page when the call changed it.
 */
import com.renlevo.plugins.AppHost;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays a session script of page calls and device events against the app, as
 * `mvn -q test -Dtest=Session -Dsession=example/session.txt` (the script format is in README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Session {
    /**
     * Kept in script order; a repeated !extra name overwrites its earlier value.
     */
    private final Map<String, String> extras = new LinkedHashMap<>();
    private AppHost host;

    @Test
    public void play() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session", "example/session.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splits at the first space only, so JSON arguments keep their own spaces:
            // requestIntegrity [42, "n-1"] gives the action and the array [42, "n-1"].
            String[] word = line.split(" ", 2);
            String rest = word.length > 1 ? word[1] : "";
            if (word[0].equals("!extra")) {
                String[] extra = rest.split(" ", 2);
                extras.put(extra[0], extra.length > 1 ? extra[1] : "");
                continue;
            }
            // Built on the first line that is not an extra, so every earlier !extra line reaches
            // the launch intent.
            if (host == null) {
                host = new AppHost(extras);
                System.out.println("page: " + host.url());
            }
            if (word[0].startsWith("!")) {
                event(word[0], rest, rest.split(" "));
            } else {
                String before = host.url();
                host.call(word[0], rest.isEmpty() ? null : rest, true);
                if (host.url() != null && !host.url().equals(before)) {
                    System.out.println("page: " + host.url());
                }
            }
        }
    }

    /**
     * Numbers are parsed here without checks, so a malformed one throws and ends the run. !battery
     * needs level, scale and status, and !answer needs one result per requested permission.
     */
    private void event(String name, String rest, String[] args) {
        switch (name) {
            case "!battery": host.battery(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2])); break;
            case "!keyboard": host.keyboard(rest); break;
            case "!grant": host.grant(rest); break;
            case "!answer": host.answer(java.util.Arrays.stream(args).mapToInt(Integer::parseInt).toArray()); break;
            case "!lockstate": host.lockState(Integer.parseInt(rest)); break;
            case "!audiomode": host.audio().setMode(Integer.parseInt(rest)); break;
            case "!owner": host.owner(); break;
            case "!device": host.device(rest); break;
            case "!install": host.install(rest); break;
            case "!clip": host.clip(rest); break;
            case "!cookie": host.cookie(rest); break;
            case "!wait": host.waitMs(Long.parseLong(rest)); break;
            case "!show": show(); break;
            default: System.out.println("unknown line: " + name + " " + rest);
        }
    }

    private void show() {
        System.out.println("page: " + host.url());
        System.out.println("lock task state: " + host.activityManager().getLockTaskModeState());
        System.out.println("audio mode: " + host.audio().getMode());
        System.out.println("clipboard: " + (host.clipboard().hasPrimaryClip() ? "\"" + host.clipboard().getPrimaryClip().getItemAt(0).getText() + "\"" : "empty"));
        System.out.println("cookies: " + host.cookies());
        System.out.println("history cleared: " + org.robolectric.Shadows.shadowOf(host.webView).wasClearHistoryCalled());
        System.out.println("finishing: " + host.activity.isFinishing());
        System.out.println("device owner: " + host.policy().isDeviceOwnerApp(host.activity.getPackageName()));
    }
}
