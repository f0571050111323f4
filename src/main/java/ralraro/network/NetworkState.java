/*
 * These are the kinds NetworkUtil.typeOf sorts connections into; NONE also covers a network that
 * is present but not connected.
 */
package ralraro.network;

/**
 * Kind of the active network connection.
 */
public enum NetworkState {
    NONE, WIFI, MOBILE_2G, MOBILE_3G, MOBILE_4G, ETHERNET, OTHER
}
