/*
 * Accepts TCP connections on a listener thread and runs a JSON handshake on each one. The server
 * sends a HANDSHAKE payload that carries every input pin registered so far. It then reads the
 * client's payload and records that payload's data as the client's input pins. A successful
 * connection is registered as an output client and handed to its own thread, which echoes each
 * marker-terminated message back. When that thread ends, it clears the address from
 * ServerConstants and stops soft PWM on its output pins.
 */
import com.google.gson.Gson;
import com.pi4j.wiringpi.SoftPwm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TCPServer {

	private static class DataEnums {
		public enum DataType { HANDSHAKE }
	}
	
	private int port;
	/**
	 * Volatile because Start and Stop write it on the caller's thread while the listener thread
	 * reads it in its loop.
	 */
	private volatile boolean isRunning = false;
	private boolean haveClient = false;
	private Listener listener;
	
	public TCPServer() {		
	}
	
	/**
	 * If the ServerSocket cannot be opened, listener stays null and Close later reports failure.
	 */
	public void Bind(int port, int timeout) {		
		this.port = port;
		
		try {
			listener = new Listener(new ServerSocket(this.port), timeout);
			listener.Start();
		} catch (IOException e) {
			System.out.println("Could not listen on port " + this.port);
		}	
	}
	
	public void Close() {		
		try {
			// Stop only clears the flag; the thread exits once its current accept times out.
			listener.Stop();
		} catch (Exception e) {
			System.out.println("Could not close listener on port " + port);
		} 
	}
	
	public boolean isConnected() {
		return haveClient;
	}
	
	public boolean isRunning() {
		return isRunning;
	}
	
	private class Listener implements Runnable {
		private String threadName = "TCP Listener";
		private Thread t = new Thread(this, threadName);
		private ServerSocket socket;
		private int timeout;
		private String EOF = "<EOF>";
		/**
		 * Keyed by remote address, so a later connection from the same host replaces the earlier
		 * entry.
		 */
		private Map<InetAddress, Client> clients = new ConcurrentHashMap<InetAddress, Client>();

		public Listener(ServerSocket socket, int timeout) {
			this.socket = socket;
			this.timeout = timeout;
			
			try {
				// The accept timeout lets the loop wake up regularly to check isRunning.
				this.socket.setSoTimeout(this.timeout);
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
					// An accept timeout arrives as SocketTimeoutException, an IOException, and is
					// ignored so the loop simply re-checks the flag.
					AcceptConnection(socket.accept());
				} catch (IOException e) {}
			}

			try {
				socket.close();
			} catch (IOException e) {}

			// A snapshot is stopped because each Client's cleanup runs on its own thread while the
			// map may still change.
			List<Client> clientList = new ArrayList<Client>(clients.values());
			for (int i = 0; i < clientList.size(); i++) {
				clientList.get(i).Stop();
			}

			System.out.println(threadName + " stopped");
		}

		private void AcceptConnection(Socket conn) {
			System.out.println("Accepting a connection ...");
			OutputStream out;
			InputStream in;
					
			try {
				out = conn.getOutputStream();
				in = conn.getInputStream();
				// The same timeout applies to handshake reads; a silent client makes HandShake
				// throw, which returns false and closes the connection.
				conn.setSoTimeout(timeout);
								
				if (HandShake(conn, in, out)) {					
					System.out.println("Handshake with client " + conn.getInetAddress().toString().substring(1) + " succesful!");
					
					// HandShake has already recorded the input pins, so this adds only a fresh,
					// empty output pin list; the Client constructor starts its thread at once.
					ServerConstants.setOutClient(conn.getInetAddress());
					clients.put(conn.getInetAddress(), new Client(conn, timeout));
					haveClient = true;
				}
				else {
					conn.close();
				}
				
			} catch (Exception e) {}			
		}

		/**
		 * Returns true only when a reply arrives, parses as JSON and has type HANDSHAKE; any
		 * exception yields false.
		 */
		private boolean HandShake(Socket conn, InputStream in, OutputStream out) {
			boolean ok = false;
			
			byte[] buffer = new byte[1024];
			int read;
			String received = "";
			String json;
			Gson gson = new Gson();
			
			try {
				json = gson.toJson(new DataPayload(DataEnums.DataType.HANDSHAKE,
						ServerConstants.NAME,
						ServerConstants.VERSION,
						ServerConstants.getAllInPins().toString()));
				
				byte[] data = (json + EOF).getBytes();
				int sent = 0;
				int remaining = 0;
								
				// Writes in chunks of at most 1024 bytes; for example, 1500 bytes go out as 1024
				// and then 476.
				while (sent < data.length) {
					remaining = data.length - sent;
					if (remaining < buffer.length) {
						out.write(data, sent, data.length - sent);
						sent += data.length - sent;
					}
					else {
						out.write(data, sent, buffer.length);
						sent += buffer.length;
					}
				}
				
				// Read until the message ends with the EOF marker
				while ((read = in.read(buffer)) != -1) {
					received += new String(buffer, 0, read);

					// Compares only the last five characters, so the marker is found only when it
					// ends the data received so far. For example, "...}<EOF>" matches, while
					// "...}<EOF>x" keeps reading.
					String check = received.substring((received.length() - EOF.length() > 0 ? received.length() - EOF.length() : 0));

					if (check.equals(EOF)) {
						received = received.substring(0, received.length() - EOF.length());
						break;
					}
				}
				
				DataPayload load = gson.fromJson(received, DataPayload.class);
				
				if (load.Type().equals(DataEnums.DataType.HANDSHAKE)) {
					// The client's data field is parsed as a semicolon-separated pin list.
					ServerConstants.setInPins(conn.getInetAddress(), load.Data());
					ok = true;
				}
				
			} catch (Exception e) {}
			
			return ok;
		}
	}
	
	/**
	 * Gson maps the JSON keys type, name, version and data onto these fields by name.
	 */
	private class DataPayload {
		private DataEnums.DataType type;
		private String name;
		private String version;
		private String data;

		public DataPayload(DataEnums.DataType type, String name, String version, String data) {
			this.type = type;
			this.name = name;
			this.version = version;
			this.data = data;
		}

		public void Type(DataEnums.DataType type) {
			this.type = type;
		}

		public DataEnums.DataType Type() {
			return type;
		}

		public void Name(String name) {
			this.name = name;
		}

		public String Name() {
			return name;
		}

		public void Version(String version) {
			this.version = version;
		}

		public String Version() {
			return version;
		}

		public void Data(String data) {
			this.data = data;
		}

		public String Data() {
			return data;
		}
	}
	
	private class Client implements Runnable {
		private String threadName = "Client";
		private Thread t = new Thread(this, threadName);
		private Socket socket;
		private int timeout;
		private volatile boolean isRunning = false;
		private String EOF = "<EOF>";

		public Client(Socket socket, int timeout) {
			this.socket = socket;
			this.timeout = timeout;

			try {
				this.socket.setSoTimeout(this.timeout);
			} catch (Exception e) {	}

			// The thread starts inside the constructor, before the listener has stored this Client
			// in its map.
			Start();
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
					
					try {
						// Closing the socket makes a blocked read throw, so run leaves its loop
						// promptly.
						socket.close();
					} catch (IOException e) {
					}
				}
			}
		}

		public void run() {
			System.out.println(threadName + " started");

			DataOutputStream out;
			DataInputStream in;
			try {
				out = new DataOutputStream(socket.getOutputStream());
				in = new DataInputStream(socket.getInputStream());

				while (isRunning) {
					
					if (socket.isConnected()) {
						try {
							byte[] buffer = new byte[1024];
							int read;
							String received = "";
							
							while ((read = in.read(buffer)) != -1) {
								received += new String(buffer, 0, read);
								
								// Splitting with limit -1 keeps empty trailing parts, so length
								// above 1 means the marker is present. Only the text before the
								// first marker is kept; "abc<EOF>de" becomes "abc".
								if (received.split(EOF, -1).length > 1) {
									received = received.split(EOF, -1)[0];
									break;
								}
								
								if (read == 0) {
									break;
								}
							}
							
							// End of stream or a stop request ends the session without replying.
							if (read == -1 || !isRunning) {
								break;
							}
							
							// Echo the message back to the client
							out.write((received + EOF).getBytes());
							out.flush();
														
						} catch (Exception e) {
							// A read timeout also lands here, so a client idle longer than the
							// timeout is disconnected.
							break;
						}
					}
					else {
						break;
					}
				}
			} catch (Exception e) {
				isRunning = false;
			}
			
			List<Integer> pins = ServerConstants.getInPinsByClient(socket.getInetAddress());
			ServerConstants.removeInClient(socket.getInetAddress());
			
			// Input pins are only reported; no GPIO state is changed for them.
			for (int i = 0; i < pins.size(); i++) {
				System.out.println("Port number " + pins.get(i) + " closed");
			}
			
			pins = ServerConstants.getOutPinsByClient(socket.getInetAddress());
			ServerConstants.removeOutClient(socket.getInetAddress());
			
			for (int i = 0; i < pins.size(); i++) {
				// These are the Broadcom numbers stored by the UDP listener, matching the
				// numbering soft PWM was created with.
				SoftPwm.softPwmStop(pins.get(i));
				System.out.println("Port number " + pins.get(i) + " closed");
			}
			
			try {
				socket.close();
			} catch (IOException e) {}
			
			System.out.println("\n" + threadName + " stopped");
			isRunning = false;
			// This thread has already cleared its own flag, so the result reflects only the other
			// clients still running.
			haveClient = listener.clients.values().stream().anyMatch(client -> client.isRunning);
		}
	}
	
	/**
	 * Returns true only if a TCP connect to the port succeeds within the timeout;
	 * try-with-resources closes the probe socket.
	 */
	private static boolean isReachable(InetAddress addr, int openPort, int timeOutMillis) {
	    // Any Open port on other machine
	    // openPort =  22 - ssh, 80 or 443 - webserver, 25 - mailserver etc.
	    try {
	        try (Socket soc = new Socket()) {
	            soc.connect(new InetSocketAddress(addr, openPort), timeOutMillis);
	        }
	        return true;
	    } catch (IOException ex) {
	        return false;
	    }
	}
}
