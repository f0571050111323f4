/*
 * NetworkUtil calls registered listeners when the active network's kind differs from the last one
 * seen.
 */
package ralraro.network;

/**
 * Told when the kind of the active network changes.
 */
public interface NetworkChangeListener {
    void onNetworkChange(NetworkType oldNet, NetworkType newNet);
}
