package com.lanveria;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered key/value holder. Keys keep the order in which they were first added.
 */
public class Tote {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /**
     * Adds the value under the key. A key holding "*#" takes the next free number from 0 in its
     * place, so "step *#" gives "step 0", then "step 1".
     */
    public Tote add(String key, Object value) {
        if (key.contains("*#")) {
            int number = 0;
            while (values.containsKey(key.replace("*#", "" + number))) {
                number++;
            }
            key = key.replace("*#", "" + number);
        }
        values.put(key, value);
        return this;
    }

    public Object get(String key) {
        return get(key, null);
    }

    /**
     * Returns the stored value, else the Java system property of that name, else def.
     */
    public Object get(String key, Object def) {
        Object value = values.get(key);
        if (value == null) {
            value = System.getProperty(key);
        }
        return value == null ? def : value;
    }

    /**
     * As get(key, def), cast to the type: a value of another type throws ClassCastException.
     */
    public <T> T get(String key, Object def, Class<T> type) {
        return type.cast(get(key, def));
    }

    public List<String> keys() {
        return new ArrayList<String>(values.keySet());
    }

    public int size() {
        return values.size();
    }

    /**
     * Replaces these entries with the other's.
     */
    public void reload(Tote other) {
        values.clear();
        addAll(other);
    }

    /**
     * Copies these entries into the target.
     */
    public void copyObjects(Tote target) {
        target.addAll(this);
    }

    public void addAll(Tote other) {
        values.putAll(other.values);
    }
}
