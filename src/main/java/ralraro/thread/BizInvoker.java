/*
 * Wraps a started HandlerThread and a Handler on its looper, so work sent through the handler, or
 * through the lazily built Messenger, runs one message at a time on that thread.
 */
package ralraro.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;

/**
 * A named thread with its own looper. Messages posted to its handler go to the given callback on
 * that thread.
 */
public class BizInvoker {

    private final HandlerThread thread;
    private final Handler handler;
    private Messenger messenger = null;

    /**
     * @param name     thread name
     * @param daemon   whether the thread is a daemon thread
     * @param priority Android thread priority, e.g. 10 for background, 0 for default
     * @param callback receives every message sent to the handler
     */
    public BizInvoker(String name, boolean daemon, int priority, Handler.Callback callback) {
        thread = new HandlerThread(name, priority);
        // setDaemon must come before start, since Thread throws if it is called on a running
        // thread.
        thread.setDaemon(daemon);
        thread.start();
        // getLooper waits until the started thread has prepared its looper, so start must come
        // before this line.
        handler = new Handler(thread.getLooper(), callback);
    }

    public Handler getHandler() {
        return handler;
    }

    public Thread getThread() {
        return thread;
    }

    /**
     * A Messenger on the handler, so another process can send messages to this thread.
     */
    public synchronized Messenger getMessenger() {
        // Synchronized so that concurrent callers all share one Messenger.
        if (messenger == null) {
            messenger = new Messenger(handler);
        }
        return messenger;
    }
}
