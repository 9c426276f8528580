/*
 * A Robolectric runner that changes only the sandbox's class-loading rules and leaves everything
 * else to RobolectricTestRunner; a test opts in with @RunWith(BackendTestRunner.class).
 */
package com.draroren.nongfutong;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runner for every test that reaches the backend's stand-in. The sandbox takes org.apache.http from
 * the test class path (android-all still holds 15 legacy classes that break https through
 * DefaultHttpClient), and leaves the stand-in server (package backend) to the system class loader,
 * so there is one server per JVM and the tests share its state.
 */
public class BackendTestRunner extends RobolectricTestRunner {

	/**
	 * org.apache.http classes bundled in android-all that the sandbox must not take.
	 */
	private static final String[] LEGACY_HTTP = {
			"org.apache.http.conn.ConnectTimeoutException",
			"org.apache.http.conn.scheme.HostNameResolver",
			"org.apache.http.conn.scheme.LayeredSocketFactory",
			"org.apache.http.conn.scheme.SocketFactory",
			"org.apache.http.conn.ssl.AbstractVerifier",
			"org.apache.http.conn.ssl.AllowAllHostnameVerifier",
			"org.apache.http.conn.ssl.AndroidDistinguishedNameParser",
			"org.apache.http.conn.ssl.BrowserCompatHostnameVerifier",
			"org.apache.http.conn.ssl.SSLSocketFactory",
			"org.apache.http.conn.ssl.SSLSocketFactory$NoPreloadHolder",
			"org.apache.http.conn.ssl.StrictHostnameVerifier",
			"org.apache.http.conn.ssl.X509HostnameVerifier",
			"org.apache.http.params.CoreConnectionPNames",
			"org.apache.http.params.HttpConnectionParams",
			"org.apache.http.params.HttpParams"};

	public BackendTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the default configuration for this method and adds exceptions to it.
		InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		// Classes left unacquired are loaded by the parent class loader, without Robolectric's
		// instrumentation.
		builder.doNotAcquirePackage("org.apache.http.");
		// Each of these classes is also named on its own, besides the package rule.
		for (String name : LEGACY_HTTP) {
			builder.doNotAcquireClass(name);
		}
		// Every sandbox loader then sees the same BackendServer class and its static state.
		builder.doNotAcquirePackage("backend.");
		builder.doNotAcquireClass("backend.BackendServer");
		return builder.build();
	}
}
