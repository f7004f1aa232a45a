package com.jalraren.mobile;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JalrarenApplicationTest {

    /**
     * An exception no background thread catches goes, through the handler onCreate installs, to the main
     * thread, wrapped as the app's main loop catches it (onCreate's own loop cannot run here: Robolectric's
     * main looper stops for good at the first exception).
     */
    @Test(timeout = 30000)
    public void backgroundExceptionReachesTheMainLoop() throws Exception {
        IllegalStateException boom = new IllegalStateException("boom");
        Thread thread = new Thread(() -> { throw boom; });
        thread.setUncaughtExceptionHandler(new JalrarenApplication.HandlerExceptionHandler(new Handler(Looper.getMainLooper())));
        thread.start();
        thread.join();
        try {
            shadowOf(Looper.getMainLooper()).idle();
            fail();
        } catch (JalrarenApplication.WrappedLoopException e) {
            assertSame(boom, e.getCause());
        }
    }
}
