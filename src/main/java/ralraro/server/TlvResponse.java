/*
 * Pairs a streamed chunk with its request and validity flag, so all three go to the dispatcher
 * thread as one message object. No setters exist, so the values stay as constructed.
 */
package ralraro.server;

import ralraro.request.Request;

/**
 * One streamed (TLV) chunk of a reply, carried to the dispatcher thread.
 */
public class TlvResponse {
    private Request request;
    private boolean valid;
    private byte[] data;

    public TlvResponse(Request request, boolean valid, byte[] data) {
        this.request = request;
        this.valid = valid;
        this.data = data;
    }

    public Request getRequest() {
        return request;
    }

    public boolean isValid() {
        return valid;
    }

    public byte[] getData() {
        return data;
    }
}
