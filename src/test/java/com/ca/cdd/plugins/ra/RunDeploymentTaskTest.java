/*
 * Runs the two deployment tasks through the plug-in resource against RaServerStub and asserts what
 * the host would see: the sequence of statuses and progress values, the titles and descriptions,
 * and the execution context carried from call to call. Most cases use runUntilDone, so each poll
 * receives the context the previous call returned. The cases cover a normal release and a release
 * from a template, stopping, missing inputs, plan and artifact creation, manifest validation,
 * fail_on_stages, and retries of failed status polls.
 */
package com.ca.cdd.plugins.ra;

import static com.ca.rp.plugins.dto.model.ExternalTaskResult.Status.FAILED;
import static com.ca.rp.plugins.dto.model.ExternalTaskResult.Status.FINISHED;
import static com.ca.rp.plugins.dto.model.ExternalTaskResult.Status.RUNNING;
import static com.ca.rp.plugins.dto.model.ExternalTaskResult.Status.STOPPED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class RunDeploymentTaskTest extends PluginTestSupport {

    /**
     * Renders each result as status plus progress truncated to int, e.g. FINISHED with 100.0
     * becomes "FINISHED 100".
     */
    private static String progress(List<ExternalTaskResult> results) {
        return results.stream().map(result -> result.getStatus() + " " + (int) result.getProgress()).collect(Collectors.joining(", "));
    }

    @Test
    void runDeploymentPollsTheReleaseUntilItSucceeds() {
        ExternalTaskInputs inputs = task("application", "Payments", "environment", "Testing", "project", "Payments Core",
                                         "deploymentPlan", "Weekly Release", "build", "1.1.0", "deployment", "weekly-42");
        List<ExternalTaskResult> results = runUntilDone(plugin::runDeployment, inputs);

        // After two polls at 0, the values 25, 50 and 75 are those RaProgressCalculator gives for
        // Pre-Deployment, Deployment and Post-Deployment, and the finished result reports 100.
        assertEquals("RUNNING 0, RUNNING 0, RUNNING 25, RUNNING 50, RUNNING 75, FINISHED 100", progress(results));
        ExternalTaskResult done = last(results);
        // The release id is taken from the final context and must appear both in the success text
        // and in the log download link.
        String id = done.getExecutionContext().get("deploymentId");
        assertEquals("Post-Deployment Done", done.getTitle());
        assertTrue(done.getDescription().contains("Deployment [" + id + ": weekly-42] completed successfully."), done.getDescription());
        assertTrue(done.getDescription().endsWith("/logs/releases/" + id + ".zip\" target=\"_blank\">Download execution data</a>"));
        assertEquals("1.1.0", done.getDeployedBuildNumber());
        // Names given in the task are resolved to ids that stay in the context: here Payments is
        // "1" and Payments Core is "21".
        assertEquals("1", done.getExecutionContext().get("applicationId"));
        assertEquals("21", done.getExecutionContext().get("projectId"));
    }

    @Test
    void runDeploymentFromTemplateCreatesTheMissingPlanAndRunsIt() {
        ExternalTaskInputs inputs = task("application", "Payments", "environment", "Production", "project", "Payments UI",
                                         "deploymentPlan", "UI Plan", "build", "3.0", "templateCategory", "Standard",
                                         "deploymentTemplate", "Canary", "deployment", "ui-3");
        List<ExternalTaskResult> results = runUntilDone(plugin::runDeploymentFromTemplate, inputs);

        assertEquals("RUNNING 0, RUNNING 0, RUNNING 25, RUNNING 50, RUNNING 75, FINISHED 100", progress(results));
        // The first result's description joins the plan creation and the release start with a
        // <br>.
        assertEquals("Deployment plan UI Plan (build 3.0) created from template Canary and run<br>"
                     + "Release ui-3 of plan UI Plan started on Production", results.get(0).getDescription());
    }

    @Test
    void runDeploymentFromTemplateFailsWithoutASuccessfulReleaseInTheEnvironment() {
        ExternalTaskResult result = plugin.runDeploymentFromTemplate(task(
            "application", "Payments", "environment", "Nowhere", "project", "Payments UI", "deploymentPlan", "Other Plan",
            "build", "1", "templateCategory", "Standard", "deploymentTemplate", "Canary"));

        assertEquals(FAILED, result.getStatus());
        // The failure reason follows the earlier text after <br>, and no deploymentId is stored,
        // since no release started.
        assertTrue(result.getDescription().endsWith("<br>Successful deployment for environment: 'Nowhere' was not found."));
        assertFalse(result.getExecutionContext().containsKey("deploymentId"));
    }

    @Test
    void stopDeploymentCancelsTheRelease() {
        ExternalTaskInputs inputs = task("application", "Payments", "environment", "Testing", "project", "Payments Core",
                                         "deploymentPlan", "Hotfix", "build", "1.0.1", "deployment", "hotfix");
        // Starting once and keeping the returned context gives stopDeployment the deploymentId it
        // needs.
        inputs.setExecutionContext(plugin.runDeployment(inputs).getExecutionContext());

        ExternalTaskResult stopped = plugin.stopDeployment(inputs);
        assertEquals(STOPPED, stopped.getStatus());
        // A stopped release reports progress 100.
        assertEquals(100f, stopped.getProgress());
        assertEquals("Release hotfix canceled", stopped.getDescription());

        ExternalTaskResult next = plugin.runDeployment(inputs);
        // After the stop, the next poll finds the release Canceled and fails.
        assertEquals(FAILED, next.getStatus());
        assertEquals("Release hotfix on Testing is Canceled", next.getDescription());

        ExternalTaskResult again = plugin.stopDeployment(inputs);
        // A second stop fails, because the release is no longer active.
        assertEquals(FAILED, again.getStatus());
        assertEquals("No active release with id " + inputs.getExecutionContext().get("deploymentId"), again.getDescription());

        // With no task properties and an empty context there is no deploymentId, and the stop
        // fails with that reason.
        ExternalTaskResult neverStarted = plugin.stopDeployment(task());
        assertEquals("Failed to stop deployment, Could not find deployment id", neverStarted.getDescription());
    }

    @Test
    void missingTaskPropertiesAreNamed() {
        // Each call omits one more required input, and the message names the first one missing:
        // environment, then deploymentPlan.
        assertEquals("Missing required input: environment",
                     plugin.runDeployment(task("application", "Payments", "project", "P", "build", "1")).getDescription());
        assertEquals("Missing required input: deploymentPlan",
                     plugin.runDeployment(task("application", "Payments", "environment", "E", "project", "P", "build", "1")).getDescription());
        // Setting createDeploymentPlan to "TRUE" makes templateCategory required.
        assertEquals("Missing required input: templateCategory",
                     plugin.runDeployment(task("application", "Payments", "environment", "E", "project", "P", "build", "1",
                                               "createDeploymentPlan", "TRUE")).getDescription());
        // The from-template task needs deploymentTemplate even when a category is given.
        assertEquals("Missing required input: deploymentTemplate",
                     plugin.runDeploymentFromTemplate(task("application", "Payments", "environment", "E", "project", "P",
                                                           "build", "1", "deploymentPlan", "D", "templateCategory", "C")).getDescription());
    }

    @Test
    void planCreationArtifactPackageAndManifestEachTakeAStep() {
        ExternalTaskInputs inputs = task("application", "Payments", "environment", "Development", "project", "Payments Batch",
                                         "deploymentPlan", "Batch Plan", "build", "7", "deployment", "batch-7",
                                         "createDeploymentPlan", "true", "templateCategory", "Standard", "deploymentTemplate", "Blue Green",
                                         "createArtifactPackage", "true", "artifactPackage", "<ArtifactPackage>\uFFFD</ArtifactPackage>",
                                         "deployment_plan_manifest", "<DeploymentPlanManifest><artifact/></DeploymentPlanManifest>");
        List<ExternalTaskResult> results = runUntilDone(plugin::runDeployment, inputs);

        // Plan creation (10) and artifact package assignment (20) each take one call of their own
        // before the release sequence 0, 0, 25, 50, 75, 100 begins.
        assertEquals("RUNNING 10, RUNNING 20, RUNNING 0, RUNNING 0, RUNNING 25, RUNNING 50, RUNNING 75, FINISHED 100", progress(results));
        assertEquals("Deployment plan Batch Plan (build 7) created", results.get(0).getDescription());
        // The plan creation step returns a polling interval of 0.
        assertEquals(0, results.get(0).getPollingInterval());
        assertEquals("Artifact package assigned to deployment plan Batch Plan", results.get(1).getDescription());
        assertEquals("Release batch-7 of plan Batch Plan started on Development", results.get(2).getDescription());

        // Asking for an artifact package without giving one fails the task.
        ExternalTaskResult missingPackage = plugin.runDeployment(task(
            "application", "Payments", "environment", "Development", "project", "Payments Core", "deploymentPlan", "Hotfix",
            "build", "1.0.1", "createArtifactPackage", "true"));
        assertEquals(FAILED, missingPackage.getStatus());
    }

    @Test
    void unknownPlanFailsToStartUnlessCreated() {
        ExternalTaskResult result = plugin.runDeployment(task("application", "Payments", "environment", "Testing",
                                                              "project", "Payments Core", "deploymentPlan", "Nope", "build", "1"));
        assertEquals(FAILED, result.getStatus());
        assertEquals("Failed to Start", result.getTitle());
        // An unknown plan fails at start, and the message names the project, the plan and the
        // build.
        assertEquals("Project Payments Core has no deployment plan Nope (build 1)", result.getDescription());

        ExternalTaskResult unknownProject = plugin.runDeployment(task("application", "Payments", "environment", "Testing",
                                                                      "project", "Nope", "deploymentPlan", "Hotfix", "build", "1"));
        // A project lookup failure wraps the lookup's own message in brackets.
        assertEquals("An error occurred while trying to get project Id for [Nope]. Error is: "
                     + "[Failed to find project for specified value: [Nope].].", unknownProject.getDescription());
    }

    @Test
    void manifestMustMatchTheSchema() throws Exception {
        // The schema accepts a DeploymentPlanManifest root with any attribute and any child, and
        // rejects another root or unclosed XML with SAXException.
        RunDeploymentTask.validateXMLScheme("<DeploymentPlanManifest a=\"1\"><any>text</any></DeploymentPlanManifest>");
        assertThrows(SAXException.class, () -> RunDeploymentTask.validateXMLScheme("<OtherRoot/>"));
        assertThrows(SAXException.class, () -> RunDeploymentTask.validateXMLScheme("<DeploymentPlanManifest>"));

        ExternalTaskResult result = plugin.runDeployment(task(
            "application", "Payments", "environment", "Testing", "project", "Payments Core", "deploymentPlan", "Hotfix",
            "build", "1.0.1", "deployment_plan_manifest", "<OtherRoot/>"));
        assertEquals(FAILED, result.getStatus());
        // A manifest that fails validation ends the task before any release starts.
        assertTrue(result.getDescription().startsWith("Could not upload manifest"));
    }

    @Test
    void failOnStagesFailsAtTheFirstFailedPausedStepOfAChosenStage() {
        String[] risky = {"application", "Payments", "environment", "Development", "project", "Payments Core",
                          "deploymentPlan", "Risky Release", "build", "2.0.0", "deployment", "risky"};
        ExternalTaskInputs chosen = task(risky);
        // fail_on_stages is a JSON array given as a string; this case expects the entry with text
        // in parentheses to select the Deployment stage.
        chosen.getTaskProperties().put("fail_on_stages", "[\"Pre-Deployment\", \"Deployment (stops the release)\"]");
        List<ExternalTaskResult> failedEarly = runUntilDone(plugin::runDeployment, chosen);
        // The failure comes on the poll after Pre-Deployment's 25 and reports progress 0, not the
        // stage's own value.
        assertEquals("RUNNING 0, RUNNING 0, RUNNING 25, FAILED 0", progress(failedEarly));
        assertEquals("Deployment Failed", last(failedEarly).getTitle());
        assertTrue(last(failedEarly).getDescription().startsWith(
            "Release risky is Active [A step of stage Deployment failed on Development]<br/><br/><a href="));

        ExternalTaskInputs notChosen = task(risky);
        notChosen.getTaskProperties().put("fail_on_stages", "[\"Post-Deployment\"]");
        List<ExternalTaskResult> failedLater = runUntilDone(plugin::runDeployment, notChosen);
        assertEquals("RUNNING 0, RUNNING 0, RUNNING 25, RUNNING 50, FAILED 0", progress(failedLater));
        // When the stage is not listed, the failed step is reported only as Running-With-Errors
        // and polling goes on one more round before the task fails.
        assertEquals("Deployment Running-With-Errors", failedLater.get(3).getTitle());
        assertEquals("Deployment Failed", last(failedLater).getTitle());
    }

    @Test
    void unsuccessfulStatusPollsAreRetriedThreeTimesInARow() {
        ExternalTaskInputs inputs = task("application", "Payments", "environment", "Testing", "project", "Payments Core",
                                         "deploymentPlan", "Hotfix", "build", "1.0.1");
        // A context that already holds a deploymentId sends the call straight to status polling;
        // no release has this id.
        inputs.getExecutionContext().put("deploymentId", "999999");
        List<ExternalTaskResult> results = runUntilDone(plugin::runDeployment, inputs);

        // Three failed polls come back RUNNING at 0 before the fourth fails the task.
        assertEquals("RUNNING 0, RUNNING 0, RUNNING 0, FAILED 0", progress(results));
        assertEquals("Failed to check status", results.get(0).getTitle());
        // The retry counter is kept in the context and reaches "3" on the third result.
        assertEquals("3", results.get(2).getExecutionContext().get("reTryCounter"));
        assertEquals("Failed check status", last(results).getTitle());
        assertEquals("No release with id 999999", last(results).getDescription());
        // The final failure removes the counter from the context.
        assertFalse(last(results).getExecutionContext().containsKey("reTryCounter"));
    }
}
