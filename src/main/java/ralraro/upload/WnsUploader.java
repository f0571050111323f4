/*
 * Uploads a log file in 512 KiB chunks, each posted over HTTP to a primary URL and then to a
 * backup URL if that fails. uploadFile reads the chunks in order and stops at the first failed
 * post or at a change of network state. uploadFileAsync runs the same work on TaskExecutor.
 * postWithMode records in a shared static field whether direct or proxied posting first succeeded,
 * so later posts skip the probing.
 */
package ralraro.upload;

import QMF_LOG.LogInfo;
import QMF_LOG.WnsCmdReportLog;

import ralraro.buffer.ByteCodec;
import ralraro.common.HttpUtil;
import ralraro.common.TaskExecutor;
import ralraro.log.BaseTracer;
import ralraro.log.Log2;
import ralraro.network.NetworkState;
import ralraro.network.NetworkUtil;
import ralraro.proto.WupCodec;
import ralraro.request.LogReportRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 将日志文件分块封装为WnsCmdReportLog，并通过HTTP POST上报到server。
 */
public class WnsUploader {

    /**
     * Starts at NeverTry and moves to Direct or ViaProxy after the first successful post; no code
     * in this class sets it back. It is volatile so the choice is visible across upload threads.
     */
    private static volatile HttpUtil.TransportMode transportMode = HttpUtil.TransportMode.NeverTry;

    /**
     * 异步上传文件，结果通过回调返回
     */
    public static boolean uploadFileAsync(final long traceId, final String serverAddr, final File file,
                                          final String bizType, final String bizKey, final String bizTag,
                                          final String backupAddr, final UploadCallback callback) {
        // A missing or empty file gets its callback on the calling thread; a true result only
        // means the task was queued, not that the upload succeeded.
        if(file == null || !file.exists() || file.length() == 0) {
            if(callback != null) {
                callback.onResult(false);
            }
            return false;
        }

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Passing 0 makes uploadFile use the current time in seconds as the batch ID.
                boolean successful = uploadFile(traceId, serverAddr, file, bizType, bizKey, bizTag, backupAddr, 0, "");
                if(callback != null) {
                    callback.onResult(successful);
                }
            }
        });

        return true;
    }

    /**
     * Returns true only if every chunk was posted. All chunks share one batch timestamp, and each
     * carries its byte offset and the total file length.
     */
    public static boolean uploadFile(long traceId, String serverAddr, final File file, final String bizType,
                                     final String bizKey, final String bizTag, final String backupAddr, long timeStamp,
                                     String comment) {

        if(file == null || !file.exists() || file.length() == 0) {
            return false;
        }

        long fileLen = file.length();
        boolean result = false;
        BufferedInputStream bufferedStream = null;
        // 0 means no ID was supplied; every chunk of this file then carries the same seconds
        // value.
        if (timeStamp == 0) {
            timeStamp = System.currentTimeMillis() / 1000;
        }
        Log2.warn("WnsUploader","upload batchId = " + timeStamp);

        // 524288 bytes is 512 KiB. Example: a 1,200,000-byte file read in full blocks goes out as
        // chunks at offsets 0, 524288 and 1048576, the last one 151424 bytes long.
        byte[] data = new byte[524288];
        try {
            bufferedStream = new BufferedInputStream(new FileInputStream(file));
            long nPosition = 0;
            long bReadAmount = 0;
            NetworkState networkState = NetworkUtil.getNetworkState();
            if (null == networkState) {
                networkState = NetworkState.NONE;
            }
            while (-1 != (bReadAmount = bufferedStream.read(data, 0, data.length))) {
                // 网络状态发生变化时中止上传
                if (networkState != NetworkUtil.getNetworkState()) {
                    result = false;
                    break;
                }
                // Copied to the exact read length so a short final chunk is not padded with bytes
                // left from the previous read.
                byte[] buffer = new byte[(int) bReadAmount];
                System.arraycopy(data, 0, buffer, 0, buffer.length);
                //调用URL接口
                result = sendBatch(serverAddr, backupAddr, traceId, buffer, buffer.length, bizType,
                        bizKey, bizTag, timeStamp, comment, fileLen, nPosition);
                if (result) {
                    // The offset follows the bytes actually read, which can be fewer than the
                    // buffer size.
                    nPosition += bReadAmount;
                } else {
                    break;
                }
            }

        } catch (IOException e) {
            BaseTracer.autoTrace(8, "WnsUploader", "", e);
            result = false;
        } finally {
            com.tencent.base.util.IoUtils.close(bufferedStream);
        }

        return result;
    }

    /**
     * Wraps one chunk as a single LogInfo in a WnsCmdReportLog with reportType 2, encodes it with
     * WupCodec and packs it as a LogReportRequest. backupServer is the fallback URL. fileLen and
     * offset are cast to int. Any exception is traced and yields false.
     */
    private static boolean sendBatch(String server, String backupServer, long traceId, byte[] buffer, int length,
                                     final String bizType, final String bizKey, final String bizTag,
                                     long timeStamp, String comment, long fileLen, long offset) {
        boolean success = false;

        try {
            WnsCmdReportLog report = new WnsCmdReportLog();
            report.logInfos = new ArrayList<LogInfo>();

            LogInfo logInfo = new LogInfo();
            logInfo.logId = 0;
            logInfo.logLevel = 0;
            logInfo.logFlag = 0;
            logInfo.logType = 0;
            logInfo.logTag = "";
            logInfo.data = buffer;
            logInfo.offset = (int)offset;

            report.logInfos.add(logInfo);
            report.reportType = 2;
            // Always 1, since each report carries exactly one chunk.
            report.logInfoCount = report.logInfos.size();
            report.encodedExtraInfo = ByteCodec.convert(report.extraInfo);

            report.bizType = bizType;
            report.bizKey = bizKey;
            report.bizTag = bizTag;
            report.fileLength = (int)fileLen;

            report.comment = comment;
            // 用户传入的时间戳，Unix Timestamp，单位是秒
            report.timestamp = timeStamp;

            LogReportRequest request = new LogReportRequest(traceId, WupCodec.encode(report), true, false);
            byte[] content = request.encode(0, true);

            success = postWithFallback(server, backupServer, "POST", content);

        } catch(Exception e) {
            BaseTracer.autoTrace(8, "WnsUploader", "", e);
        }

        return success;
    }

    /**
     * The backup URL is tried only after the primary fails and only when it is non-null; both
     * attempts send the same encoded bytes.
     */
    private static boolean postWithFallback(String url, String fallbackUrl, String method, byte[] content) {
        boolean success = postWithMode(url, null, method, content);

        if(!success && fallbackUrl != null) {
            success = postWithMode(fallbackUrl, null, method, content);
        }
        return success;
    }

    /**
     * Both timeouts are 60 seconds; the only caller passes a null hostname.
     */
    private static boolean postWithMode(String url, String hostname, String method, byte[] content) {
        boolean success = false;

        switch(transportMode) {
            // First use: try directly and remember Direct on success. On failure on a WAP network,
            // retry through the default proxy and remember ViaProxy if that works. If both fail
            // the mode stays NeverTry, so the next post probes again.
            case NeverTry:
                success = HttpUtil.isSuccess(HttpUtil.request(url, method, content, false, null,
                        60000,
                        60000,
                        hostname));

                if(success) {
                    transportMode = HttpUtil.TransportMode.Direct;
                    break;
                } else {
                    if(NetworkUtil.isWapNetwork()) {
                        success = HttpUtil.isSuccess(HttpUtil.request(url, method, content, false, HttpUtil.ProxyConfig.DEFAULT,
                                60000,
                                60000,
                                hostname));

                        if(success) {
                            transportMode = HttpUtil.TransportMode.ViaProxy;
                        }
                    }
                }
                break;

            // Once Direct is chosen, a failure here is not retried through the proxy.
            case Direct:
                success = HttpUtil.isSuccess(HttpUtil.request(url, method, content, false, null,
                        60000,
                        60000,
                        hostname));
                break;

            case ViaProxy:
                success = HttpUtil.isSuccess(HttpUtil.request(url, method, content, false, HttpUtil.ProxyConfig.DEFAULT,
                        60000,
                        60000,
                        hostname ));
                break;
        }
        return success;
    }

}
