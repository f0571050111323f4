/*
 * Marks https URLs by type alone. The package-private constructor lets only this package create
 * one, and all behavior comes from WnsHttpUrlConnection.
 */
package ralraro.http;

import java.net.URL;

/**
 * Connection for https URLs. The server does the TLS exchange, so the request goes through the
 * channel like any other; WnsHttpUrlConnection sends it with the https flag (1) for this protocol.
 */
public class WnsHttpsUrlConnection extends WnsHttpUrlConnection {

    WnsHttpsUrlConnection(URL url) {
        super(url);
    }
}
