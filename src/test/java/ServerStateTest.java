/*
 * Binds TCP and UDP servers directly on port 13481, away from Main's 1348, and checks their
 * running and connected flags as one controller is refused at handshake and another accepted.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class ServerStateTest {

	@Test
	void answersRunningAndConnectedThroughSessionsAndDatagrams() throws Exception {
		TCPServer tcp = new TCPServer();
		UDPServer udp = new UDPServer();
		tcp.Bind(13481, 1000);
		udp.Bind(13481, 100);
		assertTrue(tcp.isRunning() && udp.isRunning());
		assertFalse(tcp.isConnected() || udp.isConnected());

		Controller refused = new Controller("127.0.0.5", 13481, "GOODBYE", "13");
		Controller controller = new Controller("127.0.0.6", 13481, "HANDSHAKE", "11");
		assertFalse(controller.hello.contains("13"), controller.hello);
		assertFalse(ServerConstants.getClients().contains(InetAddress.getByName(refused.address)));
		// Connected turns true only once a session is up, hence the wait.
		assertTrue(Controller.await(tcp::isConnected));
		assertEquals("11:0;", controller.send("35:1"));
		// The UDP flag follows the latest datagram: true after the registered one, false after the
		// refused address's.
		assertTrue(udp.isConnected());
		assertNull(refused.send("35:1"));
		assertFalse(udp.isConnected());

		controller.session.close();
		assertTrue(Controller.await(() -> !tcp.isConnected()));
		tcp.Close();
		udp.Close();
		assertFalse(tcp.isRunning() || udp.isRunning());
	}
}
