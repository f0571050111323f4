package ralraro.server;

/**
 * One attempt of the dispatcher to open a session.
 */
public class SessionTask {
}
