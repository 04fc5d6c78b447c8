// Stand-in for the Flutter v1 embedding (io.flutter is not served): the binary codec that carries
// null, booleans, ints, longs, doubles, strings, lists and maps between Dart and Java.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {
    private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 6, STRING = 7,
            LIST = 12, MAP = 13;

    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        // The buffer is fixed at 64 KiB, so a larger message throws BufferOverflowException here,
        // while Flutter's codec grows its output.
        ByteBuffer out = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
        write(out, message);
        out.flip();
        return out;
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        message.order(ByteOrder.LITTLE_ENDIAN);
        // Bytes left after the value are ignored here, while Flutter's codec throws
        // IllegalArgumentException for them.
        return read(message);
    }

    private void write(ByteBuffer out, Object value) {
        if (value == null) {
            out.put(NULL);
        } else if (value instanceof Boolean) {
            out.put((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.put(INT).putInt(((Number) value).intValue());
        } else if (value instanceof Long) {
            out.put(LONG).putLong((Long) value);
        } else if (value instanceof Number) {
            out.put(DOUBLE);
            while (out.position() % 8 != 0) {
                out.put((byte) 0);
            }
            out.putDouble(((Number) value).doubleValue());
        } else if (value instanceof CharSequence) {
            byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
            out.put(STRING);
            writeSize(out, bytes.length);
            out.put(bytes);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            out.put(LIST);
            writeSize(out, list.size());
            for (Object item : list) {
                write(out, item);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            out.put(MAP);
            writeSize(out, map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                write(out, entry.getKey());
                write(out, entry.getValue());
            }
        } else {
            // Byte arrays and int, long, float and double arrays also end here, though Flutter's
            // codec carries them.
            throw new IllegalArgumentException("Unsupported value: " + value);
        }
    }

    private static void writeSize(ByteBuffer out, int size) {
        if (size < 254) {
            out.put((byte) size);
        } else if (size <= 0xffff) {
            out.put((byte) 254).putChar((char) size);
        } else {
            out.put((byte) 255).putInt(size);
        }
    }

    private static int readSize(ByteBuffer in) {
        int size = in.get() & 0xff;
        if (size == 254) {
            return in.getChar();
        }
        return size == 255 ? in.getInt() : size;
    }

    private Object read(ByteBuffer in) {
        byte type = in.get();
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return true;
            case FALSE:
                return false;
            case INT:
                return in.getInt();
            case LONG:
                return in.getLong();
            case DOUBLE:
                while (in.position() % 8 != 0) {
                    in.get();
                }
                return in.getDouble();
            case STRING: {
                byte[] bytes = new byte[readSize(in)];
                in.get(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            }
            case LIST: {
                int size = readSize(in);
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(read(in));
                }
                return list;
            }
            case MAP: {
                int size = readSize(in);
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    map.put(read(in), read(in));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted, type " + type);
        }
    }
}
