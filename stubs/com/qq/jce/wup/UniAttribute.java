// Stand-in for the outside serialization library: an encoding of this project's own (not any
// published wire format), written from its callers.
package com.qq.jce.wup;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Named typed values. encode() writes one map field (tag 0) of name to entry bytes; each entry is
 * its own field stream: for a struct, tag 0 holds the class name (rebuilt through its public
 * no-arg constructor) and tag 1 the struct; for anything else tag 1 alone holds the value, read
 * back by its type code. Values may be Boolean, Byte, Short, Integer, Long, String, byte[], a
 * JceStruct, or lists and maps of those (structs inside lists and maps excepted).
 */
public class UniAttribute {
    private final Map<String, Object> values = new LinkedHashMap<>();
    /**
     * UTF-8 by default in this stub; the library's UniAttribute starts from GBK.
     */
    private String encodeName = "UTF-8";

    public UniAttribute() {
    }

    public void setEncodeName(String encodeName) {
        this.encodeName = encodeName;
    }

    /** A null value removes the name. */
    public <T> void put(String name, T value) {
        if (name == null) {
            throw new IllegalArgumentException("null name");
        }
        // A null value removes the name in this stub; the library's UniAttribute throws
        // IllegalArgumentException for a null value.
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    public Object get(String name) {
        return values.get(name);
    }

    public boolean containsKey(String name) {
        return values.containsKey(name);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public int size() {
        return values.size();
    }

    public Set<String> getKeySet() {
        return Collections.unmodifiableSet(values.keySet());
    }

    public byte[] encode() {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            JceOutputStream os = newOutput();
            Object v = e.getValue();
            if (v instanceof JceStruct) {
                os.write(v.getClass().getName(), 0);
                os.write((JceStruct) v, 1);
            } else if (v instanceof Boolean) {
                os.write((boolean) (Boolean) v, 1);
            } else if (v instanceof Byte) {
                os.write((byte) (Byte) v, 1);
            } else if (v instanceof Short) {
                os.write((short) (Short) v, 1);
            } else if (v instanceof Integer) {
                os.write((int) (Integer) v, 1);
            } else if (v instanceof Long) {
                os.write((long) (Long) v, 1);
            } else if (v instanceof String) {
                os.write((String) v, 1);
            } else if (v instanceof byte[]) {
                os.write((byte[]) v, 1);
            } else if (v instanceof Collection) {
                os.write((Collection<?>) v, 1);
            } else if (v instanceof Map) {
                os.write((Map<?, ?>) v, 1);
            } else {
                throw new IllegalArgumentException("cannot encode " + e.getKey() + ": "
                        + v.getClass().getName());
            }
            entries.put(e.getKey(), os.toByteArray());
        }
        JceOutputStream os = newOutput();
        os.write(entries, 0);
        return os.toByteArray();
    }

    /** Replaces the contents with the decoded entries; null or empty data leaves it empty. */
    public void decode(byte[] data) {
        values.clear();
        if (data == null || data.length == 0) {
            return;
        }
        Map<?, ?> entries = (Map<?, ?>) newInput(data).read(
                Collections.singletonMap("", new byte[0]), 0, true);
        for (Map.Entry<?, ?> e : entries.entrySet()) {
            JceInputStream is = newInput((byte[]) e.getValue());
            String className = is.readString(0, false);
            Object v = className == null ? is.read((Object) null, 1, true)
                    : is.read(newStruct(className), 1, true);
            values.put((String) e.getKey(), v);
        }
    }

    private static JceStruct newStruct(String className) {
        try {
            return (JceStruct) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new RuntimeException("cannot create " + className, e);
        }
    }

    private JceOutputStream newOutput() {
        JceOutputStream os = new JceOutputStream();
        os.setServerEncoding(encodeName);
        return os;
    }

    private JceInputStream newInput(byte[] data) {
        JceInputStream is = new JceInputStream(data);
        is.setServerEncoding(encodeName);
        return is;
    }
}
