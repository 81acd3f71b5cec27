// Stand-in for the game's server (another program, not rebuilt here): a plain socket server on
// this machine for tests and the README's start. It speaks the client's framing
// (com.tordetix.net.NetworkConnection): 'U', a length kind 'A'/'B'/'C' (a 4-, 2- or 1-byte length
// that counts the whole frame) and a body in PacketBuffer's layout (a short type first). It answers
// ping 101 with 102 (the ping's int, then its own clock in ms), logs and keeps what it receives,
// and sends each client that connects the packets listed in a file given at its start. It holds
// no game logic.
//
// The file, one packet a line ('#' starts a comment):
//   <type> <field>...   fields i:int h:short b:byte z:0|1 s:text (%-escaped) x:hex bytes
//                       (a byte array: int length, then the bytes)
//   resource <name> <version> <file> <chunk size>
//                       the file (beside the list) as packets 189 of at most chunk size bytes,
//                       then 190
//   after <type>        the lines below wait until the client has sent a packet of this type
// Standalone: java stubs.game.GameServer <port> [file]
package stubs.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class GameServer {
	private final ServerSocket server;
	private final File list;
	private final long started = System.currentTimeMillis();
	private final List<byte[]> received = new ArrayList<byte[]>();
	private Socket client;

	private GameServer(int port, File list) throws IOException {
		this.server = new ServerSocket(port, 4, InetAddress.getByName("127.0.0.1"));
		this.list = list;
		Thread accept = new Thread(this::accept, "GameServer");
		accept.setDaemon(true);
		accept.start();
	}

	/** Starts on a free port of this machine; list (may be null) names the packets file. */
	public static GameServer start(String list) throws IOException {
		return new GameServer(0, list == null ? null : new File(list));
	}

	/** The address the client's setting Game-Server takes. */
	public String address() {
		return "socket://127.0.0.1:" + server.getLocalPort();
	}

	/** Bodies received so far, oldest first (each starts with its short type). */
	public synchronized List<byte[]> received() {
		return new ArrayList<byte[]>(received);
	}

	/** The first body of this type received, waiting up to ms for it; null if none came. */
	public synchronized byte[] await(int type, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		for (int seen = 0;;) {
			for (; seen < received.size(); seen++) {
				if (type(received.get(seen)) == type) {
					return received.get(seen);
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			wait(left);
		}
	}

	/** Sends one body to the connected client (waiting up to 5 s for one to connect), in the
	 * smallest frame it fits. */
	public void send(byte[] body) throws IOException {
		Socket to;
		synchronized (this) {
			try {
				for (long end = System.currentTimeMillis() + 5000; client == null
						&& System.currentTimeMillis() < end;) {
					wait(100);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			to = client;
		}
		if (to == null) {
			throw new IOException("no client");
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(frame);
		out.write('U');
		if (body.length + 3 <= 0xff) {
			out.write('C');
			out.write(body.length + 3);
		} else if (body.length + 4 <= 0xffff) {
			out.write('B');
			out.writeShort(body.length + 4);
		} else {
			out.write('A');
			out.writeInt(body.length + 6);
		}
		out.write(body);
		OutputStream socket = to.getOutputStream();
		synchronized (socket) {
			socket.write(frame.toByteArray());
			socket.flush();
		}
		log("sent " + type(body) + " (" + body.length + " bytes)");
	}

	/** Goes away: the client's connection drops and nothing more is accepted. */
	public void close() throws IOException {
		server.close();
		synchronized (this) {
			if (client != null) {
				client.close();
			}
		}
	}

	/** A body: the type, then each field as PacketBuffer writes it (Integer, Short, Byte,
	 * Boolean, String, byte[] with its int length). */
	public static byte[] packet(int type, Object... fields) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(type);
			for (Object field : fields) {
				if (field instanceof Integer) {
					out.writeInt((Integer) field);
				} else if (field instanceof Short) {
					out.writeShort((Short) field);
				} else if (field instanceof Byte) {
					out.writeByte((Byte) field);
				} else if (field instanceof Boolean) {
					out.writeBoolean((Boolean) field);
				} else if (field instanceof String) {
					out.writeUTF((String) field);
				} else {
					out.writeInt(((byte[]) field).length);
					out.write((byte[]) field);
				}
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A resource as the server sends it: packets 189 (name, version, total size, offset, chunk)
	 * of at most chunk bytes, then 190. */
	public static List<byte[]> resource(String name, int version, byte[] data, int chunk) {
		List<byte[]> packets = new ArrayList<byte[]>();
		for (int offset = 0; offset < data.length; offset += chunk) {
			byte[] part = new byte[Math.min(chunk, data.length - offset)];
			System.arraycopy(data, offset, part, 0, part.length);
			packets.add(packet(189, name, version, data.length, offset, part));
		}
		packets.add(packet(190));
		return packets;
	}

	public static int type(byte[] body) {
		return (short) ((body[0] & 0xff) << 8 | body[1] & 0xff);
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket next = server.accept();
				int from;
				synchronized (this) {
					client = next;
					from = received.size();
					notifyAll();
				}
				log("client connected from port " + next.getPort());
				Thread reader = new Thread(() -> read(next), "GameServer reader");
				reader.setDaemon(true);
				reader.start();
				if (list != null) {
					Thread sender = new Thread(() -> sendList(from), "GameServer list");
					sender.setDaemon(true);
					sender.start();
				}
			} catch (IOException e) {
				if (!server.isClosed()) {
					log("error: " + e);
				}
			}
		}
	}

	private void read(Socket from) {
		try {
			DataInputStream in = new DataInputStream(from.getInputStream());
			while (true) {
				if (in.readUnsignedByte() != 'U') {
					throw new IOException("Wrong protocol");
				}
				int kind = in.readUnsignedByte();
				int length = kind == 'A' ? in.readInt() - 6
						: kind == 'B' ? in.readUnsignedShort() - 4
						: kind == 'C' ? in.readUnsignedByte() - 3 : -1;
				if (length < 0) {
					throw new IOException("Wrong protocol");
				}
				byte[] body = new byte[length];
				in.readFully(body);
				if (length < 2) {
					continue;
				}
				log("received " + type(body) + " (" + length + " bytes)");
				synchronized (this) {
					received.add(body);
					notifyAll();
				}
				if (type(body) == 101) {
					send(packet(102, ByteBuffer.wrap(body).getInt(2),
							(int) (System.currentTimeMillis() - started) + 1));
				}
			}
		} catch (IOException e) {
			log("client gone");
		}
	}

	private void sendList(int waitedFrom) {
		try {
			sendLines(waitedFrom);
		} catch (Exception e) {
			log("list stopped: " + e);
		}
	}

	private void sendLines(int waitedFrom) throws IOException, InterruptedException {
		for (String line : Files.readAllLines(list.toPath())) {
			String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			if (words[0].equals("after")) {
				int type = Integer.parseInt(words[1]);
				synchronized (this) {
					while (!received(type, waitedFrom)) {
						wait();
					}
					waitedFrom = received.size();
				}
			} else if (words[0].equals("resource")) {
				byte[] data = Files.readAllBytes(new File(list.getParentFile(), words[3]).toPath());
				for (byte[] body : resource(words[1], Integer.parseInt(words[2]), data,
						Integer.parseInt(words[4]))) {
					send(body);
				}
			} else {
				Object[] fields = new Object[words.length - 1];
				for (int i = 1; i < words.length; i++) {
					String value = words[i].substring(2);
					switch (words[i].charAt(0)) {
					case 'i': fields[i - 1] = Integer.valueOf(value); break;
					case 'h': fields[i - 1] = Short.valueOf(value); break;
					case 'b': fields[i - 1] = Byte.valueOf(value); break;
					case 'z': fields[i - 1] = Boolean.valueOf(value.equals("1")); break;
					case 's': fields[i - 1] = URLDecoder.decode(value, "UTF-8"); break;
					default:
						byte[] hex = new byte[value.length() / 2];
						for (int j = 0; j < hex.length; j++) {
							hex[j] = (byte) Integer.parseInt(value.substring(2 * j, 2 * j + 2), 16);
						}
						fields[i - 1] = hex;
					}
				}
				send(packet(Integer.parseInt(words[0]), fields));
			}
		}
	}

	private boolean received(int type, int from) {
		for (int i = from; i < received.size(); i++) {
			if (type(received.get(i)) == type) {
				return true;
			}
		}
		return false;
	}

	private static void log(String line) {
		System.out.println("[GameServer] " + line);
	}

	public static void main(String[] args) throws Exception {
		GameServer server = new GameServer(Integer.parseInt(args[0]),
				args.length > 1 ? new File(args[1]) : null);
		System.out.println("[GameServer] listening at " + server.address());
		Thread.currentThread().join();
	}
}
