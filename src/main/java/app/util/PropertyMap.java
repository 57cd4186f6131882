/*
 * Keeps string key-value pairs in memory in insertion order, in a linked list created on the first
 * put. Lookups scan the list linearly. get, put and keys synchronize on the map, and findEntry is
 * only called under that lock.
 */
package app.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An implementation of PropertyStore which stores properties in memory.
 */

public class PropertyMap implements PropertyStore {

    private List entries;

    public PropertyMap()
    {
        entries = null;
    }

    private class Entry
    {
        final String key;
        String value;

        Entry(String key, String value)
        {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Returns null when nothing is stored or no key matches; stored keys must be non-null, since
     * equals is called on them.
     */
    private Entry findEntry(String key)
    {
        if (entries == null) return null;
        for (Iterator i = entries.iterator(); i.hasNext();) {
            Entry e = (Entry)i.next();
            if (e.key.equals(key)) return e;
        }
        return null;
    }

    public synchronized String get(String key)
    {
        Entry e = findEntry(key);
        return e == null ? null : e.value;
    }

    public synchronized void put(String key, String value)
    {
        Entry e = findEntry(key);
        // A new key is appended, while an existing key keeps its place and only its value is
        // replaced.
        if (e == null) {
            if (entries == null) entries = new LinkedList();
            entries.add(new Entry(key, value));
        } else {
            e.value = value;
        }
    }

    public synchronized String[] keys()
    {
        if (entries == null) return new String[0];
        int length = entries.size();
        String[] array = new String[length];
        Iterator i = entries.iterator();
        for (int n = 0; n < length; n++) array[n] = ((Entry)i.next()).key;
        return array;
    }

}
