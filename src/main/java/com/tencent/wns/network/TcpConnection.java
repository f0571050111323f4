/*
 * Runs one non-blocking TCP socket on a dedicated thread that alternates between selector events
 * and a bounded queue of posted messages. Other threads post messages, queue frames or call stop
 * and then wake the selector. The loop thread finishes connects, reads, drains the frame queue and
 * runs the message callbacks, so connect, disconnect and all listener calls happen there.
 * sendQueue is changed only under its own lock, so sendData and isSendDone need not run on the
 * loop thread while doWrite drains it. A connect deadline, when set, bounds the selector wait and
 * ends the attempt with a timeout error.
 */
package com.tencent.wns.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

import ralraro.log.Log2;
import ralraro.server.SessionControl;

/**
 * One TCP connection driven by its own thread. The thread waits on a selector for the socket and
 * for posted messages; posted messages run there through SessionControl.onMsgProc, and every
 * ConnectionListener call is made there too. Frames are written in the order sendData got them.
 */
public class TcpConnection implements NetworkConnection {
    private static final String TAG = "TcpConnection";
    /**
     * Capacity of the message queue. Once 1024 messages wait, postMessage returns false instead of
     * blocking.
     */
    private static final int MAX_MESSAGES = 1024;
    /**
     * Each doRead takes at most 16384 bytes. Anything beyond that stays in the socket and is read
     * on a later round.
     */
    private static final int READ_BUFFER_SIZE = 16 * 1024;

    /** Connect refused, the link ended, or a read failed. */
    private static final int ERROR_CLOSED = 514;
    /** A frame could not be written. */
    private static final int ERROR_WRITE = 526;
    /** Connect did not finish in time. */
    private static final int ERROR_CONNECT_TIMEOUT = 527;

    /**
     * A posted message, held until the loop thread hands it to ctrl.onMsgProc.
     */
    private static class Message {
        int what;
        Object param1;
        int param2;
        SessionControl ctrl;
    }

    /**
     * data's position tracks how much of the frame has gone out. started ensures that a frame
     * split over several writes reports isRequestPending only once.
     */
    private static class Frame {
        int seq;
        ByteBuffer data;
        SessionControl ctrl;
        boolean started = false;
    }

    private final ConnectionListener listener;
    private final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<Message>(MAX_MESSAGES);
    /** Frames not yet completely written. */
    private final LinkedList<Frame> sendQueue = new LinkedList<Frame>();
    /**
     * Reused by every read, which is why onRecv is given a copy.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);

    /**
     * Volatile so that a stop on another thread ends the loop after its next wake-up.
     */
    private volatile boolean running = false;
    private Thread thread = null;
    /**
     * Volatile because wakeUp reads it on callers' threads. It is set in start before the loop
     * thread exists.
     */
    private volatile Selector selector = null;
    private SocketChannel channel = null;
    /**
     * The only key the loop acts on. closeChannel sets it to null, so events from a cancelled key
     * are skipped.
     */
    private SelectionKey key = null;
    /** 0 when no connect is under way. */
    private long connectDeadline = 0;
    /** The controller of the message being handled, which sendData's frames report to. */
    private SessionControl currentCtrl = null;

    private String serverIP = "";
    private int serverPort = 0;

    public TcpConnection(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean start() {
        // The selector is opened before the thread starts, so the loop never runs without one. On
        // failure nothing is started.
        try {
            selector = Selector.open();
        } catch (IOException e) {
            Log2.warn(TAG, "open selector fail", e);
            return false;
        }
        // running must be true before the thread starts, or loop would exit at once.
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "TcpConnection");
        thread.start();
        return true;
    }

    @Override
    public boolean stop() {
        // This only flags the loop and wakes it. The socket, the queues and the selector are
        // released later by the loop thread itself.
        running = false;
        wakeUp();
        return true;
    }

    @Override
    public void wakeUp() {
        Selector s = selector;
        if (s != null) {
            s.wakeup();
        }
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
        // offer never blocks, so a full queue makes the post fail.
        if (!messages.offer(m)) {
            return false;
        }
        // Ends a select that may be waiting without a time limit, so the message is handled this
        // round.
        wakeUp();
        return true;
    }

    /**
     * Runs on the connection's thread. The proxy is not used for TCP. The outcome comes through
     * onConnectResult, at once or when the socket finishes connecting.
     */
    @Override
    public boolean connect(String host, int port, String proxyHost, int proxyPort, int connectTimeout, int reserved) {
        // The old socket and its unsent frames are dropped first, so old frames never reach the
        // new link. This also clears any stale deadline.
        closeChannel();
        synchronized (sendQueue) {
            sendQueue.clear();
        }
        serverIP = host;
        serverPort = port;
        try {
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            channel.socket().setTcpNoDelay(true);
            // A non-blocking connect returns true only when it completes immediately. In that case
            // reading starts right away.
            if (channel.connect(new InetSocketAddress(host, port))) {
                key = channel.register(selector, SelectionKey.OP_READ);
                listener.onConnectResult(true, 0);
            } else {
                // Otherwise the loop waits for OP_CONNECT and finishConnect reports the result. A
                // connectTimeout of 0 or less sets no deadline.
                key = channel.register(selector, SelectionKey.OP_CONNECT);
                if (connectTimeout > 0) {
                    connectDeadline = System.currentTimeMillis() + connectTimeout;
                }
            }
            return true;
        } catch (Exception e) {
            Log2.warn(TAG, "connect " + host + ":" + port + " fail", e);
            closeChannel();
            listener.onConnectResult(false, ERROR_CLOSED);
            return false;
        }
    }

    /**
     * Runs on the connection's thread. The listener hears onDisconnect while the unsent frames are
     * still known, so isSendDone can tell them apart; they are dropped afterwards.
     */
    @Override
    public boolean disconnect() {
        closeChannel();
        listener.onDisconnect();
        synchronized (sendQueue) {
            sendQueue.clear();
        }
        return true;
    }

    @Override
    public boolean sendData(byte[] data, int seq, int sessionNo, int type) {
        // A send with no socket fails. A frame sent during a connect waits in the queue until
        // finishConnect sets write interest.
        if (channel == null || data == null) {
            return false;
        }
        Frame frame = new Frame();
        frame.seq = seq;
        frame.data = ByteBuffer.wrap(data);
        // The loop sets currentCtrl before each onMsgProc, so a frame sent from there reports to
        // that message's controller.
        frame.ctrl = currentCtrl;
        synchronized (sendQueue) {
            sendQueue.add(frame);
            // Write interest is added only once the socket is connected. A key still waiting for
            // OP_CONNECT is left to finishConnect.
            if (key != null && key.isValid() && channel.isConnected()) {
                key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            }
        }
        wakeUp();
        return true;
    }

    @Override
    public boolean isSendDone(int seq) {
        synchronized (sendQueue) {
            for (Frame frame : sendQueue) {
                if (frame.seq == seq) {
                    return false;
                }
            }
        }
        return true;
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
        return 1;
    }

    private void loop() {
        listener.updateThreadName();
        while (running) {
            try {
                // A wait of 0 makes select block without a limit. During a connect it is the time
                // left; for example, 5000 ms after connect with 3000 elapsed, it waits 2000.
                long wait = 0;
                if (connectDeadline != 0) {
                    wait = connectDeadline - System.currentTimeMillis();
                    // The deadline has passed, so the attempt is closed and reported. continue
                    // re-evaluates the wait with no deadline.
                    if (wait <= 0) {
                        connectDeadline = 0;
                        closeChannel();
                        listener.onConnectResult(false, ERROR_CONNECT_TIMEOUT);
                        continue;
                    }
                }
                // Queued messages must not wait behind a blocking select. A post that lands after
                // this check is still seen, because a wakeup before select makes that select
                // return at once.
                if (messages.isEmpty()) {
                    selector.select(wait);
                } else {
                    selector.selectNow();
                }
                if (!running) {
                    break;
                }
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey k = it.next();
                    // Selected keys are removed by hand, or they would be reported again next
                    // round.
                    it.remove();
                    if (k != key || !k.isValid()) {
                        continue;
                    }
                    // While a connect is pending, no read or write is tried in the same round.
                    if (k.isConnectable()) {
                        finishConnect();
                        continue;
                    }
                    if (k.isReadable()) {
                        doRead();
                    }
                    // doRead may have closed the socket and cleared key, so the key is checked
                    // again before writing.
                    if (k == key && k.isValid() && k.isWritable()) {
                        doWrite();
                    }
                }
                Message m;
                // All queued messages run before the next select. A stop cuts this short, and the
                // rest are cleared after the loop.
                while (running && (m = messages.poll()) != null) {
                    currentCtrl = m.ctrl;
                    try {
                        m.ctrl.onMsgProc(m.what, m.param1, m.param2);
                    } catch (Throwable t) {
                        Log2.warn(TAG, "message " + m.what, t);
                    }
                }
            } catch (Throwable t) {
                // Any other failure is logged and the loop goes on, rather than ending the thread.
                Log2.warn(TAG, "connection loop", t);
            }
        }
        // Cleanup runs on the loop thread, so nothing else touches the channel or the selector
        // while they close.
        closeChannel();
        messages.clear();
        synchronized (sendQueue) {
            sendQueue.clear();
        }
        try {
            selector.close();
        } catch (IOException e) {
            Log2.warn(TAG, "close selector", e);
        }
    }

    private void finishConnect() {
        try {
            // false means the connect is still in progress. The key stays on OP_CONNECT and this
            // method runs again.
            if (!channel.finishConnect()) {
                return;
            }
        } catch (IOException e) {
            Log2.warn(TAG, "connect " + serverIP + ":" + serverPort + " fail", e);
            connectDeadline = 0;
            closeChannel();
            listener.onConnectResult(false, ERROR_CLOSED);
            return;
        }
        connectDeadline = 0;
        synchronized (sendQueue) {
            // sendData gave no write interest to frames queued during the connect, so it is set
            // here from the queue.
            key.interestOps(sendQueue.isEmpty() ? SelectionKey.OP_READ : SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        }
        listener.onConnectResult(true, 0);
    }

    private void doRead() {
        readBuffer.clear();
        int n;
        try {
            n = channel.read(readBuffer);
        } catch (IOException e) {
            Log2.warn(TAG, "read fail", e);
            n = -1;
        }
        // -1 means the peer closed the stream. A failed read is treated the same way.
        if (n < 0) {
            closeChannel();
            listener.onError(ERROR_CLOSED);
            return;
        }
        // A read of 0 bytes delivers nothing.
        if (n > 0) {
            listener.onRecv(Arrays.copyOf(readBuffer.array(), n));
        }
    }

    /**
     * Writes queued frames until the socket would block. The controller hears isRequestPending
     * before a frame's first byte and onSendDone after its last.
     */
    private void doWrite() {
        while (key != null) {
            Frame frame;
            synchronized (sendQueue) {
                frame = sendQueue.peek();
                if (frame == null) {
                    // With nothing left, write interest is dropped. Otherwise the ever-writable
                    // socket would wake the selector every round.
                    key.interestOps(SelectionKey.OP_READ);
                    return;
                }
            }
            if (!frame.started) {
                frame.started = true;
                if (frame.ctrl != null) {
                    frame.ctrl.isRequestPending(frame.seq);
                }
            }
            try {
                channel.write(frame.data);
            } catch (IOException e) {
                Log2.warn(TAG, "write fail", e);
                closeChannel();
                listener.onError(ERROR_WRITE);
                return;
            }
            // The socket took only part of the frame. The rest goes out on the next writable
            // event, from the buffer's current position.
            if (frame.data.hasRemaining()) {
                return;
            }
            synchronized (sendQueue) {
                // Removed only after its last byte, so isSendDone reports the frame as pending
                // until it is fully written.
                sendQueue.remove(frame);
            }
            if (frame.ctrl != null) {
                frame.ctrl.onSendDone(frame.seq);
            }
        }
    }

    private void closeChannel() {
        connectDeadline = 0;
        if (key != null) {
            // The key is cancelled and nulled so that the loop's key check skips any event still
            // selected for this socket.
            key.cancel();
            key = null;
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                Log2.warn(TAG, "close fail", e);
            }
            channel = null;
        }
    }
}
