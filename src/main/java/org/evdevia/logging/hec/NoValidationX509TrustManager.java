package org.evdevia.logging.hec;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that validates no certificate at all, used for the insecureTLS option.
 */
public class NoValidationX509TrustManager implements X509TrustManager {
	/**
	 * Create a TLS context that trusts every server certificate.
	 * 
	 * @return TLS context using this trust manager.
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	public static SSLContext newSSLContext() throws KeyManagementException, NoSuchAlgorithmException {
		final SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers and random source leave those to the provider's defaults.
		context.init(null, new TrustManager[] { new NoValidationX509TrustManager() }, null);
		return context;
	}

	@Override
	public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
	}

	/**
	 * Returning without throwing accepts any server chain, self-signed or not.
	 */
	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// An empty array rather than null, as the interface expects.
		return new X509Certificate[0];
	}

}
