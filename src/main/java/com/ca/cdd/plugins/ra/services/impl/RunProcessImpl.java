/*
 * Starts, polls and stops a remote process job over HTTP for an external task, one step per call.
 * On the first call, with no jobId in the execution context, runNewProcess uploads the manifest if
 * one is given and picks its newest version. It then resolves server types and agents, posts the
 * run request and stores the returned job id. Each later call polls the job details and maps the
 * job state to a running, finished, stopped or failed result. The execution context is shared
 * state: resolved application, environment, tag, process and job ids are written there so later
 * lookups and polls reuse them. Exceptions are turned into failure results in runProcess and stop.
 */
package com.ca.cdd.plugins.ra.services.impl;

import com.ca.cdd.plugins.ra.services.Invoker;
import com.ca.cdd.plugins.ra.services.RunProcessService;
import com.ca.cdd.plugins.ra.utils.RaPluginUtils;
import com.ca.cdd.plugins.shared.exceptions.GenericPluginException;
import com.ca.cdd.plugins.shared.utils.UrlUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.ResourceIdNameResponse;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunProcessImpl implements RunProcessService {

  /**
   * Shared invoker used only by getRaResources, which issues GET requests and returns the raw
   * response body.
   */
  private Invoker raInvoker = HttpInvokerImpl.getInstance();

  private static final Logger logger = LoggerFactory.getLogger(RunProcessService.class);
  /**
   * Passed with every running result as the interval before the next poll.
   */
  private static final int POLLING_INTERVAL = 5000;


  /**
   * Runs or polls through runProcess, then hands the result and the "build" task property to
   * setDeploymentChange.
   */
  @Override
  public ExternalTaskResult execute(ExternalTaskInputs taskInputs) {

    ExternalTaskResult result = runProcess(taskInputs);
    return RaPluginUtils.setDeploymentChange(taskInputs, result, taskInputs.getTaskProperties().get("build"));
  }


  @Override
  public ExternalTaskResult stop(ExternalTaskInputs taskInputs) {

    // Needs the jobId that runNewProcess stored in the execution context, and the application id,
    // which is cached or looked up by name.
    try {
      String applicationId = getApplication(taskInputs);
      String jobId = RaPluginUtils.getItem(taskInputs.getExecutionContext(), "jobId");
      String user = RaPluginUtils.getItem(taskInputs.getEndPointProperties(), "username");
      String password = RaPluginUtils.getItem(taskInputs.getEndPointProperties(), "password");
      String url = RaPluginUtils.getItem(taskInputs.getEndPointProperties(), "url");

      Response response = RaPluginUtils.executePutRequest(
          url + String.format("/datamanagement/a/applications/%s/active_jobs/%s/stop", applicationId, jobId), null,
          user, password);

      // Only status 200 counts as stopped, reported with progress 100; any other status becomes a
      // failure result.
      if (response.getStatus() == 200) {
        return ExternalTaskResult.createResponseForStopped(100.0f, "Stopping process", "Stopping process",
            taskInputs.getExecutionContext());
      } else {
        logger.error("Run process failed to stop process id [" + jobId + "].");
        return ExternalTaskResult.createResponseForFailure("Failed to stop process", "Failed to stop process",
            taskInputs.getExecutionContext());
      }

    } catch (IllegalArgumentException iae) {
      logger.error("Run process failed to stop process id", iae);
      return ExternalTaskResult.createResponseForFailure("Internal RA Plug-in Error", iae.getMessage(),
          taskInputs.getExecutionContext());
    } catch (Exception e) {
      logger.error("Run process failed to stop process id", e);
      return ExternalTaskResult.createResponseForFailure("Internal RA Plug-in Error", e.getMessage(),
          taskInputs.getExecutionContext());
    }
  }


  public ExternalTaskResult runProcess(ExternalTaskInputs taskInputs) {
    // A null or empty endpoint map fails at once, before any network call.
    if (taskInputs.getEndPointProperties() == null || taskInputs.getEndPointProperties().isEmpty()) {
      return ExternalTaskResult.createResponseForFailure("Failed to start", "No endpoint was selected",
          taskInputs.getExecutionContext());
    }

    try {
      // The jobId key is the switch between starting and polling: runNewProcess stores it, so
      // every later call polls instead of starting a new job.
      String jobId = taskInputs.getExecutionContext().get("jobId");
      if (jobId == null) {
        // first iteration
        return runNewProcess(taskInputs);
      } else {
        return checkExistingJobStatus(taskInputs, jobId);
      }
    } catch (UnknownHostException unhe) {
      // An unresolvable host gets its own description prefix so the failure names the host; all
      // other exceptions pass their message through unchanged.
      logger.error("RaExternalProcess execution failed", unhe);
      return ExternalTaskResult.createResponseForFailure("Internal RA Plug-in Error",
          "Unknown host: " + unhe.getMessage(), taskInputs.getExecutionContext());
    } catch (Exception e) {
      logger.error("RaExternalProcess execution failed", e);
      return ExternalTaskResult.createResponseForFailure("Internal RA Plug-in Error", e.getMessage(),
          taskInputs.getExecutionContext());
    }
  }


  /**
   * Building the entity may already upload a manifest and resolve ids before the run request is
   * posted with the environments/{env}/process_tags/{tag} extension.
   */
  private ExternalTaskResult runNewProcess(ExternalTaskInputs taskInputs) throws Exception {
    HttpEntity processHttpEntity = createRunProcessHttpEntity(taskInputs);

    String extension = getRunProcessExtension(taskInputs);
    JSONObject statusResponse = RaPluginUtils.executePostRequest(taskInputs.getEndPointProperties(),
        "/datamanagement/design", processHttpEntity, extension);
    // If the response has no "state", state is null and the equals call below throws; runProcess
    // turns that into a generic failure.
    String state = (String) statusResponse.get("state");
    String description = (String) statusResponse.get("description");
    // Any state other than "InitFailed" is treated as started, including states that are not
    // checked here.
    if (!state.equals("InitFailed")) {
      String processId = (String) statusResponse.get("id");
      // Stored so the next call polls this job; progress starts at 0.
      taskInputs.getExecutionContext().put("jobId", processId);
      return ExternalTaskResult.createResponseForRunning(state, description + " state: " + state, 0.0f,
          POLLING_INTERVAL, taskInputs.getExecutionContext());
    } else {
      logger.error("Run process failed start new process [" + description + "]");
      return ExternalTaskResult.createResponseForFailure("Failed to Start", description + " state: " + state,
          taskInputs.getExecutionContext());
    }
  }


  private ExternalTaskResult checkExistingJobStatus(ExternalTaskInputs taskInputs, String jobId) throws Exception {
    // Polling reads the job details by job id only; the application id is not needed here.
    String processStatusPath = String.format("/datamanagement/a/jobs/%s/details", jobId);
    JSONObject statusResponse = RaPluginUtils.executeGetRequest(taskInputs.getEndPointProperties(), processStatusPath,
        Collections.emptyMap());
    return createProcessStatusResult(statusResponse, taskInputs);
  }


  /**
   * Maps the polled job state to a task result. The state is lowercased, so "InQueue" and
   * "inqueue" both match. Paused and failed-paused jobs still count as running, with progress
   * averaged by calculateProgress. An unknown state throws IllegalStateException, which runProcess
   * turns into a failure result.
   */
  private ExternalTaskResult createProcessStatusResult(JSONObject statusResponse, ExternalTaskInputs taskInputs) {
    String jobId = taskInputs.getExecutionContext().get("jobId");

    JSONObject jobStateAndRequestsDto = (JSONObject) statusResponse.get("jobStateAndRequestsDto");

    String jobState = (String) jobStateAndRequestsDto.get("jobState");
    String description = "";

    switch (jobState.toLowerCase()) {
      case "running":
      case "failedpaused":
      case "paused":
      case "new":
      case "init":
      case "inqueue":

        return ExternalTaskResult.createResponseForRunning(jobState, "job " + jobId + " is in state " + jobState,
            calculateProgress(statusResponse), POLLING_INTERVAL, taskInputs.getExecutionContext());
      case "finished":
        // The success text is built from the process and tag task properties and then passed with
        // the log path to appendExecutionLogLink.
        description = RaPluginUtils.appendExecutionLogLink(taskInputs,
            "/datamanagement/ra/administration/v5//jobs/%s/logs", jobId,
            processCompleted(taskInputs.getTaskProperties(), jobId));
        return ExternalTaskResult.createResponseForFinished(jobState, description, taskInputs.getExecutionContext());

      // A cancelled job is reported as stopped with progress 0, not as a failure.
      case "cancelled":
        description = RaPluginUtils.appendExecutionLogLink(taskInputs,
            "/datamanagement/ra/administration/v5//jobs/%s/logs", jobId,
            processCancelled(taskInputs.getTaskProperties(), jobId, jobState));
        return ExternalTaskResult.createResponseForStopped(0.0f, jobState, description,
            taskInputs.getExecutionContext());

      case "stopped":
        // A job stopped on the server side is reported as a failure, with no log link.
        return ExternalTaskResult.createResponseForFailure("Failed", "Process was stopped in RA",
            taskInputs.getExecutionContext());

      case "initfailed":
        // The failure text is the first entry from the job info errors, or a fallback text when
        // that lookup fails.
        description = RaPluginUtils.appendExecutionLogLink(taskInputs,
            "/datamanagement/ra/administration/v5//jobs/%s/logs", jobId, getJobInfoError(taskInputs));
        return ExternalTaskResult.createResponseForFailure(jobState, description, taskInputs.getExecutionContext());

      default:
        throw new IllegalStateException("Failed to resolve job status [" + jobState + "]");
    }
  }

  private String processCompleted(Map<String, String> taskProperties, String jobId) {
    // For jobId 42, process "deploy" and tag "v1" this yields "Process [42: deploy - v1] completed
    // succesfully.".
    return String.format("Process [%s: %s - %s] completed succesfully.", jobId, taskProperties.get("process"), taskProperties.get("tag"));
  }

  private String processCancelled(Map<String, String> taskProperties, String jobId, String jobState) {
    return String.format("Process [%s: %s - %s] status: [%s].", jobId,
        taskProperties.get("process"), taskProperties.get("tag"), jobState);
  }

  /**
   * Reads the job info errors for the stored application and job and returns the first entry as
   * text, or an empty string when the list is empty.
   */
  private String getJobInfoError(ExternalTaskInputs externalTaskInputs) {
    String firstError = "";
    try {
      String jobInfoErrorsPath = String.format("/datamanagement/design/applications/%s/active_jobs/%s/job_info_errors",
          getApplication(externalTaskInputs), externalTaskInputs.getExecutionContext().get("jobId"));

      JSONObject statusResponse = RaPluginUtils.executeGetRequest(externalTaskInputs.getEndPointProperties(), jobInfoErrorsPath,
          Collections.emptyMap());

      JSONArray errorList = (JSONArray) statusResponse.get("list");

      if (!errorList.isEmpty()) {
        firstError = errorList.get(0).toString();
      }
      return firstError;
    } catch (Exception e) {
      return "Job fail unknown error";
    }
  }

  /**
   * Averages currentProgress over all job server states; a missing or empty array gives 0. For two
   * states with 50 and "abc", the sum is 50 + 0 and the result is 50 / 2 = 25.
   */
  float calculateProgress(JSONObject statusResponse) {
    JSONArray jobServerStates = (JSONArray) statusResponse.get("jobServerStates");
    if (CollectionUtils.isEmpty(jobServerStates)) {
      return 0.00f;
    } else {
      float sum = 0.00f;
      for (Object jobServerStateObject : jobServerStates) {
        JSONObject jobServerState = (JSONObject) jobServerStateObject;
        sum += getCurrentProgress(jobServerState);
      }
      return sum / jobServerStates.size();
    }
  }

  /**
   * The value goes through toString before parsing, so both JSON numbers such as 75 and strings
   * such as "75.5" are accepted; a missing value counts as 0.
   */
  private float getCurrentProgress(JSONObject jobServerState) {
    float progress = 0.00f;
    Object currentProgress = jobServerState.get("currentProgress");
    try {
      // Parsing happens only when the value is non-null, so the catch below can call toString on
      // it. A failed parse leaves progress at 0.
      progress = (currentProgress != null) ? Float.parseFloat(currentProgress.toString()) : 0.00f;
    } catch (NumberFormatException e) {
      logger.error(String.format("%s is not a float. Ignore for progress calculation", currentProgress.toString()));
    }
    return progress;
  }

  /**
   * Builds the server-type-to-agent-ids map for the run request. Server types ["3","7"], with
   * agents 11 and 12 for type 3 and none for type 7, give {3: ["11","12"]}. Types without agents
   * are left out, and an all-empty result throws.
   */
  private Map<Long, List<String>> getAgents(ExternalTaskInputs taskInputs, List<String> serverTypes)
      throws Exception {
    Map<Long, List<String>> map = new HashMap<>();
    for (String serverType : serverTypes) {
      List<String> agentId = new ArrayList<>();
      // Each server type id must parse as a long, or NumberFormatException ends the run.
      String path = getAgentsExtension(taskInputs, Long.parseLong(serverType));
      String response = getRaResources(taskInputs.getEndPointProperties(), path);
      response = RaPluginUtils.getJsonNode(response, "list").toString();
      List<ResourceIdNameResponse> agents = RaPluginUtils.createListFromJsonString(response,
          ResourceIdNameResponse.class, null);
      agents.forEach(resourceIdNameResponse -> agentId.add(resourceIdNameResponse.getId().toString()));
      if (!agentId.isEmpty()) {
        map.put(Long.parseLong(serverType), agentId);
      }
    }
    if (map.isEmpty()) {
      throw new IllegalArgumentException("No Agent assigned for this process");
    }
    return map;
  }

  /**
   * Both ids come from the context cache or from lookups that write to it.
   */
  private String getRunProcessExtension(ExternalTaskInputs externalTaskInputs) throws Exception {
    return String.format("environments/%s/process_tags/%s", getEnvironment(externalTaskInputs),
        getTag(externalTaskInputs));
  }

  private List<String> getServerTypes(ExternalTaskInputs taskInputs) throws Exception {
    String path = getServerTypesExtension(taskInputs);
    String response = getRaResources(taskInputs.getEndPointProperties(), path);
    // Selects, at any depth, the id of every element whose selected flag is true.
    return JsonPath.read(response, "$..[?(@.selected==true)].id");
  }

  private String getAgentsExtension(ExternalTaskInputs taskInputs, Long serverTypeId) throws Exception {
    String applicationId = getApplication(taskInputs);
    String environmentId = getEnvironment(taskInputs);

    return String.format("/datamanagement/a/shallow_applications/%s/environments/%s/server_types/%s/serversPage", applicationId, environmentId, serverTypeId);
  }

  private String getServerTypesExtension(ExternalTaskInputs taskInputs) throws Exception {
    return String.format("/datamanagement/design/applications/%s/processes/%s/server_type_mapping", getApplication(taskInputs), getTag(taskInputs));
  }

  /**
   * Joins the endpoint url and the path into a URI, which throws URISyntaxException when
   * malformed, and fetches it with the endpoint credentials.
   */
  private String getRaResources(Map<String, String> endPointProperties, String requestPath)
      throws URISyntaxException {
    URI url = UrlUtils.buildUri(endPointProperties.get("url"), requestPath);
    String username = endPointProperties.get("username");
    String password = endPointProperties.get("password");
    return raInvoker.getResources(url, username, password);
  }

  /**
   * Order matters: getManifestFileVersion uploads the manifest and picks its version before the
   * server types and agents are looked up.
   */
  private HttpEntity createRunProcessHttpEntity(ExternalTaskInputs externalTaskInputs)

      throws Exception {
    // Millisecond precision keeps job names from the same process and tag distinct across runs.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss_SSS");

    String runTimeStamp = formatter.format(new Date());
    String manifestFileVersion = this.getManifestFileVersion(externalTaskInputs);
    // For process id 15 and tag id 9 the job name is "15_9_" followed by the timestamp.
    String jobName = this.getProcessId(externalTaskInputs) + "_" + getTag(externalTaskInputs) + "_" + runTimeStamp;
    Map<String, Object> obj = new HashMap<>();
    obj.put("jobName", jobName);
    obj.put("run", true);
    obj.put("manifestFileVersion", manifestFileVersion);
    // Server types and agents are resolved only after the manifest step, so a failed upload stops
    // the run before these lookups.
    List<String> serverTypes = getServerTypes(externalTaskInputs);
    obj.put("serverType2envServerIds", getAgents(externalTaskInputs, serverTypes));
    // The body carries jobName, run=true, manifestFileVersion (empty when no manifest was given)
    // and serverType2envServerIds.
    String jsonText = JSONValue.toJSONString(obj);

    return new StringEntity(jsonText, ContentType.APPLICATION_JSON);
  }

  /**
   * With no "manifest" task property nothing is uploaded and the version is empty. Otherwise it
   * counts the versions before uploading, then asks getLastManifestAvailable for the newest one. A
   * null list is counted as 0.
   */
  private String getManifestFileVersion(ExternalTaskInputs externalTaskInputs) throws Exception {
    String manifest = externalTaskInputs.getTaskProperties().get("manifest");
    String manifestFileVersion = "";
    int availableManifestCount = 0;
    if (!StringUtils.isEmpty(manifest)) {
      List<String> availableManifest = this.getAvailableManifest(externalTaskInputs);

      if (availableManifest != null) {
        availableManifestCount = availableManifest.size();
      }
      this.uploadFile(externalTaskInputs, manifest);
      manifestFileVersion = this.getLastManifestAvailable(externalTaskInputs, availableManifestCount);
    }

    return manifestFileVersion;
  }

  /**
   * Checks that at most one version appeared since the count was taken, then returns the highest.
   * With 4 before, a list of 5 passes and its largest value is returned, while 6 means another
   * upload happened meanwhile and throws. An empty list returns an empty string.
   */
  public String getLastManifestAvailable(ExternalTaskInputs externalTaskInputs, int availableManifestCount)
      throws Exception {
    String manifestFileVersion = "";
    List<String> manifestList = this.getAvailableManifest(externalTaskInputs);
    if (manifestList == null) {
      throw new GenericPluginException("Fail to retrieve list of available manifest versions.");
    }
    if (manifestList.size() > (availableManifestCount + 1)) {
      throw new GenericPluginException(String.format(
          "Could not execute [%s] because other users or processes have executed this specific process concurrently. "
              + "Please check the log of the RA plugin.",
          externalTaskInputs.getTaskProperties().get("process")));
    }
    if (!manifestList.isEmpty()) {
      sortManifestByDate(manifestList);
      manifestFileVersion = manifestList.get(manifestList.size() - 1).toString();
    }
    logger.debug("Manifest file version is [" + manifestFileVersion + "].");

    return manifestFileVersion;
  }

  /**
   * Reads the "list" field of the available manifests response through Jackson into a List;
   * returns null when the response or the field is missing, which callers handle separately.
   */
  public List<String> getAvailableManifest(ExternalTaskInputs externalTaskInputs) throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    String availableManifestPath = String.format("/datamanagement/design/processes/%s/available_manifests", getTag(externalTaskInputs));

    JSONObject statusResponse = RaPluginUtils.executeGetRequest(externalTaskInputs.getEndPointProperties(), availableManifestPath,
        Collections.emptyMap());

    if (statusResponse != null) {
      Object list = statusResponse.get("list");
      if (list == null) {
        return null;
      }
      return mapper.readValue(list.toString(), List.class);
    } else {
      return null;
    }
  }

  /**
   * Sorts in place in ascending numeric order, so the newest version ends up last: ["1700","1699"]
   * becomes ["1699","1700"]. Nulls sort first, and a non-numeric entry throws
   * NumberFormatException.
   */
  public static void sortManifestByDate(List<String> manifestList) {
    manifestList.sort((a, b) -> {
      if (a == null)
        return -1;
      if (b == null)
        return 1;
      Long valA = Long.parseLong(a);
      Long valB = Long.parseLong(b);
      return valA.compareTo(valB);
    });
  }

  /**
   * Posts the manifest text as a multipart XML file named "<process>_<tag>.xml" to the process
   * manifest endpoint. Any status other than 200 throws IllegalArgumentException.
   */
  private void uploadFile(ExternalTaskInputs externalTaskInputs, String manifest) throws Exception {
    String textFileName = externalTaskInputs.getTaskProperties().get("process") + "_"
        + externalTaskInputs.getTaskProperties().get("tag")
        + ".xml";
    MultipartEntityBuilder builder = MultipartEntityBuilder.create();

    String boundary = "----WebKitFormBoundaryAhcnxqPpj2DK7I0M";
    // The same boundary is also written into the content-type header below, so the header and the
    // encoded parts agree.
    builder.setBoundary(boundary);

    builder.addBinaryBody("file", manifest.getBytes(StandardCharsets.UTF_8), ContentType.TEXT_XML, textFileName);
    String url = RaPluginUtils.getItem(externalTaskInputs.getEndPointProperties(), "url");

    HttpPost httpPost = new HttpPost(
        url + String.format("/datamanagement/a/processes/%s/manifest", getTag(externalTaskInputs)));
    httpPost.setHeader("content-type", "multipart/form-data;boundary=" + boundary);
    HttpEntity entity = builder.build();
    httpPost.setEntity(entity);
    // The client context comes from the endpoint properties and carries the security settings for
    // the upload.
    HttpClientContext context = RaPluginUtils.createClientSecurityContext(externalTaskInputs.getEndPointProperties());

    // A fresh client is created per upload and closed in the finally block; a failure on close is
    // only logged, so it never hides the upload result.
    CloseableHttpClient httpClient = HttpClients.createDefault();
    try {
      HttpResponse response = httpClient.execute(httpPost, context);

      if (response.getStatusLine().getStatusCode() != 200) {
        throw new IllegalArgumentException("Failed to upload manifest. Check that your XML reflects the required "
            + "structure for the process and the process-manifests repository is not overloaded for process id "
            + externalTaskInputs.getTaskProperties().get("process"));
      }
    } finally {
      if (httpClient != null) {
        try {
          httpClient.close();
        } catch (Exception e) {
          logger.warn("Error closing http client", e);
        }
      }
    }
  }

  /**
   * Returns the cached application id or finds it by the application task property's name in the
   * applications list. An unknown name throws IllegalArgumentException. The id is written back to
   * the execution context on every call.
   */
  private String getApplication(ExternalTaskInputs externalTaskInputs) throws Exception {
    String id = externalTaskInputs.getExecutionContext().get("application");
    if (id == null) {
      String response = getRaResources(externalTaskInputs.getEndPointProperties(),
          "/datamanagement/a/api/v4/applications");
      id = RaPluginUtils.getJsonElement(response, "name",
          externalTaskInputs.getTaskProperties().get("application"));
      if (id == null) {
        throw new IllegalArgumentException("failed to find application: "
            + externalTaskInputs.getTaskProperties().get("application"));
      }
      id = RaPluginUtils.getJsonNode(id, "id").asText();
    }
    externalTaskInputs.getExecutionContext().put("application", id);
    return id;
  }

  /**
   * Resolves the environment by name within the application, so it may first resolve and cache the
   * application id. The result is cached under "environment".
   */
  private String getEnvironment(ExternalTaskInputs externalTaskInputs) throws Exception {
    String id = externalTaskInputs.getExecutionContext().get("environment");
    if (id == null) {
      String applicationId = getApplication(externalTaskInputs);
      String path = "/datamanagement/a/api/v4/applications/" + applicationId + "/environments";
      String response = getRaResources(externalTaskInputs.getEndPointProperties(), path);
      id = RaPluginUtils.getJsonElement(response, "name",
          externalTaskInputs.getTaskProperties().get("environment"));

      if (id == null) {
        throw new IllegalArgumentException("failed to find environment: "
            + externalTaskInputs.getTaskProperties().get("environment"));
      }
      id = RaPluginUtils.getJsonNode(id, "id").asText();

      externalTaskInputs.getExecutionContext().put("environment", id);
    }
    return id;
  }

  /**
   * Takes the id of the first node matched by getProcessItem and caches it under "processId"; a
   * null id throws.
   */
  private String getProcessId(ExternalTaskInputs externalTaskInputs) throws Exception {
    String id = externalTaskInputs.getExecutionContext().get("processId");
    if (id == null) {
      String processes = getProcessItem(externalTaskInputs).toString();
      id = JsonPath.read(processes, "$.[0].id");
      if (id == null) {
        throw new Exception(
            "failed to find process: " + externalTaskInputs.getTaskProperties().get("process"));
      }
      externalTaskInputs.getExecutionContext().put("processId", id);
    }
    return id;
  }

  private String getTag(ExternalTaskInputs externalTaskInputs) throws Exception {
    String id = externalTaskInputs.getExecutionContext().get("tag");
    // An empty cached value is treated like a missing one and triggers a new lookup.
    if (StringUtils.isEmpty(id)) {
      List<String> response = getProcessItem(externalTaskInputs);
      // Single quotes are backslash-escaped for the JsonPath filter literal, so a tag like rel'1
      // becomes rel\'1.
      String tagName = externalTaskInputs.getTaskProperties().get("tag").replaceAll("'","\\\\'");

      List<String> tag = JsonPath.read(response, "$..[?(@.name=='" + tagName + "')].id");

      // When several tags share the name, the first match wins.
      if (tag.isEmpty() || StringUtils.isEmpty(tag.get(0).toString())) {
        throw new Exception("failed to find tag: " + externalTaskInputs.getTaskProperties().get("tag"));
      }

      id = tag.get(0).toString();
      externalTaskInputs.getExecutionContext().put("tag", id);
    }
    return id;
  }

  /**
   * Returns every node in the published processes tree whose path equals the process task
   * property, escaped like tag names. An empty process name throws before any request. Application
   * and environment ids are resolved, and cached, first.
   */
  public List<String> getProcessItem(ExternalTaskInputs externalTaskInputs) throws Exception {
    if (StringUtils.isEmpty(externalTaskInputs.getTaskProperties().get("process"))) {
      throw new Exception("failed to find process: " + externalTaskInputs.getTaskProperties().get("process"));
    }

    String processName = externalTaskInputs.getTaskProperties().get("process").replaceAll("'", "\\\\'");
    String applicationId = getApplication(externalTaskInputs);
    String environmentId = getEnvironment(externalTaskInputs);

    String path = "/datamanagement/design/applications/" + applicationId + "/environments" +
        "/" + environmentId + "/published_processes_tree";

    String response = getRaResources(externalTaskInputs.getEndPointProperties(), path);
    return JsonPath.read(response, "$..[?(@.path=='" + processName + "')]");
  }
}
