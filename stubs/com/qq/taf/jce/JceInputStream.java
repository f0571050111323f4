// Stand-in for the outside serialization library: an encoding of this project's own (not any
// published wire format), written from its callers. The layout is described in JceOutputStream.
package com.qq.taf.jce;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.qq.taf.jce.JceOutputStream.*;

/**
 * Reads fields forward only, so a struct must read its tags in ascending order. Fields with a
 * smaller tag than the one asked for are skipped. A missing optional primitive gives back the
 * value passed in; a missing optional reference (String, byte[], struct, list, map) gives null.
 * A missing required tag throws. Integer types are read across widths (a byte field read as int).
 */
public class JceInputStream {
    private final ByteBuffer buf;
    /**
     * Strings decode as UTF-8 unless setServerEncoding names another charset; the library's
     * JceInputStream starts from GBK.
     */
    private Charset charset = StandardCharsets.UTF_8;

    public JceInputStream(byte[] data) {
        this(ByteBuffer.wrap(data));
    }

    private JceInputStream(ByteBuffer buf) {
        this.buf = buf;
    }

    public void setServerEncoding(String encoding) {
        charset = Charset.forName(encoding);
    }

    public boolean read(boolean v, int tag, boolean required) {
        int type = seek(tag, required);
        return type < 0 ? v : integral(type, tag) != 0;
    }

    public byte read(byte v, int tag, boolean required) {
        int type = seek(tag, required);
        return type < 0 ? v : (byte) integral(type, tag);
    }

    public short read(short v, int tag, boolean required) {
        int type = seek(tag, required);
        return type < 0 ? v : (short) integral(type, tag);
    }

    public int read(int v, int tag, boolean required) {
        int type = seek(tag, required);
        return type < 0 ? v : (int) integral(type, tag);
    }

    public long read(long v, int tag, boolean required) {
        int type = seek(tag, required);
        return type < 0 ? v : integral(type, tag);
    }

    public String readString(int tag, boolean required) {
        int type = seek(tag, required);
        return type < 0 ? null : new String(bytes(type, STRING, tag), charset);
    }

    public byte[] read(byte[] proto, int tag, boolean required) {
        int type = seek(tag, required);
        return type < 0 ? null : bytes(type, BYTES, tag);
    }

    /** Returns a new instance of proto's class filled from the field. */
    public JceStruct read(JceStruct proto, int tag, boolean required) {
        int type = seek(tag, required);
        return type < 0 ? null : struct(proto, type, tag);
    }

    /**
     * For lists and maps: proto holds one sample element (one sample key and value) giving the
     * element types; an empty proto, or a null one, decodes elements by their stored type codes
     * (which cannot rebuild structs). Other protos are read as by the typed overloads.
     */
    public Object read(Object proto, int tag, boolean required) {
        int type = seek(tag, required);
        return type < 0 ? null : value(proto, type, tag);
    }

    /** Moves to the field with this tag and returns its type code, or -1 when it is absent. */
    private int seek(int tag, boolean required) {
        while (buf.hasRemaining()) {
            int t = buf.get(buf.position()) & 0xFF;
            if (t > tag) {
                break;
            }
            buf.get();
            int type = buf.get();
            if (t == tag) {
                return type;
            }
            skip(type);
        }
        if (required) {
            // A missing required tag throws a plain RuntimeException here, where the library
            // throws its JceDecodeException.
            throw new RuntimeException("required tag " + tag + " is missing");
        }
        return -1;
    }

    private void skip(int type) {
        switch (type) {
            case NULL: break;
            case BOOL: case BYTE: skipBytes(1); break;
            case SHORT: skipBytes(2); break;
            case INT: skipBytes(4); break;
            case LONG: skipBytes(8); break;
            case STRING: case BYTES: case STRUCT: case LIST: case MAP: skipBytes(length()); break;
            default: throw new RuntimeException("unknown type code " + type);
        }
    }

    private void skipBytes(int n) {
        buf.position(buf.position() + n);
    }

    /** Reads a 4-byte payload length and checks that the payload is all there. */
    private int length() {
        int len = buf.getInt();
        if (len < 0 || len > buf.remaining()) {
            throw new RuntimeException("truncated data");
        }
        return len;
    }

    private long integral(int type, int tag) {
        switch (type) {
            case BOOL: case BYTE: return buf.get();
            case SHORT: return buf.getShort();
            case INT: return buf.getInt();
            case LONG: return buf.getLong();
            default: throw mismatch(tag, type, "an integer");
        }
    }

    private byte[] bytes(int type, int expected, int tag) {
        if (type != expected) {
            throw mismatch(tag, type, expected == STRING ? "a string" : "bytes");
        }
        byte[] b = new byte[length()];
        buf.get(b);
        return b;
    }

    private JceStruct struct(JceStruct proto, int type, int tag) {
        if (type != STRUCT) {
            throw mismatch(tag, type, "a struct");
        }
        int len = length();
        ByteBuffer body = buf.slice();
        body.limit(len);
        skipBytes(len);
        JceStruct s;
        try {
            s = proto.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot create " + proto.getClass().getName(), e);
        }
        JceInputStream in = new JceInputStream(body);
        in.charset = charset;
        s.readFrom(in);
        return s;
    }

    /** Reads a payload of the given type as the Java type of sample (or its natural type). */
    private Object value(Object sample, int type, int tag) {
        if (type == NULL) {
            return null;
        }
        if (sample instanceof JceStruct) {
            return struct((JceStruct) sample, type, tag);
        } else if (sample instanceof Collection) {
            Collection<?> c = (Collection<?>) sample;
            return list(c.isEmpty() ? null : c.iterator().next(), type, tag);
        } else if (sample instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) sample;
            Map.Entry<?, ?> e = m.isEmpty() ? null : m.entrySet().iterator().next();
            return map(e == null ? null : e.getKey(), e == null ? null : e.getValue(), type, tag);
        } else if (sample instanceof byte[]) {
            return bytes(type, BYTES, tag);
        } else if (sample instanceof String) {
            return new String(bytes(type, STRING, tag), charset);
        } else if (sample instanceof Boolean) {
            return integral(type, tag) != 0;
        } else if (sample instanceof Byte) {
            return (byte) integral(type, tag);
        } else if (sample instanceof Short) {
            return (short) integral(type, tag);
        } else if (sample instanceof Integer) {
            return (int) integral(type, tag);
        } else if (sample instanceof Long) {
            return integral(type, tag);
        } else if (sample != null) {
            throw new IllegalArgumentException("cannot decode into " + sample.getClass().getName());
        }
        switch (type) {
            case BOOL: return buf.get() != 0;
            case BYTE: return buf.get();
            case SHORT: return buf.getShort();
            case INT: return buf.getInt();
            case LONG: return buf.getLong();
            case STRING: return new String(bytes(type, STRING, tag), charset);
            case BYTES: return bytes(type, BYTES, tag);
            case LIST: return list(null, type, tag);
            case MAP: return map(null, null, type, tag);
            case STRUCT: throw new RuntimeException("tag " + tag + ": a struct needs a prototype");
            default: throw new RuntimeException("unknown type code " + type);
        }
    }

    private List<Object> list(Object sample, int type, int tag) {
        if (type != LIST) {
            throw mismatch(tag, type, "a list");
        }
        length(); // the byte length is used only for skipping
        int n = buf.getInt();
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            buf.get();
            out.add(value(sample, buf.get(), 0));
        }
        return out;
    }

    private Map<Object, Object> map(Object keySample, Object valueSample, int type, int tag) {
        if (type != MAP) {
            throw mismatch(tag, type, "a map");
        }
        length(); // the byte length is used only for skipping
        int n = buf.getInt();
        Map<Object, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            buf.get();
            Object k = value(keySample, buf.get(), 0);
            buf.get();
            out.put(k, value(valueSample, buf.get(), 1));
        }
        return out;
    }

    private static RuntimeException mismatch(int tag, int type, String wanted) {
        return new RuntimeException("tag " + tag + ": type code " + type + " is not " + wanted);
    }
}
