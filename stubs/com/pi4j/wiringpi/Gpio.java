/*
 * Stand-in for pi4j-core's com.pi4j.wiringpi.Gpio on machines without a Raspberry Pi:
 * no GPIO header is driven, each pin's level is kept in memory.
 */
package com.pi4j.wiringpi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Gpio {

	// BCM GPIO number of each physical pin of the 40-pin header, -1 for power and ground
	private static final int[] PHYS_TO_GPIO = { -1,
			-1, -1, 2, -1, 3, -1, 4, 14, -1, 15,
			17, 18, 27, -1, 22, 23, -1, 24, 10, -1,
			9, 25, 11, 8, -1, 7, 0, 1, 5, -1,
			6, 12, 13, -1, 19, 16, 26, 20, -1, 21 };
	private static Map<Integer, Integer> levels = new ConcurrentHashMap<Integer, Integer>();

	public static int wiringPiSetupGpio() {
		return 0;
	}

	public static int physPinToGpio(int pin) {
		return pin > 0 && pin < PHYS_TO_GPIO.length ? PHYS_TO_GPIO[pin] : -1;
	}

	public static void digitalWrite(int pin, boolean value) {
		levels.put(pin, value ? 1 : 0);
	}

	public static int digitalRead(int pin) {
		return levels.getOrDefault(pin, 0);
	}
}
