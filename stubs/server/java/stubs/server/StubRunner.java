/*
 * Test runner for the app under Robolectric with the stand-in servers of stubs/ (not part of the app).
 * It starts the servers once, before any application is created, so that the settings lease.api,
 * lease.wechat and lease.upload point at them, and keeps this package out of Robolectric's sandbox so
 * that tests and the app see one copy of each server.
 */
package stubs.server;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class StubRunner extends RobolectricTestRunner {

    public StubRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        StubServers.startAll();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubs.server")
                .build();
    }
}
