package nokia.prism;

import android.app.Activity;
import android.util.Xml;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

/**
 * The host's part, as a Cordova app does it, under Robolectric: an Activity with a
 * CordovaInterfaceImpl, the plugin entries that Cordova's ConfigXmlParser reads from plugin.xml,
 * a PluginManager over them, and every answer as the web view receives it.
 */
class Host {
    /** One answer that reached the web view, for the JavaScript callback callbackId. */
    record Answer(String callbackId, PluginResult result) {}

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<Answer> answers = new ArrayList<>();
    private final PluginManager pluginManager;
    private int calls;

    Host() throws Exception {
        ConfigXmlParser config = new ConfigXmlParser();
        try (Reader reader = new FileReader("plugin.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(reader);
            config.parse(xml);
        }
        CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                answers.add(new Answer(callbackId, result));
            }
        };
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), config.getPluginEntries());
        pluginManager.init();
    }

    /** Sends one call as cordova.exec(ok, fail, "AndroidPlugin", action, args) does; returns its callback id. */
    String exec(String action, String args) {
        String callbackId = "AndroidPlugin" + ++calls;
        pluginManager.exec("AndroidPlugin", action, callbackId, args);
        return callbackId;
    }

    /** Sends one call and returns the first answer to it, or null when none came. */
    PluginResult call(String action, String args) {
        String callbackId = exec(action, args);
        return answers.stream().filter(a -> a.callbackId().equals(callbackId))
                .map(Answer::result).findFirst().orElse(null);
    }
}
