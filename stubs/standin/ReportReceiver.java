// Part of the stand-in for the server the SDK talks to, which can't be had: the report server the
// log upload posts to. It runs in-process on a free loopback port, takes HTTP POSTs whose bodies
// hold upstream frames carrying QMF_LOG.WnsCmdReportLog, reads them with the project's own
// structs, ciphers and codecs, and keeps the log bytes it got.
package standin;

import CYTARO.QmfUpstream;

import QMF_LOG.LogInfo;
import QMF_LOG.WnsCmdReportLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ralraro.buffer.ByteCodec;
import ralraro.crypto.PlainCipher;
import ralraro.proto.ByteSearch;
import ralraro.proto.WupCodec;
import ralraro.x.AbstractCipher;
import ralraro.x.KeyedCipher;
import ralraro.x.ZeroKeyCipher;

/**
 * {@code int port = new ReportReceiver(keysBySig).start()}, then name 127.0.0.1 and that port as
 * the report server in the configuration the SDK gets. A frame sealed with a B2 session key
 * (crypt 1) is opened with the key held under the hex of its sig, as the stand-in server keeps the
 * keys it issues. A POST whose frames all read gets 200, any other 400.
 */
public class ReportReceiver {
	private final Map<String, byte[]> keysBySig;
	private final List<WnsCmdReportLog> reports = new CopyOnWriteArrayList<WnsCmdReportLog>();
	// The file of each batch (the reports' timestamp), every chunk put at its offset.
	private final Map<Long, byte[]> logs = new ConcurrentHashMap<Long, byte[]>();
	private volatile Long lastBatch = null;
	private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
	private ServerSocket serverSocket;

	public ReportReceiver(Map<String, byte[]> keysBySig) {
		this.keysBySig = keysBySig;
	}

	/** Listens on a free loopback port and returns it. */
	public int start() throws IOException {
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = serverSocket.accept();
					sockets.add(socket);
					Thread serve = new Thread(() -> serve(socket), "ReportReceiver-client");
					serve.setDaemon(true);
					serve.start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}, "ReportReceiver");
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

	/** Every report read, in the order they came. */
	public List<WnsCmdReportLog> getReports() {
		return reports;
	}

	/** The log file of the last batch as far as its chunks came; null before any report. */
	public byte[] getLog() {
		Long batch = lastBatch;
		return batch == null ? null : logs.get(batch);
	}

	/** One POST after the other on the connection. */
	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			OutputStream out = socket.getOutputStream();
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
				String status = requestLine.startsWith("POST ") && take(body) ? "200 OK" : "400 Bad Request";
				out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				if (close) {
					return;
				}
			}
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

	/** Reads the frames of one body and keeps their reports; false when one does not read. */
	private boolean take(byte[] body) {
		List<WnsCmdReportLog> got = new ArrayList<WnsCmdReportLog>();
		try {
			DataInputStream frames = new DataInputStream(new ByteArrayInputStream(body));
			while (frames.available() > 0) {
				byte[] head = new byte[8];
				frames.readFully(head);
				if (!ByteSearch.hasMagicHeader(head)) {
					return false;
				}
				byte[] frame = Arrays.copyOf(head, ByteCodec.toInt(Arrays.copyOfRange(head, 4, 8)));
				frames.readFully(frame, 8, frame.length - 8);
				WnsCmdReportLog report = read(frame);
				if (report == null) {
					return false;
				}
				got.add(report);
			}
			for (WnsCmdReportLog report : got) {
				keep(report);
			}
			return !got.isEmpty();
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * The report an upstream frame carries, as UpStreamPacket writes the frame and LogReportRequest
	 * the body; null when it does not open or decode.
	 */
	private WnsCmdReportLog read(byte[] frame) {
		ByteArrayInputStream in = new ByteArrayInputStream(frame);
		ByteCodec.readBytes(in, 8);
		int headerType = in.read();
		byte crypt = (byte) in.read();
		// flags, sdk version and uin
		ByteCodec.readBytes(in, 16);
		byte[] sig = ByteCodec.readBytes(in, ByteCodec.toShort(ByteCodec.readBytes(in, 2)));
		if (headerType == 2) {
			ByteCodec.readBytes(in, 4);
		} else if (headerType > 2) {
			ByteCodec.readBytes(in, 8);
		}
		AbstractCipher cipher = cipher(crypt, sig);
		if (cipher == null) {
			return null;
		}
		QmfUpstream up = (QmfUpstream) WupCodec.decode(QmfUpstream.class,
				cipher.decrypt(ByteCodec.readBytes(in, in.available())));
		return up == null ? null : (WnsCmdReportLog) WupCodec.decode(WnsCmdReportLog.class, up.sign);
	}

	private AbstractCipher cipher(byte crypt, byte[] sig) {
		switch (crypt) {
		case 0:
			return new PlainCipher();
		case 1:
			byte[] key = keysBySig.get(ByteCodec.toHex(sig));
			return key == null ? null : new KeyedCipher((byte) 1, key);
		case 2:
			return new ZeroKeyCipher();
		default:
			return null;
		}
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
}
