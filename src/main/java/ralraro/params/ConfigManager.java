/*
 * Builds, queues and hands over statistics records. newRequestParams fills the common slots from
 * the client and handshake info held here; callers add their own slots and pass the record to
 * report. A DoubleBuffer collects records until a batch goes out. The client comes either from
 * setClient or lazily from WnsGlobal through reload, so a record made before either is known lacks
 * the appid and version slots.
 */
package ralraro.params;

import ralraro.buffer.DoubleBuffer;
import ralraro.log.Log2;

import com.tencent.wns.data.Client;
import com.tencent.wns.service.WnsGlobal;

import java.util.ArrayList;

/**
 * Statistics reporter: one RequestParams record per event, queued and handed over in batches.
 *
 * <p>No report server is configured, so a batch goes to the log: one line in the multi-record
 * query form of RequestParams.toMultiQueryString. A batch is handed over when BATCH_SIZE records
 * are queued, and on flush(), save() and onNotify().
 */
public class ConfigManager {

    private static final String TAG = "StatReport";

    /**
     * report flushes once the value queue.add returns reaches 20.
     */
    private static final int BATCH_SIZE = 20;

    /**
     * Built eagerly when the class loads; every reporter shares its one queue.
     */
    private static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    private final DoubleBuffer queue = new DoubleBuffer();

    /**
     * Gives appid (uin) and release version (deviceId) to each new record.
     */
    private volatile Client client = null;

    /**
     * Client info from the server's handshake reply, slot cipuser of each new record.
     */
    private volatile String clientInfo = null;

    private ConfigManager() {
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public void setClientInfo(String clientInfo) {
        this.clientInfo = clientInfo;
    }

    /**
     * Rereads the settings: the client comes from WnsGlobal, which the service process learns
     * its client through (setClient is called only in the app process).
     */
    public void reload() {
        // A null client from WnsGlobal leaves any client set earlier in place.
        Client current = WnsGlobal.getClient();
        if (current != null) {
            this.client = current;
        }
    }

    /**
     * A pooled record with stime, appid, releaseversion and cipuser filled in.
     */
    public RequestParams newRequestParams() {
        // WnsGlobal is consulted only while no client is known; once one is set it is not reread
        // here.
        if (client == null) {
            reload();
        }
        RequestParams params = RequestParams.obtain();
        params.setValue(1, System.currentTimeMillis());
        // The volatile field is read once, so the uin and the device id come from the same client.
        Client current = client;
        if (current != null) {
            params.setValue(2, current.getUin());
            params.setValue(3, current.getDeviceId());
        }
        // Written whether or not handshake info has arrived, unlike slots 2 and 3, which need a
        // client.
        params.setValue(20, clientInfo);
        return params;
    }

    /**
     * Queues the record; the caller must not use it afterwards.
     */
    public void report(RequestParams params) {
        // From here on the record belongs to the queue; flush recycles it into the pool after it
        // is logged.
        if (queue.add(params) >= BATCH_SIZE) {
            flush();
        }
    }

    /**
     * Hands what is queued to the log and recycles the records.
     */
    public void flush() {
        // An empty drain ends the call without writing a log line.
        ArrayList batch = queue.drain();
        if (batch.isEmpty()) {
            return;
        }
        String text = RequestParams.toMultiQueryString(null, batch);
        Log2.info(TAG, "report count=" + batch.size() + ", " + text);
        // Records are recycled only after the text is built, because building it reads their
        // slots.
        for (Object o : batch) {
            ((RequestParams) o).recycle();
        }
    }

    /**
     * Keeps what is queued: with the log as destination, that is handing it to the log now.
     */
    public void save() {
        flush();
    }

    /**
     * Event 12 from the service: hand over what is queued.
     */
    public void onNotify(int code) {
        // The code is only logged; every notification flushes regardless of its value.
        Log2.info(TAG, "notify code=" + code);
        flush();
    }
}
