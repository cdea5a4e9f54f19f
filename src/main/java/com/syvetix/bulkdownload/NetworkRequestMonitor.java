/*
 * Tracks which of the networks matching a request should carry traffic, and tells one listener
 * when that choice changes. startMonitoring registers a ConnectivityManager callback whose
 * onAvailable and onLost keep a list of matching networks and mark the choice dirty. Marking posts
 * one refresh to a Handler, so several events in a row lead to a single recomputation. The refresh
 * ranks networks by transport in the fixed order ethernet, wifi, VPN, cellular, and passes the
 * winner to the listener only when it differs from the current one. stopMonitoring unregisters and
 * forgets both the list and the choice.
 */
package com.syvetix.bulkdownload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;

public class NetworkRequestMonitor {

    public interface Listener {
        void onNetworkChanged(Network activeNetwork);
    }

    /**
     * Earlier entries rank higher: a wifi network beats a cellular one because the ethernet check
     * ties and the wifi check differs.
     */
    private static final int[] transportPreferences = {
            NetworkCapabilities.TRANSPORT_ETHERNET,
            NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.TRANSPORT_VPN,
            NetworkCapabilities.TRANSPORT_CELLULAR
    };

    private final ConnectivityManager connectivityManager;
    private final NetworkRequest request;
    private final ConnectivityManager.NetworkCallback networkCallback;
    private Network activeNetwork;
    private Listener listener;
    private final ArrayList<Network> availableNetworks = new ArrayList<>();

    public Network getActiveNetwork() {
        return activeNetwork;
    }

    public NetworkRequestMonitor(Context context, NetworkRequest request) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.request = request;
        activeNetwork = null;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            // Stays true from the moment a refresh is posted until one runs, so a burst of
            // onAvailable and onLost calls posts only one refresh.
            private boolean activeNetworkDirty = false;
            // Created once so that every post hands the Handler the same Runnable.
            private final Runnable refreshActiveNetworkExecutor = this::refreshActiveNetworkIfDirty;
            private Handler handler;

            @Override
            public void onAvailable(Network network) {
                Log.v("Network becomes available: " + network);
                availableNetworks.add(network);
                markActiveNetworkDirty();
            }

            @Override
            public void onLost(Network network) {
                Log.v("Network is lost: " + network);
                // Losing a network that is not the active one leaves the current choice standing.
                availableNetworks.remove(network);
                if (activeNetwork != null && activeNetwork.equals(network)) {
                    markActiveNetworkDirty();
                }
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                // Runs any pending refresh at once instead of waiting for the posted one; the
                // posted Runnable then finds the flag cleared and does nothing. A capability
                // change alone never starts a new choice.
                refreshActiveNetworkIfDirty();
            }

            private void markActiveNetworkDirty() {
                if (!activeNetworkDirty) {
                    activeNetworkDirty = true;
                    if (handler == null) {
                        // Created on first use, so it binds to the looper of the thread that
                        // delivers the first availability or loss callback.
                        handler = new Handler();
                    }
                    handler.post(refreshActiveNetworkExecutor);
                }
            }

            private void refreshActiveNetworkIfDirty() {
                if (activeNetworkDirty) {
                    activeNetworkDirty = false;
                    switchActiveNetwork(resolveActiveNetwork());
                }
            }

            // Scans the list once and keeps the best so far; with an empty list it returns null,
            // which the listener receives as "no network".
            private Network resolveActiveNetwork() {
                if (availableNetworks.isEmpty()) {
                    return null;
                }
                Network bestNetwork = availableNetworks.get(0);
                NetworkCapabilities bestNetworkCaps = connectivityManager.getNetworkCapabilities(bestNetwork);
                for (int i = 1; i < availableNetworks.size(); i++) {
                    Network currentNetwork = availableNetworks.get(i);
                    NetworkCapabilities currentNetworkCaps = connectivityManager.getNetworkCapabilities(currentNetwork);
                    if (isFirstNetworkPreferred(currentNetworkCaps, bestNetworkCaps)) {
                        bestNetwork = currentNetwork;
                        bestNetworkCaps = currentNetworkCaps;
                    }
                }
                return bestNetwork;
            }

            // True only when caps1 ranks strictly above caps2.
            private boolean isFirstNetworkPreferred(NetworkCapabilities caps1, NetworkCapabilities caps2) {
                // A network that has already disconnected has no capabilities and loses to any other.
                if (caps1 == null || caps2 == null) {
                    return caps1 != null;
                }
                for (int transport : transportPreferences) {
                    boolean result1 = caps1.hasTransport(transport);
                    boolean result2 = caps2.hasTransport(transport);
                    if (result1 != result2) {
                        return result1;
                    }
                }
                // All transports tie, so the network met earlier in the list, the one reported
                // available first, keeps its place.
                return false;
            }
        };
    }

    public NetworkRequestMonitor(Context context, boolean useMeteredNetwork, boolean allowPrivateNetwork) {
        this(context, makeNetworkRequest(useMeteredNetwork, allowPrivateNetwork));
    }

    /**
     * Requires internet, trusted and validated networks, and not roaming on Android P and later. A
     * network matches if it has any one of the added transports: cellular only when metered use is
     * allowed, and VPN only when private networks are allowed. The builder's default NOT_VPN
     * requirement has to be removed, because VPN networks lack that capability and would otherwise
     * never match.
     */
    private static NetworkRequest makeNetworkRequest(boolean useMeteredNetwork, boolean allowPrivateNetwork) {
        final NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        }
        builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (useMeteredNetwork) {
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        }
        if (allowPrivateNetwork) {
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        }
        return builder.build();
    }

    /**
     * Compares references rather than equals, and passes null through when no network remains.
     */
    private void switchActiveNetwork(Network activeNetwork) {
        if (this.activeNetwork != activeNetwork) {
            this.activeNetwork = activeNetwork;
            if (listener != null) {
                listener.onNetworkChanged(activeNetwork);
            }
        }
    }

    public void startMonitoring(Listener listener) {
        // Set before registering so the first callbacks already reach this listener.
        this.listener = listener;
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    public void stopMonitoring() {
        connectivityManager.unregisterNetworkCallback(networkCallback);
        // The next startMonitoring hears of every network anew, so nothing from this run is kept.
        availableNetworks.clear();
        // Set directly rather than through switchActiveNetwork, so the listener is not told about
        // this reset.
        activeNetwork = null;
    }
}
