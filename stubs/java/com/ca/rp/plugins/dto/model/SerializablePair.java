// Stand-in for the host's plugin SDK type of the same name: a key (id) and value (display name) pair.
package com.ca.rp.plugins.dto.model;

public class SerializablePair {
    private String key;
    private String value;

    public SerializablePair() {
    }

    public SerializablePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
