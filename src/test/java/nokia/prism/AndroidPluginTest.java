package nokia.prism;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest {
    private Host host;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        connectivity = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void activeNetwork(int type) {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void currentNetworkStatusIsHasWifiWhenWifiIsActive() throws Exception {
        activeNetwork(ConnectivityManager.TYPE_WIFI);
        PluginResult answer = host.call("getCurrentNetworkStatus", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
        JSONObject message = new JSONObject(answer.getMessage());
        assertEquals("HASWIFI", message.getString("status"));
        assertEquals("{}", message.getString("params"));
    }
}
