/*
 * Tests how the network monitor picks a network, against Robolectric's connectivity manager
 * shadow. startMonitoring registers a callback. The test fetches that callback and fires
 * onAvailable and onLost on it directly. It then idles the main looper, because the choice reaches
 * the listener only after that. The transport each network has comes from the capabilities stored
 * in the shadow, and the listener list records every network the monitor reports.
 */
package com.syvetix.bulkdownload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestMonitorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

    /**
     * Creates a network whose capabilities in the shadow hold exactly one transport.
     */
    private Network network(int id, int transport) {
        Network network = ShadowNetwork.newInstance(id);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        connectivity.setNetworkCapabilities(network, capabilities);
        return network;
    }

    @Test
    public void prefersWifiAndFallsBackToCellular() {
        Network cellular = network(1, NetworkCapabilities.TRANSPORT_CELLULAR);
        Network wifi = network(2, NetworkCapabilities.TRANSPORT_WIFI);
        List<Network> chosen = new ArrayList<>();
        new NetworkRequestMonitor(context, true, false).startMonitoring(chosen::add);
        // Each test has a single registered monitor callback, so the first one is its own.
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();

        callback.onAvailable(cellular);
        // Both networks arrive before the looper runs, so only one choice is delivered, and it is
        // Wi-Fi even though cellular came first.
        callback.onAvailable(wifi);
        // Runs the work posted to the main looper so the pending choice reaches the listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(wifi), chosen);

        // Losing Wi-Fi makes the monitor fall back to the cellular network it still knows, which
        // is reported as a second choice.
        callback.onLost(wifi);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(wifi, cellular), chosen);
    }

    @Test
    public void restartForgetsTheNetworksOfTheLastRun() {
        Network wifi = network(1, NetworkCapabilities.TRANSPORT_WIFI);
        Network cellular = network(2, NetworkCapabilities.TRANSPORT_CELLULAR);
        List<Network> chosen = new ArrayList<>();
        NetworkRequestMonitor monitor = new NetworkRequestMonitor(context, true, false);
        monitor.startMonitoring(chosen::add);
        connectivity.getNetworkCallbacks().iterator().next().onAvailable(wifi);
        shadowOf(Looper.getMainLooper()).idle();

        // Stopping unregisters the old callback, so after the restart the first callback in the
        // shadow is the new one.
        monitor.stopMonitoring();
        monitor.startMonitoring(chosen::add);
        connectivity.getNetworkCallbacks().iterator().next().onAvailable(cellular);
        shadowOf(Looper.getMainLooper()).idle();
        // Cellular is reported after the restart even though Wi-Fi was chosen before. The earlier
        // run's networks are not carried into the new one.
        assertEquals(List.of(wifi, cellular), chosen);
    }

    @Test
    public void networkGoneBeforeTheChoiceLosesToTheOthers() {
        // No capabilities are stored for this network, so the monitor cannot see any transport for
        // it.
        Network gone = ShadowNetwork.newInstance(99);
        Network cellular = network(2, NetworkCapabilities.TRANSPORT_CELLULAR);
        List<Network> chosen = new ArrayList<>();
        new NetworkRequestMonitor(context, true, false).startMonitoring(chosen::add);
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();

        callback.onAvailable(gone);
        callback.onAvailable(cellular);
        shadowOf(Looper.getMainLooper()).idle();
        // The network without capabilities is never reported; the cellular one wins although it
        // arrived second.
        assertEquals(List.of(cellular), chosen);
    }
}
