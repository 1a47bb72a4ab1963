/**
 * Declares the appender module, exporting its package only to Logback core and requiring Logback
 * and the JDK HTTP client.
 */
module org.evdevia.logging.hec {
	exports org.evdevia.logging.hec to ch.qos.logback.core;
	
	requires ch.qos.logback.core;
	requires ch.qos.logback.classic;
	requires java.net.http;
}
