import ch.qos.logback.classic.LoggerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's part: logs each argument at INFO, then stops Logback, which stops the appender and ends the program.
 */
public class Example {
	public static void main(String[] args) {
		final Logger log = LoggerFactory.getLogger(Example.class);
		// With no arguments nothing is logged, and only the stop below runs.
		for (String arg : args)
			log.info(arg);
		((LoggerContext) LoggerFactory.getILoggerFactory()).stop();
	}
}
