// Stand-in for the host's plugin SDK type of the same name: a build of an application that a release deploys.
package com.ca.rp.plugins.dto.model;

public class PluginModelApplicationVersionChange {
    private String application;
    private String applicationVersion;
    private String change;

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getChange() {
        return change;
    }

    public void setChange(String change) {
        this.change = change;
    }
}
