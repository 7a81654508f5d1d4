/*
 * Keeps cached events in a plain list in arrival order, with no locking, which is why it is used
 * from a single looper.
 */
package app.stats.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps events in memory; EventDispatcher uses it from the main looper only.
 */
public class MemoryEventCache implements EventCache {
    private final List<StatItem> items = new ArrayList<>();

    @Override
    public void add(int type, int id, StatEvent event) {
        // The event's fields are copied into a new StatItem, so the cached item does not keep the
        // event itself.
        items.add(new StatItem(type, id, event.key, event.value, event.timestamp));
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Collection<StatItem> getAll() {
        // Returns the live list, not a copy. A later clear also empties what the caller holds, so
        // the caller must finish with it before clearing.
        return items;
    }

    @Override
    public void clear() {
        items.clear();
    }
}
