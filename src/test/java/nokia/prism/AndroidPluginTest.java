/*
 * Tests the AndroidPlugin through Host, which loads the plugin from plugin.xml into a Cordova
 * PluginManager under Robolectric, and checks each action's answer against Robolectric's shadow
 * ConnectivityManager and WifiManager. setUp builds a fresh Host per test and fetches both
 * managers from its activity, so the tests can change the state the plugin reads through their
 * shadows. The helpers set the active network type or the Wi-Fi connection info, or lower the API
 * level for a block, before a call. Most tests go through answer, which runs one call and checks
 * its status. The listener test reads Host.answers directly, because one callback id receives
 * several answers there.
 */
package nokia.prism;

import static org.apache.cordova.PluginResult.Status.ERROR;
import static org.apache.cordova.PluginResult.Status.INVALID_ACTION;
import static org.apache.cordova.PluginResult.Status.OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tests expect the runner's default API level to be 29 or above, since isAndroid29Above
 * answers "1" and connectToSSID refuses keyed networks without belowApi29.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest {
    /**
     * Each test gets its own Host, so answers and plugin state never carry over between tests.
     */
    private Host host;
    private ConnectivityManager connectivity;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        connectivity = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifi = (WifiManager) host.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** Calls the action, checks the answer's status and returns its message as JavaScript gets it. */
    private String answer(PluginResult.Status status, String action, String args) {
        PluginResult result = host.call(action, args);
        // PluginResult keeps its status as an int, so it is compared with the enum's ordinal; the
        // message is passed as the failure text, so a wrong status shows what the plugin answered.
        assertEquals(result.getMessage(), status.ordinal(), result.getStatus());
        // getStrMessage is set only for string answers; for others, getMessage gives the encoded
        // form, such as "1" for a number or the JSON text of an object.
        return result.getStrMessage() != null ? result.getStrMessage() : result.getMessage();
    }

    private String status() throws Exception {
        return new JSONObject(answer(OK, "getCurrentNetworkStatus", "[]")).getString("status");
    }

    private void activeNetwork(int type) {
        // The arguments are the detailed state, the network type, subtype 0, available, and the
        // state, so the chosen type reads as connected.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * An SSID of "" with network id -1 and DISCONNECTED stands for Wi-Fi that is on but not
     * associated.
     */
    private void wifiConnection(String ssid, int networkId, SupplicantState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setSupplicantState(state);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Runs the calls as on a device below API 29, then puts the API level back. */
    private void belowApi29(Runnable calls) {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is changed through reflection; the finally block
        // restores it even when an assertion inside fails, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            calls.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void forceToWifiBindsTheWifiNetworkOrAnswers0WithoutOne() {
        // Robolectric's default networks include a Wi-Fi one, so the first call binds it and
        // answers "1".
        assertEquals("1", answer(OK, "forceToWifi", "[]"));
        Network bound = connectivity.getBoundNetworkForProcess();
        assertEquals(ConnectivityManager.TYPE_WIFI, connectivity.getNetworkInfo(bound).getType());

        // The binding is cleared first, so the null check after the second call proves that
        // nothing new was bound.
        connectivity.bindProcessToNetwork(null);
        for (Network network : connectivity.getAllNetworks()) {
            if (connectivity.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_WIFI) {
                shadowOf(connectivity).removeNetwork(network);
            }
        }
        assertEquals("0", answer(OK, "forceToWifi", "[]"));
        assertNull(connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void removeForceToWifiAndResetNetworkClearTheBinding() {
        for (String action : new String[] {"removeForceToWifi", "resetNetwork"}) {
            // The process is bound again before each action, so a null binding afterwards shows
            // that this action cleared it.
            connectivity.bindProcessToNetwork(connectivity.getActiveNetwork());
            assertEquals(action, "1", answer(OK, action, "[]"));
            assertNull(action, connectivity.getBoundNetworkForProcess());
        }
    }

    @Test
    public void connectToSSIDFromApi29AnswersAutoConnectNotSupported() {
        assertEquals("AUTO_CONNECT_NOT_SUPPORTED", answer(ERROR, "connectToSSID", "[{\"ssid\":\"Home\",\"key\":\"secret\"}]"));
        // Without a key the call takes a different error path, whose message starts with this
        // prefix and then carries detail.
        assertTrue(answer(ERROR, "connectToSSID", "[{\"ssid\":\"Home\"}]").startsWith("ERROR_IN_CONNECT_TO_SSID; "));
    }

    @Test
    public void connectToSSIDBelowApi29SavesTheNetworkAndAnswersTheRemovalStatusOrTheAddFailure() {
        belowApi29(() -> {
            // The first save answers DEFAULT_REMOVE_STATUS and stores the SSID and key in double
            // quotes, as WPA-PSK.
            assertEquals("DEFAULT_REMOVE_STATUS", answer(OK, "connectToSSID", "[{\"ssid\":\"Home\",\"key\":\"secret\"}]"));
            WifiConfiguration saved = wifi.getConfiguredNetworks().get(0);
            assertEquals("\"Home\"", saved.SSID);
            assertEquals("\"secret\"", saved.preSharedKey);
            assertTrue(saved.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

            // Saving "Home" again replaces the entry rather than adding one: the list still has
            // one network, now open with KeyMgmt NONE and no WPA_PSK.
            assertEquals("SSID_REMOVED", answer(OK, "connectToSSID", "[{\"ssid\":\"Home\",\"key\":\"\"}]"));
            List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
            assertEquals(1, networks.size());
            assertTrue(networks.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
            assertFalse(networks.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

            shadowOf(wifi).setAddNetworkFailure();
            assertEquals("SSID_ADD_FAILED", answer(ERROR, "connectToSSID", "[{\"ssid\":\"Office\",\"key\":\"\"}]"));
        });
    }

    /** Robolectric's WifiManager.disconnect() always fails; this device's succeeds. */
    @Implements(WifiManager.class)
    public static class DisconnectingWifiManager extends ShadowWifiManager {
        @Implementation
        protected boolean disconnect() {
            return true;
        }
    }

    @Test
    public void disconnectNetworkAnswers0WhenDisconnectFails() {
        // Runs with the stock shadow, whose disconnect() returns false.
        assertEquals("0", answer(OK, "disconnectNetwork", "[]"));
    }

    @Test
    @Config(shadows = DisconnectingWifiManager.class)
    public void disconnectNetworkAnswers1WhenDisconnected() {
        assertEquals("1", answer(OK, "disconnectNetwork", "[]"));
    }

    @Test
    public void getCurrentSSIDAnswersTheConnectedSSID() {
        wifiConnection("Home", 1, SupplicantState.COMPLETED);
        assertEquals("\"Home\"", answer(OK, "getCurrentSSID", "[]"));
    }

    @Test
    public void networkListenerSendsEachNewStatusOnceUntilUnregistered() throws Exception {
        // exec is used instead of answer because the listener's answers come later, from
        // broadcasts, under this callback id.
        String listener = host.exec("initNetworkListener", "[]");
        activeNetwork(ConnectivityManager.TYPE_WIFI);
        host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so it must be idled before the receiver's
        // answers appear. Two broadcasts with an unchanged status must still yield a single
        // answer.
        shadowOf(Looper.getMainLooper()).idle();
        List<Host.Answer> sent = host.answers.stream().filter(a -> a.callbackId().equals(listener)).toList();
        assertEquals(1, sent.size());
        // keepCallback keeps the JavaScript callback alive for later status changes.
        assertTrue(sent.get(0).result().getKeepCallback());
        assertEquals("HASWIFI", new JSONObject(sent.get(0).result().getMessage()).getString("status"));

        assertEquals("1", answer(OK, "unregisternetworklistener", "[]"));
        int answers = host.answers.size();
        // Both Wi-Fi and the active network change, so any receiver still registered would report
        // a new status and add an answer.
        wifi.setWifiEnabled(false);
        activeNetwork(ConnectivityManager.TYPE_MOBILE);
        host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(answers, host.answers.size());
    }

    @Test
    public void currentNetworkStatusIsHasWifiWhenWifiIsActive() throws Exception {
        activeNetwork(ConnectivityManager.TYPE_WIFI);
        JSONObject message = new JSONObject(answer(OK, "getCurrentNetworkStatus", "[]"));
        assertEquals("HASWIFI", message.getString("status"));
        // params is given back as the text of an empty JSON object.
        assertEquals("{}", message.getString("params"));
    }

    @Test
    public void currentNetworkStatusOnMobileOrOfflineIsCheckWifiOrNoWifi() throws Exception {
        activeNetwork(ConnectivityManager.TYPE_MOBILE);
        wifiConnection("Home", 1, SupplicantState.COMPLETED);
        // Mobile active with Wi-Fi associated gives CHECKWIFI. Wi-Fi switched off gives NOWIFI,
        // and so does having no active network at all, even with Wi-Fi back on.
        assertEquals("CHECKWIFI", status());
        wifi.setWifiEnabled(false);
        assertEquals("NOWIFI", status());
        wifi.setWifiEnabled(true);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("NOWIFI", status());
    }

    @Test
    public void reConnectSSIDEnablesASavedNetworkOrAnswersMinus1() {
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        // The SSID is saved in quotes, while the call passes it bare. The check below reads the id
        // of the network last enabled, which must be this saved one.
        int networkId = wifi.addNetwork(home);
        assertEquals("1", answer(OK, "reConnectSSID", "[{\"ssid\":\"Home\"}]"));
        assertEquals(networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("-1", answer(OK, "reConnectSSID", "[{\"ssid\":\"Office\"}]"));
    }

    @Test
    public void checkCaptivePortalAnswersTheConnectedNetworksCapabilityOr0WithNone() {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // The capabilities object is attached to the active network, so adding a capability to it
        // later changes what the plugin sees.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertEquals("0", answer(OK, "checkCaptivePortal", "[]"));
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        assertEquals("1", answer(OK, "checkCaptivePortal", "[]"));
        // With every network removed there is no connected network to ask, and the answer falls
        // back to "0".
        for (Network network : connectivity.getAllNetworks()) {
            shadowOf(connectivity).removeNetwork(network);
        }
        assertEquals("0", answer(OK, "checkCaptivePortal", "[]"));
    }

    @Test
    public void isWifiEnabledNeedsWifiOnAndAssociated() {
        wifiConnection("Home", 1, SupplicantState.COMPLETED);
        assertEquals("1", answer(OK, "isWifiEnabled", "[]"));
        // Wi-Fi is still enabled here, so "0" comes from the missing association alone. The last
        // case has association but Wi-Fi off.
        wifiConnection("", -1, SupplicantState.DISCONNECTED);
        assertEquals("0", answer(OK, "isWifiEnabled", "[]"));
        wifiConnection("Home", 1, SupplicantState.COMPLETED);
        wifi.setWifiEnabled(false);
        assertEquals("0", answer(OK, "isWifiEnabled", "[]"));
    }

    @Test
    public void enableAndDisableWifiSwitchWifi() {
        assertEquals("1", answer(OK, "disablewifi", "[]"));
        assertFalse(wifi.isWifiEnabled());
        assertEquals("1", answer(OK, "enablewifi", "[]"));
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void getgatewayipAnswersTheDhcpGateway() throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        // The gateway int holds the first octet in its lowest byte: 1 | 2<<8 | 3<<16 | 4<<24 is
        // 0x04030201, which reads as 1.2.3.4.
        dhcp.gateway = 1 | 2 << 8 | 3 << 16 | 4 << 24;
        shadowOf(wifi).setDhcpInfo(dhcp);
        assertEquals("1.2.3.4", new JSONObject(answer(OK, "getgatewayip", "[]")).getString("ip"));
    }

    @Test
    public void getDeviceUIDAnswersAndroidIdOrEmpty() {
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        assertEquals("device-1", answer(OK, "getDeviceUID", "[]"));
        // A null ANDROID_ID must come back as an empty string, not as a null message.
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals("", answer(OK, "getDeviceUID", "[]"));
    }

    @Test
    public void openWiFiSettingsStartsTheWifiSettingsScreen() {
        assertEquals("1", answer(OK, "openWiFiSettings", "[]"));
        // getNextStartedActivity returns the intent the plugin started, so its action shows which
        // screen was opened.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void isAndroid29AboveAnswersByApiLevel() {
        assertEquals("1", answer(OK, "isAndroid29Above", "[]"));
        // The same action, run with SDK_INT set to 28, answers "0".
        belowApi29(() -> assertEquals("0", answer(OK, "isAndroid29Above", "[]")));
    }

    @Test
    public void setClipboardCopiesTheValueUnderTheKey() {
        assertEquals("OK", answer(OK, "setClipboard", "[{\"key\":\"k\",\"value\":\"v\"}]"));
        ClipData clip = ((ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // The key becomes the clip's label, and the value becomes the text of its first item.
        assertEquals("k", clip.getDescription().getLabel());
        assertEquals("v", clip.getItemAt(0).getText());
    }

    @Test
    public void unknownActionIsInvalid() {
        // Only the status is checked; the message of an invalid action is not asserted.
        answer(INVALID_ACTION, "noSuchAction", "[]");
    }
}
