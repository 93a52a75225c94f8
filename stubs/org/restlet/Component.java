// Replacement for Restlet (not served): serves HTTP on the ports added to it, through the JDK's
// com.sun.net.httpserver, and hands every call to the Restlet attached to its default host.
package org.restlet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.restlet.data.Protocol;
import org.restlet.representation.Representation;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class Component {

	public static class ServerList {
		private final List<Integer> ports = new ArrayList<Integer>();

		/**
		 * The protocol is ignored in this stub and each port gets a plain JDK HTTP server, unlike
		 * Restlet, which picks a connector by protocol.
		 */
		public void add(Protocol protocol, int port) {
			ports.add(port);
		}
	}

	public static class VirtualHost {
		private Restlet next;

		public void attach(Restlet next) {
			this.next = next;
		}
	}

	private final ServerList servers = new ServerList();
	private final Context context = new Context();
	private final VirtualHost defaultHost = new VirtualHost();
	private final List<HttpServer> started = new ArrayList<HttpServer>();

	public ServerList getServers() {
		return servers;
	}

	public Context getContext() {
		return context;
	}

	public VirtualHost getDefaultHost() {
		return defaultHost;
	}

	public synchronized void start() throws Exception {
		for (int port : servers.ports) {
			HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
			server.createContext("/", this::serve);
			server.start();
			started.add(server);
		}
	}

	public synchronized void stop() throws Exception {
		for (HttpServer server : started) {
			server.stop(0);
		}
		started.clear();
	}

	public synchronized boolean isStarted() {
		return !started.isEmpty();
	}

	private void serve(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange.getRequestURI().getPath());
		Response response = new Response();
		if (defaultHost.next != null) {
			defaultHost.next.handle(request, response);
		} else {
			response.setStatus(404);
		}
		Representation entity = response.getEntity();
		if (entity != null) {
			exchange.getResponseHeaders().set("Content-Type", entity.getMediaType().getName());
		}
		exchange.sendResponseHeaders(response.getStatus(), entity != null ? 0 : -1);
		try (OutputStream os = exchange.getResponseBody()) {
			if (entity != null) {
				entity.write(os);
			}
		}
	}
}
