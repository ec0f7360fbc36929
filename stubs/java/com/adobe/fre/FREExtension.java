/*
 * Stand-in for the AIR runtime's Java API, which no registry serves: the runtime loads an
 * FREExtension, initializes it and asks it for a context.
 */
package com.adobe.fre;

public interface FREExtension {
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
