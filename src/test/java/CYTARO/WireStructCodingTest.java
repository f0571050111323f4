/*
 * Checks that wire structs and an attribute map come back unchanged after being encoded to bytes
 * and decoded again. roundTrip writes a struct into a JceOutputStream, feeds the resulting bytes
 * to a JceInputStream and reads them into a fresh instance. Each test then compares the result
 * field by field. Both streams are given UTF-8 as the server encoding, so strings are read with
 * the same charset they were written in.
 */
package CYTARO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qq.jce.wup.UniAttribute;
import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import LANRITIX.WnsCmdPushRegisterReq;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The wire structs written and read back through the serialization library, as WupCodec does. */
public class WireStructCodingTest {

    /**
     * in and out may be different classes. out is filled in place by readFrom and then returned,
     * so the caller keeps its concrete type without a cast.
     */
    private static <T extends JceStruct> T roundTrip(JceStruct in, T out) {
        JceOutputStream os = new JceOutputStream();
        os.setServerEncoding("UTF-8");
        in.writeTo(os);
        JceInputStream is = new JceInputStream(os.toByteArray());
        is.setServerEncoding("UTF-8");
        out.readFrom(is);
        return out;
    }

    @Test
    public void upstreamKeepsEveryField() {
        Map<Integer, byte[]> ext = new HashMap<>();
        ext.put(7, new byte[] {1, 2});
        // The uin 5_000_000_000 is above Integer.MAX_VALUE (2_147_483_647), so this case shows
        // that a long field keeps all its bits on the wire.
        QmfUpstream in = new QmfUpstream(11, 1000, 5_000_000_000L, "tok", "wns.transfer", "42",
                new QmfTokenInfo(3, new byte[] {9, 8}, ext), new QmfClientIpInfo((byte) 1, (short) 80, 0x7f000001, null),
                new byte[] {4, 5, 6}, new byte[] {7}, 1L, 99L, "key", new UserAgent("imei", "dev", 2));
        QmfUpstream out = roundTrip(in, new QmfUpstream());
        assertEquals(11, out.appType);
        assertEquals(1000, out.platform);
        assertEquals(5_000_000_000L, out.uin);
        assertEquals("tok", out.token);
        assertEquals("wns.transfer", out.guid);
        assertEquals("42", out.deviceId);
        assertEquals(3, out.tokenInfo.type);
        assertArrayEquals(new byte[] {9, 8}, out.tokenInfo.key);
        // The entry under key 7 shows that a map of byte arrays nested inside a nested struct
        // survives the trip.
        assertArrayEquals(new byte[] {1, 2}, out.tokenInfo.ext.get(7));
        assertEquals(80, out.clientIpInfo.port);
        assertEquals(0x7f000001, out.clientIpInfo.ipv4);
        assertArrayEquals(new byte[] {4, 5, 6}, out.sign);
        assertArrayEquals(new byte[] {7}, out.ticket);
        assertEquals(1L, out.expireTime);
        assertEquals(99L, out.timestamp);
        assertEquals("key", out.appVersion);
        assertEquals("dev", out.userAgent.deviceId);
        assertEquals(2, out.userAgent.clientType);
    }

    @Test
    public void pushRegisterKeepsEveryField() {
        WnsCmdPushRegisterReq in = new WnsCmdPushRegisterReq(new byte[] {1}, new byte[] {2}, true, true,
                (short) 3, (short) 4, "biz", 5, "topic", (short) 6, "token", "account", "group");
        WnsCmdPushRegisterReq out = roundTrip(in, new WnsCmdPushRegisterReq());
        assertArrayEquals(new byte[] {1}, out.data);
        assertArrayEquals(new byte[] {2}, out.extra);
        // Both booleans were written as true, so one assertion covers both; a field that comes
        // back false fails it.
        assertTrue(out.needAck && out.persist);
        assertEquals(3, out.subCmd);
        assertEquals(4, out.cmdType);
        assertEquals("biz", out.bizKey);
        assertEquals(5, out.msgType);
        assertEquals("topic", out.topic);
        assertEquals(6, out.priority);
        assertEquals("token", out.deviceToken);
        assertEquals("account", out.account);
        assertEquals("group", out.pushGroup);
    }

    @Test
    public void attributesGiveBackTypedValues() {
        UniAttribute in = new UniAttribute();
        in.setEncodeName("UTF-8");
        // The four puts cover an int, a String, a byte[] and a struct. Each one is read back by
        // get without a class argument and is cast only where the assertion needs it.
        in.put("count", 7);
        in.put("name", "conf");
        in.put("blob", new byte[] {1, 2, 3});
        in.put("agent", new UserAgent("i", "d", 2));
        UniAttribute out = new UniAttribute();
        // decode reads encode's bytes into a separate instance, so nothing is shared with in. A
        // size of 4 shows that no key was lost or added.
        out.decode(in.encode());
        assertEquals(4, out.size());
        assertEquals(7, out.get("count"));
        assertEquals("conf", out.get("name"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) out.get("blob"));
        assertEquals("d", ((UserAgent) out.get("agent")).deviceId);
    }
}
