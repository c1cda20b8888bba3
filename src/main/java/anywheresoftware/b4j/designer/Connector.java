/*
 * Runs a loopback TCP server that serves one client at a time. Each incoming message-type byte is
 * passed, along with the stream, to a MessageHandler. Byte arrays queued through putTask are
 * written out by a separate daemon Writer thread. run first claims the port in a static map, then
 * mainLoop repeatedly binds, accepts, starts a Writer and reads until the stream ends or fails,
 * closing everything before retrying. Ten timeouts in a row end the process.
 */
package anywheresoftware.b4j.designer;

import anywheresoftware.b4a.ConnectorConsumer;
import anywheresoftware.b4a.ConnectorUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class Connector implements Runnable, ConnectorConsumer {

	/**
	 * Shared by all instances and used only as a set of ports whose run is active; the stored
	 * values are ignored.
	 */
	private static ConcurrentHashMap<Integer, Integer> usedPorts = new ConcurrentHashMap<Integer, Integer>();
	public volatile boolean working = true;
	/**
	 * Holds at most 20 pending messages and is cleared on each new connection, so nothing queued
	 * for an earlier client is sent.
	 */
	BlockingQueue<byte[]> writerQ = new ArrayBlockingQueue<byte[]>(20);
	public static final int PING = 1;
	private MessageHandler handler;
	private volatile Writer writer;
	private final int port;
	private final static int NUMBER_OF_TIMES_TO_WAIT = 10;
	/**
	 * When the port is already bound, the server binds port plus 117 instead, so 6000 becomes
	 * 6117.
	 */
	public final static int ALTERNATE_PORT_DELTA = 117;

	private AtomicReference<Long> lastReadtime = new AtomicReference<Long>(0l);

	public Connector(MessageHandler handler, int port, String BT_UUID) {
		this.handler = handler;
		this.port = port;
	}

	public synchronized void UpdateMessageHandler(MessageHandler mh) {
		this.handler = mh;
	}

	public boolean shouldAddPrefix() {
		return false;
	}

	/**
	 * offer never blocks; when the queue is full, every pending message is dropped and only the
	 * newest one is kept.
	 */
	public void putTask(byte[] data) {
		if (writerQ == null)
			return;
		if (writerQ.offer(data) == false) {
			System.out.println("clearing writerQ   ");
			writerQ.clear();
			writerQ.add(data);
		}
	}

	public void run() {
		// Polls every 200 ms until no other instance holds this port; the finally releases the
		// claim even if mainLoop throws.
		while (usedPorts.putIfAbsent(port, 0) != null)
			sleep(200);
		try {
			mainLoop();
		}
		finally {
			usedPorts.remove(port);
		}
	}

	private void mainLoop() {
		int waitingFor = 0;
		while (working) {
			ServerSocket server = null;
			Socket socket = null;
			Thread writerT = null;
			try {
				OutputStream out;
				InputStream in;
				if (true) { // Wifi
					System.out.println("Designer connector running in wifi mode.");
					try {
						server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
					} catch (BindException be) {
						System.out.println("switching to alternate port.");
						server = new ServerSocket(port + ALTERNATE_PORT_DELTA, 1, InetAddress.getByName("127.0.0.1"));
					}
					// Accept waits up to one minute and each read up to 10 seconds, and either
					// timeout adds to waitingFor. A connected client must therefore send
					// something, such as PING, within 10 seconds. The counter resets after each
					// accept.
					server.setSoTimeout(1 * 60 * 1000);

					socket = server.accept();
					out = socket.getOutputStream();
					socket.setSoTimeout(10 * 1000);
					in = socket.getInputStream();
				}
				System.out.println("After accept");
				waitingFor = 0;
				writer = new Writer(out);
				writerQ.clear();
				writerT = new Thread(writer);
				writerT.setDaemon(true);
				writerT.start();
				readData(in);
			} catch (SocketTimeoutException ste) {
				waitingFor++;
				System.out.println("Designer timeout: " + waitingFor);
				if (waitingFor >= NUMBER_OF_TIMES_TO_WAIT) {
					System.out.println("Designer exits due to timeout.");
					System.exit(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The flag alone would not wake a Writer blocked in take(), so the thread is also
				// interrupted.
				if (writer != null) {
					writer.writerWorking = false;
					if (writerT != null)
						writerT.interrupt();
				}
				try {
					if (server != null)
						server.close();
					if (socket != null) {
						if (!socket.isInputShutdown())
							socket.shutdownInput();
						if (!socket.isOutputShutdown())
							socket.shutdownOutput();
						socket.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Pauses before binding again, so failures do not retry in a tight loop.
				if (working)
					sleep(500);
			}
		}

	}

	private void readData(final InputStream in) throws IOException {
		try {

			handler.updateStatus(true);
			while (true) {
				if (!working)
					return;

				int b = in.read();
				lastReadtime.set(System.currentTimeMillis());

				// A PING byte is echoed back through this connector, and because 1 is greater than
				// 0 the handler also receives it as message type 1.
				if (b == PING) {
					ConnectorUtils.startMessage((byte) PING);
					ConnectorUtils.sendMessage(this);
				}
				if (b == -1) {
					System.out.println("-1 received");
					return;
				} else if (b > 0) {
					handler.handleIncomingData(b, in);
				}
				// The Writer sets this field to null when it stops, so a write failure also ends
				// the read loop.
				if (writer == null)
					return;
			}
		} finally {
			handler.updateStatus(false);
		}
	}

	void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
	}

	public static interface MessageHandler {

		public void updateStatus(boolean connect);

		public void handleIncomingData(int messageType, InputStream in);

	}

	class Writer implements Runnable {

		private OutputStream out;
		public volatile boolean writerWorking = true;

		public Writer(OutputStream out) {
			this.out = out;
		}

		@Override
		public void run() {
			while (working && writerWorking) {
				try {
					byte[] buffer = writerQ.take();
					out.write(buffer);
				} catch (Exception e) {
					System.out.println("writer error");
					e.printStackTrace();
					break;
				}
			}
			writer = null;
		}
	}

}
