/*
 * Stand-in for the release-automation (RA) server that the plug-in drives. It is not the real server and
 * commands no machines: it keeps applications, plans, releases and process jobs in memory, loaded from a JSON
 * model file (stubs/ra-model.json is a sample), and answers each REST call of shared/ra-api.md from that model
 * and from the request. Releases move one stage on at each status poll; process jobs move on at each poll.
 * Start by hand: RaServerStub <port> [model.json] (see the README); the tests start it in-process.
 */
package com.ca.cdd.plugins.ra.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class RaServerStub {

    private static final List<String> STAGES = Arrays.asList("Distribution", "Pre-Deployment", "Deployment", "Post-Deployment");
    private static final String API = "/datamanagement/a/api/v4";

    private final JSONObject model;
    private final HttpServer server;
    private final Map<String, Release> releases = new HashMap<>();
    private final Map<String, Job> jobs = new HashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);

    private static class Release {
        String id;
        String name;
        String environment;
        JSONObject plan;
        int stage = -1;
        boolean withErrors;
        String status = "Active";
    }

    private static class Job {
        String id;
        String applicationId;
        int agents;
        int polls;
        String state;
        JSONArray errors = new JSONArray();
    }

    public RaServerStub(int port, String modelFile) throws IOException, ParseException {
        try (Reader reader = Files.newBufferedReader(Paths.get(modelFile), StandardCharsets.UTF_8)) {
            model = (JSONObject) new JSONParser().parse(reader);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        RaServerStub stub = new RaServerStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/ra-model.json");
        System.out.println("RA stand-in listening on http://localhost:" + stub.getPort() + " (user " + stub.model.get("user") + ")");
        Thread.currentThread().join();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            // Only the one user and password named in the model are accepted, compared as the
            // exact Basic header, unlike the RA server, which checks the request against its own
            // user accounts.
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                (model.get("user") + ":" + model.get("password")).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                answer = failure("Wrong user or password");
            } else {
                Request request = new Request(exchange);
                answer = route(request);
                if (answer == null) {
                    status = 404;
                    answer = failure("Not found: " + request.method + " " + request.path);
                } else if (answer instanceof Integer) {
                    status = (Integer) answer;
                    answer = failure(request.failure);
                }
            }
        } catch (Exception e) {
            status = 500;
            answer = failure(String.valueOf(e));
        }
        byte[] bytes = JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One request: its method, its path with every run of slashes read as one, its query and its body. */
    private static class Request {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final String body;
        String[] groups;
        String failure;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }

        /** True when the request has this method and its path matches; the captured ids land in groups. */
        boolean is(String method, String pathPattern) {
            Matcher matcher = Pattern.compile(pathPattern.replace("{}", "([^/]+)")).matcher(path);
            if (!this.method.equals(method) || !matcher.matches()) {
                return false;
            }
            groups = new String[matcher.groupCount()];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = matcher.group(i + 1);
            }
            return true;
        }

        JSONObject json() throws ParseException {
            return (JSONObject) new JSONParser().parse(body);
        }

        Integer fail(int status, String description) {
            failure = description;
            return status;
        }
    }

    /** The answer to a request: a JSON value, an Integer status for an error, or null for an unknown path. */
    private Object route(Request r) throws ParseException {
        if (r.is("GET", "/datamanagement/a/product_version")) {
            return object("productVersion", model.get("productVersion"));
        }
        if (r.is("GET", API + "/applications")) {
            if (r.query.containsKey("name")) {
                JSONObject application = find(applications(), "name", r.query.get("name"));
                return application == null ? new JSONObject() : idName(application, "id", "name");
            }
            // Servers before 6.4 know no embed parameter.
            boolean below6_4 = ((String) model.get("productVersion")).matches("([0-5]|6\\.[0-3])(\\..*)?");
            JSONArray answer = new JSONArray();
            for (Object application : applications()) {
                JSONObject entry = idName((JSONObject) application, "id", "name");
                if ("environments".equals(r.query.get("embed")) && !below6_4) {
                    entry.put("environments", ((JSONObject) application).get("environments"));
                }
                answer.add(entry);
            }
            return answer;
        }
        if (r.is("GET", API + "/applications/{}/environments")) {
            JSONObject application = find(applications(), "id", r.groups[0]);
            return application == null ? null : application.get("environments");
        }
        if (r.is("GET", API + "/applications/{}/projects")) {
            JSONObject application = find(applications(), "id", r.groups[0]);
            if (application == null) {
                return null;
            }
            JSONArray answer = new JSONArray();
            for (Object project : list(application, "projects")) {
                answer.add(idName((JSONObject) project, "id", "name"));
            }
            if (r.query.containsKey("name")) {
                JSONObject project = find(answer, "name", r.query.get("name"));
                return project == null ? new JSONObject() : project;
            }
            return answer;
        }
        if (r.is("GET", API + "/applications/{}/projects/{}/deployment-plans")) {
            JSONObject project = find(list(find(applications(), "id", r.groups[0]), "projects"), "id", r.groups[1]);
            if (project == null) {
                return null;
            }
            if (r.query.containsKey("name")) {
                JSONObject plan = find(list(project, "deploymentPlans"), "deploymentPlan", r.query.get("name"));
                if (plan == null) {
                    return failure("No deployment plan named " + r.query.get("name") + " in project " + project.get("name"));
                }
                JSONObject answer = idName(plan, "deploymentPlanId", "deploymentPlan");
                answer.put("result", true);
                return answer;
            }
            JSONArray answer = new JSONArray();
            for (Object plan : list(project, "deploymentPlans")) {
                JSONObject entry = idName((JSONObject) plan, "deploymentPlanId", "deploymentPlan");
                entry.put("build", ((JSONObject) plan).get("build"));
                answer.add(entry);
            }
            return answer;
        }
        if (r.is("GET", API + "/applications/{}/categories")) {
            JSONObject application = find(applications(), "id", r.groups[0]);
            if (application == null) {
                return null;
            }
            JSONArray answer = new JSONArray();
            for (Object category : list(application, "categories")) {
                answer.add(idName((JSONObject) category, "id", "name"));
            }
            return object("list", answer);
        }
        if (r.is("GET", API + "/applications/{}/categories/{}/templates")) {
            JSONObject category = find(list(find(applications(), "id", r.groups[0]), "categories"), "id", r.groups[1]);
            return category == null ? null : object("list", category.get("templates"));
        }
        if (r.is("GET", "/datamanagement/design/applications/{}/environments/{}/published_processes_tree")) {
            JSONObject application = find(applications(), "id", r.groups[0]);
            if (application == null || find(list(application, "environments"), "id", r.groups[1]) == null) {
                return null;
            }
            return application.get("processes");
        }
        if (r.is("GET", "/datamanagement/design/applications/{}/processes/{}/server_type_mapping")) {
            JSONObject application = find(applications(), "id", r.groups[0]);
            if (application == null || findTag(r.groups[1]) == null) {
                return null;
            }
            JSONArray serverTypes = new JSONArray();
            for (Object serverType : list(application, "serverTypes")) {
                JSONObject entry = idName((JSONObject) serverType, "id", "name");
                entry.put("selected", ((JSONObject) serverType).get("selected"));
                serverTypes.add(entry);
            }
            JSONObject answer = object("processTagId", r.groups[1]);
            answer.put("serverTypes", serverTypes);
            return answer;
        }
        if (r.is("GET", "/datamanagement/a/shallow_applications/{}/environments/{}/server_types/{}/serversPage")) {
            JSONObject application = find(applications(), "id", r.groups[0]);
            JSONObject serverType = find(list(application, "serverTypes"), "id", r.groups[2]);
            if (serverType == null || find(list(application, "environments"), "id", r.groups[1]) == null) {
                return null;
            }
            return object("list", serverType.get("agents"));
        }
        if (r.is("GET", "/datamanagement/design/processes/{}/available_manifests")) {
            JSONObject tag = findTag(r.groups[0]);
            return tag == null ? null : object("list", manifests(tag));
        }
        if (r.is("POST", "/datamanagement/a/processes/{}/manifest")) {
            JSONObject tag = findTag(r.groups[0]);
            if (tag == null) {
                return null;
            }
            // The upload is checked only for a part named file: its content is neither read nor
            // kept, and only the next version number is recorded, whereas the RA server stores the
            // uploaded manifest.
            if (!r.body.contains("name=\"file\"")) {
                return r.fail(400, "The manifest must come in a part named file");
            }
            long last = 0;
            for (Object version : manifests(tag)) {
                last = Math.max(last, Long.parseLong((String) version));
            }
            manifests(tag).add(String.valueOf(last + 1));
            return object("version", String.valueOf(last + 1));
        }
        if (r.is("POST", "/datamanagement/design/environments/{}/process_tags/{}")) {
            return startJob(r.groups[0], r.groups[1], r.json());
        }
        if (r.is("GET", "/datamanagement/a/jobs/{}/details")) {
            Job job = jobs.get(r.groups[0]);
            return job == null ? null : pollJob(job);
        }
        if (r.is("GET", "/datamanagement/design/applications/{}/active_jobs/{}/job_info_errors")) {
            Job job = jobs.get(r.groups[1]);
            return job == null || !job.applicationId.equals(r.groups[0]) ? null : object("list", job.errors);
        }
        if (r.is("PUT", "/datamanagement/a/applications/{}/active_jobs/{}/stop")) {
            Job job = jobs.get(r.groups[1]);
            if (job == null || !job.applicationId.equals(r.groups[0])) {
                return null;
            }
            if (!"Running".equals(job.state)) {
                return r.fail(400, "Job " + job.id + " is " + job.state + ", not running");
            }
            job.state = "Cancelled";
            return object("state", job.state);
        }
        if (r.is("GET", "/datamanagement/ra/administration/v5/jobs/{}/logs")) {
            // No archive is written at the returned path, which the stub only builds from the id,
            // while the RA server gathers the actual logs it points to.
            return jobs.containsKey(r.groups[0]) ? object("path", "logs/jobs/" + r.groups[0] + ".zip") : null;
        }
        if (r.is("GET", "/datamanagement/ra/administration/v5/deployment/{}/logs")) {
            return releases.containsKey(r.groups[0]) ? object("path", "logs/releases/" + r.groups[0] + ".zip") : null;
        }
        if (r.is("GET", API + "/release-status/{}")) {
            Release release = releases.get(r.groups[0]);
            return release == null ? failure("No release with id " + r.groups[0]) : pollRelease(release);
        }
        if (r.is("GET", API + "/deployment-state/{}")) {
            Release release = releases.get(r.groups[0]);
            return release == null ? null : deploymentState(release);
        }
        if (r.method.equals("POST") && r.path.startsWith(API + "/")) {
            return deploymentCall(r, r.path.substring(API.length() + 1), r.json());
        }
        return null;
    }

    private Object deploymentCall(Request r, String call, JSONObject body) {
        JSONObject application = find(applications(), "name", (String) body.get("application"));
        JSONObject project = find(list(application, "projects"), "name", (String) body.get("project"));
        JSONObject plan = findPlan(project, (String) body.get("deploymentPlan"), (String) body.get("build"));
        String planName = body.get("deploymentPlan") + " (build " + body.get("build") + ")";
        switch (call) {
            case "run-deployments": {
                if (plan == null) {
                    return failure("Project " + body.get("project") + " has no deployment plan " + planName);
                }
                return startRelease(application, plan, (String) body.get("deployment"), (String) ((List) body.get("environments")).get(0));
            }
            case "create-deployment-plan": {
                if (plan != null) {
                    return failure("Deployment plan " + planName + " already exists");
                }
                plan = createPlan(application, project, body);
                if (plan == null) {
                    return failure("Could not create deployment plan " + planName + ": unknown application, project, category or template");
                }
                JSONObject answer = success("Deployment plan " + planName + " created");
                answer.put("deploymentPlanId", plan.get("deploymentPlanId"));
                return answer;
            }
            case "run-deployment-plan": {
                String created = "";
                if (plan == null) {
                    plan = createPlan(application, project, body);
                    created = " created from template " + body.get("deploymentTemplate") + " and";
                    if (plan == null) {
                        return failure("Could not create deployment plan " + planName + ": unknown application, project, category or template");
                    }
                }
                JSONArray results = new JSONArray();
                for (Object environment : (List) body.get("environments")) {
                    JSONObject started = startRelease(application, plan, (String) body.get("deployment"), (String) environment);
                    started.put("envName", environment);
                    results.add(started);
                }
                JSONObject answer = success("Deployment plan " + planName + created + " run");
                answer.put("deploymentResults", results);
                return answer;
            }
            case "assign-new-artifact-package-to-deployment-plan": {
                JSONObject target = find(applications(), "id", (String) body.get("applicationId"));
                for (Object candidate : list(target, "projects")) {
                    plan = find(list((JSONObject) candidate, "deploymentPlans"), "deploymentPlanId", (String) body.get("deploymentPlanId"));
                    if (plan != null) {
                        break;
                    }
                }
                String xml = (String) body.get("xml");
                if (plan == null || xml == null || xml.trim().isEmpty()) {
                    return failure("No deployment plan " + body.get("deploymentPlanId") + " in application " + body.get("applicationId") + ", or no package");
                }
                plan.put("artifactPackage", xml);
                return success("Artifact package assigned to deployment plan " + plan.get("deploymentPlan"));
            }
            case "load-manifest": {
                if (plan == null) {
                    return r.fail(400, "Project " + body.get("project") + " has no deployment plan " + planName);
                }
                plan.put("manifest", body.get("manifest"));
                return success("Manifest loaded into deployment plan " + planName);
            }
            case "stop-release": {
                Release release = releases.get((String) body.get("releaseId"));
                if (release == null || !"Active".equals(release.status)) {
                    return failure("No active release with id " + body.get("releaseId"));
                }
                release.status = "Canceled";
                return success("Release " + release.name + " canceled");
            }
            default:
                return null;
        }
    }

    private JSONObject createPlan(JSONObject application, JSONObject project, JSONObject body) {
        JSONObject category = find(list(application, "categories"), "name", (String) body.get("templateCategory"));
        if (project == null || find(list(category, "templates"), "name", (String) body.get("deploymentTemplate")) == null) {
            return null;
        }
        JSONObject plan = object("deploymentPlanId", String.valueOf(ids.incrementAndGet()));
        plan.put("deploymentPlan", body.get("deploymentPlan"));
        plan.put("build", body.get("build"));
        plan.put("template", body.get("deploymentTemplate"));
        list(project, "deploymentPlans").add(plan);
        return plan;
    }

    private JSONObject startRelease(JSONObject application, JSONObject plan, String name, String environment) {
        if (find(list(application, "environments"), "name", environment) == null) {
            return failure("Application " + application.get("name") + " has no environment " + environment);
        }
        Release release = new Release();
        release.id = String.valueOf(ids.incrementAndGet());
        release.name = name;
        release.environment = environment;
        release.plan = plan;
        releases.put(release.id, release);
        JSONObject answer = success("Release " + name + " of plan " + plan.get("deploymentPlan") + " started on " + environment);
        answer.put("id", release.id);
        return answer;
    }

    /** Each poll moves the release one stage on, then to Succeeded; a failing stage runs with errors, then Failed. */
    private JSONObject pollRelease(Release release) {
        if ("Active".equals(release.status)) {
            if (release.withErrors) {
                release.status = "Failed";
            } else if (++release.stage == STAGES.size()) {
                release.status = "Succeeded";
                release.stage--;
            } else {
                // A stage fails here only when the plan in the model names it under failAtStage,
                // whereas on the RA server failures come from the deployment steps it runs.
                release.withErrors = STAGES.get(release.stage).equals(release.plan.get("failAtStage"));
            }
        }
        String stage = release.stage < 0 ? null : STAGES.get(release.stage);
        JSONObject answer = success("Release " + release.name + " on " + release.environment + " is " + release.status
                                    + (stage == null ? "" : " at stage " + stage));
        answer.put("stage", stage);
        boolean active = "Active".equals(release.status);
        answer.put("stageState", active ? (release.withErrors ? "Running-With-Errors" : "Running")
                                        : ("Succeeded".equals(release.status) ? "Done" : release.status));
        answer.put("releaseStatus", release.status);
        return answer;
    }

    private JSONObject deploymentState(Release release) {
        JSONArray stages = new JSONArray();
        for (int i = 0; i <= release.stage; i++) {
            String state = i < release.stage ? "Done"
                           : release.withErrors ? "Failed-paused" : "Active".equals(release.status) ? "Running" : "Done";
            JSONObject stage = object("name", STAGES.get(i));
            stage.put("steps", new JSONArray());
            ((JSONArray) stage.get("steps")).add(object("state", state));
            stages.add(stage);
        }
        JSONArray errors = new JSONArray();
        if (release.withErrors) {
            errors.add("A step of stage " + STAGES.get(release.stage) + " failed on " + release.environment);
        }
        JSONObject answer = object("description", "Release " + release.name + " is " + release.status);
        answer.put("deploymentStages", stages);
        answer.put("deploymentErrors", errors);
        return answer;
    }

    private Object startJob(String environmentId, String tagId, JSONObject body) {
        JSONObject tag = findTag(tagId);
        Job job = new Job();
        for (Object application : applications()) {
            if (find(list((JSONObject) application, "environments"), "id", environmentId) != null) {
                job.applicationId = (String) ((JSONObject) application).get("id");
            }
        }
        if (tag == null || job.applicationId == null) {
            return null;
        }
        job.id = String.valueOf(ids.incrementAndGet());
        for (Object agents : ((Map) body.get("serverType2envServerIds")).values()) {
            job.agents += ((List) agents).size();
        }
        String manifest = (String) body.get("manifestFileVersion");
        job.state = "Running";
        // A job fails to initialize here only through the tag's fail flag in the model or an
        // unknown manifest version, and no agent is contacted, unlike the RA server, which runs
        // the process on the chosen agents.
        if (Boolean.TRUE.equals(tag.get("fail"))) {
            job.state = "InitFailed";
            job.errors.add("Tag " + tag.get("name") + " could not be initialized on its agents");
        } else if (manifest != null && !manifest.isEmpty() && !manifests(tag).contains(manifest)) {
            job.state = "InitFailed";
            job.errors.add("No manifest version " + manifest + " for tag " + tag.get("name"));
        }
        jobs.put(job.id, job);
        JSONObject answer = object("id", job.id);
        answer.put("state", job.state);
        answer.put("description", "Job " + body.get("jobName") + " on " + job.agents + " agents, manifest version [" + manifest + "]");
        return answer;
    }

    /** A running job is half done on every agent at its first poll, and finished at its second. */
    private JSONObject pollJob(Job job) {
        if ("Running".equals(job.state) && ++job.polls >= 2) {
            job.state = "Finished";
        }
        JSONArray serverStates = new JSONArray();
        for (int i = 0; i < job.agents; i++) {
            serverStates.add(object("currentProgress", "Finished".equals(job.state) ? 100 : 50 * job.polls));
        }
        JSONObject answer = object("jobStateAndRequestsDto", object("jobState", job.state));
        answer.put("jobServerStates", serverStates);
        return answer;
    }

    private JSONArray applications() {
        return (JSONArray) model.get("applications");
    }

    private static JSONArray list(JSONObject parent, String key) {
        return parent == null || parent.get(key) == null ? new JSONArray() : (JSONArray) parent.get(key);
    }

    private static JSONArray manifests(JSONObject tag) {
        if (tag.get("manifests") == null) {
            tag.put("manifests", new JSONArray());
        }
        return (JSONArray) tag.get("manifests");
    }

    private static JSONObject find(JSONArray entries, String key, String value) {
        for (Object entry : entries) {
            if (value != null && value.equals(((JSONObject) entry).get(key))) {
                return (JSONObject) entry;
            }
        }
        return null;
    }

    private static JSONObject findPlan(JSONObject project, String name, String build) {
        for (Object plan : list(project, "deploymentPlans")) {
            if (((JSONObject) plan).get("deploymentPlan").equals(name) && ((JSONObject) plan).get("build").equals(build)) {
                return (JSONObject) plan;
            }
        }
        return null;
    }

    private JSONObject findTag(String tagId) {
        for (Object application : applications()) {
            JSONObject tag = findTagIn(((JSONObject) application).get("processes"), tagId);
            if (tag != null) {
                return tag;
            }
        }
        return null;
    }

    /** Tags are the nodes of a PROCESS node, at any depth of the tree. */
    private static JSONObject findTagIn(Object node, String tagId) {
        JSONObject tree = (JSONObject) node;
        if (tree == null) {
            return null;
        }
        if ("PROCESS".equals(tree.get("type"))) {
            return find(list(tree, "nodes"), "id", tagId);
        }
        for (Object child : list(tree, "nodes")) {
            JSONObject tag = findTagIn(child, tagId);
            if (tag != null) {
                return tag;
            }
        }
        return null;
    }

    private static JSONObject idName(JSONObject source, String idKey, String nameKey) {
        JSONObject entry = object(idKey, source.get(idKey));
        entry.put(nameKey, source.get(nameKey));
        return entry;
    }

    private static JSONObject object(String key, Object value) {
        JSONObject object = new JSONObject();
        object.put(key, value);
        return object;
    }

    private static JSONObject success(String description) {
        JSONObject answer = object("result", true);
        answer.put("description", description);
        return answer;
    }

    private static JSONObject failure(String description) {
        JSONObject answer = object("result", false);
        answer.put("description", description);
        return answer;
    }
}
