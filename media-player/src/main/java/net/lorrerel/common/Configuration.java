/*
 * Looks settings up first in an in-process map and then in the Java system properties, and
 * converts them to the type asked for. The typed getters turn a null result into the caller's
 * default; a value that cannot be converted throws rather than falling back to the default.
 */
package net.lorrerel.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Application settings: Java system properties, overridden in-process by {@link #put}.
 */
public final class Configuration {

    private static final Configuration INSTANCE = new Configuration();

    /**
     * Overrides set by put; they take precedence over system properties with the same key.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();

    private Configuration() {
    }

    public static Configuration getInstance() {
        return INSTANCE;
    }

    /**
     * @return The value put last, else the system property; null when unset.
     */
    public synchronized Object get(String key) {
        // containsKey, not a null check, so put(key, null) hides a system property and makes the
        // key read as unset.
        if (values.containsKey(key)) {
            return values.get(key);
        }
        return System.getProperty(key);
    }

    /**
     * @return The value converted to <code>type</code> (String, Integer, Long, Float, Double,
     *         Boolean); null when unset.
     */
    public Object get(Class<?> type, String key) {
        Object value = get(key);
        // A value already of the asked type is returned unchanged, for example an Integer stored
        // with put.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        // Other values convert from their trimmed string form, so a property " 8 " read as Integer
        // gives 8.
        String text = value.toString().trim();
        if (type == String.class) {
            return text;
        } else if (type == Integer.class) {
            // Throws NumberFormatException when the text is not a number; the same holds for Long,
            // Float and Double.
            return Integer.valueOf(text);
        } else if (type == Long.class) {
            return Long.valueOf(text);
        } else if (type == Float.class) {
            return Float.valueOf(text);
        } else if (type == Double.class) {
            return Double.valueOf(text);
        } else if (type == Boolean.class) {
            // True only for "true" in any letter case; any other text gives false, not an error.
            return Boolean.valueOf(text);
        }
        // Reached for types outside the list above, even when a value is present.
        throw new IllegalArgumentException("Cannot convert " + key + " to " + type.getName());
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(Boolean.class, key);
        // The cast is safe because get(Boolean.class, ...) returns either null or a Boolean.
        return value == null ? defaultValue : (Boolean) value;
    }

    public int getInt(String key, int defaultValue) {
        Object value = get(Integer.class, key);
        return value == null ? defaultValue : (Integer) value;
    }

    public long getLong(String key, long defaultValue) {
        Object value = get(Long.class, key);
        return value == null ? defaultValue : (Long) value;
    }

    public float getFloat(String key, float defaultValue) {
        Object value = get(Float.class, key);
        return value == null ? defaultValue : (Float) value;
    }

    public double getDouble(String key, double defaultValue) {
        Object value = get(Double.class, key);
        return value == null ? defaultValue : (Double) value;
    }

    public String getString(String key, String defaultValue) {
        Object value = get(String.class, key);
        return value == null ? defaultValue : (String) value;
    }
}
