package ralraro.upload;

import ralraro.common.TaskExecutor;
import ralraro.log.BaseTracer;
import ralraro.log.Log2;

import java.io.File;

/**
 * Uploads the logs of one time window. The static helpers build an instance and queue it on
 * TaskExecutor through execute, so run() does the blocking work away from the caller.
 */
public class TraceSender implements Runnable {

    /**
     * 在后台线程中上传给定时间片段的日志文件
     *
     * @param traceId    : 上传请求的标识
     * @param serverAddr : 上传的server地址
     * @param backupAddr : 备用的server地址
     * @param startTime  : 拉取开始时间
     * @param endTime    : 拉取结束时间
     * @param logType    : 日志拉取类型
     * @param seqNo      : 上传日志的seqNo值
     * @param comment    : 描述当前日志上报的原因
     */
    public static void upload(final long traceId, final String serverAddr, final String backupAddr,
                              final long startTime, final long endTime, final int logType,
                              final long seqNo, final String comment) {

        new TraceSender(traceId, serverAddr, backupAddr, startTime, endTime, logType, seqNo, comment).execute();

    }

    /**
     * 在后台线程中上传给定时间片段的日志文件，并附带业务信息，结果通过回调返回
     *
     * @param traceId    : 上传请求的标识
     * @param serverAddr : 上传的server地址
     * @param backupAddr : 备用的server地址
     * @param startTime  : 拉取开始时间
     * @param endTime    : 拉取结束时间
     * @param logType    : 日志拉取类型
     * @param bizType    : 业务类型
     * @param bizKey     : 业务Key
     * @param udbVersion : udb version
     * @param bizTag     : 业务Tag
     * @param seqNo      : 上传日志的seqNo值
     * @param comment    : 描述当前日志上报的原因
     * @param callback   : 上传结果回调
     */
    public static void uploadWithCallback(final long traceId, final String serverAddr, final String backupAddr,
                                          final long startTime, final long endTime, final int logType,
                                          final String bizType, final String bizKey, final int udbVersion,
                                          final String bizTag, final long seqNo, final String comment,
                                          UploadCallback callback) {
        new TraceSender(traceId, serverAddr, backupAddr, startTime, endTime, logType, bizType, bizKey,
                udbVersion, bizTag, seqNo, comment, callback).execute();
    }

    private long traceId = 999;
    private String serverAddr;
    private String backupAddr;
    private long startTime = -1;
    private long endTime = -1;
    private int logType = -1;
    private long seqNo = 0;
    private String comment;
    private UploadCallback callback;

    private String bizType;
    private String bizKey;
    private String bizTag;

    /**
     * Plain variant: bizType, bizKey, bizTag and callback stay null, so no result is reported
     * back.
     */
    public TraceSender(long traceId, String serverAddr, String backupAddr, long startTime, long endTime, int logType,
                       long seqNo, String comment) {
        this.traceId = traceId;
        this.serverAddr = serverAddr;
        this.backupAddr = backupAddr;
        this.startTime = startTime;
        this.endTime = endTime;
        this.logType = logType;
        this.seqNo = seqNo;
        this.comment = comment;

        normalizeTimeRange();
    }

    public TraceSender(long traceId, String serverAddr, String backupAddr, long startTime, long endTime, int logType,
                       String bizType, String bizKey, int udbVersion,
                       String bizTag, long seqNo, String comment, UploadCallback callback) {
        this.traceId = traceId;
        this.serverAddr = serverAddr;
        this.backupAddr = backupAddr;
        this.startTime = startTime;
        this.endTime = endTime;
        this.logType = logType;
        this.bizType = bizType;
        this.bizKey = bizKey;
        this.callback = callback;
        this.bizTag = bizTag;
        this.seqNo = seqNo;
        this.comment = comment;

        normalizeTimeRange();

    }

    /**
     * The swap runs before the defaults. So a start given without an end (end <= 0) becomes the
     * end, and start falls back to 24 hours before it. Example: start=0, end=0 gives end=now and
     * start=now-86400000.
     */
    private void normalizeTimeRange() {
        if(startTime > this.endTime) {
            long temp = startTime;
            startTime = endTime;
            endTime = temp;
        }

        if(endTime > System.currentTimeMillis()) {
        }

        if (endTime <= 0) {
            endTime = System.currentTimeMillis();
        }

        // 未指定开始时间时，默认取结束时间前24小时
        if (startTime <= 0) {
            startTime = endTime - 86400000L;
        }

    }

    /**
     * Queues this sender on the shared TaskExecutor instead of running it inline.
     */
    public void execute() {
        TaskExecutor.getInstance().execute(this);
    }

    @Override
    public void run() {
        Log2.info("TraceSender", "BEGIN TraceUpload of " + getTraceId() + " with SERVER = " + serverAddr);
        File logFile = null;
        // The service log's last lines may still wait in its writer's buffer.
        Log2.getInstance().flush();
        // The window is passed as its end time plus a length. abs keeps the length non-negative.
        logFile = BaseTracer.prepareReportLogFileByTime(getEndTime(), Math.abs(getEndTime() - getStartTime()));
        Log2.info("TraceSender", String.format("Upload LogTime from [%s] to [%s]", BaseTracer.printTimeStr(getEndTime()),
                BaseTracer.printTimeStr(getStartTime())));

        // A missing or empty file still fires the callback with false, so a caller waiting on it
        // gets an answer on this path too.
        if(logFile == null || !logFile.exists() || logFile.length() == 0) {
            Log2.error("TraceSender", "END TraceUpload of " + getTraceId() + " With File Error : " + logFile);
            if(callback != null) {
                callback.onResult(false);
            }
            return;
        }

        // getSeqNo() goes into uploadFile's timeStamp parameter. A seqNo of 0 therefore makes the
        // uploader use the current Unix seconds as the batch id.
        boolean successful = WnsUploader.uploadFile(traceId, getServerAddr(), logFile, bizType, bizKey, bizTag,
                getBackupAddr(),getSeqNo(), getComment());

        if(callback != null) {
            callback.onResult(successful);
        }
    }

    public long getTraceId() {
        return traceId;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    public String getBackupAddr() {
        return backupAddr;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getSeqNo() {
        return seqNo;
    }

    public String getComment() {
        return comment;
    }
}
