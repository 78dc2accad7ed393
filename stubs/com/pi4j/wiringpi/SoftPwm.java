/*
 * Stand-in for pi4j-core's com.pi4j.wiringpi.SoftPwm on machines without a Raspberry Pi:
 * no pin is pulsed, each running soft PWM's value is kept in memory.
 */
package com.pi4j.wiringpi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SoftPwm {

	// Value of each pin whose soft PWM runs
	public static final Map<Integer, Integer> values = new ConcurrentHashMap<Integer, Integer>();

	public static int softPwmCreate(int pin, int value, int range) {
		values.put(pin, value);
		return 0;
	}

	public static void softPwmWrite(int pin, int value) {
		values.put(pin, value);
	}

	public static void softPwmStop(int pin) {
		values.remove(pin);
	}
}
