/*
 * Receives datagrams on a listener thread and acts only on senders registered in ServerConstants.
 * It sets soft PWM duty on the physical pins named in each datagram, then replies to the sender's
 * port with the current digital level of each input pin that sender registered. Datagrams from
 * unknown addresses get no reply, and every failure while handling one is swallowed.
 */
import com.pi4j.wiringpi.Gpio;
import com.pi4j.wiringpi.SoftPwm;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

public class UDPServer {

	private int port;
	private volatile boolean isRunning = false;
	/**
	 * Updated on each received datagram to whether its sender is registered.
	 */
	private boolean haveClient = false;
	private Listener listener;
	
	public UDPServer() {		
	}
	
	public void Bind(int port, int timeout) {		
		this.port = port;
		
		try {
			listener = new Listener(new DatagramSocket(this.port), timeout);
			listener.Start();
		} catch (IOException e) {
			System.out.println("Could not listen on port " + this.port + " (UDP)");
		}	
	}
	
	public void Close() {		
		try {
			listener.Stop();
		} catch (Exception e) {
			System.out.println("Could not close listener on port " + port + " (UDP)");
		} 
	}
	
	public boolean isConnected() {
		return haveClient;
	}
	
	public boolean isRunning() {
		return isRunning;
	}
	
	private class Listener implements Runnable {
		private String threadName = "UDP Listener";
		private Thread t = new Thread(this, threadName);
		private DatagramSocket socket;

		public Listener(DatagramSocket socket, int timeout) {
			this.socket = socket;
			
			try {
				this.socket.setSoTimeout(timeout);
			} catch (Exception e) {	}
		}

		public void Start() {
			if (t != null) {
				if (!t.isAlive()) {
					isRunning = true;
					t.start();
				}
			}
		}

		public void Stop() {
			if (t != null) {
				if (t.isAlive()) {
					isRunning = false;
				}
			}
		}

		public void run() {
			System.out.println(threadName + " started");

			while (isRunning) {
				try {
					// A receive timeout throws inside HandleConnection and is caught there, so the
					// loop re-checks isRunning about every timeout period.
					HandleConnection(socket);
				} catch (Exception e) {}
			}
			
			socket.close();
			System.out.println(threadName + " stopped");
		}

		private void HandleConnection(DatagramSocket conn) {			
			// Datagrams longer than 1024 bytes are truncated to that length.
			byte[] receiveData = new byte[1024];
					
			try {
				DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
				conn.receive(receivePacket);

				String sentence = new String(receivePacket.getData(), 0, receivePacket.getLength());
				InetAddress IPAddress = receivePacket.getAddress();
				haveClient = ServerConstants.getClients().contains(IPAddress);
				
				if (ServerConstants.getClients().contains(IPAddress)) {
					// Format: "pin:value;pin:value;..." with value in 0..1
					String [] pins = sentence.split(";");
					sentence = "";
					for (int i = 0; i < pins.length; i++) {
						String [] pinInfo = pins[i].split(":");
						// The physical pin number is converted to Broadcom numbering, and that
						// converted number is what gets stored as an output pin.
						int pin = Gpio.physPinToGpio(Integer.parseInt(pinInfo[0]));
						// A comma is accepted as the decimal separator and the value is scaled to
						// the 0..100 range, so "12:0,75" gives physical pin 12 a duty of 75.
						int pwm = (int) Math.round(Double.parseDouble(pinInfo[1].replace(",", ".")) * 100);
						
						// Soft PWM is created only the first time this sender names a pin, and the
						// pin is recorded so that its TCP cleanup can stop it.
						if (!ServerConstants.getOutPinsByClient(IPAddress).contains(pin)) {
							SoftPwm.softPwmCreate(pin, 0, 100);
							ServerConstants.setOutPin(IPAddress, pin);
						}
						
						SoftPwm.softPwmWrite(pin, pwm);
						sentence += pin + " - " + pwm + "%, ";
					}
					// The carriage return overwrites the same console line, and the substring
					// drops the trailing ", ".
					System.out.print("\r" + sentence.substring(0, sentence.length() - 2) + "                    ");
					
					List<Integer> list = ServerConstants.getInPinsByClient(IPAddress);
					// With no input pins registered, the PWM summary text is sent back instead.
					if (list.size() > 0) sentence = "";
					
					for (int i = 0; i < list.size(); i++) {
						// Builds a reply such as "7:1;11:0;", using the registered physical
						// numbers while reading the converted GPIO.
						sentence += list.get(i) + ":" + Gpio.digitalRead(Gpio.physPinToGpio(list.get(i))) + ";";						
					}
					
					byte[] sendData = sentence.getBytes();
					DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, receivePacket.getPort());
					conn.send(sendPacket);
				}
				
			} catch (Exception e) {}		
		}
	}
}
