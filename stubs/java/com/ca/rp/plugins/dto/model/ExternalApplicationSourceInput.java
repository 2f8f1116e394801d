// Stand-in for the host's plugin SDK type of the same name: an application import request.
package com.ca.rp.plugins.dto.model;

import java.util.Map;

public class ExternalApplicationSourceInput {
    private Map<String, String> endPointProperties;

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }

    public void setEndPointProperties(Map<String, String> endPointProperties) {
        this.endPointProperties = endPointProperties;
    }
}
