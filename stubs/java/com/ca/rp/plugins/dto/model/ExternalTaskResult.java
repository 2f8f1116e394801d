// Stand-in for the host's plugin SDK type of the same name: what a task call answers to the host.
package com.ca.rp.plugins.dto.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalTaskResult {
    public enum Status { RUNNING, FINISHED, FAILED, STOPPED }

    private Status status;
    private String title;
    private String description;
    private float progress;
    private long pollingInterval;
    private Map<String, String> executionContext = new HashMap<>();
    private String deployedBuildNumber;
    private List<PluginModelApplicationVersionChange> deploymentChange;

    private static ExternalTaskResult create(Status status, String title, String description, float progress,
                                             long pollingInterval, Map<String, String> executionContext) {
        ExternalTaskResult result = new ExternalTaskResult();
        result.status = status;
        result.title = title;
        result.description = description;
        result.progress = progress;
        result.pollingInterval = pollingInterval;
        if (executionContext != null) {
            result.executionContext = executionContext;
        }
        return result;
    }

    public static ExternalTaskResult createResponseForRunning(String title, String description, float progress,
                                                              long pollingInterval, Map<String, String> executionContext) {
        return create(Status.RUNNING, title, description, progress, pollingInterval, executionContext);
    }

    public static ExternalTaskResult createResponseForFinished(String title, String description,
                                                               Map<String, String> executionContext) {
        return create(Status.FINISHED, title, description, 100f, 0, executionContext);
    }

    public static ExternalTaskResult createResponseForFailure(String title, String description) {
        return createResponseForFailure(title, description, null);
    }

    public static ExternalTaskResult createResponseForFailure(String title, String description,
                                                              Map<String, String> executionContext) {
        return create(Status.FAILED, title, description, 0f, 0, executionContext);
    }

    public static ExternalTaskResult createResponseForStopped(float progress, String title, String description,
                                                              Map<String, String> executionContext) {
        return create(Status.STOPPED, title, description, progress, 0, executionContext);
    }

    public Status getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public float getProgress() {
        return progress;
    }

    public long getPollingInterval() {
        return pollingInterval;
    }

    public Map<String, String> getExecutionContext() {
        return executionContext;
    }

    public String getDeployedBuildNumber() {
        return deployedBuildNumber;
    }

    public void setDeployedBuildNumber(String deployedBuildNumber) {
        this.deployedBuildNumber = deployedBuildNumber;
    }

    public List<PluginModelApplicationVersionChange> getDeploymentChange() {
        return deploymentChange;
    }

    public void setDeploymentChange(List<PluginModelApplicationVersionChange> deploymentChange) {
        this.deploymentChange = deploymentChange;
    }
}
