/*
 * Sets up wiringPi with Broadcom pin numbering and starts the TCP and UDP listeners on port 1348.
 * It holds physical pin 38 fully on while they run, waits for one console line, then closes both
 * listeners and turns pin 38 off.
 */
import com.pi4j.wiringpi.Gpio;
import com.pi4j.wiringpi.SoftPwm;

import java.util.Scanner;

public class Main {
	
	private static TCPServer tcp;
	private static UDPServer udp;

	public static void main(String[] args) {
		System.out.println(ServerConstants.NAME + " [" + ServerConstants.getVersion() + "]");
		System.out.println();

		System.out.println("Initializing GPIOs ...");
		Gpio.wiringPiSetupGpio();
		System.out.println("Starting listeners, press [Enter] to stop");
		tcp = new TCPServer();
		udp = new UDPServer();
		// The timeouts, 1000 ms for TCP accept and 100 ms for UDP receive, bound how long each
		// listener loop waits before it rechecks its stop flag after Close.
		tcp.Bind(1348, 1000);
		udp.Bind(1348, 100);
		
		// A soft PWM range of 1 written at 1 keeps the pin permanently on.
		SoftPwm.softPwmCreate(Gpio.physPinToGpio(38), 0, 1);
		SoftPwm.softPwmWrite(Gpio.physPinToGpio(38), 1);
		Gpio.digitalWrite(Gpio.physPinToGpio(38), true);
		
		Scanner sc = new Scanner(System.in);
		System.out.println();
		sc.nextLine();
		sc.close();
		
		tcp.Close();
		udp.Close();
		
		SoftPwm.softPwmStop(Gpio.physPinToGpio(38));
		Gpio.digitalWrite(Gpio.physPinToGpio(38), false);
	}

}
