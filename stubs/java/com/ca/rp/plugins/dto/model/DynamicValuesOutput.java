// Stand-in for the host's plugin SDK type of the same name: the values a lookup found, and their count.
package com.ca.rp.plugins.dto.model;

import java.util.List;

public class DynamicValuesOutput {
    private List<SerializablePair> values;
    private int totalCount;

    public DynamicValuesOutput(List<SerializablePair> values, int totalCount) {
        this.values = values;
        this.totalCount = totalCount;
    }

    public List<SerializablePair> getValues() {
        return values;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
