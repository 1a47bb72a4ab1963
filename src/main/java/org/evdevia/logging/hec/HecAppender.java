package org.evdevia.logging.hec;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.encoder.Encoder;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

/**
 * Logger to send to Splunks HTTP Event Collector.
 *
 * @param <E>
 *            Logging event type.
 */
public class HecAppender<E extends ILoggingEvent> extends AppenderBase<E> implements Runnable {
	/**
	 * Class name of the LogBack JSON Encoder.
	 */
	private static final String JSON_ENCODER_CLASSNAME = "ch.qos.logback.classic.encoder.JsonEncoder";
	/**
	 * Each encoded event is wrapped as {"sourcetype":"_json","event":<event>} plus a newline, and
	 * a POST body is these envelopes concatenated. This only yields valid input if the encoder
	 * emits exactly one JSON value per event.
	 */
	private static final byte[] HEADER = "{\"sourcetype\":\"_json\",\"event\":".getBytes(StandardCharsets.UTF_8);
	private static final byte[] TRAILER = "}\n".getBytes(StandardCharsets.UTF_8);
	private static final Pattern HEC_TOKEN_RX = Pattern
			.compile("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");

	/**
	 * The base URL to POST to (just the HTTP part). Required.
	 */
	private String baseUrl;
	/**
	 * The building block for the final POST target URL.
	 */
	private URI finalUrl;
	/**
	 * Should we turn off TLS validation? Optional.
	 */
	private boolean insecureTLS;
	/**
	 * JSON encoder instance. Required.
	 */
	private Encoder<E> encoder;
	/**
	 * Size of a batch.
	 */
	private int batchSize = 100;
	/**
	 * Max number of tries to POST a single batch.
	 */
	private int maxRetries = 5;
	/**
	 * If the queue exceeds this size, we remove the oldest elements and dump them in the fallback file.
	 */
	private int maxQueueSize = 10000;
	/**
	 * Name of a fallback file to write out untransferable messages. Optional.
	 */
	private String fallbackFile;
	/**
	 * HEC token. Optional.
	 */
	private String hecToken;

	/**
	 * Producers never block or drop here. The queue is only trimmed by the sender thread against
	 * maxQueueSize.
	 */
	private final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<>();
	private Thread senderThread;

	public HecAppender() {
	}

	@Override
	protected void append(E event) {
		// The HTTP client logs about its own requests to the collector URL. Appending those would
		// trigger further POSTs without end. This needs finalUrl, so baseUrl must be set before
		// events arrive.
		if (event.getLoggerName().equals("jdk.httpclient.HttpClient") && (event.getMessage().contains(finalUrl.toString())
				|| event.getMessage().contains("<uri unavailable>"))) {
			// We ignore these messages to avoid loop catastrophes!
			return;
		}
		// Encode the event right away, because sending is done by another thread.
		final byte[] payload = encoder.encode(event);

		queue.add(payload);
		// Wake up sender
		synchronized (this) {
			notifyAll();
		}
	}

	@Override
	public synchronized void start() {
		// The thread field is never cleared, so restarting after stop() also throws. An instance
		// is single-use.
		if (senderThread != null)
			throw new IllegalStateException("HecAppender.start() called twice.");
		senderThread = new Thread(this, "logback-hec-" + getName());
		// start() holds the monitor, so run() blocks in waitForStop until super.start() has marked
		// the appender started.
		senderThread.start();
		super.start();
	}

	@Override
	public void stop() {
		synchronized (this) {
			// The stop flag, notify and interrupt happen under one lock. run() sees them together.
			super.stop();
			notifyAll(); // Wake up run for a possible final run.
			if (senderThread != null)
				senderThread.interrupt(); // Under the lock, so that run() is interrupted before it sees the stop.
		}
		if (senderThread != null) {
			addInfo("Request to stop, waiting [60s] for worker thread to stop.");
			try {
				// This bounds shutdown, including the final leftover POST and fallback write.
				if (senderThread.join(Duration.ofMillis(60000)))
					addInfo("Worker thread finished.");
				else
					addWarn("Worker thread did not stop after [60s].");
			} catch (InterruptedException e) {
				addWarn("Wait for worker thread has been interupted.", e);
			}
		} else
			addWarn("Request to stop with no running worker thread.");
	}

	/**
	 * Get a stop condition forcefully.
	 * 
	 * @param millis
	 *            Maximum time to wait for the stop to occur.
	 * @return true of the appender is definitively stopped, false if it is still running.
	 * @throws InterruptedException
	 *             If the wait was interrupted.
	 */
	protected boolean waitForStopForce(final long millis) throws InterruptedException {
		// Used for retry backoff. Unlike waitForStop, it sleeps even when events are queued. An
		// interrupt from stop() ends the sleep with InterruptedException, which leaves the send
		// loop.
		synchronized (this) {
			if (!isStarted())
				return true;
		}
		Thread.sleep(millis);
		synchronized (this) {
			return !isStarted();
		}
	}

	/**
	 * Wait for the appender to be stopped or for events, when it is already stopped or events are queued return
	 * immediately.
	 * 
	 * @param millis
	 *            Maximum time to wait for the stop to occur.
	 * @return true of the appender is definitively stopped, false if it is still running.
	 * @throws InterruptedException
	 *             If the wait was interrupted.
	 */
	protected synchronized boolean waitForStop(final long millis) throws InterruptedException {
		if (!isStarted())
			return true;
		// It waits only when nothing is queued, so a backlog is sent at once. On timeout it
		// returns false and the loop polls again.
		if (queue.isEmpty())
			wait(millis);
		return !isStarted();
	}

	/**
	 * Write one event to an output stream.
	 * 
	 * @param os
	 *            Output stream
	 * @param msg
	 *            Event to write
	 * @throws IOException
	 */
	protected static void writeMessage(final OutputStream os, final byte[] msg) throws IOException {
		os.write(HEADER);
		os.write(msg);
		os.write(TRAILER);
	}

	/**
	 * Return an output stream to the fallback file.
	 * 
	 * @return Fallback file or null on error.
	 */
	protected OutputStream openFallbackFile() {
		if (fallbackFile != null)
			try {
				// With APPEND, content written before a restart is kept.
				OutputStream fallback = Files.newOutputStream(Path.of(fallbackFile), StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
				addInfo("Appending untransferable messages to [" + fallbackFile + "].");
				return fallback;
			} catch (IOException e) {
				addWarn("Unable to open fallback logfile [" + fallbackFile
						+ "], untransferable message will be ultimately lost.", e);
				return null;
			}
		else
			return null;
	}

	/**
	 * Send a payload the POST URL.
	 * 
	 * @param buffer
	 *            Content buffer.
	 * @param client
	 *            HTTP client.
	 * @param authorization
	 *            Authorization header.
	 * @return HTTP result
	 * @throws IOException
	 * @throws InterruptedException
	 */
	protected HttpResponse<String> sendEvents(final ByteArrayOutputStream buffer, final HttpClient client, final String authorization)
			throws IOException, InterruptedException {
		HttpRequest.Builder reqBuilder = HttpRequest.newBuilder(finalUrl);
		if (authorization != null)
			reqBuilder.header("Authorization", authorization);
		// The buffer is copied but not reset, so a retry resends the same bytes plus any top-up.
		reqBuilder.POST(HttpRequest.BodyPublishers.ofByteArray(buffer.toByteArray()));
		HttpRequest req = reqBuilder.build();
		return client.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	@Override
	public void run() {
		OutputStream fallback = null;
		Closeable fallbackCloseable = null;
		// The special names STDOUT and STDERR leave fallbackCloseable null. These streams are
		// never closed and get no saving warning.
		if ("STDOUT".equals(fallbackFile)) {
			fallback = System.out;
			addInfo("Writing untransferable messages to System.out");
		} else if ("STDERR".equals(fallbackFile)) {
			fallback = System.err;
			addInfo("Writing untransferable messages to System.err");
		} else if (fallbackFile != null)
			addInfo("Will append untransferable messages to [" + fallbackFile
					+ "], which will be opened in a deferred way.");
		else
			addInfo("fallbackFile not configured, untransferable message will be ultimately lost.");

		String authorization = null;
		// HEC expects the header form "Splunk <token>". Without a token, no Authorization header
		// is sent.
		if (hecToken != null)
			authorization = "Splunk " + hecToken;

		HttpClient.Builder clientBuilder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10));
		if (insecureTLS) {
			addInfo("insecureTLS configured to true, certificate validation will be turned off.");
			try {
				clientBuilder.sslContext(NoValidationX509TrustManager.newSSLContext());
			} catch (KeyManagementException | NoSuchAlgorithmException e) {
				addError("Error setting up SSL Context for insecureTLS option, certificate validation not turned off",
						e);
			}
		}
		final HttpClient client = clientBuilder.build();

		// The initial capacity assumes about 1 KiB per event. The default 100 gives 102400 bytes,
		// and the buffer grows beyond that if needed.
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream(batchSize * 1024);
		int nmsgs = 0;
		try {
			addInfo("Started POSTing to [" + finalUrl + "].");
			Integer lastStatus = null;
			String lastBody = null;
			int statusCount = 0;
			try {
				while (true) {
					if (waitForStop(10000))
						break;
					// Try to fill the buffer
					String body = null;
					int status = -1;
					Throwable exc = null;
					int retryInterval = 1;
					boolean stopped = false;
					// maxRetries counts all tries, including the first. Only status 200 ends the
					// loop early.
					for (int ntry = 0; (status != 200 && ntry < maxRetries); ntry++) {
						// Initial run, fill buffer and send it
						if (ntry > 0) {
							// A failure identical to the last logged one in status and body is
							// counted instead of logged again.
							if (lastStatus != null && status == lastStatus.intValue() && body.equals(lastBody))
								statusCount++;
							else
								addWarn("Error sending [" + nmsgs + "] messages to [" + finalUrl + "] in try [" + ntry
										+ "] with status [" + status + "], retry in [" + retryInterval + "s]: " + body);
							// The backoff doubles to 1, 2, 4 and 8 seconds. With the default 5
							// tries, that is at most 15 s of waiting per batch.
							if (waitForStopForce(1000L * retryInterval)) {
								stopped = true;
								break;
							}
							retryInterval *= 2;
						}
						// Each try tops the batch up to batchSize with newly queued events. A
						// retry can therefore carry more events than the previous try.
						while (nmsgs < batchSize) {
							final byte[] msg = queue.poll();
							if (msg == null)
								break;
							writeMessage(buffer, msg);
							++nmsgs;
						}
						if (nmsgs != 0) {
							try {
								HttpResponse<String> resp = sendEvents(buffer, client, authorization);
								body = resp.body();
								status = resp.statusCode();
								exc = null;
							} catch (IOException e) {
								exc = e;
								body = e.toString();
								// -999 marks a transport failure and cannot collide with an HTTP
								// status.
								status = -999;
							}
						} else
							break;
					}
					if (nmsgs == 0)
						continue; // Nothing in queue
					// Consecutive identical outcomes are only counted. The repeat count is
					// reported when the outcome changes.
					if (lastStatus != null && status == lastStatus.intValue() && body.equals(lastBody))
						statusCount++;
					else {
						if (lastStatus != null && statusCount > 1)
							if (lastStatus == 200)
								addInfo("(last status repeated " + statusCount + " times)");
							else
								addError("(last error repeated " + statusCount + " times)");
						if (status == 200)
							addInfo("Successfully sending to [" + finalUrl + "]: " + body);
						else if (exc == null)
							addError("Failed to send [" + nmsgs + "] messages to [" + finalUrl + "] with status ["
									+ status + "]: " + body);
						else
							addError("Failed to send [" + nmsgs + "] messages to [" + finalUrl + "]", exc);
						lastStatus = status;
						lastBody = body;
						statusCount = 1;
					}
					// Only 200 counts as success. Any other status, even 2xx, sends the batch to
					// the fallback.
					if (status == 200) {
						buffer.reset();
						nmsgs = 0;
					}
					// A stop during backoff keeps the unsent batch in the buffer for the leftover
					// POST.
					if (stopped)
						break;
					// After the last try fails, the batch goes to the fallback or is dropped. It
					// is never requeued.
					if (nmsgs > 0) {
						if ((fallbackFile != null) && (fallback == null))
							fallbackCloseable = fallback = openFallbackFile();
						if (fallback == null)
							addWarn("Purging [" + nmsgs + "] untransferable messages with no possible fallback.");
						else {
							if (fallbackCloseable != null)
								addWarn("Saving [" + nmsgs + "] untransferable messages to [" + fallbackFile
										+ "].", exc);
							buffer.writeTo(fallback);
							fallback.flush();
						}
						buffer.reset();
						nmsgs = 0;
					}
					// A maxQueueSize of zero or less disables trimming. nmsgs is reused here as a
					// counter, which is safe because the buffer is empty at this point.
					if (maxQueueSize > 0) {
						// Remove oldest values if queue size exceeded
						nmsgs = 0;
						// Computed before polling, for the error message only.
						int total = queue.size() - maxQueueSize;
						try {
							byte[] msg;
							while ((queue.size() > maxQueueSize) && ((msg = queue.poll()) != null)) {
								if ((fallbackFile != null) && (fallback == null))
									fallbackCloseable = fallback = openFallbackFile();
								if (fallback != null)
									writeMessage(fallback, msg);
								++nmsgs;
							}
							if (nmsgs > 0) {
								if (fallback == null)
									addWarn("Purging [" + nmsgs
											+ "] overshooting messages with no possible fallback.");
								else
									addWarn("Wrote [" + nmsgs + "] overshooting messages to [" + fallbackFile + "]");
							}
						} catch (IOException e) {
							addError("Fatal error writing [" + total + "] overshooting messages to [" + fallbackFile
									+ "]", e);
						}
						nmsgs = 0; // The overshooting messages are not in the buffer.
					}
				}
				addInfo("Stopped POSTing to [" + finalUrl + "].");
			} catch (InterruptedException e) {
				addInfo("Interrupted POSTing to [" + finalUrl + "].");
			} catch (Throwable e) {
				addError("Fatal error POSTing to [" + finalUrl + "]", e);
			}
		} finally {
			// Try to POST and close file at the exit
			final int total = nmsgs + queue.size();
			leftover: {
				if (total == 0)
					break leftover;
				addInfo("Trying to POST [" + total + "] leftover messages to [" + finalUrl + "].");
				Thread.interrupted(); // The interrupt from stop() only cuts waits short, the leftover POST must run.
				try {
					byte[] msg;
					// At exit, the whole queue goes into one POST with a single try, ignoring
					// batchSize.
					while ((msg = queue.poll()) != null) {
						writeMessage(buffer, msg);
						++nmsgs;
					}
					HttpResponse<String> resp = sendEvents(buffer, client, authorization);
					if (resp.statusCode() == 200) {
						addInfo("Successfully POSTed [" + nmsgs + "] leftover messages to [" + finalUrl + "].");
						break leftover;
					} else {
						addError("POST of [" + nmsgs + "] leftover messages to [" + finalUrl
								+ "] fwiled with HTTP status [" + resp.statusCode() + "].");
					}
				} catch (IOException | InterruptedException e) {
					addError("Fatal error POSTing [" + nmsgs + "] leftover messages to [" + finalUrl + "]", e);
				}
				try {
					if ((fallbackFile != null) && (fallback == null))
						fallbackCloseable = fallback = openFallbackFile();
					if (fallback == null) {
						addInfo("Purging [" + nmsgs + "] leftover messages with no possible fallback.");
						queue.clear();
					} else {
						// The buffer holds both the unsent batch and the drained queue.
						buffer.writeTo(fallback);
						fallback.flush();
						addInfo("Wrote [" + nmsgs + "] leftover messages to [" + fallbackFile + "]");
					}
				} catch (IOException e) {
					addError("Fatal error writing [" + nmsgs + "] leftover messages to [" + fallbackFile + "]", e);
				}
			}
			// Only a file opened by openFallbackFile is closed here. System.out and System.err
			// stay open.
			if (fallbackCloseable != null)
				try {
					fallbackCloseable.close();
				} catch (IOException e) {
					addWarn("Unable to close fallback logfile [" + fallbackFile + "]", e);
				}
		}
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
		finalUrl = URI.create(baseUrl).resolve("/services/collector");
	}

	public boolean isInsecureTLS() {
		return insecureTLS;
	}

	public void setInsecureTLS(boolean insecureTLS) {
		this.insecureTLS = insecureTLS;
	}

	public Encoder<E> getEncoder() {
		return encoder;
	}

	public void setEncoder(Encoder<E> encoder) {
		boolean isJson = false;
		// The check matches JsonEncoder or a subclass by name. Other encoders are still accepted,
		// with a warning only.
		for (Class<?> cls = encoder.getClass(); !isJson && cls != null; cls = cls.getSuperclass())
			isJson |= JSON_ENCODER_CLASSNAME.equals(cls.getName());
		if (!isJson)
			addWarn("Encoder of type [" + encoder.getClass().getName() + "] is not assignable to type ["
					+ JSON_ENCODER_CLASSNAME + "], please assure, that you are using a JSON encoder.");
		this.encoder = encoder;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public String getHecToken() {
		return hecToken;
	}

	public void setHecToken(String hecToken) {
		// An empty token means none. Any other token must be 8-4-4-4-12 hex digits, or it is
		// rejected here.
		if ((hecToken == null) || (hecToken.isEmpty()))
			this.hecToken = null;
		else if (!HEC_TOKEN_RX.matcher(hecToken).matches())
			throw new IllegalArgumentException("Splunk HEC Token does not match [" + HEC_TOKEN_RX + "]");
		else
			this.hecToken = hecToken;
	}

	public int getMaxQueueSize() {
		return maxQueueSize;
	}

	public void setMaxQueueSize(int maxQueueSize) {
		this.maxQueueSize = maxQueueSize;
	}

	public String getFallbackFile() {
		return fallbackFile;
	}

	public void setFallbackFile(String fallbackFile) {
		// An empty name is treated as unset, so nothing is written to a fallback.
		if (fallbackFile == null || fallbackFile.isEmpty())
			this.fallbackFile = null;
		else
			this.fallbackFile = fallbackFile;
	}

}
