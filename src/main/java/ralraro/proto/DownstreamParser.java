/*
 * Parses one downstream packet from rawData in order: magic, header fields, a signature, an
 * optional extra header, then an encrypted body. The flags word and the crypto byte read here
 * decide which cipher createCryptor builds and whether decodeBody decompresses the body before
 * WupCodec turns it into a QmfDownstream. The getters report the state left by the latest
 * parseDownstream call, so set rawData first and read the getters afterwards.
 */
package ralraro.proto;

import CYTARO.QmfDownstream;

import ralraro.buffer.ByteCodec;
import ralraro.compress.CompressionFactory;
import ralraro.crypto.AbstractCipher;
import ralraro.crypto.KeyedCipher;
import ralraro.crypto.PlainCipher;
import ralraro.crypto.ZeroKeyCipher;
import ralraro.log.Log2;
import ralraro.request.PacketStream;
import ralraro.ticket.TicketManager;

import com.tencent.base.util.BitUtils;
import com.tencent.wns.data.A2Ticket;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.CommandMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

public class DownstreamParser {

	private byte[] rawData;

	int seqNo = 0;
	long uin = 0;
	boolean needAck = false;
	byte cryptoFlag = 1;
	boolean sessionIdEnabled;
	private boolean notifyCommand;
	private boolean isPing;
	private boolean resent;
	private boolean push;

	byte[] sig = null;

	public long getUin() {
		return uin;
	}

	public boolean isNeedAck() {
		return needAck;
	}

	public int getSeqNo() {
		return seqNo;
	}

	public boolean isSessionIdEnabled() {
		return sessionIdEnabled;
	}

	public boolean isNotifyCommand() {
		return notifyCommand;
	}

	public boolean isPing() {
		return isPing;
	}

	/**
	 * The per-packet flags are cleared first so that an early return does not leave the previous
	 * packet's values in place. uin, sig and cryptoFlag are overwritten only when parsing gets
	 * that far.
	 */
	public QmfDownstream parseDownstream() throws IOException {
		isPing = false;
		seqNo = 0;
		needAck = sessionIdEnabled = notifyCommand = resent = push = false;
		if (null == rawData)
			return null;
		// pos tracks the byte offset that the stream has reached, because decodeBody copies the
		// body from rawData at that offset rather than from the stream. The fixed fields come to
		// 28 bytes before the signature.
		int pos = 0;
		ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
		byte[] magic = ByteCodec.readBytes(bais, 4);
		pos += 4;
		if (!ByteCodec.matches(magic, PacketStream.magicBytes))
			return null;
		ByteCodec.readBytes(bais, 4);
		pos += 4;
		int headerType = bais.read();
		pos++;
		byte cEnum = (byte) bais.read();
		cryptoFlag = cEnum;
		pos++;
		byte[] spFlag = ByteCodec.readBytes(bais, 4);
		pos += 4;
		int special = ByteCodec.toInt(spFlag);
		isPing = BitUtils.Flags.has(special, 256);
		// A ping packet returns null before any other flag is read, so callers must check isPing
		// to tell a ping apart from a parse failure.
		if (isPing) {
			Log2.info("Parser", "this is ping request");
			return null;
		}
		needAck = BitUtils.Flags.has(special, 16);
		sessionIdEnabled = BitUtils.Flags.has(special, 32);
		notifyCommand = BitUtils.Flags.has(special, 64);
		// Bit 512 of the packet is applied directly to the shared CommandMap, so parsing a packet
		// changes global state.
		CommandMap.getInstance().setEnabled(BitUtils.Flags.has(special, 512));
		resent = BitUtils.Flags.has(special, 128);
		push = BitUtils.Flags.has(special, 1024);
		byte[] reserved = ByteCodec.readBytes(bais, 4);
        pos += 4;
		// The four bytes read into reserved are skipped, and the variable is then reused as the
		// 8-byte buffer for the uin.
		reserved = new byte[8];
		ByteCodec.readInto(bais, reserved, 0, reserved.length);
		long id = ByteCodec.toLong(reserved);

		pos += reserved.length;
		uin = id;
		byte[] signLen = new byte[2];
		ByteCodec.readInto(bais, signLen, 0, signLen.length);
		int sigLength = ByteCodec.toShort(signLen);
		pos += signLen.length;
		// Rejects a negative signature length, or one longer than the bytes remaining, before
		// allocating the buffer.
		if (sigLength < 0 || sigLength > bais.available()) {
			Log2.error("Parser", "invalid sig length " + sigLength);
			return null;
		}
		sig = new byte[sigLength];
		ByteCodec.readInto(bais, sig, 0, sigLength);
		pos += sigLength;
		// sig must be filled in before this call, because the B2 branch of createCryptor compares
		// that field with the ticket keys.
		AbstractCipher cipher = createCryptor(cEnum, id);
		if (null == cipher) {
			Log2.error("Parser", "createCryptor fail");
			return null;
		}
		// Example: with a 16-byte signature and header type 3, pos becomes 28 + 16 + 8 = 52, and
		// the body is rawData from byte 52 to the end.
		pos = skipExtraHeader(bais, pos, headerType);
		QmfDownstream rawDownstream = decodeBody(rawData, pos, cipher, id,
				special);
		if (null == rawDownstream)
			return null;
		// For header types 3 and 4, a body seq below 1 is replaced by the seqNo read from the
		// extra header.
		if (headerType > 2) {
			if (rawDownstream.seq != seqNo && rawDownstream.seq < 1) {
				rawDownstream.seq = seqNo;
			}
		}
		return rawDownstream;
	}

	/**
	 * Type 2 skips 4 bytes. Types 3 and 4 skip 4 bytes and then read the 4-byte seqNo. Every other
	 * type has no extra header.
	 */
	private int skipExtraHeader(ByteArrayInputStream bais, int pos,
			int headerType) {
		switch (headerType) {
		case 2:
			ByteCodec.readBytes(bais, 4);
			pos += 4;
			break;
		case 4:
		case 3:
			ByteCodec.readBytes(bais, 4);
			pos += 4;
			byte[] b = ByteCodec.readBytes(bais, 4);
			pos += 4;
			seqNo = ByteCodec.toInt(b);
			break;
		case 0:
		case 1:
		default:
			break;
		}
		return pos;
	}

	private QmfDownstream decodeBody(byte[] rawData, int pos,
			AbstractCipher cipher, long seq, int special) {
		if (null == cipher)
			return null;

		if (pos < 0 || pos > rawData.length)
			return null;
		int length = rawData.length - pos;
		byte[] packetValue = new byte[length];
		System.arraycopy(this.rawData, pos, packetValue, 0, length);
		byte[] decodedValue = cipher.decrypt(packetValue);
		if (null != decodedValue) {
			// Bit 2 marks a compressed body. Bit 8 selects ZIP before bit 4 selects SNAPPY, so a
			// packet carrying both bits is treated as ZIP. With neither bit set, the NONE codec is
			// used.
			if (BitUtils.Flags.has(special, 2)) {
				byte[] content = null;
				if (BitUtils.Flags.has(special, 8)) {
					content = CompressionFactory.getCodec(
							CompressionFactory.CompressionType.ZIP)
							.decompress(decodedValue);
				} else if (BitUtils.Flags.has(special, 4)) {
					content = CompressionFactory.getCodec(
							CompressionFactory.CompressionType.SNAPPY)
							.decompress(decodedValue);
				} else {
					content = CompressionFactory.getCodec(
							CompressionFactory.CompressionType.NONE).decompress(
							decodedValue);
				}
				return (QmfDownstream) WupCodec.decode(QmfDownstream.class,
						content);
			} else {
				return (QmfDownstream) WupCodec.decode(QmfDownstream.class,
						decodedValue);
			}

		}

		return null;
	}

	public void setRawData(byte[] recvData) {
		this.rawData = recvData;
	}

	/**
	 * Type 1 prefers the current B2 ticket whose sig key equals sig, then the old ticket, and
	 * otherwise falls back to the current ticket's session key. Type 2 uses ZeroKeyCipher and type
	 * 3 uses the A2 ticket's D2 key. Any other value, including 0, uses PlainCipher. A missing
	 * ticket or key returns null.
	 */
	public AbstractCipher createCryptor(byte cEnum, long uin) {
		if (cEnum == 1) {
			if (sig == null) {
				Log2.error("Parser", "create Cryptor fail B2 is NULL");
				return null;
			}
			B2Ticket b2Ticket = TicketManager.getB2Ticket(uin);
			B2Ticket oldB2Ticket = TicketManager.getOldB2Ticket(uin);
			if (b2Ticket != null && Arrays.equals(sig, b2Ticket.getSigKey())) {
				return b2Ticket.getSessionKey() == null ? null
						: new KeyedCipher(cEnum, b2Ticket.getSessionKey());
			} else if (oldB2Ticket != null
					&& Arrays.equals(sig, oldB2Ticket.getSigKey())) {
				Log2.error("Parser", "B2 change, use old B2 ticket!");
				return oldB2Ticket.getSessionKey() == null ? null
						: new KeyedCipher(cEnum, oldB2Ticket.getSessionKey());
			} else {
				Log2.error("Parser", "B2 not match use new B2 ticket!");
				return b2Ticket == null || b2Ticket.getSessionKey() == null ? null
						: new KeyedCipher(cEnum, b2Ticket.getSessionKey());
			}
		} else if (cEnum == 2) {
			return new ZeroKeyCipher();
		} else if (cEnum == 3) {
			A2Ticket a2Ticket = TicketManager.getA2Ticket(uin);
			return a2Ticket == null || a2Ticket.getD2Key() == null ? null
					: new KeyedCipher(cEnum, a2Ticket.getD2Key());
		}else {
			return new PlainCipher();
		}
	}

	/**
	 * Uses the crypto byte, uin and sig left by the last parse, or a type of 1 if nothing has been
	 * parsed yet.
	 */
	public AbstractCipher getCurrentCryptor() {
		return createCryptor(cryptoFlag, uin);
	}

	public boolean isResent() {
		return resent;
	}

	public boolean isPush() {
		return push;
	}

}
