// The card simulator stand-in (stubs/, a plain stand-in for the simulator program the
// plug-in starts as simuls/nJCOP/<os>/<arch>/jcop; not from the outside card library).
// Listens on 127.0.0.1:<port> for the "Remote" terminal of the JCTerminal stand-in (framing:
// 2-byte length + message; length 0 = reset, answered with the ATR; otherwise a command APDU,
// answered with the response APDU) and answers from one in-memory SimCard shared by all
// connections.
//
// Usage: java -cp offcard.jar cardtools.stubs.sim.CardSimulator [-port=N] [-jcdwp:port=M] [-fab=<file>]
//   -port=N        TCP port (default 8050)
//   -jcdwp:port=M  debugger port; the jcop start script gives the JVM its JDWP agent, the
//                  simulator itself only reports it
//   -fab=<file>    fabkey image: a plain Intel HEX file is loaded into the card memory; an
//                  encrypted image (as 005_jc's EncryptImage and the plug-in's fabkey editor write
//                  it) is decrypted with 005_jc's DecryptImage when that is on the class path (the
//                  jcop script adds the bundle's lib/jc-image.jar) and its fabkey area is loaded at
//                  its HAL_FABKEY base address; any other image is reported and not loaded
package cardtools.stubs.sim;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import cardtools.stubs.Bytes;

public class CardSimulator implements Closeable {
	private final ServerSocket server;
	private final SimCard card;
	private final Thread acceptor;

	/** Starts listening on 127.0.0.1:port (0: any free port). */
	public CardSimulator(int port) throws IOException {
		this(port, new SimCard());
	}

	/** Starts listening on 127.0.0.1:port for that card (its memory already loaded). */
	private CardSimulator(int port, SimCard card) throws IOException {
		this.card = card;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		try {
			// the profiling class sits in the unnamed package, so it is reached by name
			Class.forName("VmProfiling").getMethod("setCard", SimCard.class).invoke(null, card);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("VmProfiling missing from the simulator jar", e);
		}
		acceptor = new Thread(this::acceptLoop, "simulator-accept");
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public SimCard getCard() {
		return card;
	}

	public void close() throws IOException {
		server.close();
	}

	/** Blocks until the simulator is closed. */
	public void join() throws InterruptedException {
		acceptor.join();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "simulator-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!server.isClosed())
					System.err.println("simulator: accept failed: " + e.getMessage());
			}
		}
	}

	private void serve(Socket s) {
		SimCard.Session session = new SimCard.Session();
		try (Socket sock = s) {
			sock.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(sock.getInputStream());
			DataOutputStream out = new DataOutputStream(sock.getOutputStream());
			while (true) {
				byte[] req = new byte[in.readUnsignedShort()];
				in.readFully(req);
				byte[] resp = req.length == 0 ? card.reset(session) : card.process(session, req);
				out.writeShort(resp.length);
				out.write(resp);
				out.flush();
			}
		} catch (EOFException e) {
			// client closed the connection
		} catch (IOException e) {
			System.err.println("simulator: connection ended: " + e.getMessage());
		}
	}

	/** Loads the data records of an Intel HEX file; false when the file is not plain Intel HEX. */
	static boolean loadIntelHex(SimCard card, String file) throws IOException {
		int base = 0;
		try (BufferedReader r = new BufferedReader(new FileReader(file))) {
			String l;
			int n = 0;
			while ((l = r.readLine()) != null) {
				l = l.trim();
				if (l.length() == 0)
					continue;
				if (l.charAt(0) != ':')
					return false;
				byte[] rec;
				try {
					rec = Bytes.parseHex(l.substring(1));
				} catch (IllegalArgumentException e) {
					return false;
				}
				int sum = 0;
				for (byte b : rec)
					sum += b & 0xFF;
				if (rec.length < 5 || rec.length != (rec[0] & 0xFF) + 5 || (sum & 0xFF) != 0)
					return false;
				int addr = ((rec[1] & 0xFF) << 8) | (rec[2] & 0xFF);
				int type = rec[3] & 0xFF;
				if (type == 0)
					card.writeMemory(base + addr, Bytes.sub(rec, 4, rec[0] & 0xFF));
				else if (type == 2)
					base = (((rec[4] & 0xFF) << 8) | (rec[5] & 0xFF)) << 4;
				else if (type == 4)
					base = (((rec[4] & 0xFF) << 8) | (rec[5] & 0xFF)) << 16;
				else if (type == 1)
					break;
				n++;
			}
			return n > 0;
		}
	}

	/**
	 * Loads the fabkey area of an encrypted fabkey image at its HAL_FABKEY base address, through
	 * 005_jc's DecryptImage and FabkeyHelper (reached by name: they are on the class path only when
	 * the jcop script puts them there); false when they are missing or the image does not decrypt.
	 */
	static boolean loadFabkeyImage(SimCard card, String file) {
		try (java.io.InputStream in = new java.io.FileInputStream(file)) {
			byte[] plain = (byte[]) Class.forName("com.ibm.jc.image.DecryptImage").getMethod("decrypt", java.io.InputStream.class)
					.invoke(null, in);
			Class<?> helper = Class.forName("com.ibm.jc.image.FabkeyHelper");
			String base = (String) ((java.util.Map<?, ?>) helper.getMethod("readFileHeader", byte[].class).invoke(null, plain))
					.get("HAL_FABKEY");
			StringBuffer area = (StringBuffer) helper.getMethod("readFabkeyArea", byte[].class).invoke(null, plain);
			if (base == null || area.length() == 0)
				return false;
			card.writeMemory(Integer.decode(base).intValue(), Bytes.parseHex(area.toString()));
			return true;
		} catch (ReflectiveOperationException | IOException | RuntimeException e) {
			return false;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = 8050;
		String fab = null;
		for (String a : args) {
			if (a.startsWith("-port="))
				port = Integer.parseInt(a.substring(6));
			else if (a.startsWith("-jcdwp:port="))
				System.out.println("simulator: debugger port " + a.substring(12));
			else if (a.startsWith("-fab="))
				fab = a.substring(5);
			else {
				System.err.println("usage: CardSimulator [-port=N] [-jcdwp:port=M] [-fab=<file>]");
				System.exit(2);
			}
		}
		// the fabkey image is in the card's memory before the simulator answers
		SimCard card = new SimCard();
		if (fab != null) {
			if (!new java.io.File(fab).canRead())
				System.out.println("simulator: fabkey image " + fab + " cannot be read, not loaded");
			else if (loadIntelHex(card, fab) || loadFabkeyImage(card, fab))
				System.out.println("simulator: fabkey image " + fab + " loaded into memory");
			else
				System.out.println("simulator: fabkey image " + fab + " is neither Intel HEX nor a fabkey image, not loaded");
		}
		CardSimulator sim;
		try {
			sim = new CardSimulator(port, card);
		} catch (java.net.BindException e) {
			System.err.println("simulator: port " + port + " is in use (" + e.getMessage() + ")");
			System.exit(1);
			return;
		}
		System.out.println("simulator listening on 127.0.0.1:" + sim.getPort());
		sim.join();
	}
}
