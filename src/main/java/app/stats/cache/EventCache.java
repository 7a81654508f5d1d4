/*
 * The contract for an event cache: add stores one event under its type and id, size and getAll
 * report what is held, and clear empties it.
 */
package app.stats.cache;

import java.util.Collection;

/**
 * Holds statistic events until EventDispatcher hands them to the file writer.
 */
public interface EventCache {
    void add(int type, int id, StatEvent event);

    int size();

    Collection<StatItem> getAll();

    void clear();
}
