package model;

/**
 * A single OSM tag: a key and its value.
 */
public class Tag {

    private final String key;
    private final String value;

    /**
     * Key and value are stored as given, without any null check.
     */
    public Tag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
