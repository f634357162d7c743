package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's Java API: an ActionScript Array, which the host builds from
 * its elements.
 */
public class FREArray extends FREObject {

	private final FREObject[] elements;

	private FREArray(FREObject[] elements) {
		super(null);
		this.elements = elements;
	}

	/** Host side: an array of the given elements. */
	public static FREArray newArray(FREObject... elements) {
		return new FREArray(elements.clone());
	}

	/**
	 * AIR's getLength returns long, not int.
	 */
	public int getLength() {
		return elements.length;
	}

	public FREObject getObjectAt(int index) {
		return elements[index];
	}

	@Override
	public String toString() {
		return java.util.Arrays.toString(elements);
	}
}
