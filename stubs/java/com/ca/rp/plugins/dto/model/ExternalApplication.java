// Stand-in for the host's plugin SDK type of the same name: an imported application with its environments.
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalApplication {
    private String id;
    private String name;
    private List<ExternalEnvironment> environments;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ExternalEnvironment> getEnvironments() {
        return environments;
    }

    public void setEnvironments(List<ExternalEnvironment> environments) {
        this.environments = environments;
    }
}
