package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's Java API: an ActionScript value passed to or returned from a
 * function. It holds a String, an Integer, a Boolean or null.
 */
public class FREObject {

	private final Object value;

	protected FREObject(Object value) {
		this.value = value;
	}

	public static FREObject newObject(String value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(int value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) throws FREWrongThreadException {
		return new FREObject(value);
	}

	/** Throws ClassCastException when the value is not a String. */
	public String getAsString() {
		return (String) value;
	}

	/** Throws ClassCastException when the value is not a number. */
	public int getAsInt() {
		return ((Integer) value).intValue();
	}

	/** Host side: the value as it was given. */
	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
