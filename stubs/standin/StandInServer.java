// The stand-in for the server the SDK talks to, which can't be had. It runs in-process on a free
// loopback port and speaks the SDK's frame protocol over TCP and over HTTP POST, using the
// project's own structs, ciphers and codecs, and answers from what it receives.
package standin;

import CYTARO.QmfDownstream;
import CYTARO.QmfUpstream;
import CYTARO.mobile_get_config_req;
import CYTARO.mobile_get_config_rsp;

import LANRITIX.WnsCloudCmdGetB2Rsp;
import LANRITIX.WnsCloudCmdGetWidReq;
import LANRITIX.WnsCloudCmdGetWidRsp;
import LANRITIX.WnsCmdPushRegisterReq;
import LANRITIX.WnsCmdPushRegisterRsp;

import PUSHAPI.Push;
import PUSHAPI.PushRsp;
import PUSHAPI.STMsg;

import QMF_LOG.LogInfo;
import QMF_LOG.WnsCmdLogUploadReq;
import QMF_LOG.WnsCmdReportLog;

import com.qq.jce.wup.UniAttribute;
import com.tencent.wns.openssl.OpenSSLNative;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import ralraro.buffer.ByteCodec;
import ralraro.crypto.PlainCipher;
import ralraro.proto.ByteSearch;
import ralraro.proto.WupCodec;
import ralraro.compress.ZipCodec;
import ralraro.crypto.AbstractCipher;
import ralraro.crypto.KeyedCipher;
import ralraro.crypto.ZeroKeyCipher;
import ralraro.crypto.ByteCipher;

/**
 * {@code int port = new StandInServer().start()}, then point the SDK at 127.0.0.1:port. A
 * connection whose first bytes are the frame magic is a TCP session; anything else is read as
 * HTTP POSTs whose bodies hold frames. Every frame gets at most one frame back (headerType 3, the
 * request's crypt byte and seq). It issues uins and B2 tickets on "wnscloud.getwid" and reads and
 * seals crypt-1 frames with them; business commands are echoed.
 */
public class StandInServer {
	private static final String CONFIG_NAME = "standin";
	// The frame magic "wns\0". (PacketStream holds it too, but loading that class needs the SDK's
	// client set, and this server may start first.)
	private static final byte[] MAGIC = { 'w', 'n', 's', 0 };

	private final SecureRandom random = new SecureRandom();
	private final AtomicLong nextUin = new AtomicLong(10000);
	private final AtomicLong lastPushTime = new AtomicLong();
	// The session keys of the B2 tickets issued, by the hex of their sig.
	private final Map<String, byte[]> keysBySig = new ConcurrentHashMap<String, byte[]>();
	private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
	private final List<PushRsp> acks = new CopyOnWriteArrayList<PushRsp>();
	private final List<Long> logouts = new CopyOnWriteArrayList<Long>();
	private final List<WnsCmdReportLog> reports = new CopyOnWriteArrayList<WnsCmdReportLog>();
	// The file of each report batch (the reports' timestamp), every chunk put at its offset.
	private final Map<Long, byte[]> logs = new ConcurrentHashMap<Long, byte[]>();
	private volatile Long lastBatch = null;
	// The one config section a heartbeat that asks for config gets; a test or the example adds to it.
	private final Map<String, Object> config = new ConcurrentHashMap<String, Object>();
	private volatile String boundUid = null;
	private volatile Link pushLink = null;
	private ServerSocket serverSocket;

	public StandInServer() {
		config.put("RequestTimeout", 60000L);
	}

	/** A TCP client: its socket's output, and the uin and B2 sig its last crypt-1 frame carried. */
	private static class Link {
		final OutputStream out;
		volatile long uin;
		volatile byte[] sig;

		Link(OutputStream out) {
			this.out = out;
		}

		synchronized void write(byte[] frame) throws IOException {
			out.write(frame);
			out.flush();
		}
	}

	/** Listens on a free loopback port and returns it. */
	public int start() throws IOException {
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = serverSocket.accept();
					sockets.add(socket);
					Thread serve = new Thread(() -> serve(socket), "StandInServer-client");
					serve.setDaemon(true);
					serve.start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}, "StandInServer");
		accept.setDaemon(true);
		accept.start();
		return getPort();
	}

	public void stop() {
		try {
			serverSocket.close();
			for (Socket socket : sockets) {
				socket.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Sets a value of the config section that heartbeats asking for config get. */
	public void putConfig(String key, Object value) {
		config.put(key, value);
	}

	/** Every log report received ("wnscloud.reportlog", posted by the log upload), in order. */
	public List<WnsCmdReportLog> getReports() {
		return reports;
	}

	/** The log file of the last report batch as far as its chunks came; null before any report. */
	public byte[] getLog() {
		Long batch = lastBatch;
		return batch == null ? null : logs.get(batch);
	}

	/** Puts the chunks of a report into its batch's file (a new one when the length differs). */
	private synchronized void keep(WnsCmdReportLog report) {
		reports.add(report);
		byte[] log = logs.get(report.timestamp);
		if (log == null || log.length != report.fileLength) {
			log = new byte[report.fileLength];
			logs.put(report.timestamp, log);
		}
		if (report.logInfos != null) {
			for (LogInfo info : report.logInfos) {
				System.arraycopy(info.data, 0, log, info.offset, info.data.length);
			}
		}
		lastBatch = report.timestamp;
	}

	/** The uid of the last "wnscloud.bind" ("" after an unbind), null before any. */
	public String getBoundUid() {
		return boundUid;
	}

	/** The push acks received ("wnscloud.pushrsp"). */
	public List<PushRsp> getAcks() {
		return acks;
	}

	/** The uins that logged out ("wnscloud.logout"). */
	public List<Long> getLogouts() {
		return logouts;
	}

	/**
	 * Sends a "wns.push" holding one STMsg to the TCP client that last spoke under its B2 key.
	 * False when no such client is connected.
	 */
	public boolean sendPush(String msgTag, byte[] data) {
		// Times only grow, so the client's deduplication by push time lets every push through.
		long pushTime = lastPushTime.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
		ArrayList<STMsg> msgs = new ArrayList<STMsg>();
		msgs.add(new STMsg(pushTime, "", 0, data, msgTag));
		Push push = new Push(msgs, pushTime, "ack." + pushTime, CONFIG_NAME);
		return sendDown("wns.push", WupCodec.encode(push));
	}

	/** Asks the connected client to upload its logs ("wns.logupload"), as sendPush reaches it. */
	public boolean sendLogUploadRequest(WnsCmdLogUploadReq req) {
		return sendDown("wns.logupload", WupCodec.encode(req));
	}

	private boolean sendDown(String cmd, byte[] body) {
		Link link = pushLink;
		if (link == null) {
			return false;
		}
		QmfDownstream down = new QmfDownstream(0, link.uin, 0, 0, cmd, body, null, "", "");
		try {
			link.write(seal(down, (byte) 1, 1024, link.uin, link.sig, 0));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
			in.mark(4);
			byte[] head = new byte[4];
			in.readFully(head);
			in.reset();
			if (ByteSearch.hasMagicHeader(head)) {
				Link link = new Link(out);
				while (true) {
					byte[] reply = answer(readFrame(in), link);
					if (reply != null) {
						link.write(reply);
					}
				}
			}
			serveHttp(in, out);
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
			sockets.remove(socket);
		}
	}

	/** One POST after the other on the connection; the replies to its frames form the body. */
	private void serveHttp(DataInputStream in, OutputStream out) throws IOException {
		String requestLine;
		while ((requestLine = readLine(in)) != null && !requestLine.isEmpty()) {
			int length = 0;
			boolean close = false;
			for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
				String lower = header.toLowerCase();
				if (lower.startsWith("content-length:")) {
					length = Integer.parseInt(lower.substring(15).trim());
				} else if (lower.startsWith("connection:") && lower.contains("close")) {
					close = true;
				}
			}
			byte[] body = new byte[length];
			in.readFully(body);
			DataInputStream frames = new DataInputStream(new ByteArrayInputStream(body));
			ByteArrayOutputStream replies = new ByteArrayOutputStream();
			while (frames.available() > 0) {
				byte[] reply = answer(readFrame(frames), null);
				if (reply != null) {
					replies.writeBytes(reply);
				}
			}
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
					+ replies.size() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			replies.writeTo(out);
			out.flush();
			if (close) {
				return;
			}
		}
	}

	private static String readLine(DataInputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return c == -1 && line.length() == 0 ? null : line.toString();
	}

	/** Magic, total length (these 8 bytes included), then the rest of the frame. */
	private static byte[] readFrame(DataInputStream in) throws IOException {
		byte[] head = new byte[8];
		in.readFully(head);
		if (!ByteSearch.hasMagicHeader(head)) {
			throw new IOException("not a frame");
		}
		byte[] frame = Arrays.copyOf(head, ByteCodec.toInt(Arrays.copyOfRange(head, 4, 8)));
		in.readFully(frame, 8, frame.length - 8);
		return frame;
	}

	/**
	 * Reads an upstream frame as UpStreamPacket writes it and returns the downstream frame that
	 * answers it, or null when none is due.
	 */
	private byte[] answer(byte[] frame, Link link) {
		ByteArrayInputStream in = new ByteArrayInputStream(frame);
		ByteCodec.readBytes(in, 8);
		int headerType = in.read();
		byte crypt = (byte) in.read();
		int flags = ByteCodec.toInt(ByteCodec.readBytes(in, 4));
		ByteCodec.readBytes(in, 4);
		long uin = ByteCodec.toLong(ByteCodec.readBytes(in, 8));
		byte[] sig = ByteCodec.readBytes(in, ByteCodec.toShort(ByteCodec.readBytes(in, 2)));
		int seq = 0;
		if (headerType == 2) {
			ByteCodec.readBytes(in, 4);
		} else if (headerType > 2) {
			ByteCodec.readBytes(in, 4);
			seq = ByteCodec.toInt(ByteCodec.readBytes(in, 4));
		}
		if ((flags & 256) != 0) {
			// a ping: the same bit back is the whole answer
			return frame((byte) 0, 256, 0, new byte[0], 0, null);
		}
		AbstractCipher cipher = cipher(crypt, sig);
		if (cipher == null) {
			// A B2 sig this server never issued (or an A2 key it does not hold): the ticket has
			// to go, which code 1065 tells the client.
			QmfDownstream expired = new QmfDownstream(seq, uin, 1065, 0, "", null, null, "ticket expired", "");
			return seal(expired, (byte) 2, 0, uin, new byte[0], seq);
		}
		QmfUpstream up = (QmfUpstream) WupCodec.decode(QmfUpstream.class,
				cipher.decrypt(ByteCodec.readBytes(in, in.available())));
		if (up == null) {
			return null;
		}
		if (crypt == 1 && link != null) {
			link.uin = uin;
			link.sig = sig;
			pushLink = link;
		}
		QmfDownstream down = new QmfDownstream(seq, uin, 0, 0, up.guid, null, null, "", "");
		switch (up.guid) {
		case "wnscloud.handshake":
			// an empty body: no redirect
			break;
		case "wnscloud.getwid":
			down.busiBuff = getWid((WnsCloudCmdGetWidReq) WupCodec.decode(WnsCloudCmdGetWidReq.class, up.sign));
			break;
		case "wnscloud.heartbeat":
		case "wnscloud.anony.heartbeat":
			down.extra = heartbeatExtra(up.ticket);
			break;
		case "wnscloud.bind":
			// The uid travels in the envelope's uin text (QmfUpstream tag 5).
			boundUid = up.deviceId;
			break;
		case "wnscloud.unbind":
			boundUid = "";
			break;
		case "wnscloud.push.register":
		case "wnscloud.anony.register":
			WnsCmdPushRegisterReq reg = (WnsCmdPushRegisterReq) WupCodec.decode(WnsCmdPushRegisterReq.class, up.sign);
			String source = reg == null ? "" : reg.bizKey + "/" + reg.account + "/" + reg.pushGroup;
			down.busiBuff = WupCodec.encode(new WnsCmdPushRegisterRsp(
					"push." + uin + "." + Integer.toHexString(source.hashCode())));
			break;
		case "wnscloud.pushrsp":
			PushRsp ack = (PushRsp) WupCodec.decode(PushRsp.class, up.sign);
			if (ack != null) {
				acks.add(ack);
			}
			return null;
		case "wnscloud.logout":
			logouts.add(uin);
			break;
		case "wnscloud.reportlog":
			WnsCmdReportLog report = (WnsCmdReportLog) WupCodec.decode(WnsCmdReportLog.class, up.sign);
			if (report != null) {
				keep(report);
			}
			break;
		default:
			echo(up.sign, down);
			break;
		}
		return seal(down, cipher.getType(), 0, uin, sig, seq);
	}

	/** The cipher of the crypt byte; for 1, the B2 key issued under the header's sig. */
	private AbstractCipher cipher(byte crypt, byte[] sig) {
		switch (crypt) {
		case 1:
			byte[] key = keysBySig.get(ByteCodec.toHex(sig));
			return key == null ? null : new KeyedCipher((byte) 1, key);
		case 2:
			return new ZeroKeyCipher();
		case 3:
			return null;
		default:
			return new PlainCipher();
		}
	}

	/**
	 * Assigns a uin (keeping the one the client already has) and issues a B2 ticket: a fresh
	 * session key and the sig it is found by. With the client's public key, the ticket goes out
	 * under the key both sides agree on; without one, as it is.
	 */
	private byte[] getWid(WnsCloudCmdGetWidReq req) {
		long uin = req != null && req.a > 0 ? req.a : nextUin.getAndIncrement();
		byte[] sessionKey = new byte[16];
		byte[] sig = new byte[16];
		random.nextBytes(sessionKey);
		random.nextBytes(sig);
		keysBySig.put(ByteCodec.toHex(sig), sessionKey);
		byte[] b2 = WupCodec.encode(new WnsCloudCmdGetB2Rsp(sessionKey, sig));
		if (req == null || req.b == null || req.b.length == 0) {
			return WupCodec.encode(new WnsCloudCmdGetWidRsp(uin, new byte[0], b2));
		}
		OpenSSLNative keyAgreement = new OpenSSLNative();
		byte[] serverKey = keyAgreement.createPublicKey("");
		byte[] sharedKey = keyAgreement.computeSharedKey(req.b, "");
		return WupCodec.encode(new WnsCloudCmdGetWidRsp(uin, serverKey,
				ByteCipher.encrypt(b2, 0, b2.length, sharedKey)));
	}

	/**
	 * A heartbeat that asks for a config other than this server's gets it, zipped, in
	 * "conf_info_rsp": one section holding what putConfig set.
	 */
	private byte[] heartbeatExtra(byte[] ticket) {
		UniAttribute asked = new UniAttribute();
		asked.decode(ticket);
		mobile_get_config_req req = (mobile_get_config_req) asked.get("conf_info_req");
		if (req == null || req.configName == null || CONFIG_NAME.equals(req.configName)) {
			return null;
		}
		UniAttribute section = new UniAttribute();
		for (Map.Entry<String, Object> entry : config.entrySet()) {
			section.put(entry.getKey(), entry.getValue());
		}
		Map<String, byte[]> sections = new HashMap<String, byte[]>();
		sections.put("WNSSettting", section.encode());
		byte[] config = WupCodec.encode(new mobile_get_config_rsp(CONFIG_NAME, 1, sections));
		UniAttribute extra = new UniAttribute();
		extra.put("conf_info_rsp", new ZipCodec().compress(config));
		extra.put("conf_info_rsp_len", config.length);
		return extra.encode();
	}

	/**
	 * A business command gets its body back. A body that is an HTTP request gets an HTTP/1.1
	 * response built from it instead: status 200 (also the bizCode), the request's content type
	 * and its content, or "METHOD path" when it has none.
	 */
	private static void echo(byte[] body, QmfDownstream down) {
		down.busiBuff = body;
		String text = body == null ? "" : new String(body, StandardCharsets.ISO_8859_1);
		String[] requestLine = text.split("\r\n", 2)[0].split(" ");
		int headerEnd = ByteSearch.findHeaderEnd(body == null ? new byte[0] : body);
		if (requestLine.length != 3 || !requestLine[2].startsWith("HTTP/1.") || headerEnd < 0) {
			return;
		}
		String contentType = "text/plain";
		for (String header : text.substring(0, headerEnd).split("\r\n")) {
			if (header.toLowerCase().startsWith("content-type:")) {
				contentType = header.substring(13).trim();
			}
		}
		byte[] content = Arrays.copyOfRange(body, headerEnd, body.length);
		if (content.length == 0) {
			content = (requestLine[0] + " " + requestLine[1]).getBytes(StandardCharsets.UTF_8);
		}
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		response.writeBytes(("HTTP/1.1 200 OK\r\nContent-Type: " + contentType + "\r\nContent-Length: "
				+ content.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		response.writeBytes(content);
		down.busiBuff = response.toByteArray();
		down.bizCode = 200;
	}

	/** The downstream frame carrying the reply, encrypted with the crypt byte's key. */
	private byte[] seal(QmfDownstream down, byte crypt, int special, long uin, byte[] sig, int seq) {
		return frame(crypt, special, uin, sig, seq, cipher(crypt, sig).encrypt(WupCodec.encode(down)));
	}

	/** A downstream frame as DownstreamParser reads it, with header type 3. */
	public static byte[] frame(byte crypt, int special, long uin, byte[] sig, int seq, byte[] payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(MAGIC);
		out.writeBytes(new byte[4]);
		out.write(3);
		out.write(crypt);
		out.writeBytes(ByteCodec.intToBytes(special));
		out.writeBytes(new byte[4]);
		out.writeBytes(ByteCodec.longToBytes(uin));
		out.writeBytes(ByteCodec.shortToBytes((short) sig.length));
		out.writeBytes(sig);
		out.writeBytes(new byte[4]);
		out.writeBytes(ByteCodec.intToBytes(seq));
		if (payload != null) {
			out.writeBytes(payload);
		}
		byte[] bytes = out.toByteArray();
		System.arraycopy(ByteCodec.intToBytes(bytes.length), 0, bytes, 4, 4);
		return bytes;
	}
}
