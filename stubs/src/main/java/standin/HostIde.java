/*
 * Stand-in for the host IDE, which is not rebuilt here. It connects to the designer on 127.0.0.1
 * at the given port, sends a PING every 3 seconds, prints each message that comes back and sends
 * the messages that its commands ask for, one command a line from a script file or stdin. It
 * writes the encoding of the runtime replacement's ConnectorUtils, and answers a layout request
 * by resending its last layout as a resize layout. When the designer closes the connection it
 * exits.
 * Start: HostIde PORT [SCRIPT]
 */
package standin;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class HostIde {
    private static final int PING = 1, LAYOUT_REQUEST = 6, DEVICE_DETAILS = 13, SEND_ALL_LAYOUT_WITH_CACHE = 18, SEND_ALL_LAYOUT_RESIZE = 20;
    /**
     * Each line printed for a message from the designer, for a caller that waits for an answer.
     */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private final Socket socket;
    private final DataOutputStream out;
    private volatile String lastLayout;

    public static void main(String[] args) throws Exception {
        HostIde ide = new HostIde(Integer.parseInt(args[0]));
        Reader r = args.length > 1 ? new FileReader(args[1]) : new InputStreamReader(System.in);
        BufferedReader commands = new BufferedReader(r);
        String line;
        while ((line = commands.readLine()) != null && ide.command(line))
            ;
        ide.socket.close();
    }

    /**
     * Connects, retrying for a minute while the designer is not yet listening, then starts the
     * reader and the PING timer.
     */
    public HostIde(int port) throws IOException, InterruptedException {
        Socket s = null;
        for (int i = 0; s == null; i++) {
            try {
                s = new Socket("127.0.0.1", port);
            } catch (IOException e) {
                if (i == 120)
                    throw e;
                Thread.sleep(500);
            }
        }
        socket = s;
        out = new DataOutputStream(socket.getOutputStream());
        System.out.println("connected to the designer on port " + port);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        });
        reader.setDaemon(true);
        reader.start();
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    send(PING);
                } catch (IOException e) {
                    cancel();
                }
            }
        }, 0, 3000);
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int tag = in.read();
                if (tag == -1)
                    break;
                String text;
                if (tag == PING)
                    text = "PING";
                else if (tag == DEVICE_DETAILS)
                    text = "device details: " + in.readFloat() + " " + in.readInt() + " " + in.readInt() + " " + in.readInt() + " " + in.readInt();
                else if (tag == LAYOUT_REQUEST)
                    text = "layout request";
                else
                    text = "message " + tag;
                System.out.println("received " + text);
                received.add(text);
                if (tag == LAYOUT_REQUEST && lastLayout != null)
                    sendLayout(SEND_ALL_LAYOUT_RESIZE, lastLayout, "");
            }
        } catch (IOException e) {
            if (socket.isClosed())
                return;
            System.out.println(e);
        }
        System.out.println("the designer closed the connection");
        System.exit(0);
    }

    /**
     * Runs one command line; false for quit.
     */
    public boolean command(String line) throws IOException, InterruptedException {
        String[] w = line.trim().split("\\s+");
        System.out.println("> " + line.trim());
        switch (w[0]) {
            case "layout": sendLayout(SEND_ALL_LAYOUT_WITH_CACHE, w[1], w.length > 2 ? w[2] : ""); break;
            case "resize": sendLayout(SEND_ALL_LAYOUT_RESIZE, w[1], ""); break;
            case "props": send(4, json(w[1])); break;
            case "select": send(2, w[1]); break;
            case "front": send(8, w[1]); break;
            case "back": send(15, w[1]); break;
            case "rename": send(10, w[1], w[2]); break;
            case "delete": send(14, w[1]); break;
            case "script": send(16, Integer.parseInt(w[1])); break;
            case "table": send(17, json(w[1])); break;
            case "focus": send(30); break;
            case "wait": Thread.sleep((long)(Double.parseDouble(w[1]) * 1000)); break;
            case "quit": return false;
            case "": break;
            default: System.out.println("unknown command: " + w[0]);
        }
        return true;
    }

    /**
     * Sends variant index 0, script flag 0, the string cache, one variant (scale 1, Main's width and
     * height), the layout map, no files, the selected name and the file's folder as assets path.
     */
    @SuppressWarnings("unchecked")
    private void sendLayout(int tag, String file, String selected) throws IOException {
        lastLayout = file;
        Map<String, Object> layout = json(file);
        Map<String, Object> variant = (Map<String, Object>)layout.get("variant0");
        List<String> cache = new ArrayList<String>();
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        write(new DataOutputStream(map), layout, cache);
        List<Object> values = new ArrayList<Object>(List.of(0, 0, cache.size()));
        values.addAll(cache);
        values.addAll(List.of(1, Float.floatToIntBits(1), toValue(variant.get("width")), toValue(variant.get("height")),
                map.toByteArray(), 0, selected, new File(file).getAbsoluteFile().getParent()));
        send(tag, values.toArray());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(String file) throws IOException {
        try (Reader r = new FileReader(file, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, Map.class);
        }
    }

    /**
     * Sends one message: the tag, then each value as an int, a string, a map or raw bytes.
     */
    public synchronized void send(int tag, Object... values) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(tag);
        for (Object v : values)
            write(d, v, null);
        out.write(b.toByteArray());
        out.flush();
    }

    /**
     * Map values carry a type byte: 1 string, 2 int, 3 float, 4 boolean, 5 map, 6 cached string
     * (only when a cache is given, for a layout).
     */
    @SuppressWarnings("unchecked")
    private static void write(DataOutputStream d, Object v, List<String> cache) throws IOException {
        v = toValue(v);
        if (v instanceof Integer)
            d.writeInt((Integer)v);
        else if (v instanceof String)
            writeString(d, (String)v);
        else if (v instanceof byte[])
            d.write((byte[])v);
        else {
            Map<String, Object> m = (Map<String, Object>)v;
            d.writeInt(m.size());
            for (Map.Entry<String, Object> e : m.entrySet()) {
                writeString(d, e.getKey());
                Object value = toValue(e.getValue());
                if (value instanceof String && cache != null) {
                    d.writeByte(6);
                    if (cache.contains(value) == false)
                        cache.add((String)value);
                    d.writeInt(cache.indexOf(value));
                } else if (value instanceof Float) {
                    d.writeByte(3);
                    d.writeFloat((Float)value);
                } else if (value instanceof Boolean) {
                    d.writeByte(4);
                    d.writeBoolean((Boolean)value);
                } else {
                    d.writeByte(value instanceof String ? 1 : value instanceof Integer ? 2 : 5);
                    write(d, value, cache);
                }
            }
        }
    }

    /**
     * A whole JSON number is an int, any other a float.
     */
    private static Object toValue(Object v) {
        if (v instanceof Double) {
            double n = (Double)v;
            return n == Math.rint(n) ? (Object)(int)n : (Object)(float)n;
        }
        return v;
    }

    private static void writeString(DataOutputStream d, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        d.writeInt(b.length);
        d.write(b);
    }

}
