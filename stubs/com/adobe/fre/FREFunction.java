package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's Java API: a function that the host calls by its name in the
 * context's function map.
 */
public interface FREFunction {

	public FREObject call(FREContext context, FREObject[] args);
}
