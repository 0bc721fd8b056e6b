/*
 * Exposes Wi-Fi, connectivity, device-id and clipboard operations to a Cordova web layer. Each
 * JavaScript call reaches execute as an action string; execute first loads the connectivity, Wi-Fi
 * and clipboard system services into fields, then dispatches to a helper and answers through the
 * CallbackContext with 1/0, a status string or a JSON object. The static getConnectivityStatus and
 * getConnectivityStatusString pair turns the active network into one of the labels HASWIFI,
 * CHECKWIFI or NOWIFI. connstatus holds the last label sent and is shared by
 * getCurrentNetworkStatus and the broadcast receiver, so the receiver pushes an update only when
 * the label changes. The helpers read manager fields that only execute assigns, so they must run
 * from within execute.
 */
package nokia.prism;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidPlugin extends CordovaPlugin {
    /**
     * Return codes of getConnectivityStatus; they are this class's own values, mapped from
     * ConnectivityManager's network types rather than equal to them.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;
    private WifiManager.WifiLock WifiLock;
    private NotificationManager notifManager;
    HashMap<String, String> list = new HashMap<String, String>();
    /**
     * Reassigned on every execute call; forceNetwork, removeForceNetwork and resetNetwork read it,
     * so they depend on execute having run first.
     */
    ConnectivityManager connectivityManager;
    WifiManager wifiManager;
    /**
     * Overwritten with the freshly fetched list of saved configurations each time reConnectSSID or
     * removeExistingSSID runs.
     */
    List<WifiConfiguration> wifiConfigurationList;
    /**
     * Last status label sent to JavaScript. It starts empty, so the receiver's first check always
     * differs unless getCurrentNetworkStatus has already stored a label.
     */
    String connstatus = "";
    /**
     * Callback saved by initNetworkListener; the receiver sends on it with keep-callback set, so
     * this one JavaScript callback gets every later status change.
     */
    CallbackContext listenerCallbackContext;
    ClipboardManager clipboardManager;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The superclass call must run first so the cordova and webView fields are set before any
        // action uses them.
        super.initialize(cordova, webView);
        System.out.println("initialize");
    }

    /**
     * Reads the int as four bytes, lowest byte first, which is the order DhcpInfo stores IPv4
     * addresses in; 0x0101A8C0 gives 192.168.1.1. Masking with 0xFF after the arithmetic shift
     * keeps the top byte correct even when the int is negative.
     */
    public String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                + ((i >> 24) & 0xFF);
    }

    /**
     * Q is API level 29.
     */
    private boolean isAndroid29Above() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        return false;
    }

    /**
     * Stores the label in connstatus so the receiver does not re-send the same status right
     * afterwards; "params" is the literal string "{}", not a nested JSON object.
     */
    private void getCurrentNetworkStatus(final CallbackContext callbackContext) {
        String status = getConnectivityStatusString(cordova.getActivity());
        System.out.println("getCurrentNetworkStatus" + status);
        connstatus = status;
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("status", status);
            jsonObj.put("params", "{}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
                jsonObj);

        callbackContext.sendPluginResult(pluginResult);
    }

    private String getCurrentSSID() {
        // The SSID goes to the caller unchanged; elsewhere in this class, saved SSIDs are compared
        // in their double-quoted form.
        return wifiManager.getConnectionInfo().getSSID();
    }


    /**
     * Returns 1 when a saved configuration matching the quoted name was enabled, 0 when enabling
     * it failed, and -1 when no saved configuration matches. Only the first match is tried.
     */
    private int reConnectSSID(String SSID) {
        wifiConfigurationList = wifiManager.getConfiguredNetworks();
        for(WifiConfiguration wifiConfiguration : wifiConfigurationList){
            // Saved configurations keep SSIDs wrapped in double quotes, so the name Home is
            // compared as "Home" with the quotes included.
            if(wifiConfiguration.SSID.equals(String.format("\"%s\"", SSID))){
                // Drops the current association before enableNetwork is asked to attempt a
                // connection to the chosen network.
                wifiManager.disconnect();
                boolean isConnect = wifiManager.enableNetwork(wifiConfiguration.networkId, true);
                if(isConnect)
                    return 1;
                else
                    return 0;
            }
        }
        return -1;
    }


    private boolean disconnectNetwork() {
        return wifiManager.disconnect();
    }

    private boolean resetNetwork() {
        // Binding to null clears any process-wide network binding, so traffic follows the system
        // default again; it is the same call removeForceNetwork makes, but here with no version
        // check.
        return connectivityManager.bindProcessToNetwork(null);
    }

    /**
     * Binds the whole app process to a Wi-Fi network so its sockets use that network even when
     * another network is the default. Below API 23 nothing is bound and false is returned.
     */
    private boolean forceNetwork() {
        boolean isHasToWIFI = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network[] nets = connectivityManager.getAllNetworks();
            if (nets != null && nets.length != 0) {
                for (int i = 0; i < nets.length; i++) {
                    // Each Wi-Fi network found is bound in turn, so with several Wi-Fi networks
                    // the result of the last binding is the one returned.
                    if (ConnectivityManager.TYPE_WIFI == connectivityManager.getNetworkInfo(nets[i]).getType()) {
                        isHasToWIFI = connectivityManager.bindProcessToNetwork(nets[i]);
                    }
                }
            }
        }
        if (isHasToWIFI)
            return true;
        else
            return false;
    }

    private boolean removeForceNetwork() {
        boolean isForceNetwork = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isForceNetwork = connectivityManager.bindProcessToNetwork(null);
        }
        return isForceNetwork;
    }

    private String getDeviceUID() {
        // Reads ANDROID_ID from the secure settings; a null or empty value is reported as an empty
        // string.
        String android_id = Settings.Secure.getString(cordova.getActivity().getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (android_id != null && !android_id.isEmpty()) {
            return android_id;
        }
        return "";
    }

    /**
     * Collects every matching network id, then removes each one. The returned status reflects only
     * the last removal: with two matches where the first is removed and the second fails, the
     * result is SSID_NOT_REMOVED. With no match it stays DEFAULT_REMOVE_STATUS.
     */
    private String removeExistingSSID(String SSID) {
        wifiConfigurationList = wifiManager.getConfiguredNetworks();
        List<Integer> networkIds = new ArrayList<Integer>();
        for(WifiConfiguration wifiConfiguration : wifiConfigurationList){
            if(wifiConfiguration.SSID.equals(String.format("\"%s\"", SSID))){
                networkIds.add(wifiConfiguration.networkId);
            }
        }
        String strStatus = "DEFAULT_REMOVE_STATUS";
        for (int i = 0; i < networkIds.size(); i++) {
            boolean isRemoved = wifiManager.removeNetwork(networkIds.get(i));
            if(isRemoved){
                strStatus = "SSID_REMOVED";
            }else{
                strStatus = "SSID_NOT_REMOVED";
            }

        }
        return strStatus;
    }

    /**
     * Turns the adapter on, removes saved copies of the SSID, adds a fresh configuration, then
     * disconnects and enables it. Every failure string ends in _FAILED, which execute uses to
     * route to error. On success the removal status is returned, either SSID_REMOVED or
     * DEFAULT_REMOVE_STATUS.
     */
    private String connectToSSID(String SSID, String key) {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        String removeStatus = removeExistingSSID(SSID);
        // Only the status of the last removal is checked, so this stops the connection only when
        // that final removal failed.
        if(removeStatus.equals("SSID_NOT_REMOVED")){
            return "SSID_REMOVE_FAILED";
        }
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = String.format("\"%s\"", SSID);

        // An empty key configures an open network with no key management; otherwise the passphrase
        // is quoted and the network is set up for WPA-PSK.
        if(key.isEmpty()) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }else{
            conf.preSharedKey = String.format("\"%s\"", key);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }

        // A negative id means the configuration could not be added.
        int networkId = wifiManager.addNetwork(conf);
        if (networkId >= 0) {
            wifiManager.disconnect();
            boolean isConnect = wifiManager.enableNetwork(networkId, true);
            if (isConnect) {
                Log.i("ALEX", "Associating to network " + conf.SSID);
                // The configuration is saved explicitly only up to API 26 (O).
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.O)
                {
                    wifiManager.saveConfiguration();
                }

            } else {
                Log.w("ALEX", "Failed to enable network " + conf.SSID);
                return "SSID_ENABLE_FAILED";
            }
        } else {
            Log.w("ALEX", "Unable to add network " + conf.SSID);
            return "SSID_ADD_FAILED";
        }
        // Once the network is added and enabled, the caller gets the removal status.
        return removeStatus;
    }

    /**
     * Only Wi-Fi and mobile are recognised; any other active network type, or no active network,
     * yields TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return TYPE_WIFI;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return TYPE_MOBILE;
            }
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * Every code that getConnectivityStatus can return maps to a label, so the result is never
     * null. An active mobile network with Wi-Fi also associated gives CHECKWIFI.
     */
    public static String getConnectivityStatusString(Context context) {
        String status = null;
        int conn = getConnectivityStatus(context);
        if (conn == TYPE_WIFI) {
            status = "HASWIFI";
        } else if (conn == TYPE_MOBILE) {
            if (isWifiEnabled(context)) {
                status = "CHECKWIFI";
            } else {
                status = "NOWIFI";
            }
        } else if (conn == TYPE_NOT_CONNECTED) {
            status = "NOWIFI";
        }
        return status;
    }


    /**
     * Returns true only when the adapter is on and WifiInfo does not show a disconnected state;
     * the adapter being on is not enough by itself.
     */
    public static boolean isWifiEnabled(Context context) {

        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        boolean wifiOnAndConnected = false;

        if (wifiManager.isWifiEnabled()) // Wi-Fi adapter is ON
        {

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo == null) {
                wifiOnAndConnected = false;
            } else if (wifiInfo.getNetworkId() == -1 && wifiInfo.getSupplicantState().name().equals("DISCONNECTED")) {
                wifiOnAndConnected = false;
            } else {
                wifiOnAndConnected = true;
            }

        } else {
            wifiOnAndConnected = false;  // Wi-Fi adapter is turned off.
        }

        return wifiOnAndConnected;


    }


    /**
     * Recomputes the label on each matching broadcast and sends only on change, so repeated
     * broadcasts that report the same state are dropped.
     */
    private final BroadcastReceiver myReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            String status = getConnectivityStatusString(context);
            if (!connstatus.equalsIgnoreCase(status)) {
                System.out.println("statussss" + status);
                connstatus = status;
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("status", status);
                    jsonObj.put("params", "{}");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
                        jsonObj);

                // Keeps the JavaScript callback open so later status changes can be delivered to
                // it.
                pluginResult.setKeepCallback(true);
                listenerCallbackContext.sendPluginResult(pluginResult);
            }
        }
    };

    private void openWiFiSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        cordova.getActivity().startActivity(intent);
    }
    /**
     * Returns true once an action has been answered. It returns false when the action is unknown
     * or when most caught failures occur, and several of those paths have already sent an error.
     */
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        // The system services are fetched again on every call before any action runs, so the
        // helpers always see current managers.
        connectivityManager = (ConnectivityManager) cordova.getActivity().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        clipboardManager = (ClipboardManager) cordova.getActivity().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);

        if (action.equals("forceToWifi")) {
            try {
                boolean isHasToWIFI = forceNetwork();
                if (isHasToWIFI)
                    callbackContext.success(1); // Thread-safe.
                else
                    callbackContext.success(0); // Thread-safe.
            } catch (Exception e) {
                callbackContext.error("ERROR_IN_FORCING");
                return false;
            }
            return true;
        } else if (action.equals("removeForceToWifi")) {
            try {
                boolean isHasToMobile = removeForceNetwork();
                if (isHasToMobile)
                    callbackContext.success(1); // Thread-safe.
                else
                    callbackContext.success(0); // Thread-safe.
            } catch (Exception e) {
                callbackContext.error("ERROR_IN_FORCING");
                return false;
            }
            return true;
        } else if (action.equals("resetNetwork")) {
            try {
                boolean isMobileReset = resetNetwork();
                if (isMobileReset)
                    callbackContext.success(1); // Thread-safe.
                else
                    callbackContext.success(0); // Thread-safe.
            } catch (Exception e) {
                callbackContext.error("ERROR_IN_RESET");
                return false;
            }
            return true;
        } else if (action.equals("connectToSSID")) {
            try {
                // args[0] must be an object holding ssid and key; a missing field throws
                // JSONException, which is caught below and reported together with the exception
                // text.
                String SSID = args.getJSONObject(0).getString("ssid");
                String key = args.getJSONObject(0).getString("key");

                String out = connectToSSID(SSID, key);
                // On API 29 and above the connection is still attempted, but the outcome is always
                // reported as the error AUTO_CONNECT_NOT_SUPPORTED.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    callbackContext.error("AUTO_CONNECT_NOT_SUPPORTED");
                }
                else if(out.endsWith("_FAILED")){
                    callbackContext.error(out);
                }
                else{
                    callbackContext.success(out); // Thread-safe.
                }

            } catch (Exception e) {
                callbackContext.error("ERROR_IN_CONNECT_TO_SSID; "+e.toString());
                return false;
            }
            return true;
        } else if (action.equals("disconnectNetwork")) {
            // This branch has no try block, so any exception thrown by disconnect leaves execute
            // uncaught.
            boolean isDisconnected = disconnectNetwork();
            if (isDisconnected)
                callbackContext.success(1); // Thread-safe.
            else
                callbackContext.success(0); // Thread-safe.
            return true;
        } else if (action.equals("getCurrentSSID")) {
            try {
                String SSID = getCurrentSSID();
                callbackContext.success(SSID); // Thread-safe.
            } catch (Exception e) {
                callbackContext.error("ERROR_IN_GET_CURRENT_SSID");
                return false;
            }
            return true;
        }
        else if (action.equals("initNetworkListener")) {

            try {
                // The callback is stored before registration so the receiver has a target for its
                // first broadcast.
                this.listenerCallbackContext = callbackContext;
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                cordova.getActivity().registerReceiver(myReceiver, filter);

            } catch (Exception e) {

                callbackContext.error("initNetworkListener");
                return false;
            }
            return true;
        } else if (action.equals("getCurrentNetworkStatus")) {


            try {
                getCurrentNetworkStatus(callbackContext);

            } catch (Exception e) {

                callbackContext.error("getCurrentNetworkStatus");
                return false;
            }
            return true;
        }else if (action.equals("reConnectSSID")) {
          try {
            String SSID = args.getJSONObject(0).getString("ssid");

            int isReconnect = reConnectSSID(SSID);

            // Sends the int from reConnectSSID (1, 0 or -1) as a success value, so JavaScript must
            // check the number itself.
            callbackContext.success(isReconnect); // Thread-safe.
          } catch (Exception e) {
            callbackContext.error("ERROR_IN_RE_CONNECT_SSID");
            return false;
          }
          return true;
        }        else if (action.equals("checkCaptivePortal")) {
              // Answers 1 when the first connected network has the captive-portal capability and 0
              // otherwise.
              Network [] allNetworks = connectivityManager.getAllNetworks ();
              // Only the first connected network is checked; with none connected the answer is 0.
              for (Network network : allNetworks) {
                  NetworkInfo networkInfo = connectivityManager.getNetworkInfo (network);
                  if (networkInfo.isConnected ()) {
                      NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities (network);
                      if (networkCapabilities.hasCapability (NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                          System.out.println("NET_CAPABILITY_CAPTIVE_PORTAL detected");
                          callbackContext.success(1);
                      } else {
                          System.out.println("NET_CAPABILITY_CAPTIVE_PORTAL not detected");
                          callbackContext.success(0);
                      }
                      break;
                  }
              }
              // The isFinished guard sends 0 only when the loop found no connected network, so
              // exactly one result is sent.
              if (!callbackContext.isFinished()) {
                  callbackContext.success(0);
              }
              return true;
          } else if(action.equals("isWifiEnabled")) {

            try {

                // The activity is passed in, and isWifiEnabled itself switches to the application
                // context.
                boolean WifiEnabled = isWifiEnabled(cordova.getActivity());
                if (WifiEnabled)
                    callbackContext.success(1);
                else
                    callbackContext.success(0);
                return true;
            } catch (Exception e) {
                callbackContext.error("0");
                return false;
            }

        } else if (action.equals("enablewifi")) {
            try {

                // The boolean that setWifiEnabled returns is ignored, so success(1) is sent
                // whatever the adapter does.
                wifiManager.setWifiEnabled(true);

                callbackContext.success(1);
                return true;
            } catch (Exception e) {
                callbackContext.error("0");
                return false;
            }

        } else if (action.equals("disablewifi")) {
            try {

                wifiManager.setWifiEnabled(false);

                callbackContext.success(1);
                return true;
            } catch (Exception e) {
                callbackContext.error("0");
                return false;
            }

        } else if (action.equals("getgatewayip")) {
            try {

                // The DNS entries are converted only for logging; only the gateway reaches the
                // caller, as {"ip": "a.b.c.d"}.
                DhcpInfo d = wifiManager.getDhcpInfo();

                String s_dns1 = intToIp(d.dns1);
                String s_dns2 = intToIp(d.dns2);
                String s_gateway = intToIp(d.gateway);
                System.out.println("s_gateway" + s_gateway);
                System.out.println("dns1 11" + s_dns1);
                System.out.println("dns2 11" + s_dns2);

                JSONObject jsonObj = new JSONObject();

                try {
                    jsonObj.put("ip", s_gateway);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.success(jsonObj);

                return true;
            } catch (Exception e) {
                callbackContext.error("0");
                return false;
            }
        }
        else if (action.equals("unregisternetworklistener")) {
            System.out.println("unregisternetworklistener");
            // Removes the receiver from the activity; it uses no try block, so an exception from
            // this call leaves execute uncaught.
            cordova.getActivity().unregisterReceiver(myReceiver);

            callbackContext.success(1);
            return true;
        }

        else if (action.equals("getDeviceUID")) {
            try {
                String UID = this.getDeviceUID();
                callbackContext.success(UID); // Thread-safe.
            } catch (Exception e) {
                callbackContext.error("device id fetch failed.");
                return false;
            }
            return true;
        }

        else if (action.equals("openWiFiSettings")) {
            try {
                this.openWiFiSettings();
                callbackContext.success(1); // Thread-safe.
            } catch (Exception e) {
                callbackContext.error("device id fetch failed.");
                return false;
            }
            return true;
        }

        else if (action.equals("isAndroid29Above")) {
            // When an exception is caught, control falls through to the final return false after
            // the error is sent.
            try {
                boolean isAndroid29Above = this.isAndroid29Above();
                if (isAndroid29Above) {
                    callbackContext.success(1); // Thread-safe.
                }
                else {
                    callbackContext.success(0); // Thread-safe.
                }
                return true;

            } catch (Exception e) {
                callbackContext.error("Failed to check the android sdk.");
            }

        } else if (action.equals("setClipboard")) {


            try {


                // The key field becomes the clip's label and the value field its plain-text
                // content.
                ClipData clip = ClipData.newPlainText(args.getJSONObject(0).getString("key"), args.getJSONObject(0).getString("value"));
                clipboardManager.setPrimaryClip(clip);
                callbackContext.success(); // Thread-safe.
                return true;
            } catch (Exception e) {
                callbackContext.error("Failed to set to clipboard.");
            }
        }
        // Unknown actions, and the two branches whose catch blocks fall through, all end here.
        return false;
    }
}
