// Stand-in for the desktop IDE host (the IDE can't be had here): the call to the vendor's online service.
package com.quatafen.ide.common;

import java.io.IOException;

public class ServiceUtil {

	/**
	 * Reports a start of the product to the vendor's service. The service is outside this
	 * installation and is part of the licence check, so the call always fails.
	 */
	public static void count(String productType) throws IOException {
		throw new IOException("The vendor's service for " + productType + " is not reachable from this installation.");
	}
}
