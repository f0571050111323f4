/*
 * Callbacks that RequestManager uses for the session number, invalid-session reports, reconnects
 * and liveness checks.
 */
package ralraro.request;

public interface RequestListener {
    public int getSessionNo();

    public boolean onSessionInvalid(Request request);

    public void reconnect(int errorCode);

    public boolean isSessionAlive(int requestId);
}
