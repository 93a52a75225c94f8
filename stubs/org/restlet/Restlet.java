// Replacement for Restlet (not served): one handler of HTTP calls.
package org.restlet;

public class Restlet {

	public Restlet() {
	}

	public Restlet(Context context) {
	}

	public void handle(Request request, Response response) {
	}
}
