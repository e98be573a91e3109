package com.ralnotor.reader.utils;

/**
 * A time span made by the "days" formula operator (Utils.executeFormula). Its numeric value is
 * the span in seconds, the unit the formula date arithmetic adds to or subtracts from a Date.
 */
public class DateTime extends Number {

	private final int seconds;

	/**
	 * @param type kind of span; 2 (seconds) is the only one the formulas use
	 * @param value the span in seconds
	 */
	public DateTime(int type, int value) {
		// type is not stored, so every span is treated as seconds.
		seconds = value;
	}

	@Override
	public int intValue() {
		// All four conversions return the same whole number of seconds.
		return seconds;
	}

	@Override
	public long longValue() {
		return seconds;
	}

	@Override
	public float floatValue() {
		return seconds;
	}

	@Override
	public double doubleValue() {
		return seconds;
	}
}
