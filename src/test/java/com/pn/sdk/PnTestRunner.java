/*
 * Robolectric runner for the SDK's tests. beforeTest switches on content-provider installation in
 * the sandbox's test environment through reflection, and only then runs Robolectric's setup.
 * afterTest resets two static SDK fields, reached through the sandbox's class loader, before
 * Robolectric's own teardown.
 */
package com.pn.sdk;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Installs the manifest's content providers before Application.onCreate, as a device does, so
 * PnProvider starts the SDK; and clears the SDK's static state that outlives one test's
 * Application inside a reused sandbox.
 */
public class PnTestRunner extends RobolectricTestRunner {

    public PnTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        // The method is looked up by name on the environment's runtime class, so no compile-time
        // type is needed. This call has to come before super.beforeTest, which builds the test's
        // Application.
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            // The bootstrapped method's loader is the sandbox's, so these are the static fields
            // the test's code used, not the runner's own copies.
            ClassLoader loader = bootstrappedMethod.getDeclaringClass().getClassLoader();
            staticField(loader, "com.pn.sdk.utils.PnSP", "sharedPreferences").set(null, null);
            ((Map<?, ?>) staticField(loader, "com.pn.sdk.application.PnApplication", "tempCache").get(null)).clear();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }

    static Field staticField(ClassLoader loader, String className, String name) throws Exception {
        Field field = Class.forName(className, true, loader).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
