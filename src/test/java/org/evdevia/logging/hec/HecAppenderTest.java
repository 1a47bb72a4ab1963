/*
 * Tests the appender end to end. Each test may start stubs/HecServer.java as a separate JVM on a
 * free port, then reconfigure Logback's shared context from hec-test.xml through system
 * properties. It then logs events and checks three things: the lines the server printed to
 * received, the fallback file, and the context's status messages. pickPort runs before each test
 * and stopAll after it, so each test gets a newly picked port and leaves no context or server
 * process running.
 */
package org.evdevia.logging.hec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * Runs the appender in Logback, configured by hec-test.xml, against the collector's stand-in stubs/HecServer.java.
 */
class HecAppenderTest {
	/**
	 * Passed to the server as the only token it accepts.
	 */
	private static final String TOKEN = "11111111-2222-3333-4444-555555555555";
	/**
	 * Each line the server prints and each fallback line is expected to begin with this JSON
	 * prefix.
	 */
	private static final String WRAPPER = "{\"sourcetype\":\"_json\",\"event\":{";

	@TempDir
	private Path dir;
	private Path fallback;
	private int port;
	private Process server;
	private LoggerContext context;
	/**
	 * What the stand-in prints: a line per accepted event.
	 */
	private Path received;

	/**
	 * Binding port 0 lets the system choose a free port. The socket closes when the try ends, so
	 * the server or a test socket can bind it afterwards.
	 */
	@BeforeEach
	void pickPort() throws IOException {
		fallback = dir.resolve("fallback.log");
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
	}

	@AfterEach
	void stopAll() {
		// Either field is still null when a test failed before reaching configure or startServer.
		if (context != null)
			context.stop();
		if (server != null)
			server.destroy();
	}

	/**
	 * Start the stand-in on the port, printing to received, and wait until it listens.
	 */
	private void startServer(final String... options) throws IOException {
		final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java")
				.toString(), "stubs/HecServer.java", String.valueOf(port), TOKEN));
		command.addAll(List.of(options));
		received = dir.resolve("received.log");
		server = new ProcessBuilder(command).redirectOutput(received.toFile()).start();
		// The server prints this line on stderr only after start(), so the read blocks until it
		// accepts connections. Null means the process ended first.
		final String ready = server.errorReader().readLine();
		assertTrue(ready != null && ready.contains("listening"), ready);
	}

	/**
	 * Configure Logback's context anew from hec-test.xml, with these system properties (name, value, ...) and hec.url
	 * pointing at the port.
	 */
	private Logger configure(final String... properties) throws JoranException, InterruptedException {
		// Set before the loop, so a test can override hec.url with its own pair, as the TLS test
		// does with an https URL.
		System.setProperty("hec.url", "http://localhost:" + port);
		for (int i = 0; i < properties.length; i += 2)
			System.setProperty(properties[i], properties[i + 1]);
		try {
			context = (LoggerContext) LoggerFactory.getILoggerFactory();
			// The context is shared by every test in the JVM. Reset drops the earlier
			// configuration, and clearing the status list keeps said() from matching messages left
			// from a previous run.
			context.reset();
			context.getStatusManager().clear();
			final JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(context);
			configurator.doConfigure(getClass().getResource("/hec-test.xml"));
			context.start();
		} finally {
			// Cleared in finally, so a property never carries over into the next configure, even
			// when configuration throws.
			System.clearProperty("hec.url");
			for (int i = 0; i < properties.length; i += 2)
				System.clearProperty(properties[i]);
		}
		await(() -> said("Started POSTing"), 10); // The worker now waits for events.
		return context.getLogger("test");
	}

	/**
	 * Whether a status message of the context contains the text.
	 */
	private boolean said(final String text) {
		return context.getStatusManager().getCopyOfStatusList().stream().anyMatch(s -> s.getMessage().contains(text));
	}

	/**
	 * The JSON member that carries an event's message.
	 */
	private static String field(final String message) {
		// The message is inserted without escaping, so it suits only messages with no quotes or
		// backslashes, as every test uses.
		return "\"message\":\"" + message + "\"";
	}

	private long count(final String message) {
		return read(received).lines().filter(line -> line.contains(field(message))).count();
	}

	private static String read(final Path file) {
		try {
			// A missing file reads as empty, so a fallback file that was never written equals "".
			return file != null && Files.exists(file) ? Files.readString(file) : "";
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void await(final BooleanSupplier condition, final long seconds) throws InterruptedException {
		// Polls every 50 ms and fails once the deadline passes with the condition still false. For
		// example, 5 seconds allows about 100 polls.
		for (long end = System.nanoTime() + seconds * 1_000_000_000L; !condition.getAsBoolean(); Thread.sleep(50))
			assertTrue(System.nanoTime() < end, "Timed out after " + seconds + "s");
	}

	@Test
	void deliversEventsInTheWrapper() throws Exception {
		startServer();
		final Logger log = configure("hec.batchSize", "1");
		for (String message : List.of("one", "two", "three"))
			log.info(message);
		// A batch at a time, each one without waiting for a further event.
		await(() -> count("one") + count("two") + count("three") == 3, 5);
		assertTrue(read(received).lines().allMatch(line -> line.startsWith(WRAPPER)), read(received));
	}

	@Test
	void stopPostsTheEventsStillQueued() throws Exception {
		// This socket holds the port before the server starts, so the appender's first POST
		// connects here and hangs. The timeout bounds accept to 10 seconds.
		try (ServerSocket silent = new ServerSocket(port)) { // Takes the first POST and never answers it.
			silent.setSoTimeout(10000);
			final Logger log = configure("hec.batchSize", "1", "hec.fallbackFile", fallback.toString());
			for (String message : List.of("one", "two", "three"))
				log.info(message);
			try (Socket held = silent.accept()) { // The first event hangs in its POST, the others are queued.
				// Closing the listener frees the port for startServer, while the held connection
				// stays open until stop has returned.
				silent.close();
				startServer();
				context.stop();
			}
		}
		await(() -> count("one") + count("two") + count("three") == 3, 5);
		// All three events must reach the server, so stop leaves nothing in the fallback file.
		assertEquals("", read(fallback));
	}

	@Test
	void insecureTlsAcceptsASelfSignedCollector() throws Exception {
		startServer("--tls");
		final String url = "https://localhost:" + port;
		configure("hec.url", url, "hec.insecureTLS", "true").info("trusted");
		await(() -> said("Successfully sending"), 15);
		assertEquals(1, count("trusted"));
		context.stop();
		// Without insecureTLS the self-signed certificate is refused. With a single try, the event
		// is in the fallback file by the time stop returns.
		configure("hec.url", url, "hec.maxRetries", "1", "hec.fallbackFile", fallback.toString()).info("refused");
		context.stop();
		assertTrue(read(fallback).startsWith(WRAPPER) && read(fallback).contains(field("refused")),
				read(fallback));
		assertEquals(0, count("refused"));
	}

	@Test
	void retriesUntilTheCollectorAnswers() throws Exception {
		configure("hec.fallbackFile", fallback.toString()).info("early");
		// The event is logged before the server exists, so the first tries fail.
		startServer(); // During the waits of 1s, 2s, 4s... between tries.
		await(() -> said("Successfully sending"), 20); // Stop only once the POST is answered.
		context.stop();
		assertEquals(1, count("early"));
		assertEquals("", read(fallback));
	}

	@Test
	void writesUndeliverableEventsToTheFallbackFile() throws Exception {
		// No server is started, so both tries fail and the event goes to the fallback file.
		configure("hec.fallbackFile", fallback.toString(), "hec.maxRetries", "2").info("lost");
		await(() -> read(fallback).contains(field("lost")), 10);
		assertTrue(read(fallback).startsWith(WRAPPER), read(fallback));
	}

	@Test
	void overflowMovesTheOldestEventsOutAndPostsTheRest() throws Exception {
		startServer();
		final Logger log = configure("hec.fallbackFile", fallback.toString(), "hec.batchSize", "1",
				"hec.maxQueueSize", "2");
		for (int i = 0; i < 10; i++)
			log.info("event " + i);
		// The worker POSTs event 0, then finds 9 queued and moves the 7 oldest out.
		await(() -> read(fallback).lines().filter(line -> line.startsWith(WRAPPER)).count() == 7, 10);
		for (int i = 1; i <= 7; i++)
			assertTrue(read(fallback).contains(field("event " + i)), read(fallback));
		await(() -> count("event 8") == 1, 5);
	}

	@Test
	void configurationChecks() throws Exception {
		// Both bad settings share one configuration. The token error is found by walking each
		// status throwable's cause chain, since it may arrive wrapped.
		configure("hec.token", "not-a-token", "hec.encoder", "ch.qos.logback.classic.encoder.PatternLayoutEncoder");
		assertTrue(context.getStatusManager().getCopyOfStatusList().stream()
				.flatMap(s -> Stream.iterate(s.getThrowable(), Objects::nonNull, Throwable::getCause))
				.anyMatch(e -> e instanceof IllegalArgumentException && e.getMessage().startsWith("Splunk HEC Token")));
		assertTrue(said("Encoder of type [ch.qos.logback.classic.encoder.PatternLayoutEncoder] is not assignable"));
	}

	@Test
	void dropsTheHttpClientsEventsAboutTheCollector() throws Exception {
		startServer();
		final Logger log = configure();
		// This event comes from the JDK HTTP client's logger and names the collector's URL. The
		// server's output must not contain it, while the ordinary event is still posted.
		context.getLogger("jdk.httpclient.HttpClient").info("POST http://localhost:" + port + "/services/collector");
		log.info("kept");
		await(() -> count("kept") == 1, 15);
		assertFalse(read(received).contains("jdk.httpclient.HttpClient"), read(received));
	}
}
