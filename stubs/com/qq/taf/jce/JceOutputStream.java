// Stand-in for the outside serialization library: an encoding of this project's own (not any
// published wire format), written from its callers.
package com.qq.taf.jce;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * Writes fields as: tag (1 byte, 0..255), type code (1 byte), payload. All numbers big-endian.
 * Payloads: BOOL/BYTE 1 byte, SHORT 2, INT 4, LONG 8 (fixed width per Java type); STRING and
 * BYTES a 4-byte length then the bytes; STRUCT a 4-byte length then the struct's own fields;
 * LIST a 4-byte length, a 4-byte count, then each element as a field with tag 0; MAP the same
 * with each key as a tag-0 field and its value as a tag-1 field. NULL (no payload) appears only
 * inside lists and maps: a null field is simply not written.
 */
public class JceOutputStream {
    static final int NULL = 0, BOOL = 1, BYTE = 2, SHORT = 3, INT = 4, LONG = 5, STRING = 6,
            BYTES = 7, STRUCT = 8, LIST = 9, MAP = 10;

    private ByteBuffer buf = ByteBuffer.allocate(128);
    private Charset charset = StandardCharsets.UTF_8;
    private OnIllegalArgumentException handler;

    public JceOutputStream() {
    }

    public void setServerEncoding(String encoding) {
        charset = Charset.forName(encoding);
    }

    public void setExceptionHandler(OnIllegalArgumentException handler) {
        this.handler = handler;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buf.array(), buf.position());
    }

    public void write(boolean v, int tag) {
        header(tag, BOOL, 1);
        buf.put((byte) (v ? 1 : 0));
    }

    public void write(byte v, int tag) {
        header(tag, BYTE, 1);
        buf.put(v);
    }

    public void write(short v, int tag) {
        header(tag, SHORT, 2);
        buf.putShort(v);
    }

    /**
     * Always four bytes here; the library's JceOutputStream narrows an int that fits a short or
     * byte to that width and writes zero as a bare type code.
     */
    public void write(int v, int tag) {
        header(tag, INT, 4);
        buf.putInt(v);
    }

    public void write(long v, int tag) {
        header(tag, LONG, 8);
        buf.putLong(v);
    }

    public void write(String v, int tag) {
        if (v != null) {
            writeBytes(STRING, v.getBytes(charset), tag);
        }
    }

    public void write(byte[] v, int tag) {
        if (v != null) {
            writeBytes(BYTES, v, tag);
        }
    }

    public void write(JceStruct v, int tag) {
        if (v == null) {
            return;
        }
        // A struct gets a patched-in byte length here; the library's JceOutputStream brackets it
        // with begin and end markers and writes no length.
        int start = open(tag, STRUCT);
        v.writeTo(this);
        close(start);
    }

    public void write(Collection<?> v, int tag) {
        if (v == null) {
            return;
        }
        int start = open(tag, LIST);
        reserve(4);
        buf.putInt(v.size());
        for (Object e : v) {
            writeValue(e, 0);
        }
        close(start);
    }

    public void write(Map<?, ?> v, int tag) {
        if (v == null) {
            return;
        }
        int start = open(tag, MAP);
        reserve(4);
        buf.putInt(v.size());
        for (Map.Entry<?, ?> e : v.entrySet()) {
            writeValue(e.getKey(), 0);
            writeValue(e.getValue(), 1);
        }
        close(start);
    }

    /** Writes a list or map element, choosing the overload from its runtime type. */
    private void writeValue(Object v, int tag) {
        if (v == null) {
            header(tag, NULL, 0);
        } else if (v instanceof Boolean) {
            write((boolean) (Boolean) v, tag);
        } else if (v instanceof Byte) {
            write((byte) (Byte) v, tag);
        } else if (v instanceof Short) {
            write((short) (Short) v, tag);
        } else if (v instanceof Integer) {
            write((int) (Integer) v, tag);
        } else if (v instanceof Long) {
            write((long) (Long) v, tag);
        } else if (v instanceof String) {
            write((String) v, tag);
        } else if (v instanceof byte[]) {
            write((byte[]) v, tag);
        } else if (v instanceof JceStruct) {
            write((JceStruct) v, tag);
        } else if (v instanceof Collection) {
            write((Collection<?>) v, tag);
        } else if (v instanceof Map) {
            write((Map<?, ?>) v, tag);
        } else {
            throw new IllegalArgumentException("cannot encode " + v.getClass().getName());
        }
    }

    private void writeBytes(int type, byte[] b, int tag) {
        header(tag, type, 4 + b.length);
        buf.putInt(b.length);
        buf.put(b);
    }

    /** Writes the header and a length placeholder; returns where the payload starts. */
    private int open(int tag, int type) {
        header(tag, type, 4);
        buf.putInt(0);
        return buf.position();
    }

    private void close(int start) {
        buf.putInt(start - 4, buf.position() - start);
    }

    /**
     * Tag and type always take a byte each here; the library's JceOutputStream packs both into one
     * head byte and adds a tag byte only for tags of 15 and up.
     */
    private void header(int tag, int type, int payload) {
        if (tag < 0 || tag > 255) {
            throw new IllegalArgumentException("tag out of range: " + tag);
        }
        reserve(2 + payload);
        buf.put((byte) tag);
        buf.put((byte) type);
    }

    private void reserve(int n) {
        if (buf.remaining() >= n) {
            return;
        }
        int oldLen = buf.capacity();
        int need = buf.position() + n;
        int newLen = need < 0 ? need : Math.max(oldLen * 2, need); // negative on overflow
        ByteBuffer grown;
        try {
            grown = ByteBuffer.allocate(newLen);
        } catch (IllegalArgumentException e) {
            if (handler != null) {
                handler.onException(e, buf, oldLen, newLen);
            }
            throw e;
        }
        buf.flip();
        grown.put(buf);
        buf = grown;
    }
}
