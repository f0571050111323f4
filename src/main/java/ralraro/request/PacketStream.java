/*
 * Holds the header fields and data buffers that an outgoing packet carries: flag, version, flags,
 * uin, body, payload, tag and sequence number, each set through a plain setter. The SDK name and
 * version are static, so they are read from global client state once, when the class loads, and
 * shared by every instance. Because of that, a call to setSdkVersion changes the value seen by all
 * packets at once.
 */
package ralraro.request;

import com.tencent.wns.service.WnsGlobal;

/**
 * 基础请求类，用来存放打包请求数据
 */

public class PacketStream {
    public static final byte[] magicBytes = new byte[]{119, 110, 115, 0};
    /**
     * Read once during class initialization, so later changes in WnsGlobal are not seen here.
     */
    protected static String sdkName = WnsGlobal.getSdkName();
    private static String streamName = "Stream";
    /**
     * Despite its name, this is initialized from the client's uin, which WnsServiceImpl sets to the
     * app id, and can be overwritten through setSdkVersion.
     */
    public static int sdkVersion = WnsGlobal.getClient().getUin();
    protected char flag = 0;
    /**
     * Stays 2 unless setVersion is called.
     */
    protected byte version = 2;
    protected int flags = 0;
    protected long uin = 0;
    protected byte[] body = null;
    protected byte[] payload = null;
    protected String tag = "";
    protected int seqNo = 0;

    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    public void setFlag(char flag) {
        this.flag = flag;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public static int getSdkVersion() {
        return sdkVersion;
    }

    public static void setSdkVersion(int sdkVersion) {
        PacketStream.sdkVersion = sdkVersion;
    }

    public long getUin() {
        return uin;
    }

    public void setUin(long uin) {
        this.uin = uin;
    }

    public static String getSdkName() {
        return sdkName;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setVersion(byte version) {
        this.version = version;
    }
}
