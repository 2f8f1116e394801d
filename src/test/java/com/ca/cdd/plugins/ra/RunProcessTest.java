/*
 * Runs the process task through the plug-in resource against RaServerStub: starting a job, polling
 * it to the end, uploading a manifest, failing on bad names or tags, taking the deployed build,
 * and stopping a job. runUntilDone carries each result's context into the next call, so the job id
 * and the resolved ids can be read from the inputs afterwards. One case also calls
 * RunProcessImpl.sortManifestByDate directly.
 */
package com.ca.cdd.plugins.ra;

import static com.ca.rp.plugins.dto.model.ExternalTaskResult.Status.FAILED;
import static com.ca.rp.plugins.dto.model.ExternalTaskResult.Status.FINISHED;
import static com.ca.rp.plugins.dto.model.ExternalTaskResult.Status.RUNNING;
import static com.ca.rp.plugins.dto.model.ExternalTaskResult.Status.STOPPED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.cdd.plugins.ra.services.impl.RunProcessImpl;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PluginModelApplicationVersionChange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class RunProcessTest extends PluginTestSupport {

    @Test
    void runProcessStartsTheJobOnTheSelectedAgentsAndPollsItToTheEnd() {
        ExternalTaskInputs inputs = task("application", "Payments", "environment", "Development", "process", "Maintenance/Restart",
                                         "tag", "Latest", "build", "5.1");
        List<ExternalTaskResult> results = runUntilDone(plugin::runProcess, inputs);

        // Three results: the start, one poll at progress 50, and the finished poll.
        assertEquals(3, results.size());
        // The job id is read from inputs, because runUntilDone copies each result's context back
        // into it.
        String jobId = inputs.getExecutionContext().get("jobId");
        assertTrue(results.get(0).getDescription().startsWith("Job 82_95_"), results.get(0).getDescription());
        // With no manifest given, the start description shows an empty manifest version list and
        // the agent count.
        assertTrue(results.get(0).getDescription().endsWith(" on 3 agents, manifest version [] state: Running"));
        assertEquals(RUNNING, results.get(1).getStatus());
        assertEquals(50f, results.get(1).getProgress());
        ExternalTaskResult done = last(results);
        assertEquals(FINISHED, done.getStatus());
        assertTrue(done.getDescription().startsWith("Process [" + jobId + ": Maintenance/Restart - Latest] completed succesfully."));
        assertTrue(done.getDescription().contains("/logs/jobs/" + jobId + ".zip"));
        assertEquals("5.1", done.getDeployedBuildNumber());
        // The context keeps the resolved ids under the keys "application" and "environment": here
        // "1" and "11".
        assertEquals("1", done.getExecutionContext().get("application"));
        assertEquals("11", done.getExecutionContext().get("environment"));
    }

    @Test
    void manifestIsUploadedAndItsNewestVersionRuns() {
        ExternalTaskInputs inputs = task("application", "Payments", "environment", "Development", "process", "Deploy WAR",
                                         "tag", "v1", "build", "5.2", "manifest", "<manifest/>");
        ExternalTaskResult started = plugin.runProcess(inputs);
        assertEquals(RUNNING, started.getStatus());
        // After the upload, the job runs with the newest manifest version, 11.
        assertTrue(started.getDescription().endsWith("manifest version [11] state: Running"), started.getDescription());

        List<String> versions = new ArrayList<>(Arrays.asList("10", "9", null, "11"));
        // The order is numeric with null first: "10", "9", null, "11" becomes null, "9", "10",
        // "11", whereas plain string order would put "10" before "9".
        RunProcessImpl.sortManifestByDate(versions);
        assertEquals(Arrays.asList(null, "9", "10", "11"), versions);
    }

    @Test
    void failingTagFailsToStart() {
        ExternalTaskResult result = plugin.runProcess(task("application", "Payments", "environment", "Development",
                                                           "process", "Deploy WAR", "tag", "Broken", "build", "5.3"));
        assertEquals(FAILED, result.getStatus());
        assertEquals("Failed to Start", result.getTitle());
        // A job that cannot start ends in state InitFailed and is reported with the title Failed
        // to Start.
        assertTrue(result.getDescription().endsWith("state: InitFailed"));
    }

    @Test
    void unknownNamesFailBeforeAnyJobStarts() {
        // Unknown names are reported as "failed to find <kind>: <name>".
        assertEquals("failed to find environment: Nowhere", plugin.runProcess(task(
            "application", "Payments", "environment", "Nowhere", "process", "Deploy WAR", "tag", "v1", "build", "1")).getDescription());
        assertEquals("failed to find tag: Draft2", plugin.runProcess(task(
            "application", "Payments", "environment", "Development", "process", "Deploy WAR", "tag", "Draft2", "build", "1")).getDescription());
        ExternalTaskInputs noEndpoint = task("build", "1");
        // An empty endpoint map is rejected before any lookup.
        noEndpoint.setEndPointProperties(Collections.emptyMap());
        assertEquals("No endpoint was selected", plugin.runProcess(noEndpoint).getDescription());
    }

    @Test
    void deploymentChangeComesFromTheReleaseBuildsFirstThenTheTaskBuild() {
        PluginModelApplicationVersionChange change = new PluginModelApplicationVersionChange();
        change.setApplication("Payments");
        change.setApplicationVersion("5.4");
        ExternalTaskInputs withBuilds = task("application", "Payments", "environment", "Development", "process", "Maintenance/Backup",
                                             "tag", "Latest", "build", "ignored");
        // Build numbers given with the release take precedence, so the task's build "ignored" is
        // not used.
        withBuilds.setDeploymentBuildNumbers(Collections.singletonList(change));
        ExternalTaskResult result = plugin.runProcess(withBuilds);
        // The result carries the same change object, and no deployed build number is set.
        assertSame(change, result.getDeploymentChange().get(0));
        assertNull(result.getDeployedBuildNumber());

        ExternalTaskInputs noBuild = task("application", "Payments", "environment", "Development", "process", "Maintenance/Backup",
                                          "tag", "Latest");
        // With neither release builds nor a task build, the task fails with an error message
        // followed by a link.
        ExternalTaskResult failed = plugin.runProcess(noBuild);
        assertEquals(FAILED, failed.getStatus());
        assertTrue(failed.getDescription().startsWith("Error - the task is not associated with any build number.<br/><br/><a href="));
    }

    @Test
    void stopProcessCancelsTheJob() {
        ExternalTaskInputs inputs = task("application", "Payments", "environment", "Development", "process", "Maintenance/Backup",
                                         "tag", "Latest", "build", "6");
        inputs.setExecutionContext(plugin.runProcess(inputs).getExecutionContext());

        ExternalTaskResult stopped = plugin.stopProcess(inputs);
        assertEquals(STOPPED, stopped.getStatus());
        // The stop call itself returns STOPPED.
        assertEquals("Stopping process", stopped.getDescription());

        ExternalTaskResult next = plugin.runProcess(inputs);
        assertEquals(STOPPED, next.getStatus());
        // The next poll sees the cancelled job and also reports STOPPED, with the title Cancelled.
        assertEquals("Cancelled", next.getTitle());

        ExternalTaskResult notStarted = plugin.stopProcess(task("application", "Payments"));
        // Without a jobId in the context, stopping fails and names the missing parameter.
        assertEquals(FAILED, notStarted.getStatus());
        assertEquals("Missing parameter jobId", notStarted.getDescription());
    }
}
