/*
 * Converts JCE structures to and from bytes with UTF-8 strings. encode records size errors
 * reported during writing in a shared field, and takeLastError returns that message and clears it.
 * Both sides lock on WupCodec.class.
 */
package ralraro.proto;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.qq.taf.jce.OnIllegalArgumentException;

import ralraro.log.Log2;

import java.nio.ByteBuffer;

public class WupCodec {
    private static String lastErrorMsg = null;

    /**
     * Null input gives null. Any IllegalArgumentException reported through the handler is logged
     * and kept as the latest error.
     */
    public static byte[] encode(JceStruct data) {
        if (null == data)
            return null;
        JceOutputStream jos = new JceOutputStream();
        jos.setServerEncoding("UTF-8");
        jos.setExceptionHandler(new OnIllegalArgumentException() {

            @Override
            public void onException(IllegalArgumentException e, ByteBuffer bs, int oldLen, int newLen) {
                Log2.warn("WUPTOOL", "IllegalArgumentException bs = " + bs + " oldLen = " + oldLen + " newLen = "
                        + newLen, e);
                synchronized (WupCodec.class) {
                    lastErrorMsg = " IllegalArgumentException bs = " + bs + " oldLen = " + oldLen + " newLen = "
                            + newLen;
                }
            }
        });
        data.writeTo(jos);
        return jos.toByteArray();
    }

    /**
     * Creates the target type by reflection, so c needs an accessible no-argument constructor.
     * Null or empty data, or any exception during creation or reading, gives null.
     */
    public static JceStruct decode(Class c, byte[] data) {
        if (null == data || data.length <= 0)
            return null;
        try {
            JceStruct rsp = (JceStruct) c.newInstance();
            JceInputStream jis = new JceInputStream(data);
            jis.setServerEncoding("UTF-8");
            rsp.readFrom(jis);
            return rsp;
        } catch (Exception e) {
            Log2.error("WupTool", "decodeWup error, class[" + c.getSimpleName() + "], err : " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns a single space rather than null when no error is pending, and each message is
     * returned only once.
     */
    public static String takeLastError() {
        synchronized (WupCodec.class) {
            String errmsg = lastErrorMsg;
            lastErrorMsg = null;
            if (errmsg == null) {
                errmsg = " ";
            }
            return errmsg;
        }
    }

}
