package app.fragment;

import events.Callback;

/** The fragment checks' settings. */
public final class StateStore {
    /** What runs when a fragment check fails. */
    public static final class Policy {
        public final Callback handler;

        public Policy(Callback handler) {
            this.handler = handler;
        }
    }
}
