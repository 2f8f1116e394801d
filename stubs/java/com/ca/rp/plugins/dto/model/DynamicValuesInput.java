// Stand-in for the host's plugin SDK type of the same name: a dynamic-value lookup request, with the
// values already chosen in the task's other fields as its plug-in service context.
package com.ca.rp.plugins.dto.model;

import java.util.HashMap;
import java.util.Map;

public class DynamicValuesInput {
    private Map<String, String> endPointProperties = new HashMap<>();
    private Map<String, SerializablePair> pluginServiceContext = new HashMap<>();

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }

    public void setEndPointProperties(Map<String, String> endPointProperties) {
        this.endPointProperties = endPointProperties;
    }

    public Map<String, SerializablePair> getPluginServiceContext() {
        return pluginServiceContext;
    }

    public void setPluginServiceContext(Map<String, SerializablePair> pluginServiceContext) {
        this.pluginServiceContext = pluginServiceContext;
    }
}
