/*
 * Checks the frame format in both directions without the SDK running: requests encode frames, the
 * StandInServer reads them and replies, and DownstreamParser reads the replies back. The first
 * test gets a B2 ticket through a getwid exchange. It then sends a TransferRequest under crypt
 * types 0, 2 and 1, and a ping, all over one socket. The other tests build frames with
 * StandInServer.frame to cover flags, compression, the seq taken from the header, rejection of
 * malformed frames, and gzipped business bodies handled by ResponseManager. init sets a global
 * Client before each test.
 */
package ralraro.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import CYTARO.QmfBusiControl;
import CYTARO.QmfDownstream;

import com.qq.jce.wup.UniAttribute;
import com.tencent.base.Global;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.Client;
import com.tencent.wns.service.WnsGlobal;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralraro.buffer.ByteCodec;
import ralraro.proto.DownstreamParser;
import ralraro.proto.WupCodec;
import ralraro.ticket.TicketManager;
import ralraro.compress.GzipCodec;
import ralraro.compress.ZipCodec;
import ralraro.crypto.ZeroKeyCipher;
import standin.StandInServer;

/** Frames as requests encode them, read by the stand-in server, and its replies read back. */
@RunWith(RobolectricTestRunner.class)
public class FrameRoundTripTest {

    @Before
    public void init() {
        Global.init(RuntimeEnvironment.getApplication());
        Client client = new Client();
        client.setUin(1000001);
        WnsGlobal.setClient(client);
    }

    /** A callback that keeps the data of the last result (the error message on an error). */
    private static ResponseCallback keep(Object[] slot) {
        // The last call wins: onResult keeps the data and onError keeps the message, while onData
        // is ignored.
        return new ResponseCallback() {
            public void onResult(long uin, int code, Object data, boolean dropped) {
                slot[0] = data;
            }

            public void onError(long uin, int code, String msg) {
                slot[0] = msg;
            }

            public void onData(long uin, boolean valid, byte[] data) {
            }
        };
    }

    /** Writes one frame to the stand-in and reads the frame it answers with. */
    private static byte[] exchange(Socket socket, byte[] frame) throws IOException {
        socket.getOutputStream().write(frame);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] head = new byte[8];
        in.readFully(head);
        // Bytes 4 to 7 of the 8-byte head hold the whole frame length, head included. copyOf sizes
        // the reply to that length with the head in front, and readFully fills the rest from
        // offset 8.
        byte[] reply = Arrays.copyOf(head, ByteCodec.toInt(Arrays.copyOfRange(head, 4, 8)));
        in.readFully(reply, 8, reply.length - 8);
        return reply;
    }

    private static QmfDownstream parse(DownstreamParser parser, byte[] frame) throws IOException {
        // The parser keeps the state of the frame it last read, which the tests query after
        // parseDownstream: uin, seq, cryptor and flags.
        parser.setRawData(frame);
        return parser.parseDownstream();
    }

    @Test
    public void requestUnderEachCipherComesBackWithItsFields() throws Exception {
        long uin = 42001;
        StandInServer server = new StandInServer();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.start())) {
            socket.setSoTimeout(10000);
            DownstreamParser parser = new DownstreamParser();

            // The B2 ticket the stand-in issues for a getwid (key agreement included).
            Object[] issued = new Object[1];
            GetWidRequest getWid = new GetWidRequest(uin, null);
            getWid.setCallback(keep(issued));
            // onRequestSuccess hands the parsed answer to the request, whose callback puts the
            // issued B2Ticket in issued[0]. The ticket is then registered for the uin before the
            // transfers below are encoded.
            getWid.onRequestSuccess(parse(parser, exchange(socket, getWid.encode(0, true))));
            TicketManager.setB2Ticket(uin, (B2Ticket) issued[0], false);

            byte[] body = { 1, 2, 3, 4, 5 };
            for (int type : new int[] { 0, 2, 1 }) {
                TransferRequest request = new TransferRequest(uin, body, "biz.echo", false, true, type, 60000, 0,
                        null, null);
                byte[] frame = request.encode(0, true);
                // Byte 9 of the encoded frame holds the crypt type, and it is checked before the
                // frame is sent.
                assertEquals(type, frame[9]);
                // The stand-in answers under the crypt byte, uin and seq it read, echoing the body.
                QmfDownstream down = parse(parser, exchange(socket, frame));
                assertEquals(type, parser.getCurrentCryptor().getType());
                assertEquals(uin, parser.getUin());
                assertEquals(request.getSeqNo(), parser.getSeqNo());
                assertEquals(request.getSeqNo(), down.seq);
                assertEquals(uin, down.uin);
                assertEquals(0, down.wnsCode);
                assertEquals("biz.echo", down.serviceCmd);
                assertArrayEquals(body, down.busiBuff);
            }

            // A ping goes out with flag 256 and its answer, flagged the same, has no body.
            assertNull(parse(parser, exchange(socket, new PingRequest(uin).encode(0, true))));
            assertTrue(parser.isPing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void compressedFlaggedReplyIsReadAsSent() throws Exception {
        UniAttribute extra = new UniAttribute();
        extra.put("PUSH_ATTACH", "attached");
        byte[] sent = WupCodec.encode(
                new QmfDownstream(0, 42002, 1915, 7, "wns.push", new byte[] { 9, 8, 7 }, extra.encode(), "msg", "u1"));
        // The asserts below read need-ack and push from the flags 2 | 8 | 16 | 1024. The body is
        // compressed with ZipCodec before ZeroKeyCipher encrypts it, the order the parser must
        // undo.
        byte[] frame = StandInServer.frame((byte) 2, 2 | 8 | 16 | 1024, 42002, new byte[] { 5, 5 }, 77,
                new ZeroKeyCipher().encrypt(new ZipCodec().compress(sent)));

        DownstreamParser parser = new DownstreamParser();
        QmfDownstream down = parse(parser, frame);
        assertEquals(42002, parser.getUin());
        assertEquals(2, parser.getCurrentCryptor().getType());
        assertTrue(parser.isNeedAck() && parser.isPush());
        assertFalse(parser.isSessionIdEnabled() || parser.isNotifyCommand() || parser.isResent() || parser.isPing());
        // No seq in the body: the one in the header stands for it.
        assertEquals(77, down.seq);
        assertEquals(42002, down.uin);
        assertEquals(1915, down.wnsCode);
        assertEquals(7, down.bizCode);
        assertEquals("wns.push", down.serviceCmd);
        assertArrayEquals(new byte[] { 9, 8, 7 }, down.busiBuff);
        UniAttribute readExtra = new UniAttribute();
        readExtra.decode(down.extra);
        assertEquals("attached", readExtra.get("PUSH_ATTACH"));
        assertEquals("msg", down.errMsg);
        assertEquals("u1", down.uid);
    }

    @Test
    public void malformedFrameGivesNull() throws Exception {
        // A frame with seq 5 that parses, so each broken copy below differs from a good frame by a
        // single change.
        byte[] sent = WupCodec.encode(new QmfDownstream(5, 42003, 0, 0, "c", null, null, "", ""));
        byte[] good = StandInServer.frame((byte) 2, 0, 42003, new byte[0], 5, new ZeroKeyCipher().encrypt(sent));
        DownstreamParser parser = new DownstreamParser();
        assertEquals(5, parse(parser, good).seq);

        byte[] badMagic = good.clone();
        // Byte 0 is changed to 'x', which breaks the magic at the start of the frame.
        badMagic[0] = 'x';
        assertNull(parse(parser, badMagic));
        // nothing of the frame before stays behind for the caller
        assertEquals(0, parser.getSeqNo());

        byte[] longSig = good.clone();
        // Offset 26 is set to 0x7f in an otherwise good frame, and the parser must reject that
        // too.
        longSig[26] = 0x7f;
        assertNull(parse(parser, longSig));

        // a payload that is no whole number of cipher blocks
        assertNull(parse(parser, StandInServer.frame((byte) 2, 0, 42003, new byte[0], 5, new byte[] { 1, 2, 3 })));
        // flagged zipped, but not zlib
        assertNull(parse(parser, StandInServer.frame((byte) 2, 2 | 8, 42003, new byte[0], 5,
                new ZeroKeyCipher().encrypt(sent))));
    }

    @Test
    public void gzippedBusinessBodyIsUnpackedAndABadOneGivesNull() {
        UniAttribute gzipped = new UniAttribute();
        // A QmfBusiControl(2) under busiCompCtl marks the business body as gzipped, so
        // ResponseManager unpacks busiBuff before the callback runs.
        gzipped.put("busiCompCtl", new QmfBusiControl(2));
        byte[] body = "business body".getBytes();
        Object[] got = new Object[1];
        TransferRequest request = new TransferRequest(42004, body, "c", false, true, 0, 60000, 0, keep(got), null);

        request.setResponse(new QmfDownstream(1, 42004, 0, 0, "c", new GzipCodec().compress(body), gzipped.encode(), "", ""));
        // requestComplete runs the request's callback, which keep() writes into got[0].
        new ResponseManager().requestComplete(request);
        assertArrayEquals(body, ((QmfDownstream) got[0]).busiBuff);

        request.setResponse(new QmfDownstream(1, 42004, 0, 0, "c", body, gzipped.encode(), "", ""));
        new ResponseManager().requestComplete(request);
        // A body flagged as gzipped that is not gzip still reaches the callback as a
        // QmfDownstream, but with busiBuff null instead of the raw bytes.
        assertNull(((QmfDownstream) got[0]).busiBuff);
    }
}
