/*
 * An immutable carrier whose package-private fields MemoryEventCache.add reads directly.
 */
package app.stats.cache;

/**
 * One statistic event as posted to EventDispatcher: its key, value and time; the message's two
 * int arguments carry its type and id.
 */
public class StatEvent {
    final String key;
    final String value;
    final long timestamp;

    public StatEvent(String key, String value, long timestamp) {
        this.key = key;
        this.value = value;
        this.timestamp = timestamp;
    }
}
