package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's Java API: raised when an FREObject is used off the runtime's
 * thread. The stand-in has no such thread, so nothing raises it.
 */
public class FREWrongThreadException extends Exception {

	private static final long serialVersionUID = 1L;
}
