/*
 * An immutable value holding one switch as it was stored. AbTestCenter keys it by getKey and
 * passes getData to its typed getters.
 */
package app.sdk.abtest.center;

/**
 * One ab-test switch: the experiment id ("expId_componentKey"), the switch key and its value.
 */
public class AbTestInfo {
    private final String sid;
    private final String key;
    /**
     * The value is untyped, so one class can hold any switch; AbTestCenter's getters decide how to
     * read it.
     */
    private final Object data;
    private final String instant;
    private final Long version;

    public AbTestInfo(String sid, String key, Object data, String instant, Long version) {
        this.sid = sid;
        this.key = key;
        this.data = data;
        this.instant = instant;
        this.version = version;
    }

    public String getSid() {
        return sid;
    }

    public String getKey() {
        return key;
    }

    public Object getData() {
        return data;
    }
}
