/*
 * Static fields share one server thread running main, its captured output and a pipe into standard
 * input, so the tests depend on one another: the order annotations keep the start check first and
 * the Enter test, which stops the server, last. Each controller binds its own loopback address so
 * the server can tell them apart.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pi4j.wiringpi.Gpio;
import com.pi4j.wiringpi.SoftPwm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The server's jobs, in the order of one run of Main: start, handshake, UDP control, session, stop. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

	private static final PrintStream console = System.out;
	/**
	 * Collects everything the server prints; printed(String) searches it.
	 */
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private static PipedOutputStream keyboard;
	private static Thread server = new Thread(() -> Main.main(new String[0]));

	@BeforeAll
	static void start() throws IOException {
		keyboard = new PipedOutputStream();
		// Set before the server starts, so its reads of standard input come from this pipe.
		System.setIn(new PipedInputStream(keyboard));
		System.setOut(new PrintStream(printed, true));
		server.start();
	}

	@AfterAll
	static void restore() {
		System.setOut(console);
	}

	/**
	 * Polls up to 100 times, 50 ms apart, about five seconds, as the server prints from its own
	 * threads.
	 */
	private static boolean printed(String text) {
		return Controller.await(() -> printed.toString().contains(text));
	}

	@Test
	@Order(1)
	void startListensAndLightsStatusPin() throws Exception {
		assertTrue(printed("TCP Listener started") && printed("UDP Listener started"));
		assertTrue(printed.toString().startsWith("LizNet Core Server [Version 0.1.1 alpha, build 38]"));
		assertTrue(Controller.await(() -> Gpio.digitalRead(20) == 1));
		assertEquals(1, SoftPwm.values.get(20));

		// A second Main on the same class path must fail to bind 1348 for TCP and UDP; the newline
		// lets it stop, and the trailing newline in the first check tells the TCP message from the
		// UDP one.
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		Process second = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "Main")
				.redirectErrorStream(true).start();
		second.getOutputStream().write('\n');
		second.getOutputStream().close();
		String out = new String(second.getInputStream().readAllBytes());
		assertTrue(second.waitFor(20, TimeUnit.SECONDS));
		assertTrue(out.contains("Could not listen on port 1348\n"), out);
		assertTrue(out.contains("Could not listen on port 1348 (UDP)"), out);
	}

	@Test
	@Order(2)
	void handshakeRegistersController() throws Exception {
		// A connection that never speaks is left open, and the handshake below must still succeed
		// alongside it.
		Socket silent = new Socket("127.0.0.1", 1348);
		Controller controller = new Controller("127.0.0.1", 1348, "HANDSHAKE", "11;38");
		JsonObject hello = JsonParser.parseString(controller.hello).getAsJsonObject();
		assertEquals("HANDSHAKE", hello.get("type").getAsString());
		assertEquals("LizNet Core Server", hello.get("name").getAsString());
		assertEquals("0.1.1", hello.get("version").getAsString());
		assertEquals("[]", hello.get("data").getAsString());
		assertTrue(printed("Handshake with client 127.0.0.1 succesful!"));
		assertTrue(controller.registered());
	}

	@Test
	@Order(3)
	void datagramsDriveThePinsOfRegisteredControllersOnly() throws Exception {
		Controller controller = new Controller("127.0.0.2", 1348, "HANDSHAKE", "11;38");
		assertTrue(controller.registered());
		// Physical pins 38 and 40 map to BCM 20 and 21, so 0.5 gives 50 and 1 gives 100; the reply
		// lists the controller's handshake pins with a level each.
		assertEquals("11:0;38:1;", controller.send("38:0.5;40:1"));
		assertTrue(printed("20 - 50%, 21 - 100%"));
		assertEquals(50, SoftPwm.values.get(20));
		assertEquals(100, SoftPwm.values.get(21));
		// A comma works as decimal sign: physical 12 is BCM 18, set to 25.
		assertEquals("11:0;38:1;", controller.send("12:0,25"));
		assertEquals(25, SoftPwm.values.get(18));

		assertNull(Controller.send("127.0.0.9", 1348, "16:1"));
		assertFalse(SoftPwm.values.containsKey(23));
	}

	@Test
	@Order(4)
	void sessionEchoesEachMessageUntilTheControllerCloses() throws Exception {
		Controller controller = new Controller("127.0.0.3", 1348, "HANDSHAKE", "13");
		assertTrue(controller.registered());
		for (int i = 0; i < 4; i++) {
			assertEquals("ping" + i + "<EOF>", controller.echo("ping" + i + "<EOF>"));
		}
		assertEquals("<EOF>", controller.echo("<EOF>"));
		assertEquals("ping<EOF>", controller.echo("pi", "ng<EOF>"));
		assertEquals("13:0;", controller.send("16:1"));

		// Closing the session releases both input pin 13 and BCM 23 driven by the datagram, and
		// later datagrams go unanswered.
		controller.session.close();
		assertTrue(printed("Port number 13 closed") && printed("Port number 23 closed"));
		assertFalse(SoftPwm.values.containsKey(23));
		assertNull(controller.send("16:1"));
	}

	@Test
	@Order(5)
	void enterStopsListenersSessionsAndStatusPin() throws Exception {
		Controller controller = new Controller("127.0.0.4", 1348, "HANDSHAKE", "11");
		assertTrue(controller.registered());
		assertEquals("11:0;", controller.send("32:1"));

		// Enter on the piped keyboard stops the server; the loop keeps writing until the closed
		// session throws, within about five seconds.
		keyboard.write('\n');
		keyboard.flush();
		assertThrows(IOException.class, () -> {
			for (int i = 0; i < 50; i++) {
				controller.echo("ping<EOF>");
				Thread.sleep(100);
			}
		});
		server.join(5000);
		assertFalse(server.isAlive());
		assertTrue(printed("TCP Listener stopped") && printed("UDP Listener stopped") && printed("Port number 12 closed"));
		assertFalse(SoftPwm.values.containsKey(12));
		assertFalse(SoftPwm.values.containsKey(20));
		// Physical 32 is BCM 12; the status pin's PWM stops and its level goes to 0.
		assertEquals(0, Gpio.digitalRead(20));
	}
}
