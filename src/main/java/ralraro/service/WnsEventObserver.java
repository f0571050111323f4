/*
 * Turns java.util.Observable notifications into typed callbacks. update accepts only
 * android.os.Message payloads and reads the message's arg1 and arg2 fields and its Bundle under
 * the keys "event.extra" and "event.extra2". It then calls the one abstract handler chosen by
 * msg.what. Subclasses implement every handler, and any code without a case goes to onRawMessage
 * with the message untouched. When the Bundle is missing, longs read as 0 and strings as null,
 * except case 7, which passes an empty string.
 */
package ralraro.service;

import android.os.Message;

import ralraro.log.BaseTracer;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public abstract class WnsEventObserver
        implements Observer {
    public abstract void onStringEvent(String value, int code);

    public abstract void onStateChanged(int oldState, int newState);

    public abstract void onSync();

    public abstract void onEventWithTime(long time, int code, String message);

    public abstract void onMapEvent(Map map);

    public abstract void onIntEvent(int value);

    public abstract void onValueEvent(int code, long value);

    public abstract void onErrorCode(int code, String message);

    public abstract void onTimestamp(long timestamp);

    public abstract void onStringPairEvent(int code, String first, String second);

    public abstract void onLongEvent(long value, int code);

    public abstract void onRawMessage(Message message);

    // Dispatches an event Message to the matching callback by its "what" code.
    public void update(Observable observable, Object data) {
        // Null or non-Message data is logged at level 4 and dropped, so no handler runs for it.
        if ((data == null) || (!(data instanceof Message))) {
            BaseTracer.autoTrace(4, "WnsObserver", "recv notify  data invalid " + data, null);
            return;
        }
        Message msg = (Message) data;
        // The class loader is set before any read so that getSerializable in case 1 can resolve
        // classes through this class's loader. peekData is used because it does not create an
        // empty Bundle for a message that has none.
        if (msg.peekData() != null)
            msg.peekData().setClassLoader(getClass().getClassLoader());
        switch (msg.what) {
            case 7:
                // Unlike the other string-carrying cases, a missing Bundle gives this handler an
                // empty message string rather than null.
                long eventTime = msg.peekData() == null ? 0L : msg.peekData().getLong("event.extra");
                int code = msg.arg1;
                String message = msg.peekData() == null ? "" : msg.peekData().getString("event.extra2");
                onEventWithTime(eventTime, code, message);
                break;
            case 10:
                onTimestamp(msg.peekData() == null ? 0L : msg.peekData().getLong("event.extra"));
                break;
            case 4:
                onIntEvent(msg.arg1);
                break;
            case 5:
                onStringEvent(msg.peekData() == null ? null : msg.peekData().getString("event.extra"), msg.arg1);
                break;
            case 1:
                // The serialized value is cast straight to Map, and with no Bundle the handler
                // receives null.
                onMapEvent(msg.peekData() == null ? null : (Map) msg.peekData().getSerializable("event.extra"));
                break;
            case 11:
                // Both strings come from the same Bundle, one per key, so with no Bundle both are
                // null.
                onStringPairEvent(msg.arg1, msg.peekData() == null ? null : msg.peekData().getString("event.extra"), msg.peekData() == null ? null : msg.peekData().getString("event.extra2"));
                break;
            case 13:
                long extra = msg.peekData() == null ? 0L : msg.peekData().getLong("event.extra");
                int param = msg.arg1;
                onLongEvent(extra, param);
                break;
            case 9:
                onErrorCode(msg.arg1, msg.peekData() == null ? null : msg.peekData().getString("event.extra"));
                break;
            case 6:
                // arg1 carries the old state and arg2 the new one, and no Bundle is read.
                onStateChanged(msg.arg1, msg.arg2);
                break;
            case 8:
                long value = msg.peekData() == null ? 0L : msg.peekData().getLong("event.extra");
                onValueEvent(msg.arg1, value);
                break;
            case 14:
                onSync();
                break;
            default:
                // Any what value outside the eleven handled codes, e.g. 2, 3 or 12, reaches this
                // fallback.
                onRawMessage(msg);
        }
    }
}
