/*
 * Stand-in for Splunk's HTTP Event Collector, for tests and the example only: not Splunk's code.
 * Start: java stubs/HecServer.java PORT TOKEN [--tls]
 * Listens on loopback, takes POST /services/collector with "Authorization: Splunk TOKEN", checks the
 * body's top-level JSON objects and prints each accepted one on a line of stdout. With --tls it serves
 * HTTPS with a self-signed certificate for localhost, made at start by the running JDK's keytool.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HecServer {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: java stubs/HecServer.java PORT TOKEN [--tls]");
			System.exit(2);
		}
		final String authorization = "Splunk " + args[1];
		final InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(args[0]));
		final HttpServer server;
		if (args.length > 2 && args[2].equals("--tls")) {
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
			server = https;
		} else
			server = HttpServer.create(address, 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				handle(exchange, authorization);
			}
		});
		server.start();
		System.err.println("HecServer listening on " + (server instanceof HttpsServer ? "https" : "http") + "://localhost:"
				+ server.getAddress().getPort() + "/services/collector");
	}

	/**
	 * Check one request and answer it the way the collector does.
	 */
	static void handle(final HttpExchange exchange, final String authorization) throws IOException {
		final String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Only /services/collector is accepted here, unlike Splunk, which also takes
		// /services/collector/event.
		if (!exchange.getRequestMethod().equals("POST")
				|| !exchange.getRequestURI().getPath().equals("/services/collector")) {
			answer(exchange, 404, "The requested URL was not found on this server.", 404);
			return;
		}
		final String given = exchange.getRequestHeaders().getFirst("Authorization");
		if (given == null) {
			answer(exchange, 401, "Token is required", 2);
			return;
		}
		if (!given.equals(authorization)) {
			answer(exchange, 403, "Invalid token", 4);
			return;
		}
		final List<String> events = new ArrayList<>();
		final String error = split(body, events);
		if (error != null) {
			// Every body error answers code 6 here, unlike Splunk, which gives "No data" code 5
			// and "Event field is required" code 12.
			answer(exchange, 400, error, 6);
			return;
		}
		synchronized (System.out) {
			for (String event : events)
				System.out.println(event);
			System.out.flush();
		}
		answer(exchange, 200, "Success", 0);
	}

	/**
	 * Split a body into its top-level JSON objects, each with its raw line breaks taken out.
	 * 
	 * @return null when the body is well formed and each object has an "event" member, else what is wrong.
	 */
	static String split(final String body, final List<String> objects) {
		final StringBuilder open = new StringBuilder(); // stack of open braces and brackets
		String lastString = null;
		boolean hasEvent = false;
		int start = -1;
		for (int i = 0; i < body.length(); i++) {
			char c = body.charAt(i);
			if (c == '"') {
				if (open.length() == 0)
					return "Invalid data format";
				int end = i + 1;
				while (end < body.length() && body.charAt(end) != '"')
					end += body.charAt(end) == '\\' ? 2 : 1;
				if (end >= body.length())
					return "Invalid data format";
				lastString = body.substring(i + 1, end);
				i = end;
			} else if (c == '{' || c == '[') {
				if (open.length() == 0) {
					if (c == '[')
						return "Invalid data format";
					start = i;
					hasEvent = false;
				}
				open.append(c);
			} else if (c == '}' || c == ']') {
				if (open.length() == 0 || open.charAt(open.length() - 1) != (c == '}' ? '{' : '['))
					return "Invalid data format";
				open.setLength(open.length() - 1);
				if (open.length() == 0) {
					if (!hasEvent)
						return "Event field is required";
					objects.add(body.substring(start, i + 1).replaceAll("[\r\n]", ""));
				}
			} else if (c == ':' && open.length() == 1)
				hasEvent |= "event".equals(lastString);
			else if (open.length() == 0 && !Character.isWhitespace(c))
				return "Invalid data format";
		}
		if (open.length() != 0)
			return "Invalid data format";
		return objects.isEmpty() ? "No data" : null;
	}

	static void answer(final HttpExchange exchange, final int status, final String text, final int code)
			throws IOException {
		final byte[] bytes = ("{\"text\":\"" + text + "\",\"code\":" + code + "}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/**
	 * Make a self-signed certificate for localhost with keytool in a temporary folder, and a TLS context serving it.
	 */
	static SSLContext selfSignedContext() throws Exception {
		final Path dir = Files.createTempDirectory("hec-server");
		final Path store = dir.resolve("localhost.p12");
		final char[] password = "changeit".toCharArray();
		final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext",
				"SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(),
				"-storepass", new String(password)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (keytool.waitFor() != 0)
			throw new IllegalStateException("keytool failed to make a certificate");
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			keyStore.load(in, password);
		}
		Files.delete(store);
		Files.delete(dir);
		final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		final SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}
}
