/*
 * Carries the channel's frames over plain HTTP on one worker thread that drains a bounded queue
 * shared by control messages and outgoing frames. Other threads only enqueue: postMessage adds a
 * Message that the thread runs through its SessionControl, and sendData adds a Frame stamped with
 * the current generation and marks its seq unsent. connect and disconnect bump the generation so
 * frames queued earlier are dropped, and a connect must succeed before sendData accepts anything.
 */
package com.tencent.wns.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import ralraro.config.ConfigManager;
import ralraro.log.Log2;
import ralraro.server.SessionControl;

/**
 * One HTTP channel driven by its own thread and message loop. Each frame goes out as the body of
 * an HTTP POST to http://host:port/ (through the proxy when one is given), and the body of the
 * response, which holds the reply frames, is handed to onRecv. Posted messages and POSTs run on
 * the thread in the order they were queued; every ConnectionListener call is made there.
 */
public class HttpConnection implements NetworkConnection {
    private static final String TAG = "HttpConnection";
    /**
     * Capacity of the queue; once it holds this many items, postMessage and sendData return false
     * instead of blocking.
     */
    private static final int MAX_MESSAGES = 1024;

    /** Connect refused, or a POST got no good response. */
    private static final int ERROR_CLOSED = 514;
    /** A POST's response did not come in time. */
    private static final int ERROR_READ_TIMEOUT = 515;
    /** A frame could not be written. */
    private static final int ERROR_WRITE = 526;
    /** Connect or write did not finish in time. */
    private static final int ERROR_SEND_TIMEOUT = 527;

    private static class Message {
        int what;
        Object param1;
        int param2;
        SessionControl ctrl;
    }

    /**
     * generation and ctrl are copied when the frame is queued, so a later connect or message does
     * not change them.
     */
    private static class Frame {
        int seq;
        byte[] data;
        SessionControl ctrl;
        int generation;
    }

    private final ConnectionListener listener;
    /** Holds Message and Frame items. */
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>(MAX_MESSAGES);
    /** Seqs whose frame is not yet completely written. */
    private final Set<Integer> unsent = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * Volatile because stop clears it from another thread while the loop reads it.
     */
    private volatile boolean running = false;
    private Thread thread = null;
    /** Frames queued before the last connect or disconnect are dropped. */
    private int generation = 0;
    /**
     * Set only by a successful connect probe and cleared at the start of connect and by
     * disconnect; while it is false, sendData refuses frames and the loop skips them.
     */
    private boolean connected = false;
    /**
     * The SessionControl of the last message the loop ran; sendData stamps it on each frame, and
     * it is null before any message.
     */
    private SessionControl currentCtrl = null;

    /**
     * Target and proxy are stored by connect and reused by every POST until the next connect.
     */
    private String serverIP = "";
    private int serverPort = 0;
    private String proxyHost = null;
    private int proxyPort = 0;
    private int connectTimeout = 0;

    public HttpConnection(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean start() {
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "HttpConnection");
        thread.start();
        return true;
    }

    @Override
    public boolean stop() {
        running = false;
        if (thread != null) {
            // Interrupting wakes a thread blocked in take; the loop then sees running false and
            // ends.
            thread.interrupt();
        }
        return true;
    }

    /**
     * Nothing to do: every queued item wakes the loop.
     */
    @Override
    public void wakeUp() {
    }

    @Override
    public boolean postMessage(int msg, Object param1, int param2, SessionControl ctrl) {
        if (!running) {
            return false;
        }
        Message m = new Message();
        m.what = msg;
        m.param1 = param1;
        m.param2 = param2;
        m.ctrl = ctrl;
        return queue.offer(m);
    }

    /**
     * Runs on the connection's thread. HTTP keeps no link open, so this only checks that the
     * server (or the proxy) accepts a connection within the timeout.
     */
    @Override
    public boolean connect(String host, int port, String proxyHost, int proxyPort, int connectTimeout, int reserved) {
        // Frames stamped with the old number are now stale: one queued with generation 3 is
        // skipped once this makes it 4.
        generation++;
        // Those stale seqs will never be written, so they stop counting as unsent and isSendDone
        // turns true for them.
        unsent.clear();
        this.serverIP = host;
        this.serverPort = port;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.connectTimeout = connectTimeout;
        connected = false;
        // A probe only: it is closed in the finally block whatever the outcome, and each POST
        // opens its own connection.
        Socket socket = new Socket();
        try {
            if (proxyHost != null) {
                socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectTimeout);
            } else {
                socket.connect(new InetSocketAddress(host, port), connectTimeout);
            }
            connected = true;
        } catch (SocketTimeoutException e) {
            Log2.warn(TAG, "connect " + host + ":" + port + " timeout", e);
            listener.onConnectResult(false, ERROR_SEND_TIMEOUT);
            return false;
        } catch (Exception e) {
            Log2.warn(TAG, "connect " + host + ":" + port + " fail", e);
            listener.onConnectResult(false, ERROR_CLOSED);
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                Log2.warn(TAG, "close probe socket", e);
            }
        }
        // Reported after the finally block, so the probe socket is already closed.
        listener.onConnectResult(true, 0);
        return true;
    }

    /**
     * Runs on the connection's thread. The listener hears onDisconnect while the unsent frames are
     * still known, so isSendDone can tell them apart; they are dropped afterwards.
     */
    @Override
    public boolean disconnect() {
        connected = false;
        listener.onDisconnect();
        generation++;
        unsent.clear();
        return true;
    }

    @Override
    public boolean sendData(byte[] data, int seq, int sessionNo, int type) {
        // Before a connect succeeds, or after disconnect, nothing is queued and the seq is not
        // marked.
        if (!connected || data == null) {
            return false;
        }
        Frame frame = new Frame();
        frame.seq = seq;
        frame.data = data;
        frame.ctrl = currentCtrl;
        frame.generation = generation;
        // Marked before the offer so isSendDone is already false when this returns true; a failed
        // offer unmarks it.
        unsent.add(seq);
        if (!queue.offer(frame)) {
            unsent.remove(seq);
            return false;
        }
        return true;
    }

    @Override
    public boolean isSendDone(int seq) {
        // A seq this connection never saw also counts as done.
        return !unsent.contains(seq);
    }

    @Override
    public String getServerIP() {
        return serverIP;
    }

    @Override
    public int getServerPort() {
        return serverPort;
    }

    @Override
    public int getConnectionType() {
        return 2;
    }

    private void loop() {
        listener.updateThreadName();
        while (running) {
            Object item;
            try {
                item = queue.take();
            } catch (InterruptedException e) {
                // An interrupt, such as the one stop sends, leads back to the while test, which
                // ends the loop once running is false.
                continue;
            }
            // stop may have run while take was blocked; the item is then dropped rather than
            // processed.
            if (!running) {
                break;
            }
            try {
                if (item instanceof Message) {
                    Message m = (Message) item;
                    // Recorded before onMsgProc runs, so any sendData from then on stamps its
                    // frames with this controller.
                    currentCtrl = m.ctrl;
                    m.ctrl.onMsgProc(m.what, m.param1, m.param2);
                } else {
                    Frame frame = (Frame) item;
                    // A frame from an older generation, or one that comes up while not connected,
                    // is skipped with no listener call.
                    if (frame.generation == generation && connected) {
                        post(frame);
                    }
                }
            } catch (Throwable t) {
                // Any throwable from a message or a POST is logged and the loop carries on with
                // the next item.
                Log2.warn(TAG, "connection loop", t);
            }
        }
        // Items left in the queue are dropped and every seq counts as sent once the thread ends.
        queue.clear();
        unsent.clear();
    }

    /**
     * One POST. The controller hears isRequestPending before the body is written and onSendDone
     * after. A response that does not come within "RequestTimeout" times the request out (515); a
     * failed write (526), or a failed or non-200 response (514), is an error of the link.
     */
    private void post(Frame frame) {
        if (frame.ctrl != null) {
            // Called before the URL is even built, so it happens even when the POST fails at once.
            frame.ctrl.isRequestPending(frame.seq);
        }
        boolean written = false;
        HttpURLConnection conn = null;
        try {
            URL url = new URL("http", serverIP, serverPort, "/");
            if (proxyHost != null) {
                conn = (HttpURLConnection) url.openConnection(
                        new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(connectTimeout);
            // The config value is a long cast to int; the default 60000 gives a 60-second read
            // timeout, which also bounds getResponseCode and the body reads.
            conn.setReadTimeout((int) ConfigManager.getInstance().getConfigStore().getLong("RequestTimeout", 60000L));
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setFixedLengthStreamingMode(frame.data.length);
            // Opening the output stream makes the connection, so a connect timeout here has
            // written false and is reported as 527.
            OutputStream os = conn.getOutputStream();
            os.write(frame.data);
            os.close();
            // From here a failure is put down to the response, not the write, which picks 515 or
            // 514 below instead of 527 or 526.
            written = true;
            unsent.remove(frame.seq);
            if (frame.ctrl != null) {
                frame.ctrl.onSendDone(frame.seq);
            }

            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log2.error(TAG, "seq = " + frame.seq + " http status " + status);
                // A non-200 answer reports a link error and delivers no body.
                listener.onError(ERROR_CLOSED);
                return;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            is.close();
            if (body.size() > 0) {
                listener.onRecv(body.toByteArray());
            }
        } catch (SocketTimeoutException e) {
            Log2.warn(TAG, "seq = " + frame.seq + " timeout", e);
            listener.onTimeout(frame.seq, written ? ERROR_READ_TIMEOUT : ERROR_SEND_TIMEOUT);
        } catch (IOException e) {
            Log2.warn(TAG, "seq = " + frame.seq + " fail", e);
            listener.onError(written ? ERROR_CLOSED : ERROR_WRITE);
        } finally {
            // Runs on every path, including unchecked exceptions that go on to the loop's catch,
            // so a seq never stays unsent after its POST.
            unsent.remove(frame.seq);
        }
    }
}
