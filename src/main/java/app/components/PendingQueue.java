package app.components;

import app.providers.PendingItem;

import java.util.HashSet;
import java.util.Set;

/** Items held unresolved until ready is set, then resolved into it. */
public final class PendingQueue {
    public final Set<PendingItem> pending = new HashSet<>();
    public Set<Object> ready;
}
