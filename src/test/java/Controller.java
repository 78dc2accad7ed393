import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;

/**
 * A controller as the tests drive the server: a TCP session from a loopback address of its own
 * that answers the handshake, and UDP datagrams from that address.
 */
class Controller {

	final String address;
	final Socket session = new Socket();
	final String hello;
	private final int port;

	Controller(String address, int port, String type, String inPins) throws IOException {
		this.address = address;
		this.port = port;
		session.bind(new InetSocketAddress(address, 0));
		session.connect(new InetSocketAddress("127.0.0.1", port));
		session.setSoTimeout(3000);
		String received = read();
		hello = received.substring(0, received.length() - 5);
		session.getOutputStream().write(("{\"type\":\"" + type + "\",\"data\":\"" + inPins + "\"}<EOF>").getBytes());
	}

	boolean registered() throws IOException {
		InetAddress inet = InetAddress.getByName(address);
		return await(() -> ServerConstants.getOutPinsByClient(inet) != null);
	}

	/** Sends a session message, in parts a moment apart, and returns the server's echo. */
	String echo(String... parts) throws Exception {
		for (String part : parts) {
			Thread.sleep(50);
			session.getOutputStream().write(part.getBytes());
		}
		return read();
	}

	/** Reads up to and with the next <EOF>. */
	private String read() throws IOException {
		String received = "";
		while (!received.endsWith("<EOF>")) {
			int c = session.getInputStream().read();
			if (c == -1) {
				throw new EOFException();
			}
			received += (char) c;
		}
		return received;
	}

	String send(String datagram) throws IOException {
		return send(address, port, datagram);
	}

	/** Sends a datagram from the address and returns the answer, null when none comes. */
	static String send(String address, int port, String datagram) throws IOException {
		try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress(address, 0))) {
			udp.setSoTimeout(500);
			udp.send(new DatagramPacket(datagram.getBytes(), datagram.length(), new InetSocketAddress("127.0.0.1", port)));
			DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
			udp.receive(answer);
			return new String(answer.getData(), 0, answer.getLength());
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	static boolean await(BooleanSupplier condition) {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition.getAsBoolean();
	}
}
