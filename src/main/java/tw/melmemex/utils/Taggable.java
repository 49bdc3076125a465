/*
 * Fluent tag holder: a subclass passes its own type as T, so setTag returns it for chaining. It
 * stores one untyped tag plus values keyed by string.
 */
package tw.melmemex.utils;

import java.util.HashMap;
import java.util.Map;

public class Taggable<T> {
    private Object tag;
    private Map<String, Object> tags = new HashMap<>();

    public Object getTag() {
        return tag;
    }

    public T setTag(Object tag) {
        this.tag = tag;
        return (T)this;
    }

    public Object getTag(String key) {
        return tags.get(key);
    }

    public T setTag(String key, Object value) {
        tags.put(key, value);
        return (T)this;
    }
}
