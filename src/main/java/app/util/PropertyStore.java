package app.util;

/**
 * A store of named string properties.
 */
public interface PropertyStore
{
    /**
     * Looks up a value by its key; keys lists the stored names.
     */
    String get(String key);

    void put(String key, String value);

    String[] keys();
}
