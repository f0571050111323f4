/*
 * Flushes the client log to file as the final step before the service process is killed.
 */
package com.tencent.wns.service;

import com.tencent.wns.client.log.WnsClientLog;

/**
 * Last step before the client kills the service process.
 */
public class ServiceTerminator {

    /**
     * Writes the buffered client log lines to file, so the lines about the kill are not lost.
     */
    public static void beforeTerminate() {
        WnsClientLog.ensureLogsToFile();
    }
}
