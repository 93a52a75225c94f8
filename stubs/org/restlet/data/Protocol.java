// Replacement for Restlet (not served): a protocol a server speaks.
package org.restlet.data;

public final class Protocol {

	public static final Protocol HTTP = new Protocol();

	private Protocol() {
	}
}
