package com.evverel;

import com.evverel.server.TestServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the backend replacement started once on 127.0.0.1 before the app is
 * created and the app pointed at it (evverel.url). The server's classes are shared with the
 * sandbox, so tests reach the same server.
 */
public class EvverelTestRunner extends RobolectricTestRunner {
	/**
	 * Runs once per test class. The server has to be listening before Robolectric creates the
	 * application, because the app reads evverel.url when it starts.
	 */
	public EvverelTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		TestServer.ensureStarted();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Keeping com.evverel.server out of the sandbox loader gives tests and app one copy of the
		// server's static state.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.evverel.server").build();
	}
}
