package com.adobe.fre;

/**
 * Stand-in for the AIR runtime's Java API (the runtime is the host and no registry serves it):
 * the initializer that the host loads and asks for a context.
 */
public interface FREExtension {

	public FREContext createContext(String extId);

	public void initialize();

	public void dispose();
}
