/*
 * Receives the outcome of a request, each call tagged with the uin: a result with its code and
 * data, an error with code and message, or a chunk of streamed bytes.
 */
package ralraro.request;

/**
 * Outcome of one request: a result (code 0, or an intermediate code such as 548 with its data), a
 * failure, or a chunk of streamed data.
 */
public interface ResponseCallback {
    public void onResult(long uin, int code, Object data, boolean flag);

    public void onError(long uin, int code, String msg);

    public void onData(long uin, boolean readEnough, byte[] data);
}
