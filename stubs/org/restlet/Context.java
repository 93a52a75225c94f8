// Replacement for Restlet (not served): the context a Restlet runs in.
package org.restlet;

public class Context {

	public Context createChildContext() {
		return new Context();
	}
}
