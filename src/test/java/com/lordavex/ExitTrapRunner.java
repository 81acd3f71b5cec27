/*
 * Two overrides do the work together. findInterceptors adds ExitInterceptor to Robolectric's
 * defaults. createClassLoaderConfig adds com.lordavex.sdk to the instrumented packages, so that
 * package's System.exit calls are rewritten at all. Each rewritten call reaches the static exit
 * method here, through either the function or the method handle.
 */
package com.lordavex;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

/**
 * Robolectric runner whose sandbox turns System.exit(status) in com.lordavex.sdk (LaunchSDK's exit
 * button) into a SecurityException("System.exit(status)"), so a test survives it on any Java version.
 */
public class ExitTrapRunner extends RobolectricTestRunner {
	public ExitTrapRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	/**
	 * Static and reachable from this class's lookup, so getMethodHandle can find it. The
	 * MethodType passed in must match exit(int).
	 */
	static void exit(int status) {
		throw new SecurityException("System.exit(" + status + ")");
	}

	/** Robolectric instantiates interceptors by class inside the sandbox. */
	public static class ExitInterceptor extends Interceptor {
		public ExitInterceptor() {
			super(new MethodRef(System.class, "exit"));
		}

		@Override
		public Function<Object, Object> handle(MethodSignature signature) {
			// params[0] holds the boxed exit status. The return null is never reached, because
			// exit always throws.
			return (theClass, value, params) -> {
				exit((Integer) params[0]);
				return null;
			};
		}

		@Override
		public MethodHandle getMethodHandle(String name, MethodType type)
				throws NoSuchMethodException, IllegalAccessException {
			return MethodHandles.lookup().findStatic(ExitTrapRunner.class, "exit", type);
		}
	}

	@Override
	protected Collection<Interceptor> findInterceptors() {
		List<Interceptor> all = new ArrayList<Interceptor>(super.findInterceptors());
		all.add(new ExitInterceptor());
		return all;
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Without this package in the instrumented set, its classes load unchanged and no
		// interceptor sees their System.exit calls.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.addInstrumentedPackage("com.lordavex.sdk").build();
	}
}
