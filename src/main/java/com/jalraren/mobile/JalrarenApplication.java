/*
 * Runs the main thread's message loop from inside onCreate, so onCreate never returns normally.
 * Each exception that escapes the loop as a WrappedLoopException is classified by its cause. A
 * matching known framework failure is logged and the loop is re-entered. Anything else restores
 * the saved default uncaught exception handler and is rethrown. Meanwhile HandlerExceptionHandler,
 * installed as the default for every thread, posts uncaught exceptions to the main thread as an
 * ExportTask.
 */
package com.jalraren.mobile;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.applet.ExportTask;
import app.logging.LogHandler;

import com.facebook.soloader.SoLoader;

/****************************************************************************************************
 * Application class for Jalraren. Runs the main loop itself so that known framework exceptions
 * delivered through it are logged and ignored; any other exception restores the default uncaught
 * exception handler and is rethrown.
 ***************************************************************************************************/
public final class JalrarenApplication extends Application {

    /**
     * Set to true when the NSD exception is swallowed. Nothing in this class resets it.
     */
    public static boolean nsdErrorIgnored;
    @SuppressLint("StaticFieldLeak") public static Context appContext;

    public static final class WrappedLoopException extends RuntimeException {
        public WrappedLoopException(Throwable e) { super(e); }
    }

    /**
     * The handler's Looper decides which thread runs the posted ExportTask.
     */
    public static final class HandlerExceptionHandler implements Thread.UncaughtExceptionHandler {
        public final Handler handler;

        public HandlerExceptionHandler(Handler handler) { this.handler = handler; }


        // Hand the exception over to the main thread by posting an ExportTask
        @Override
        public final void uncaughtException(Thread t, Throwable e) {
            handler.post(new ExportTask(e, 4));
        }
    }
	
	/************************************************************************************************
	 * Initialise SoLoader and run the main loop, ignoring known framework exceptions
 	 ***********************************************************************************************/
	@Override
	public final void onCreate() {
			super.onCreate();
			SoLoader.init(this, false);
			appContext = getApplicationContext();
			final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			// A Handler built with no arguments binds to the calling thread's Looper, here the
			// main thread. The previous default is saved at 296 so every exit path can restore it.
			Thread.setDefaultUncaughtExceptionHandler(new HandlerExceptionHandler(new Handler()));
			while (true) {
				try {
					// Looper.loop only returns if the looper quits. That case is treated as fatal,
					// and the RuntimeException it throws reaches the Throwable catch below.
					Looper.loop();
					Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
					throw new RuntimeException("Main thread loop unexpectedly exited");
				} catch (final WrappedLoopException e) {
					// Every check below inspects the cause's top stack frame. Any one that matches
					// sets handle.
					final Throwable cause = e.getCause();
					boolean handle = false;
					// The NSD case is ignored only on API 19 and lower. On newer versions the same
					// exception is rethrown.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
						if (cause instanceof java.lang.NullPointerException && cause.getStackTrace()[0].getClassName().equals("android.net.nsd.NsdManager$ServiceHandler")) {
							LogHandler.logWarning("BackgroundExc.", "Ignored NSD exception");
							JalrarenApplication.nsdErrorIgnored = true;
							handle = true;
						}
					}
					if (cause instanceof java.lang.NullPointerException && cause.getStackTrace()[0].getClassName().equals("android.animation.AnimatorSet") && cause.getStackTrace()[0].getMethodName().equals("onChildAnimatorEnded")) {
						LogHandler.logWarning("BackgroundExc.", "Ignored view animate nullpointer exception");
						cause.printStackTrace();
						handle = true;
					} else if (cause instanceof java.lang.NullPointerException && cause.getStackTrace()[0].getClassName().equals("android.view.ViewGroup") && cause.getStackTrace()[0].getMethodName().equals("resetCancelNextUpFlag")) {
						LogHandler.logWarning("BackgroundExc.", "Ignored view nullpointer exception");
						cause.printStackTrace();
						handle = true;
					}
					if (cause instanceof RuntimeException) {
						StackTraceElement topElement = cause.getStackTrace()[0];
						// Look inside exceptions wrapped by application startup
						if ((topElement.getMethodName().equals("handleMakeApplication") || topElement.getMethodName().equals("handleBindApplication")) && topElement.getClassName().equals("android.app.ActivityThread") && cause.getCause() != null) {
							topElement = cause.getCause().getStackTrace()[0];
						}
						if (topElement.getMethodName().equals("throwIfCannotDraw") && (topElement.getClassName().equals("android.graphics.Canvas") || topElement.getClassName().equals("android.graphics.BaseCanvas") ||	topElement.getClassName().equals("android.view.DisplayListCanvas") || topElement.getClassName().equals("android.graphics.RecordingCanvas"))) {
							LogHandler.logWarning("BackgroundExc.", "Ignored Drawing exception");
							handle = true;
						} else if ("android.app.RemoteServiceException".equals(cause.getClass().getCanonicalName())) {
							LogHandler.logWarning("BackgroundExc.", "Ignored RemoteServiceException");
							handle = true;
						}
					} // cause is a RuntimeException
					// When handle is true, the while loop calls Looper.loop again.
					if (!handle) {
						Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
						if (cause instanceof RuntimeException) {
							// A RuntimeException cause is rethrown unwrapped. Any other cause is
							// rethrown still inside its WrappedLoopException.
							throw (RuntimeException) cause;
						} else {
							throw e;
						}
					} // !handled
				} catch (final Throwable e) {
					Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
					throw e;
				}
			} // while (true)
		}

	public static Context getAppContext() {
		return appContext;
	}

}
