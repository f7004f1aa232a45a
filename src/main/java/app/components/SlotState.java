package app.components;

import app.providers.PendingItem;

/** The states of a ProviderSlot. */
public final class SlotState {
    /** No value has been provided yet. */
    public static final PendingItem EMPTY = new PendingItem() {
        @Override
        public Object resolve() {
            return null;
        }
    };
}
