package io.ixmevo.swark.redisson;

/**
 * Sent on a cache's invalidation topic: the id of the sending instance and the evicted key, or a
 * null key when the whole cache was cleared.
 */
public class InvalidationEvent {

    private String sourceId;

    private Object key;

    /**
     * For the JSON codec.
     */
    private InvalidationEvent() {
    }

    public InvalidationEvent(String sourceId, Object key) {
        this.sourceId = sourceId;
        this.key = key;
    }

    public String getSourceId() {
        return sourceId;
    }

    public Object getKey() {
        return key;
    }

}
