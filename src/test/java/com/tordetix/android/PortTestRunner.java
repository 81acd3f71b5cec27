package com.tordetix.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric leaves every javax.* class to the JVM's own class loader, outside its sandbox, where
 * the port layer (javax.midp, javax.connection, javax.microedition.rms) would meet android classes
 * that are not the sandbox's. This runner has the sandbox load those packages like the app's other
 * classes. Every test whose code reaches the port runs with it.
 */
public class PortTestRunner extends RobolectricTestRunner {

	public PortTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new PortConfiguration(new InstrumentationConfiguration.Builder(
				super.createClassLoaderConfig(method)));
	}

	static class PortConfiguration extends InstrumentationConfiguration {
		PortConfiguration(Builder b) {
			super(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
					b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire,
					b.classesToNotInstrument, b.packagesToNotInstrument,
					b.classesToNotInstrumentRegex);
		}

		@Override
		public boolean shouldAcquire(String name) {
			return name.startsWith("javax.midp.") || name.startsWith("javax.connection.")
					|| name.startsWith("javax.microedition.rms.") || super.shouldAcquire(name);
		}

		// kept apart from the plain runner's sandboxes, which leave these packages out
		@Override
		public boolean equals(Object o) {
			return o instanceof PortConfiguration && super.equals(o);
		}

		@Override
		public int hashCode() {
			return super.hashCode() + 1;
		}
	}
}
