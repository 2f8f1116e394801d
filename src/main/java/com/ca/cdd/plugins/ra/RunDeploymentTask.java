/*
 * Drives a release-automation deployment through its REST API over several invocations that share
 * one execution-context map. executeDeployment either starts work or, once a deploymentId key is
 * in that context, polls release status. The start path may first look up or create a deployment
 * plan, create and assign an artifact package, and upload a validated manifest, each step
 * returning a running result so a later call resumes at the next step. Status polling maps the
 * server's release status to running, finished or failed results, retries unsuccessful status
 * calls up to a configurable limit, and can fail early on paused steps in chosen stages.
 * stopDeployment posts a stop request for the stored deploymentId.
 */
package com.ca.cdd.plugins.ra;

import com.ca.cdd.plugins.ra.utils.RaPluginUtils;
import com.ca.cdd.plugins.ra.utils.RaValidationUtils;
import com.ca.cdd.plugins.shared.exceptions.GenericPluginException;
import com.ca.cdd.plugins.shared.utils.JsonUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.io.Resources;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.Criteria;
import com.jayway.jsonpath.Filter;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Predicate;

import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Holds no instance state; everything that must survive between calls lives in the task inputs'
 * execution context, under keys such as deploymentPlanId, applicationId, projectId,
 * artifactPackageCreatedAndAssigned, reTryCounter and deploymentId.
 */
public class RunDeploymentTask {

    /**
     * Default JsonPath configuration shared by all instances; used only in
     * parseDeploymentStatusResult to query the deployment-state JSON.
     */
    private static final Configuration configuration = Configuration.defaultConfiguration();

    private static final Logger logger = LoggerFactory.getLogger(RunDeploymentTask.class);

    /**
     * Context key whose presence makes innerExecute poll status instead of starting a deployment;
     * it is filled from the run response id or from the first matching template deployment result.
     */
    private static final String DEPLOYMENT_ID = "deploymentId";
    /**
     * The REST paths below are relative to the endpoint properties and share this versioned
     * prefix; the application, project and plan lookups spell the same prefix out inline.
     */
    private static final String API_PREFIX = "/datamanagement/a/api/v4";
    private static final String RELEASE_STATUS_PATH = API_PREFIX + "/release-status";
    private static final String RUN_DEPLOYMENT_PATH = API_PREFIX + "/run-deployments";
    private static final String LOAD_MANIFEST = API_PREFIX + "/load-manifest";
    private static final String STOP_DEPLOYMENT_PATH = API_PREFIX + "/stop-release";
    /**
     * Classpath resource holding the XSD against which a user-supplied manifest is validated
     * before upload.
     */
    private static final String XSD_MANIFEST = "xsd/deployment_plan_manifest.xsd";
    private static final String RUN_DEPLOYMENT_PLAN_PATH = API_PREFIX + "/run-deployment-plan";

    private static final String CREATE_DEPLOYMENT_PLAN_PATH = API_PREFIX + "/create-deployment-plan";

    private static final String CREATE_ARTIFACT_PACKAGE_AND_ASSIGN_TO_DEPLOYMENT_PLAN_PATH =
        API_PREFIX + "/assign-new-artifact-package-to-deployment-plan";

    /**
     * Context key counting consecutive unsuccessful release-status responses; it is removed on a
     * successful response and when retries run out.
     */
    private static final String RE_TRY_COUNTER = "reTryCounter";

    /**
     * Passed as the interval argument to every running result that waits on the server; the
     * plan-creation and package-assignment steps pass 0 instead.
     */
    private static final int POLLING_INTERVAL = 5000;

    /**
     * Queried only when the fail-on-stages check applies, to get per-stage step states and the
     * deploymentErrors list.
     */
    private static final String DEPLOYMENT_STATE_PATH = API_PREFIX + "/deployment-state";

    /**
     * Public entry point; fromTemplate selects the single-request template flow over the
     * multi-step plan flow, and only matters while no deploymentId is stored.
     */
    public ExternalTaskResult executeDeployment(ExternalTaskInputs taskInputs, boolean fromTemplate) {
        // Every outcome, including failures built in innerExecute's catch blocks, passes through
        // setBuildNumberOnResult.
        ExternalTaskResult result = innerExecute(taskInputs, fromTemplate);

        //Get the build number from task properties should be set on external result
        setBuildNumberOnResult(taskInputs, result);
        return result;
    }

    private ExternalTaskResult innerExecute(ExternalTaskInputs taskInputs, boolean fromTemplate) {
        // Endpoint and task properties are validated before any request, so a validation exception
        // ends the call before the server is contacted; every exception type ends as a failure
        // result rather than propagating.
        try {
            RaValidationUtils.validateEndpointProperties(taskInputs.getEndPointProperties());
            RaValidationUtils.validateRunNewDeployment(taskInputs.getTaskProperties());
            // Routing: with no deploymentId the start path runs, including any pending preparation
            // step; otherwise this call is a status poll.
            String deploymentId = taskInputs.getExecutionContext().get(DEPLOYMENT_ID);
            if (deploymentId == null) {
                return fromTemplate ?
                    runNewDeploymentFromTemplate(taskInputs) : runNewDeployment(taskInputs);
            }
            else {
                return checkExistingDeploymentStatus(taskInputs, deploymentId);
            }
        }
        catch (GenericPluginException pge) {
            logger.error("RunDeploymentTask execution failed", pge);
            return ExternalTaskResult.createResponseForFailure("RA Plug-in Error", pge.getMessage(),
                                                               taskInputs.getExecutionContext());
        }
        catch (SAXParseException e) {
            logger.error("Failed to parse XML", e);
            return ExternalTaskResult.createResponseForFailure("Internal RA Plug-in Error", "Could not upload manifest" +
                                                                                            "; check the XML syntax and the available space in the " +
                                                                                            "deployment-manifests repository for this deployment");
        }
        catch (UnknownHostException unhe) {
            logger.error("RunDeploymentTask execution failed", unhe);
            return ExternalTaskResult.createResponseForFailure("RA Plug-in Error", "Unknown host: " + unhe.getMessage(),
                                                               taskInputs.getExecutionContext());
        }
        catch (Exception e) {
            logger.error("RunDeploymentTask execution failed", e);
            return ExternalTaskResult.createResponseForFailure("Internal RA Plug-in Error", e.getMessage(),
                                                               taskInputs.getExecutionContext());
        }
    }

    /**
     * First preparation step, taken when createDeploymentPlan is set and no plan with the
     * configured name was found. On success it stores deploymentPlanId and returns running with
     * progress 10 and a zero interval, so the next invocation passes this branch in
     * runNewDeployment; errors, including request failures, become a Failed result here rather
     * than reaching innerExecute.
     */
    private ExternalTaskResult createADeploymentPlan(ExternalTaskInputs taskInputs) {
        Map<String, String> taskProperties = taskInputs.getTaskProperties();

        try {
            HttpEntity createDeploymentPlanJson = createDeploymentPlanRequestBody(taskProperties);

            JSONObject statusResponse =
                RaPluginUtils.executePostRequest(taskInputs.getEndPointProperties(), CREATE_DEPLOYMENT_PLAN_PATH, createDeploymentPlanJson);

            logger.info("Response returned: [{}].", statusResponse.toString());
            String description = (String) statusResponse.get("description");

            // The server signals success only through a Boolean true result field; its description
            // is reported either way.
            if (isJSONSuccessful(statusResponse)) {
                String deploymentPlanId = (String) statusResponse.get("deploymentPlanId");
                taskInputs.getExecutionContext().put("deploymentPlanId", deploymentPlanId);

                logger.debug("Deployment Plan created successfully, Id: [{}] added to execution context.",
                             deploymentPlanId);

                return ExternalTaskResult.createResponseForRunning("Success", description, 10, 0, taskInputs.getExecutionContext());
            } else {
                logger.error("Create deployment plan failed, [{}].", description);
                return ExternalTaskResult.createResponseForFailure("Failed", description, taskInputs.getExecutionContext());
            }
        }
        catch (Exception e) {
            logger.error("An error occurred while trying to create a deployemnt plan: [{}].", e.getMessage());
            return ExternalTaskResult.createResponseForFailure("Failed", e.getMessage(), taskInputs.getExecutionContext());
        }
    }

    /**
     * Builds the schema from the bundled XSD on every call and validates the whole manifest
     * string, throwing SAXParseException on a schema error; Guava's getResource throws
     * IllegalArgumentException if the XSD is not on the classpath.
     */
    static void validateXMLScheme(String manifestXML) throws IOException, SAXException {
        URL url = Resources.getResource(XSD_MANIFEST);
        SchemaFactory factory = SchemaFactory
            .newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Schema schema = factory.newSchema(url);

        Validator validator = schema.newValidator();
        // The manifest comes from user input; do not resolve external DTDs or schemas referenced by it
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        validator.validate(new StreamSource(new StringReader(manifestXML)));
    }

    /**
     * Sends the manifest with the application, build, deployment plan and project names; the
     * manifest travels under key "manifest" though it is read from deployment_plan_manifest. The
     * returned JSON is not inspected, so only an exception from the request stops
     * runNewDeployment.
     */
    private void loadManifest(ExternalTaskInputs taskInputs) throws URISyntaxException, IOException, CommunicationException {
        HashMap<String, String> mapForLoadManifest = new HashMap<>();
        mapForLoadManifest.put("application", taskInputs.getTaskProperties().get("application"));
        mapForLoadManifest.put("build", taskInputs.getTaskProperties().get("build"));
        mapForLoadManifest.put("deploymentPlan", taskInputs.getTaskProperties().get("deploymentPlan"));
        mapForLoadManifest.put("manifest", taskInputs.getTaskProperties().get("deployment_plan_manifest"));
        mapForLoadManifest.put("project", taskInputs.getTaskProperties().get("project"));

        String jsonText = JSONValue.toJSONString(mapForLoadManifest);
        StringEntity entity = new StringEntity(jsonText, ContentType.APPLICATION_JSON);

        RaPluginUtils.executePostRequest(taskInputs.getEndPointProperties(), LOAD_MANIFEST, entity);
    }

    /**
     * A null or empty manifest property skips both steps; otherwise validation must pass before
     * anything is uploaded, so a manifest that fails the schema never reaches the server.
     */
    private void loadManifestIfRequired(ExternalTaskInputs taskInputs) throws CommunicationException, IOException, URISyntaxException, SAXException {
        String manifestXML = taskInputs.getTaskProperties().get("deployment_plan_manifest");
        if (StringUtils.isNotEmpty(manifestXML)) {
            validateXMLScheme(manifestXML);
            loadManifest(taskInputs);
        }
    }

    /**
     * Applied to every result, successes and failures alike; a missing build property leaves the
     * result unchanged, and an exception from the setter is only logged so it cannot replace the
     * result.
     */
    private void setBuildNumberOnResult(ExternalTaskInputs externalTaskInputs, ExternalTaskResult result) {
        String build = externalTaskInputs.getTaskProperties().get("build");
        if (build == null) {
            return;
        }
        try {
            logger.debug("Setting deployment build-number: [{}].", build);
            result.setDeployedBuildNumber(build);
        }
        catch (Exception e) {
            logger.error("Failed to set build-number on response.", e);
        }

    }

    /**
     * Formats the current time in the JVM default time zone; a new SimpleDateFormat per call
     * avoids sharing that class's mutable state.
     */
    private String getDeploymentTimestamp(String format)  {
        return new SimpleDateFormat(format).format(new Date());
    }

    /**
     * Only a Boolean true counts; a missing result, false, or the string "true" all yield false,
     * so callers treat them as failure.
     */
    private boolean isJSONSuccessful(JSONObject json) {
        return Boolean.TRUE.equals(json.get("result"));
    }

    /**
     * Multi-step start in which each step returns after one request, so a deployment may take up
     * to three calls: plan creation (progress 10), artifact package assignment (progress 20), then
     * the run. Context flags make later calls skip finished steps. Example with both flags set and
     * no existing plan: call 1 creates the plan, call 2 assigns the package, call 3 loads the
     * manifest and starts the deployment, storing deploymentId so call 4 polls.
     */
    private ExternalTaskResult runNewDeployment(ExternalTaskInputs taskInputs) throws Exception {

        //Query the RA server to identify the deployment plan id for the given deployment plan name.
        if(!taskInputs.getExecutionContext().containsKey("deploymentPlanId")) {
            // Also stores applicationId and projectId; a missing application or project throws
            // IllegalArgumentException, ending the call through innerExecute's generic catch.
            getDeploymentPlanId(taskInputs);
        }

        // Checked after the lookup, so a plan found by name skips creation even with
        // createDeploymentPlan set.
        if((RaPluginUtils.getProperty(taskInputs.getTaskProperties(), "createDeploymentPlan")) && !taskInputs.getExecutionContext().containsKey("deploymentPlanId")) {
            logger.info("Creating a Deployment Plan...");
            return createADeploymentPlan(taskInputs);
        }

        // Relies on applicationId and deploymentPlanId having been put into the context by the
        // lookup or plan creation of this or a previous call.
        if((RaPluginUtils.getProperty(taskInputs.getTaskProperties(), "createArtifactPackage")) && !taskInputs.getExecutionContext().containsKey("artifactPackageCreatedAndAssigned")) {
            logger.info("Creating and assigning an Artifact Package to a Deployment Plan...");
            return createAnArtifactPackageAndAssignToDeploymentPlan(taskInputs);
        }

        // Runs on the call that starts the deployment, after any preparation steps have completed.
        loadManifestIfRequired(taskInputs);

        // The run request identifies application, plan, project, build and environment by name;
        // the ids gathered in the context are not sent.
        HttpEntity runDeploymentJson = createRunDeploymentHttpEntity(taskInputs.getTaskProperties());
        JSONObject statusResponse =
            RaPluginUtils.executePostRequest(taskInputs.getEndPointProperties(), RUN_DEPLOYMENT_PATH, runDeploymentJson);
        logger.info("RA task executed http request [" + runDeploymentJson.toString() + "] Response was [" + statusResponse.toString() + "]");
        String description = (String) statusResponse.get("description");
        if (isJSONSuccessful(statusResponse)) {
            // The returned id becomes deploymentId, so the next invocation goes to
            // checkExistingDeploymentStatus instead of starting again; on failure no deploymentId
            // is stored.
            String deploymentId = (String) statusResponse.get("id");
            taskInputs.getExecutionContext().put(DEPLOYMENT_ID, deploymentId);
            return ExternalTaskResult.createResponseForRunning("Deployment started", description,
                                                               0f, POLLING_INTERVAL, taskInputs.getExecutionContext());
        }
        else {
            logger.error("RunDeploymentTask failed start new deployment [" + description + "]");
            return ExternalTaskResult.createResponseForFailure("Failed to Start", description,
                                                               taskInputs.getExecutionContext());
        }
    }

    /**
     * Second preparation step; on success it marks artifactPackageCreatedAndAssigned as "true" so
     * runNewDeployment does not repeat it, and returns running with progress 20 and a zero
     * interval. Any exception, including one from building the body, becomes a Failed result here.
     */
    private ExternalTaskResult createAnArtifactPackageAndAssignToDeploymentPlan(ExternalTaskInputs taskInputs) {
        Map<String, String> taskProperties = taskInputs.getTaskProperties();

        try {
            HttpEntity createArtifactPackageAndAssignJson = createAnArtifactPackageAndAssignRequestBody(taskProperties, taskInputs.getExecutionContext());

            JSONObject statusResponse =
                RaPluginUtils.executePostRequest(taskInputs.getEndPointProperties(),
                                   CREATE_ARTIFACT_PACKAGE_AND_ASSIGN_TO_DEPLOYMENT_PLAN_PATH, createArtifactPackageAndAssignJson);

            logger.info("Response returned: [{}].", statusResponse.toString());
            String description = (String) statusResponse.get("description");

            if (isJSONSuccessful(statusResponse)) {
                taskInputs.getExecutionContext().put("artifactPackageCreatedAndAssigned", String.valueOf(true));

                logger.debug(description);

                return ExternalTaskResult.createResponseForRunning("Success", description, 20, 0, taskInputs.getExecutionContext());
            } else {
                logger.error("Create and assign artifact package failed, [{}].", description);
                return ExternalTaskResult.createResponseForFailure("Failed", description, taskInputs.getExecutionContext());
            }
        }
        catch (Exception e) {
            logger.error("An error occurred while trying to create and assign artifact package: [{}].", e.getMessage());
            return ExternalTaskResult.createResponseForFailure("Failed", e.getMessage(), taskInputs.getExecutionContext());
        }
    }

    /**
     * Reads the ids from the context rather than names; a missing key is written to the JSON as
     * null. A missing artifactPackage property throws at the replace call and the caller turns it
     * into a Failed result.
     */
    private HttpEntity createAnArtifactPackageAndAssignRequestBody(Map<String, String> taskProperties, Map<String, String> executionContext) {

        String applicationId = executionContext.get("applicationId");
        String deploymentPlanId = executionContext.get("deploymentPlanId");
        String artifactPackageXML = taskProperties.get("artifactPackage");

        Map<String, Object> obj = new HashMap<>();
        obj.put("deploymentPlanId", deploymentPlanId);
        obj.put("applicationId", applicationId);
        // Removes every U+FFFD replacement character from the package XML before it is embedded in
        // the JSON string.
        obj.put("xml", artifactPackageXML.replaceAll("[\uFFFD]*",""));

        String jsonText = JSONValue.toJSONString(obj);
        logger.debug("Request Body for creating and assigning an artifact package: [{}].", jsonText);
        return new StringEntity(jsonText, ContentType.APPLICATION_JSON);
    }

    /**
     * Looks the application up by name through a query parameter and requires a non-blank id in
     * the response. Both a blank id and a request error end as IllegalArgumentException; the
     * not-found exception is thrown inside the try and caught by its own catch, so its message
     * appears wrapped inside the generic error text.
     */
    private String getApplicationId(ExternalTaskInputs taskInputs) {
        String applicationName = taskInputs.getTaskProperties().get("application");

        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("name", applicationName);

        String appId = "";

        try {
            JSONObject response = RaPluginUtils.executeGetRequest(taskInputs.getEndPointProperties(), "/datamanagement/a/api/v4/applications",
                                                    queryParams);

            if (null != response) {
                // The cast expects a string id; a value of another type throws ClassCastException,
                // which the catch below also wraps.
                appId = (String) response.get("id");
            }

            if (StringUtils.isBlank(appId)) {
                String errorMsg = String.format("Failed to find application for specified value: [%s].", applicationName);
                logger.error(errorMsg);
                throw new IllegalArgumentException(errorMsg);
            }

            logger.debug("Application Id: [{}] for application: [{}].", appId, applicationName);
        }
        catch (Exception e) {
            String errorMsg = String.format("An error occurred while trying to get Application Id for [%s]. Error is: [%s].",
                                            applicationName, e.getMessage());
            logger.error(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

        return appId;
    }

    /**
     * Same lookup pattern as getApplicationId, scoped under the application's projects path, so it
     * needs the application id first.
     */
    private String getProjectId(ExternalTaskInputs taskInputs, String applicationId) {
        String projectName = taskInputs.getTaskProperties().get("project");

        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("name", projectName);

        String projectId = "";

        try {
            JSONObject response = RaPluginUtils.executeGetRequest(taskInputs.getEndPointProperties(),
                                                    String.format("/datamanagement/a/api/v4/applications/%s/projects", applicationId),
                                                    queryParams);

            if (null != response) {
                projectId = (String) response.get("id");
            }

            if (StringUtils.isBlank(projectId)) {
                String errorMsg = String.format("Failed to find project for specified value: [%s].", projectName);
                logger.error(errorMsg);
                throw new IllegalArgumentException(errorMsg);
            }

            logger.debug("Project Id: [{}] for project: [{}].", projectId, projectName);
        }
        catch (Exception e) {
            String errorMsg = String.format("An error occurred while trying to get project Id for [%s]. Error is: [%s].",
                                            projectName, e.getMessage());
            logger.error(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

        return projectId;
    }

    /**
     * Resolves application, project and plan ids in that order, each query depending on the
     * previous id. applicationId and projectId are stored whenever the lookups succeed, while
     * deploymentPlanId is stored only when a plan matching the configured name exists; its absence
     * is what lets runNewDeployment create one.
     */
    private void getDeploymentPlanId(ExternalTaskInputs taskInputs) {
        String applicationId = getApplicationId(taskInputs);
        String projectId = getProjectId(taskInputs, applicationId);

        taskInputs.getExecutionContext().put("applicationId", applicationId);
        taskInputs.getExecutionContext().put("projectId", projectId);

        logger.debug("Application Id: [{}] and Project Id: [{}] added to execution context.", applicationId, projectId);

        String deploymentPlanId = getDeploymentPlanId(taskInputs, applicationId, projectId);

        if(StringUtils.isNotBlank(deploymentPlanId)) {
            logger.debug("Specified Deployment Plan: [{}] exists.", taskInputs.getTaskProperties().get("deploymentPlan"));
            taskInputs.getExecutionContext().put("deploymentPlanId", deploymentPlanId);
        }
        else {
            logger.debug("Specified Deployment Plan: [{}] doesn't exists.", taskInputs.getTaskProperties().get("deploymentPlan"));
        }
    }

    /**
     * Returns the plan id only when the response is successful and its deploymentPlan name equals
     * the configured name ignoring case; a mismatched name, a null response or an unsuccessful
     * result all give null. Request errors are rethrown as IllegalArgumentException.
     */
    private String getDeploymentPlanId(ExternalTaskInputs taskInputs, String applicationId, String projectId) {
        String deploymentPlanName = taskInputs.getTaskProperties().get("deploymentPlan");

        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("name", deploymentPlanName);

        try {
            JSONObject response = RaPluginUtils.executeGetRequest(taskInputs.getEndPointProperties(),
                                                    String.format("/datamanagement/a/api/v4/applications/%s/projects/%s/deployment-plans",
                                                                  applicationId, projectId), queryParams);

            if (null != response && isJSONSuccessful(response)) {
                String deploymentPlanId = (String) response.get("deploymentPlanId");
                String deploymentPlan = (String) response.get("deploymentPlan");

                logger.debug("Deployment plan returned: [{} -> {}].", deploymentPlanId, deploymentPlan);

                // Example: configured "Release-A" matches a returned "release-a" and yields its
                // id, while a returned "Release-B" yields null.
                if (!taskInputs.getTaskProperties().get("deploymentPlan").equalsIgnoreCase(deploymentPlan)) {
                    return null;
                }
                return deploymentPlanId;
            }
        }
        catch (Exception e) {
            String errorMsg =
                String.format("An error occurred while trying to get deployment plan by name for Application Id: [%s] and Project Id: [%s]" +
                              ". Error is: [%s].", applicationId, projectId, e.getMessage());
            logger.error(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }

        return null;
    }

    /**
     * Extracts from deploymentResults the entries whose result is true and whose envName equals
     * the requested environment, then uses the first. Its id is stored as deploymentId so later
     * calls poll that deployment, and its description is appended after a <br>; with no match the
     * result is a failure whose description ends with a not-found note. The description builder is
     * changed in place.
     */
    private ExternalTaskResult getResultFromDeploymentsList(JSONObject response, String requestEnvironment,
                                                            StringBuilder description, Map<String, String> context) throws IOException {
        // Both criteria must hold: an entry for the right environment with a false result is
        // excluded, as is a successful entry for another environment.
        Filter filter = Filter.filter(Arrays.asList(new Predicate[]{Criteria.where("result").is(true), Criteria.where("envName").is(requestEnvironment)}));
        List<SingleDeploymentResult> deployments = JsonUtils.listFromJson(response,
                                                                "deploymentResults",
                                                                filter, SingleDeploymentResult.class);

        if (CollectionUtils.isEmpty(deployments)) {
            description.append("<br>")
                    .append("Successful deployment for environment: '")
                    .append(requestEnvironment)
                    .append("' was not found.");
            return ExternalTaskResult.createResponseForFailure("Failed to Start", description.toString(), context);
        }

        deployments.stream().findFirst().ifPresent(deploymentResult -> {
            context.put(DEPLOYMENT_ID, deploymentResult.getId());
            if (StringUtils.isNotBlank(deploymentResult.getDescription())) {
                description.append("<br>")
                        .append(deploymentResult.getDescription());
            }
        });

        return ExternalTaskResult.createResponseForRunning(
                "Deployment started",
                description.toString(),
                0f,
                POLLING_INTERVAL, context);
    }

    /**
     * Template flow: one request creates and runs the plan, so there are no preparation steps or
     * context flags. Template-specific validation runs first, and a successful response still
     * fails if no deployment for the requested environment reports success.
     */
    private ExternalTaskResult runNewDeploymentFromTemplate(ExternalTaskInputs taskInputs) throws Exception {
        RaValidationUtils.validateRunDeploymentFromTemplateTask(taskInputs.getTaskProperties());

        HttpEntity deploymentPlanJson = createRunDeploymentFromTemplateHttpEntity(taskInputs.getTaskProperties());
        JSONObject response = RaPluginUtils.executePostRequest(taskInputs.getEndPointProperties(),
                                                 RUN_DEPLOYMENT_PLAN_PATH,
                                                 deploymentPlanJson);

        logger.info(String.format("RA executed http request [%s]; Response was [%s]",
                                  RUN_DEPLOYMENT_PLAN_PATH,
                                  response.toJSONString()));
        // A missing description becomes an empty string rather than "null", so appended notes
        // start cleanly.
        Object responseDescription = response.get("description");

        StringBuilder description = new StringBuilder(responseDescription != null ?
            responseDescription.toString() :
            "");

        if (isJSONSuccessful(response)) {
            return getResultFromDeploymentsList(
                response,
                taskInputs.getTaskProperties().get("environment"),
                description,
                taskInputs.getExecutionContext());
        } else {
            logger.error("RunDeploymentTask failed start new deployment [" + description + "]");
            return ExternalTaskResult.createResponseForFailure("Failed to Start", description.toString(),
                                                               taskInputs.getExecutionContext());
        }
    }

    /**
     * Polling step; the deployment id is appended to the release-status path and the response
     * decides between status mapping, retry and failure.
     */
    private ExternalTaskResult checkExistingDeploymentStatus(ExternalTaskInputs taskInputs, String deploymentId) throws Exception {
        String releaseStatusPath = RELEASE_STATUS_PATH + "/" + deploymentId;

        JSONObject releaseStatusResponse =
            RaPluginUtils.executeGetRequest(taskInputs.getEndPointProperties(), releaseStatusPath, Collections.emptyMap());

        return getExternalTaskResult(taskInputs, deploymentId, releaseStatusResponse);
    }

    /**
     * Three outcomes: a successful response clears the retry counter and is mapped by
     * checkDeploymentResult; an unsuccessful one returns running while retries remain; otherwise
     * the counter is cleared and a failure with a log link is returned. Example with the default
     * limit of 3: three unsuccessful responses in a row give running results with counters 1, 2
     * and 3, and the fourth gives the failure.
     */
    protected ExternalTaskResult getExternalTaskResult(ExternalTaskInputs taskInputs,
                                                       String deploymentId,
                                                       JSONObject releaseStatusResponse) throws Exception {
        Map<String, String> executionContext = taskInputs.getExecutionContext();
        if (isJSONSuccessful(releaseStatusResponse)) {
            // After success re-set numOfRetry flag
            executionContext.remove(RE_TRY_COUNTER);
            return checkDeploymentResult(taskInputs, deploymentId, releaseStatusResponse);
        } else if (shouldDoReTry(executionContext)) {
            return createRunningResponseForReTry(executionContext, releaseStatusResponse);
        } else {
            executionContext.remove(RE_TRY_COUNTER);
            String description = (String) releaseStatusResponse.get("description");
            logger.error("RunDeploymentTask failed to check deployment id [" + deploymentId + "] status. [" + description + "]");
            return ExternalTaskResult.createResponseForFailure("Failed check status", RaPluginUtils.appendExecutionLogLink(taskInputs,
                                                                                                                           "/datamanagement/ra/administration/v5//deployment/%s/logs", deploymentId, description),
                                                               executionContext);
        }
    }

    /**
     * Counts this attempt and returns running with the standard interval and the server's
     * description, so the updated counter travels with the context to the next status check.
     */
    private ExternalTaskResult createRunningResponseForReTry(Map<String, String> executionContext,
                                                             JSONObject statusResponse) {
        updateNumOfReTries(executionContext);
        String desc = (String) statusResponse.get("description");
        return ExternalTaskResult.createResponseForRunning("Failed to check status", desc,
                                                           0f, POLLING_INTERVAL, executionContext);
    }

    /**
     * A missing counter allows a retry whatever the limit; otherwise the stored count is compared
     * with the limit, so with limit 3 counters 1 and 2 retry and 3 stops. A limit of 0 or below
     * still allows exactly one retry, because the first failure finds no counter.
     */
    protected static boolean shouldDoReTry(Map<String, String> executionContext) {
        int maxReTryToDo = getMaxReTryToDo();
        String reTryCounter = executionContext.get(RE_TRY_COUNTER);
        return reTryCounter == null || Integer.parseInt(reTryCounter) < maxReTryToDo;
    }

    /**
     * Reads the limit from the numberOfReTriesFromUser system property on every call, so a change
     * applies at the next poll; a missing or unparsable value falls back to 3, and a parse failure
     * is only logged at info level.
     */
    protected static int getMaxReTryToDo() {
        String numberOfReTriesFromUser = System.getProperty("numberOfReTriesFromUser");
        int n = 3;
        if (numberOfReTriesFromUser != null) {
            try {
                n = Integer.parseInt(numberOfReTriesFromUser);
            } catch (Exception e) {
                logger.info(e.getMessage(), e);
            }
        }
        return n;
    }

    /**
     * Starts at 1 when no counter exists and otherwise increments, storing the value as a decimal
     * string since the context holds only strings.
     */
    protected static void updateNumOfReTries(Map<String, String> executionContext) {
        String reTryCounter = executionContext.get(RE_TRY_COUNTER);
        int retry = reTryCounter == null ? 1 : Integer.parseInt(reTryCounter) + 1;
        executionContext.put(RE_TRY_COUNTER, String.valueOf(retry));
    }

    /**
     * Maps releaseStatus, compared case-insensitively, to a result: active keeps polling with
     * progress from RaProgressCalculator, succeeded finishes with a completion message, canceled
     * and failed end as failures, and any other value throws IllegalStateException, which
     * innerExecute reports as an internal error. A missing releaseStatus throws
     * NullPointerException at the switch.
     */
    private ExternalTaskResult createDeploymentStatusResult(JSONObject statusResponse, ExternalTaskInputs taskInputs) {

        Map<String, String> executionContext = taskInputs.getExecutionContext();
        String desc = (String) statusResponse.get("description");
        String stage = (String) statusResponse.get("stage");
        String stageState = (String) statusResponse.get("stageState");
        String releaseStatus = (String) statusResponse.get("releaseStatus");
        float progress = RaProgressCalculator.calculateProgress(stage, desc);
        // Title is the stage followed by its state, joined by one space; a missing field shows as
        // "null".
        String stageStatus = stage + " " + stageState;
        switch (releaseStatus.toLowerCase()) {
            case "active":
                return ExternalTaskResult.createResponseForRunning(stageStatus, desc,
                                                                   progress, POLLING_INTERVAL, executionContext);
            case "succeeded":
                // The completion message quotes the stored deploymentId and the deployment task
                // property as given.
                return ExternalTaskResult.createResponseForFinished
                    (stageStatus,
                     RaPluginUtils.appendExecutionLogLink(taskInputs,
                                                          "/datamanagement/ra/administration/v5//deployment/%s/logs",  taskInputs.getExecutionContext().get(DEPLOYMENT_ID),
                                                          String.format("%s<br/><br/>Deployment [%s: %s] completed successfully.",
                                                                        desc, taskInputs.getExecutionContext().get(DEPLOYMENT_ID),
                                                                        taskInputs.getTaskProperties().get("deployment"))),
                     executionContext);
            // A canceled release fails with the plain description, without the log link added in
            // the failed case.
            case "canceled":
                return ExternalTaskResult.createResponseForFailure(stageStatus, desc, executionContext);
            case "failed":
                return ExternalTaskResult.createResponseForFailure(stageStatus, RaPluginUtils
                    .appendExecutionLogLink(taskInputs,
                                            "/datamanagement/ra/administration/v5//deployment/%s/logs", taskInputs.getExecutionContext().get(DEPLOYMENT_ID), desc),
                                                                   executionContext);
            default:
                throw new IllegalStateException("Failed to resolve deployment status [" + releaseStatus + "]");
        }
    }

    /**
     * A blank deployment property yields plan_environment_stamp with a millisecond stamp; a given
     * name is kept, with a 14-digit yyyyMMddHHmmss stamp appended after a hyphen when
     * appendTimestamp is set. Example: plan "Web", environment "QA" and no name give "Web_QA_"
     * followed by the yyyy-MM-dd_HH_mm_ss_SSS stamp; name "nightly" with appendTimestamp gives
     * "nightly-" plus the 14 digits.
     */
    private String getOrGenerateDeploymentName(Map<String, String> taskProperties, String deploymentPlan, String environment) {
        String deploymentName = taskProperties.get("deployment");

        logger.debug("Deployment Name (Before): [{}].", deploymentName);

        if (StringUtils.isBlank(deploymentName)) {
            deploymentName = String.format("%s_%s_%s", deploymentPlan, environment,
                                           getDeploymentTimestamp("yyyy-MM-dd_HH_mm_ss_SSS"));
        }
        else {
            if (RaPluginUtils.getProperty(taskProperties, "appendTimestamp")) {
                deploymentName = String.format("%s-%s", deploymentName, getDeploymentTimestamp("yyyyMMddHHmmss"));
            }
        }

        logger.debug("Deployment Name (After): [{}].", deploymentName);

        return deploymentName;
    }

    /**
     * Body for the run-deployments request; the single environment is sent as a one-element list
     * under environments. The name is computed when the body is built, so each start attempt gets
     * a fresh stamp.
     */
    private HttpEntity createRunDeploymentHttpEntity(Map<String, String> taskProperties) throws IOException {
        String application = taskProperties.get("application");
        String deploymentPlan = taskProperties.get("deploymentPlan");
        String build = taskProperties.get("build");
        String project = taskProperties.get("project");
        String environment = taskProperties.get("environment");
        String deploymentName = getOrGenerateDeploymentName(taskProperties, deploymentPlan, environment);

        Map<String, Object> obj = new HashMap<>();
        obj.put("application", application);
        obj.put("deploymentPlan", deploymentPlan);
        obj.put("build", build);
        obj.put("project", project);
        obj.put("deployment", deploymentName);
        obj.put("environments", Collections.singletonList(environment));
        String jsonText = JSONValue.toJSONString(obj);
        return new StringEntity(jsonText, ContentType.APPLICATION_JSON);
    }

    /**
     * Same naming as the plain run body plus template category and template;
     * deploymentPlanDescription and manifest are included only when not blank, so the server sees
     * them absent rather than empty. The manifest here comes from the manifest property, not
     * deployment_plan_manifest, and is sent inline without schema validation.
     */
    private HttpEntity createRunDeploymentFromTemplateHttpEntity(Map<String, String> taskProperties) throws IOException {
        String application = taskProperties.get("application");
        String environment = taskProperties.get("environment");
        String project = taskProperties.get("project");
        String deploymentPlanName = taskProperties.get("deploymentPlan");
        String deploymentPlanDescription = taskProperties.get("deploymentPlanDescription");
        String deploymentName = getOrGenerateDeploymentName(taskProperties, deploymentPlanName, environment);
        String build = taskProperties.get("build");
        String templateCategory = taskProperties.get("templateCategory");
        String deploymentTemplate = taskProperties.get("deploymentTemplate");
        String releaseManifest  = taskProperties.get("manifest");

        Map<String, Object> obj = new HashMap<>();
        obj.put("application", application);
        obj.put("environments", Collections.singletonList(environment));
        obj.put("project", project);
        obj.put("deploymentPlan", deploymentPlanName);
        if (StringUtils.isNotBlank(deploymentPlanDescription)){
            obj.put("deploymentPlanDescription", deploymentPlanDescription);
        }

        obj.put("deployment", deploymentName);
        obj.put("build", build);
        obj.put("templateCategory", templateCategory);
        obj.put("deploymentTemplate", deploymentTemplate);
        if (StringUtils.isNotBlank(releaseManifest)) {
            obj.put("manifest", releaseManifest);
        }
        String jsonText = JSONValue.toJSONString(obj);
        logger.debug("Body for creating and executing a deployment plan: {}", jsonText);
        return new StringEntity(jsonText, ContentType.APPLICATION_JSON);
    }

    /**
     * Body for plan creation, carrying the names of application, project, plan, template category
     * and template plus the build; null properties are written as JSON null.
     */
    private HttpEntity createDeploymentPlanRequestBody(Map<String, String> taskProperties) throws IOException {
        String application = taskProperties.get("application");
        String project = taskProperties.get("project");
        String deploymentPlanName = taskProperties.get("deploymentPlan");
        String templateCategory = taskProperties.get("templateCategory");
        String deploymentTemplate = taskProperties.get("deploymentTemplate");
        String build = taskProperties.get("build");

        Map<String, Object> obj = new HashMap<>();
        obj.put("deploymentPlan", deploymentPlanName);
        obj.put("build", build);
        obj.put("project", project);
        obj.put("deploymentTemplate", deploymentTemplate);
        obj.put("templateCategory", templateCategory);
        obj.put("application", application);

        String jsonText = JSONValue.toJSONString(obj);
        logger.debug("Request Body for creating a deployment plan: [{}]", jsonText);
        return new StringEntity(jsonText, ContentType.APPLICATION_JSON);
    }

    /**
     * Stops the deployment recorded in the context; a missing deploymentId and any exception from
     * the request both end as a failure result rather than propagating.
     */
    public ExternalTaskResult stopDeployment(ExternalTaskInputs taskInputs) {
        try {
            String deploymentId = taskInputs.getExecutionContext().get(DEPLOYMENT_ID);
            if (deploymentId == null) {
                throw new IllegalStateException("Failed to stop deployment, Could not find deployment id");
            }
            return stopDeployment(taskInputs, deploymentId);
        }
        catch (Exception e) {
            logger.error("RunDeploymentTask failed to stop deployment", e);
            return ExternalTaskResult.createResponseForFailure("Internal Plug-in Error", e.getMessage(),
                                                               taskInputs.getExecutionContext());
        }
    }

    /**
     * Posts the deployment id as releaseId; a successful response yields a stopped result at
     * progress 100, otherwise a failure with the server's description.
     */
    private ExternalTaskResult stopDeployment(ExternalTaskInputs taskInputs, String deploymentId) throws Exception {
        HttpEntity stopDeploymentJson = createStopDeploymentHttpEntity(deploymentId);
        JSONObject statusResponse =
            RaPluginUtils.executePostRequest(taskInputs.getEndPointProperties(), STOP_DEPLOYMENT_PATH, stopDeploymentJson);

        String description = (String) statusResponse.get("description");
        if (isJSONSuccessful(statusResponse)) {
            return ExternalTaskResult
                .createResponseForStopped(100.0f, "Stopping release", description,
                                          taskInputs.getExecutionContext());
        }
        else {
            logger.error("RunDeploymentTask failed to stop deployment id [" + deploymentId + "]. [" + description + "]");
            return ExternalTaskResult.createResponseForFailure("Failed to stop deployment", description,
                                                               taskInputs.getExecutionContext());
        }
    }

    private HttpEntity createStopDeploymentHttpEntity(String deploymentId) throws IOException {

        Map<String, Object> obj = new HashMap<>();
        obj.put("releaseId", deploymentId);
        String jsonText = JSONValue.toJSONString(obj);
        return new StringEntity(jsonText, ContentType.APPLICATION_JSON);
    }

    /**
     * Makes the extra deployment-state request only when isFailPauseCheckRequired holds; otherwise
     * the release-status response alone decides the result.
     */
    protected ExternalTaskResult checkDeploymentResult(ExternalTaskInputs taskInputs,
                                                       String deploymentId,
                                                       JSONObject releaseStatusResponse)
        throws CommunicationException, IOException, URISyntaxException {
        if (!isFailPauseCheckRequired(taskInputs, releaseStatusResponse)) {
            return createDeploymentStatusResult(releaseStatusResponse, taskInputs);
        }
        String deploymentStatusPath = DEPLOYMENT_STATE_PATH + "/" + deploymentId;

        JSONObject deploymentStatusResponse =
            RaPluginUtils.executeGetRequest(taskInputs.getEndPointProperties(), deploymentStatusPath, Collections.emptyMap());

        return parseDeploymentStatusResult(taskInputs, releaseStatusResponse, deploymentStatusResponse);
    }

    /**
     * Checks each selected fail_on_stages value in order and fails on the first stage that has any
     * step in state Failed-paused, putting the description and deploymentErrors in the message; if
     * none match, falls back to the usual release-status mapping. Reached only after
     * isFailPauseCheckRequired found a non-empty list.
     */
    protected ExternalTaskResult parseDeploymentStatusResult(ExternalTaskInputs taskInputs,
                                                             JSONObject releaseStatusResponse,
                                                             JSONObject deploymentStatusResponse) {
        Map<String, String> executionContext = taskInputs.getExecutionContext();
        List<String> selectedPossibleValues = taskInputs.getListOfPropertyValues("fail_on_stages");
        for (String selectedPossibleValue : selectedPossibleValues) {
            String stage = getStageFromPossibleValue(selectedPossibleValue);
            // The path embeds the stage name literally and selects the state of each step of that
            // stage whose state is Failed-paused, so a non-empty array means at least one such
            // step.
            String pathJson =
                "$.deploymentStages[?(@.['name']=='" + stage + "')].steps[?(@.['state']=='Failed-paused')].state";
            String[] statuses =
                JsonPath.using(configuration)
                    .parse(deploymentStatusResponse.toJSONString())
                    .read(pathJson, String[].class);
            if (null != statuses && statuses.length > 0) {
                // Example: description "Stopped" with errors "disk" and "timeout" gives "Stopped
                // [disk, timeout]" via Arrays.toString.
                String[] errors =
                    JsonPath.using(configuration)
                        .parse(deploymentStatusResponse.toJSONString())
                        .read("deploymentErrors", String[].class);
                // String.valueOf turns a missing description into "null".
                String desc = String.valueOf(deploymentStatusResponse.get("description"));
                String errorMsg = desc + " " + Arrays.toString(errors);
                return ExternalTaskResult.createResponseForFailure("Deployment Failed",
                     RaPluginUtils.appendExecutionLogLink(taskInputs,
                                                          "/datamanagement/ra/administration/v5//deployment/%s/logs",
                                                          taskInputs.getExecutionContext().get(DEPLOYMENT_ID), errorMsg), executionContext);
            }
        }
        return createDeploymentStatusResult(releaseStatusResponse, taskInputs);
    }

    /**
     * True only when stageState equals Running-With-Errors ignoring case and at least one
     * fail_on_stages value is selected; any other state, including a missing one read as "null",
     * skips the deployment-state request.
     */
    private Boolean isFailPauseCheckRequired(ExternalTaskInputs taskInputs, JSONObject releaseStatusResponse) {
        List<String> failStages = taskInputs.getListOfPropertyValues("fail_on_stages");
        Boolean flag = false;
        String stageState = String.valueOf(releaseStatusResponse.get("stageState"));
        Boolean isRunningWithError = "Running-With-Errors".equalsIgnoreCase(stageState);
        if (isRunningWithError && null != failStages && !failStages.isEmpty()) {
            flag = true;
        }
        return flag;
    }

    /**
     * Takes the first space-separated token of a selected option, so "Deploy (all hosts)" gives
     * "Deploy"; leading spaces are skipped, and a value of only spaces yields an empty array so
     * the index throws.
     */
    protected String getStageFromPossibleValue(String possibleValue) {
        return StringUtils.split(possibleValue, " ")[0];
    }

    /**
     * Binding target for one deploymentResults entry; unknown JSON properties are ignored. The
     * filter in getResultFromDeploymentsList selects on result and envName, and only id and
     * description are read afterwards.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class SingleDeploymentResult {
        private String id;
        private String envName;
        private String description;
        /**
         * Boxed, so an entry without a result field binds as null.
         */
        private Boolean result;

        String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        String getDescription() {
            return description;
        }

        void setDescription(String description) {
            this.description = description;
        }

        public String getEnvName() {
            return envName;
        }

        public void setEnvName(String envName) {
            this.envName = envName;
        }

        public Boolean getResult() {
            return result;
        }

        public void setResult(Boolean result) {
            this.result = result;
        }
    }
}
