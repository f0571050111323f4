/*
 * Pairs a NetworkState with a short name. NetworkUtil keeps one shared instance per kind, which
 * lets code compare instances by identity.
 */
package ralraro.network;

/**
 * The active network as seen at one moment: its kind and a short lower-case name.
 */
public final class NetworkType {

    /**
     * Shared instance for no network and for a network that is not connected.
     */
    public static final NetworkType NONE = new NetworkType(NetworkState.NONE, "none");

    private final NetworkState type;
    private final String name;

    NetworkType(NetworkState type, String name) {
        this.type = type;
        this.name = name;
    }

    public NetworkState getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * A type prints as its name, for example "4g" in a log line.
     */
    @Override
    public String toString() {
        return name;
    }
}
