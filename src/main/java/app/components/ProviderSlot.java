package app.components;

import app.providers.PendingItem;
import app.tasks.ResponseHelper;

/** A slot that is provided a value once; helper is told when that happens. */
public final class ProviderSlot {
    public ResponseHelper helper;
    public PendingItem state = SlotState.EMPTY;
}
