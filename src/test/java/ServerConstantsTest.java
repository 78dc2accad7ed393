/*
 * Registers two clients' input pins and one output pin in the shared static registry, removes one
 * client and checks that only its entries go while the other keeps its pins.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServerConstantsTest {

	@Test
	void removingOneClientKeepsTheOthersPins() throws Exception {
		InetAddress a = InetAddress.getByName("127.0.0.20");
		InetAddress b = InetAddress.getByName("127.0.0.21");
		ServerConstants.setInPins(a, "11;38");
		ServerConstants.setOutClient(a);
		ServerConstants.setOutPin(a, 20);
		ServerConstants.setInPins(b, "13");
		ServerConstants.setOutClient(b);
		assertTrue(ServerConstants.getAllInPins().containsAll(List.of(11, 38, 13)));

		// Both removals are needed, as in-pin and out-pin entries are dropped by separate calls.
		ServerConstants.removeInClient(a);
		ServerConstants.removeOutClient(a);
		assertFalse(ServerConstants.getClients().contains(a));
		assertNull(ServerConstants.getOutPinsByClient(a));
		assertFalse(ServerConstants.getAllInPins().contains(38));
		assertTrue(ServerConstants.getClients().contains(b));
		assertEquals(List.of(13), ServerConstants.getInPinsByClient(b));

		// Clears the second client so other tests sharing the static registry don't see it.
		ServerConstants.removeInClient(b);
		ServerConstants.removeOutClient(b);
	}
}
