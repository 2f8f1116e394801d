// Stand-in for the host's plugin SDK type of the same name: the inputs the host sends with every task call.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalTaskInputs {
    private Map<String, String> endPointProperties = new HashMap<>();
    private Map<String, String> taskProperties = new HashMap<>();
    private Map<String, String> executionContext = new HashMap<>();
    private List<PluginModelApplicationVersionChange> deploymentBuildNumbers = new ArrayList<>();

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }

    public void setEndPointProperties(Map<String, String> endPointProperties) {
        this.endPointProperties = endPointProperties;
    }

    public Map<String, String> getTaskProperties() {
        return taskProperties;
    }

    public void setTaskProperties(Map<String, String> taskProperties) {
        this.taskProperties = taskProperties;
    }

    public Map<String, String> getExecutionContext() {
        return executionContext;
    }

    public void setExecutionContext(Map<String, String> executionContext) {
        this.executionContext = executionContext == null ? new HashMap<>() : new HashMap<>(executionContext);
    }

    public List<PluginModelApplicationVersionChange> getDeploymentBuildNumbers() {
        return deploymentBuildNumbers;
    }

    public void setDeploymentBuildNumbers(List<PluginModelApplicationVersionChange> deploymentBuildNumbers) {
        this.deploymentBuildNumbers = deploymentBuildNumbers;
    }

    /**
     * A multi-value task property holds a JSON array in its string value; a missing one gives an empty list.
     */
    public List<String> getListOfPropertyValues(String propertyName) {
        String value = taskProperties == null ? null : taskProperties.get(propertyName);
        if (value == null || value.trim().isEmpty()) {
            return new ArrayList<>();
        }
        try {
            return new ObjectMapper().readValue(value, new TypeReference<List<String>>() { });
        }
        catch (IOException e) {
            throw new UncheckedIOException("Property " + propertyName + " is not a JSON array", e);
        }
    }
}
