package nokia.prism;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the plugin in its host on Robolectric's device as it comes. It reads the calls
 * from the file that the property "calls" names, one a line: the action, then optionally its JSON
 * argument array; and prints every answer that reaches the web view: action, status, message.
 * Run by name only: mvn -B -q test -Dtest=PluginStart -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class PluginStart {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        Map<String, String> actions = new HashMap<>();
        int printed = 0;
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            actions.put(host.exec(call[0], call.length > 1 ? call[1] : "[]"), call[0]);
            for (; printed < host.answers.size(); printed++) {
                Host.Answer answer = host.answers.get(printed);
                PluginResult.Status status = PluginResult.Status.values()[answer.result().getStatus()];
                System.out.println(actions.get(answer.callbackId()) + " " + status + " " + answer.result().getMessage());
            }
        }
    }
}
