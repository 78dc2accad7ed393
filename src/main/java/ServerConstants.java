/*
 * Process-wide registry, shared across threads, of client addresses together with the input pins
 * each one reported and the output pins it drives. The TCP handshake fills it, the UDP listener
 * reads it and adds output pins, and the TCP client threads clear it. A single address list serves
 * both pin maps, so removing either side drops the address. setOutClient must run for an address
 * before setOutPin or getOutPinsByClient can be used for it.
 */
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class of constants for the Server
 *
 */
public final class ServerConstants {
	
	public static final String NAME = "LizNet Core Server";
	public static final String VERSION = "0.1.1";
	public static final String VERSION_TYPE = "alpha";
	public static final int BUILD = 38;
	private static List<InetAddress> Clients = new CopyOnWriteArrayList<InetAddress>();
	private static Map<InetAddress, List<Integer>> InPinsByClient = new ConcurrentHashMap<InetAddress, List<Integer>>();
	private static Map<InetAddress, List<Integer>> OutPinsByClient = new ConcurrentHashMap<InetAddress, List<Integer>>();

	public static String getVersion()
	{
		return "Version " + VERSION + " " + VERSION_TYPE + ", build " + BUILD;
	}
	
	public static List<InetAddress> getClients() {
		return Clients;
	}
	
	public static void setOutClient(InetAddress adress) {
		if (!Clients.contains(adress)) {
			Clients.add(adress);
		}
		
		// put replaces any existing list, so registering again discards the output pins recorded
		// for that address.
		OutPinsByClient.put(adress, new CopyOnWriteArrayList<Integer>());
	}
	
	public static void setInClient(InetAddress adress) {
		if (!Clients.contains(adress)) {
			Clients.add(adress);
		}
		
		InPinsByClient.put(adress, new CopyOnWriteArrayList<Integer>());
	}
	
	public static void removeOutClient(InetAddress adress) {
		if (Clients.contains(adress)) {
			// The address is dropped here even if the input map still holds an entry for it.
			Clients.remove(adress);
		}
		
		OutPinsByClient.remove(adress);
	}
	
	public static void removeInClient(InetAddress adress) {
		if (Clients.contains(adress)) {
			Clients.remove(adress);
		}
		
		InPinsByClient.remove(adress);
	}
	
	public static void setOutPin(InetAddress adress, int pin) {
		// get returns null for an address never passed to setOutClient, so this throws
		// NullPointerException.
		OutPinsByClient.get(adress).add(pin);
	}
	
	/**
	 * Expects semicolon-separated integers, for example "7;11" giving 7 and 11. Parsing finishes
	 * before any state changes, so a NumberFormatException leaves the registry untouched.
	 */
	public static void setInPins(InetAddress adress, String pins) {
		List<Integer> parsed = new ArrayList<Integer>();
		String pin [] = pins.split(";");
		for (int i = 0; i < pin.length; i++) {
			parsed.add(Integer.parseInt(pin[i]));
		}
		
		if (!Clients.contains(adress)) {
			Clients.add(adress);
		}
		
		if (!InPinsByClient.containsKey(adress)) {
			InPinsByClient.put(adress, new CopyOnWriteArrayList<Integer>());
		}
		
		// Appends without checking for duplicates, so a pin reported twice is listed twice.
		InPinsByClient.get(adress).addAll(parsed);
	}
	
	public static List<Integer> getOutPinsByClient(InetAddress adress) {
		return OutPinsByClient.get(adress);
	}
	
	public static List<Integer> getInPinsByClient(InetAddress adress) {
		return InPinsByClient.get(adress);
	}
	
	/**
	 * Builds a new list on each call by concatenating every client's input pins, so a pin reported
	 * by two clients appears twice.
	 */
	public static List<Integer> getAllInPins() {
		List<Integer> all = new ArrayList<Integer>();
		
		for (List<Integer> pins : InPinsByClient.values()) {
			all.addAll(pins);
		}
		
		return all;
	}
}
