// Stand-in for the kiosk that commands the phone in kiosk mode "kodak." (a server that commands other
// machines, not rebuilt here). It serves HTTP on 127.0.0.1, hands out the queued commands one by one
// at GET /Phone/RequestCommand, then Terminate, and prints every request the phone sends to /Phone/*.
// It computes nothing on the phone's behalf.
//
// From a test: KioskStandIn.start(port, "GetVersion", "GetPhotosMetaData=<albumId>", ...).
// From the command line (JDK only): java stubs/kiosk/KioskStandIn.java GetVersion GetAlbumsMetaData
//   GetPhotosMetaData=<albumId> GetThumbnailImage=<image uri> GetFullResolutionImage=<image uri> GetStatus
// A command of three digits (e.g. 401) answers that HTTP status instead of a command.
package kiosk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

public final class KioskStandIn {

	public static final int DEFAULT_PORT = 51762;

	private final HttpServer server;
	private final Deque<String> commands;
	private final String guid = UUID.randomUUID().toString();
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean terminateHandedOut = false;

	private KioskStandIn(int port, String... commands) throws IOException {
		this.commands = new ArrayDeque<String>(Arrays.asList(commands));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/Phone/RequestCommand", this::requestCommand);
		server.createContext("/Phone/", this::phoneRequest);
	}

	public static KioskStandIn start(int port, String... commands) throws IOException {
		KioskStandIn kiosk = new KioskStandIn(port, commands);
		kiosk.server.start();
		return kiosk;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The lines printed so far, one for each command handed out and each request of the phone.
	 */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	public boolean terminateHandedOut() {
		return terminateHandedOut;
	}

	private void print(String line) {
		received.add(line);
		System.out.println("[kiosk] " + line);
	}

	private void requestCommand(HttpExchange exchange) throws IOException {
		String next;
		synchronized (commands) {
			next = commands.isEmpty() ? "Terminate" : commands.poll();
		}
		print("command " + next);
		if (next.matches("\\d{3}")) {
			exchange.sendResponseHeaders(Integer.parseInt(next), -1);
			exchange.close();
			return;
		}
		terminateHandedOut |= next.equals("Terminate");
		int eq = next.indexOf('=');
		String type = eq < 0 ? next : next.substring(0, eq);
		StringBuilder json = new StringBuilder("{\"CommandType\": ").append(quote(type));
		if (eq >= 0) {
			String key = type.equals("GetPhotosMetaData") ? "AlbumIdentifier" : "RequestedImage";
			json.append(", ").append(quote(key)).append(": ").append(quote(next.substring(eq + 1)));
		}
		exchange.getResponseHeaders().set("Kiosk-GUID", guid);
		answer(exchange, json.append('}').toString());
	}

	private void phoneRequest(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String noData = exchange.getRequestHeaders().getFirst("NO-DATA");
		StringBuilder line = new StringBuilder(exchange.getRequestMethod()).append(' ')
				.append(exchange.getRequestURI().getPath())
				.append(" Kiosk-GUID=").append(exchange.getRequestHeaders().getFirst("Kiosk-GUID"));
		if (noData != null) {
			line.append(" NO-DATA=").append(noData);
		}
		line.append(" Content-Type=").append(type).append(' ');
		if (type != null && type.contains("xml")) {
			line.append(new String(body, StandardCharsets.UTF_8));
		} else {
			line.append(body.length).append(" bytes");
		}
		print(line.toString());
		answer(exchange, "");
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static String quote(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	/**
	 * Serves on the port given by -Dport (51762 if unset) until a few seconds after Terminate.
	 */
	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("port", DEFAULT_PORT);
		KioskStandIn kiosk = start(port, args);
		System.out.println("[kiosk] listening on 127.0.0.1:" + port + ", Kiosk-GUID " + kiosk.guid);
		while (!kiosk.terminateHandedOut) {
			Thread.sleep(200);
		}
		Thread.sleep(3000);
		kiosk.stop();
	}
}
