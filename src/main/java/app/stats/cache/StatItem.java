/*
 * An immutable record of one cached event. MemoryEventCache builds it from a StatEvent plus the
 * message's type and id, and the getters supply the five values in row order.
 */
package app.stats.cache;

/**
 * A cached statistic event, written by WriteToFileTask as one row [type, id, key, value, timestamp].
 */
public class StatItem {
    private final int eventType;
    private final int eventId;
    private final String eventKey;
    private final String eventValue;
    /**
     * Kept exactly as the StatEvent gave it, so its unit and origin follow the code that posted
     * the event.
     */
    private final long timestamp;

    public StatItem(int eventType, int eventId, String eventKey, String eventValue, long timestamp) {
        this.eventType = eventType;
        this.eventId = eventId;
        this.eventKey = eventKey;
        this.eventValue = eventValue;
        this.timestamp = timestamp;
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventId() {
        return eventId;
    }

    public String getEventKey() {
        return eventKey;
    }

    public String getEventValue() {
        return eventValue;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
