/*
 * Supplies a Clock whose now() reads System.currentTimeMillis; InstanceHolder keeps one shared
 * provider, built when the holder is first used.
 */
package app.time;

import app.inject.Provider;

/** Provides the wall clock (datatransport TimeModule_EventClockFactory). */
public final class DefaultClockProvider implements Provider<Clock> {
    @Override
    public Clock get() {
        return System::currentTimeMillis;
    }

    public static final class InstanceHolder {
        public static final DefaultClockProvider INSTANCE = new DefaultClockProvider();
    }
}
