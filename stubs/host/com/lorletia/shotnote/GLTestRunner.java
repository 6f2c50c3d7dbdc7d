// Host part, under Robolectric: a runner whose sandbox also loads the EGL interfaces
// (javax.microedition.khronos.*). With com.google.android.gles_jni instrumented
// (robolectric.properties), EGLContext.getEGL() then gives an EGL whose native calls do nothing,
// so SNGLManager sets up and tears down its context unchanged.
package com.lorletia.shotnote;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class GLTestRunner extends RobolectricTestRunner {

    public GLTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
                b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
                b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                return name.startsWith("javax.microedition.khronos.") || super.shouldAcquire(name);
            }
        };
    }
}
