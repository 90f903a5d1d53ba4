package mona;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for "Mona", the call-center server, and for the part of its web server that the
 * screen shot needs; no registry serves either. It is a console relay, not a rebuilt server:
 * every line that the applet sends is printed as "< line", and every line typed on standard
 * input goes to the applet, over its direct socket (port 4200) while one is connected, else as
 * the reply to its next poll (PollingClient's HTTP, port 4000). On the web port given as the
 * argument, POST /ivb-cgi-bin/vb.exe stores the multipart upload's file1 under the name in
 * filename1, and GET /ivb-agent/agentpush/<name> serves it. It listens on loopback only.
 *
 *   java -cp target/classes mona.Mona 8080
 */
public class Mona {
	private static final Queue<String> polls = new ConcurrentLinkedQueue<>();
	private static final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
	private static volatile PrintWriter direct;

	public static void main(String[] args) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer polling = HttpServer.create(new InetSocketAddress(loopback, 4000), 0);
		polling.createContext("/", Mona::poll);
		polling.start();
		HttpServer web = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(args[0])), 0);
		web.createContext("/ivb-cgi-bin/vb.exe", Mona::upload);
		web.createContext("/ivb-agent/agentpush/", Mona::download);
		web.start();
		ServerSocket server = new ServerSocket(4200, 1, loopback);
		new Thread(Mona::console).start();
		System.out.println("Mona: direct on " + loopback.getHostAddress() + ":4200, polling on 4000, web on " + args[0]);
		while (true) {
			Socket applet = server.accept();
			new Thread(() -> relay(applet)).start();
		}
	}

	/** Sends each typed line to the connected applet, or keeps it for the next poll. */
	private static void console() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			for (String line; (line = in.readLine()) != null;) {
				PrintWriter out = direct;
				if (out != null) {
					out.println(line);
				} else {
					polls.add(line);
				}
			}
		} catch (IOException e) {
			System.out.println("Mona.console: " + e);
		}
	}

	/** Prints the lines of an applet connected on port 4200 until it disconnects. */
	private static void relay(Socket applet) {
		System.out.println("Mona: applet connected from " + applet.getRemoteSocketAddress());
		PrintWriter out = null;
		try (Socket socket = applet) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream(), true);
			direct = out;
			for (String line; (line = in.readLine()) != null;) {
				System.out.println("< " + line);
			}
		} catch (IOException e) {
			System.out.println("Mona.relay: " + e);
		}
		if (direct == out) {
			direct = null;
		}
		System.out.println("Mona: applet disconnected");
	}

	/** PollingClient: a POST carries one message from the applet, a GET takes the next typed line. */
	private static void poll(HttpExchange exchange) throws IOException {
		String reply = "";
		if (exchange.getRequestMethod().equals("POST")) {
			System.out.println("< " + new String(exchange.getRequestBody().readAllBytes()));
		} else if (!polls.isEmpty()) {
			reply = polls.poll() + "\n";
		}
		reply(exchange, 200, "text/plain", reply.getBytes());
	}

	/** Call.ScreenCapture's multipart upload: file1 is stored under the name in filename1. */
	private static void upload(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<>();
		for (String part : body.split(Pattern.quote(boundary))) {
			int name = part.indexOf("name=\"");
			int content = part.indexOf("\r\n\r\n");
			if (name >= 0 && content > name) {
				fields.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(content + 4, part.length() - 2));
			}
		}
		String name = fields.get("filename1");
		uploads.put(name, fields.get("file1").getBytes(StandardCharsets.ISO_8859_1));
		System.out.println("Mona: stored upload " + name + ", " + uploads.get(name).length + " bytes");
		reply(exchange, 200, "text/plain", ("stored " + name + "\n").getBytes());
	}

	private static void download(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/ivb-agent/agentpush/".length());
		byte[] file = uploads.get(name);
		System.out.println("Mona: GET agentpush/" + name + (file == null ? " not found" : ""));
		if (file == null) {
			reply(exchange, 404, "text/plain", ("no upload " + name + "\n").getBytes());
		} else {
			reply(exchange, 200, "image/gif", file);
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
