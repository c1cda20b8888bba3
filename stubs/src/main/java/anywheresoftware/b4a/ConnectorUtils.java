/*
 * Replacement for the runtime library's message helpers, written from their callers. Numbers are
 * big-endian; a float goes as its int bits; a string is its UTF-8 byte count and bytes; a map is
 * its entry count, then for each entry a key string and a value as a type byte and the value.
 */
package anywheresoftware.b4a;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class ConnectorUtils {
    public static final byte STRING = 1, INT = 2, FLOAT = 3, BOOLEAN = 4, MAP = 5, CACHED_STRING = 6;
    /**
     * The message being built. PING goes out from the connector's thread and the device details
     * from the JavaFX thread, so each thread builds its own.
     */
    private static final ThreadLocal<ByteArrayOutputStream> message = new ThreadLocal<ByteArrayOutputStream>();

    public static void startMessage(byte tag) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(tag);
        message.set(b);
    }

    public static void writeInt(int value) {
        ByteArrayOutputStream b = message.get();
        for (int shift = 24; shift >= 0; shift -= 8)
            b.write(value >>> shift);
    }

    public static void writeFloat(float value) {
        writeInt(Float.floatToIntBits(value));
    }

    /**
     * Hands the message to the consumer, behind its length when the consumer asks for it.
     */
    public static void sendMessage(ConnectorConsumer consumer) {
        byte[] data = message.get().toByteArray();
        message.remove();
        if (consumer.shouldAddPrefix())
            data = ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array();
        consumer.putTask(data);
    }

    public static int readInt(DataInputStream in) throws IOException {
        return in.readInt();
    }

    public static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Reads a map whose nested maps come back as HashMaps. A cached string is an index into cache.
     */
    public static HashMap<String, Object> readMap(DataInputStream in, String[] cache) throws IOException {
        int count = in.readInt();
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < count; i++) {
            String key = readString(in);
            byte type = in.readByte();
            Object value;
            if (type == STRING)
                value = readString(in);
            else if (type == INT)
                value = in.readInt();
            else if (type == FLOAT)
                value = in.readFloat();
            else if (type == BOOLEAN)
                value = in.readBoolean();
            else if (type == MAP)
                value = readMap(in, cache);
            else if (type == CACHED_STRING)
                value = cache[in.readInt()];
            else
                throw new IOException("unknown value type: " + type);
            map.put(key, value);
        }
        return map;
    }

}
