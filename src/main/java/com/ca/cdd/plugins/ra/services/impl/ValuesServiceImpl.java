/*
 * Answers dynamic-value lookups by calling a remote REST API through the shared Invoker and
 * turning the JSON replies into key/value pairs, filtered by a case-insensitive substring and
 * capped in count. Each public method validates the input, then resolves the parent ids it needs
 * (application, project, environment, template category) from the plugin service context. A
 * context entry's key is used as the id directly; otherwise its value is treated as a name and
 * looked up by fetching the parent list. Processes and tags come from a published processes tree
 * narrowed with JsonPath. Deployment plans and builds yield names only, deduplicated through a
 * HashSet, so their order is unspecified.
 */
package com.ca.cdd.plugins.ra.services.impl;

import com.ca.cdd.plugins.ra.exceptions.ServerException;
import com.ca.cdd.plugins.ra.services.Invoker;
import com.ca.cdd.plugins.ra.services.ValuesService;
import com.ca.cdd.plugins.ra.utils.RaPluginUtils;
import com.ca.cdd.plugins.ra.utils.RaResourceNamingStrategy;
import com.ca.cdd.plugins.shared.exceptions.PluginDependentValueNotFound;
import com.ca.cdd.plugins.shared.utils.PropertyUtils;
import com.ca.cdd.plugins.shared.utils.UrlUtils;
import com.ca.rp.plugins.dto.error.ErrorCode;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;
import com.ca.rp.plugins.dto.model.ResourceIdNameResponse;
import com.ca.rp.plugins.dto.model.SerializablePair;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.jayway.jsonpath.Criteria;
import com.jayway.jsonpath.Filter;
import com.jayway.jsonpath.JsonPath;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;

public class ValuesServiceImpl implements ValuesService {

    /**
     * Every HTTP request in this class goes through this invoker, via getRaResources(Map, String).
     */
    private Invoker raInvoker = HttpInvokerImpl.getInstance();
    /**
     * Read once when the class loads, defaulting to 10; a non-numeric property value makes class
     * initialization fail with NumberFormatException. Only getResourceValuesList uses it, when the
     * caller passes maxResult of zero or less.
     */
    private static final int MAX_ITEMS_IN_RESULT =
            Integer.parseInt(PropertyUtils.getInstance().getProperty("cdd.plugins.max_items_in_dynamic_result", "10"));
    /**
     * JSON field names of a deployment plan entry, handed to RaResourceNamingStrategy so the entry
     * can be read as an id/name resource.
     */
    private static final String DEPLOYMENT_PLAN_RESOURCE_ID = "deploymentPlanId";
    private static final String DEPLOYMENT_PLAN_RESOURCE_NAME = "deploymentPlan";

    @Override
    public DynamicValuesOutput getApplicationsValues(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception {

        // Applications are top-level, so only the endpoint is checked and no context is required.
        validateDynamicValuesInput(dynamicValuesInput, true, false);

        return getDynamicValuesOutput(dynamicValuesInput.getEndPointProperties(), filter, "/datamanagement/a/api/v4/applications", null, maxResult);
    }

    @Override
    public DynamicValuesOutput getProjectValues(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception {

        validateDynamicValuesInput(dynamicValuesInput, true, true);

        // Resolving the application costs an extra request when the context gives only its name.
        String projectsRequestPath = getProjectsRequestPath(dynamicValuesInput);

        return getDynamicValuesOutput(dynamicValuesInput.getEndPointProperties(), filter, projectsRequestPath, null, maxResult);
    }

    @Override
    public DynamicValuesOutput getEnvironmentValues(DynamicValuesInput dynamicValuesInput, String filter, int maxResult, boolean useManifest) throws Exception {

        validateDynamicValuesInput(dynamicValuesInput, true, true);

        // useManifest only changes which context key holds the application.
        String environmentsRequestPath = getEnvironmentsRequestPath(dynamicValuesInput,useManifest);

        return getDynamicValuesOutput(dynamicValuesInput.getEndPointProperties(), filter, environmentsRequestPath, null, maxResult);
    }


    @Override
    public DynamicValuesOutput getProcessValues(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception {

        // getProcess validates the input itself, so there is no separate validation step here.
        String processes = getProcess(dynamicValuesInput);

        // The naming strategy is built with "id" and "path", the same two fields getTagValues uses
        // to pick one process.
        List<ResourceIdNameResponse> resources = RaPluginUtils.createListFromJsonString(processes, ResourceIdNameResponse.class, new RaResourceNamingStrategy("id", "path") ) ;

        // The filter is lower-cased here because getResourceValuesList lower-cases only the names;
        // a null filter throws NullPointerException.
        return getResourceValuesList(resources, filter.toLowerCase(), maxResult);
    }

    @Override
    public DynamicValuesOutput getTagValues(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception {

        String processes = getProcess(dynamicValuesInput);
        // The process id from the context key is preferred; when it is blank, the context value is
        // matched against each process's "path" instead.
        String processID = getItemById(dynamicValuesInput, "process");
        String tags ;

        if (processID != null) {
            tags = RaPluginUtils.getJsonElement(processes, "id", processID);
        }
        else {
            processID = getItemByName(dynamicValuesInput, "process");
            tags = RaPluginUtils.getJsonElement(processes, "path", processID);
        }

        JsonPath.read(tags, "$.nodes[?(@.selected==true)]");
        // The chosen process is narrowed to its "nodes" array, and only the nodes whose "selected"
        // is "true" are kept.
        tags = RaPluginUtils.getJsonNode(tags,"nodes").toString();
        tags = RaPluginUtils.getAllElements(tags, "selected", "true").toString();

        List<ResourceIdNameResponse> resources = RaPluginUtils.createListFromJsonString(tags, ResourceIdNameResponse.class, null) ;

        // Moving "Latest" to index 0 keeps it inside the result cap whatever its original
        // position.
        setLatestFirst(resources);

        return getResourceValuesList(resources, filter.toLowerCase(), maxResult);

    }

    @Override
    public DynamicValuesOutput getTemplateCategoryValues(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception {

        validateDynamicValuesInput(dynamicValuesInput, true, true);

        String categoriesRequestPath = getCategoriesRequestPath(dynamicValuesInput);

        // The final true tells the mapper that the categories reply wraps its items under a "list"
        // node.
        return getDynamicValuesOutput(dynamicValuesInput.getEndPointProperties(), filter, categoriesRequestPath, null, maxResult, true);
    }

    @Override
    public DynamicValuesOutput getDeploymentTemplateValues(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception {

        validateDynamicValuesInput(dynamicValuesInput, true, true);

        String deploymentTemplatesRequestPath = getDeploymentTemplatesRequestPath(dynamicValuesInput);

        return getDynamicValuesOutput(dynamicValuesInput.getEndPointProperties(), filter, deploymentTemplatesRequestPath, null, maxResult, true);
    }

    /**
     * For application id 12 and category id 7 this yields
     * "/datamanagement/a/api/v4/applications/12/categories/7/templates". getCategoriesRequestPath
     * resolves the application a second time, which is a second request when only its name is
     * known.
     */
    private String getDeploymentTemplatesRequestPath(DynamicValuesInput dynamicValuesInput) throws Exception {
        String applicationId = getApplicationId(dynamicValuesInput);
        String categoryId = getTemplateCategoryId(dynamicValuesInput, applicationId);

        return getCategoriesRequestPath(dynamicValuesInput) + "/" + categoryId + "/templates";
    }

    private String getTemplateCategoryId(DynamicValuesInput dynamicValuesInput, String applicationId) throws Exception {
        // isList is true because the categories reply nests its entries under "list".
        String categoryId = getById(dynamicValuesInput,"templateCategory",String.format( "/datamanagement/a/api/v4/applications/%s/categories", applicationId), true );

        if (categoryId == null){
            // A null id means the template category name matched no category of the application.
            throw new RuntimeException("Could not retrieve deployment template values, please check template category name");
        }

        return categoryId;
    }

    private String getApplicationId(DynamicValuesInput dynamicValuesInput) throws Exception {
        String applicationId = getById(dynamicValuesInput,"application", "/datamanagement/a/api/v4/applications"  );

        if (applicationId == null){
            throw new PluginDependentValueNotFound("application name");
        }

        return applicationId;
    }

    @Override
    public DynamicValuesOutput getDeploymentPlanValues(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception{
        validateDynamicValuesInput(dynamicValuesInput,true,true);

        String deploymentPlansRequestPath = getDeploymentPlanRequestPath(dynamicValuesInput);
        // Each deployment plan entry is read with deploymentPlanId as its id and deploymentPlan as
        // its name.
        List<ResourceIdNameResponse> resources = getRaResources(dynamicValuesInput.getEndPointProperties(), deploymentPlansRequestPath, new RaResourceNamingStrategy(
                DEPLOYMENT_PLAN_RESOURCE_ID, DEPLOYMENT_PLAN_RESOURCE_NAME));

        // Several entries can share one plan name, so they are collapsed into a set of names.
        Set<String> deploymentPlanNames= removeDuplication(resources);

        // return only the name of deployment plan
        return buildDynamicValuesOutputNoID(deploymentPlanNames,filter,maxResult);
}

    @Override
    public DynamicValuesOutput getBuildsValues(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception {

        validateDynamicValuesInput(dynamicValuesInput,true,true);
        // Only the context value (the plan name) is used here; the context key is ignored.
        String deploymentPlan = getItemByName(dynamicValuesInput, "deploymentPlan");

        if ( StringUtils.isEmpty(deploymentPlan)) {
            throw new RuntimeException("Deployment Plan must be provided");
        }

        String deploymentPlansRequestPath = getDeploymentPlanRequestPath(dynamicValuesInput);
        // The raw JSON reply is kept unmapped so JsonPath can read the "build" field of each plan
        // entry.
        String response = getRaResources(dynamicValuesInput.getEndPointProperties(), deploymentPlansRequestPath);

        // the plan name is passed as a filter value, not concatenated into the path
        List<String> builds = JsonPath.read(response, "$[?].build",
                Filter.filter(Criteria.where("deploymentPlan").is(deploymentPlan)));

        // Duplicate build names collapse in the set. Unlike getResourceValuesList, this path does
        // not replace a maxResult of zero or less with the default, so such a value gives an empty
        // result.
        return buildDynamicValuesOutputNoID(new HashSet<String>(builds), filter, maxResult);

    }

    /**
     * Keeps names only and drops ids, so plans with the same name yield one entry.
     */
    private Set<String> removeDuplication(List<ResourceIdNameResponse> resources) {
        Set<String>  names = new HashSet<>();
        resources.stream().forEach((resource) -> names.add(resource.getName()));
        return names;
    }

    /**
     * Each pair carries the name as both key and value. Which items survive the cap depends on the
     * set's iteration order, which a HashSet does not define.
     */
    private DynamicValuesOutput buildDynamicValuesOutputNoID(Set<String> response, String filter, int maxResult) {
        List<SerializablePair> pairs = new ArrayList<>();

        if (response != null) {

            Iterator<String> it = response.iterator();
            while (it.hasNext() && (pairs.size() < maxResult)) {
                String item = it.next();
                // Both sides are lower-cased here, so callers may pass the filter in any case.
                if (((item.toLowerCase()).contains(filter.toLowerCase())) ) {
                    pairs.add(new SerializablePair(item,item));
                }
            }
        }

        return new DynamicValuesOutput(pairs, pairs.size());
    }

    /**
     * Defaults isListResult to false, for replies that are a plain JSON array.
     */
    private DynamicValuesOutput getDynamicValuesOutput(Map<String, String> endpointProperties, String filter, String requestPath, PropertyNamingStrategy propertyNamingStrategy, int maxResult) throws Exception {
        return getDynamicValuesOutput(endpointProperties, filter, requestPath, propertyNamingStrategy, maxResult, false);
    }

    private DynamicValuesOutput getDynamicValuesOutput(Map<String, String> endpointProperties, String filter, String requestPath, PropertyNamingStrategy propertyNamingStrategy, int maxResult, boolean isListResult) throws Exception {

        List<ResourceIdNameResponse> resources = getRaResources(endpointProperties, requestPath, propertyNamingStrategy, isListResult);

        return getResourceValuesList(resources, filter.toLowerCase(), maxResult);
    }

    private List<ResourceIdNameResponse> getRaResources(Map<String, String> endpointProperties, String requestPath, PropertyNamingStrategy propertyNamingStrategy) throws Exception {
        return getRaResources(endpointProperties, requestPath, propertyNamingStrategy, false);
    }

    /**
     * With isListResult the reply is an object whose "list" node holds the array; that node is
     * unwrapped before mapping, otherwise the whole object would be mapped.
     */
    private List<ResourceIdNameResponse> getRaResources(Map<String, String> endpointProperties, String requestPath, PropertyNamingStrategy propertyNamingStrategy, boolean isListResult) throws Exception {
        String response = getRaResources(endpointProperties, requestPath);

        if (isListResult) {
            response = RaPluginUtils.getJsonNode(response,"list").toString();
        }

        return RaPluginUtils.createListFromJsonString(response, ResourceIdNameResponse.class, propertyNamingStrategy );
    }


    /**
     * Only checks that the maps are present and non-empty; whether a specific context key exists
     * is checked later by getContext. Failures are thrown as RuntimeException.
     */
    private void validateDynamicValuesInput(DynamicValuesInput dynamicValuesInput, boolean validateEndpoint, boolean validateContext) {

        Map<String, String> endPointProperties = dynamicValuesInput.getEndPointProperties();

        if (validateEndpoint && (endPointProperties == null || endPointProperties.isEmpty())) {
            throw new RuntimeException("endpoint properties must be provided");
        }

        Map<String, SerializablePair> pluginServiceContext = dynamicValuesInput.getPluginServiceContext();

        if (validateContext && (pluginServiceContext == null || pluginServiceContext.isEmpty())) {
            throw new RuntimeException("Plug-in service context must be provided");
        }
    }

    private String getProjectsRequestPath(DynamicValuesInput dynamicValuesInput) throws Exception {
        String applicationId = getApplicationId(dynamicValuesInput);

        return "/datamanagement/a/api/v4/applications/" + applicationId + "/projects";
    }

    private String getCategoriesRequestPath(DynamicValuesInput dynamicValuesInput) throws Exception {
        String applicationId = getApplicationId(dynamicValuesInput);

        return "/datamanagement/a/api/v4/applications/" + applicationId + "/categories";
    }

    /**
     * Defaults isList to false, for parent lists returned as a plain array.
     */
    private String getById (DynamicValuesInput dynamicValuesInput, String item, String path) throws Exception {
        return getById(dynamicValuesInput, item , path , false);
    }

    /**
     * A non-empty key is returned as the id with no request. Otherwise a non-empty value is looked
     * up by name, for example key "" and value "App1" fetches the list at path and returns the id
     * of the entry named exactly "App1", or null if none matches. When both are empty a
     * RuntimeException is thrown.
     */
    private String getById (DynamicValuesInput dynamicValuesInput, String item, String path , boolean isList) throws Exception {


        SerializablePair itemContext = getContext(dynamicValuesInput, item);


        String itemId ;
        if (itemContext.getKey() != null && !StringUtils.isEmpty(itemContext.getKey().toString())) {
            itemId = itemContext.getKey().toString();
        }
        else if (itemContext.getValue() != null && !StringUtils.isEmpty(itemContext.getValue().toString())) {
            itemId = findResourceByName(itemContext.getValue().toString(), dynamicValuesInput.getEndPointProperties(), path, isList);
        }
        else {
            throw new RuntimeException(item+ " must be provided");
        }
        return itemId;
    }

    /**
     * Returns the context key as an id without any lookup, or null when it is blank.
     */
    private String getItemById (DynamicValuesInput dynamicValuesInput, String item) {

        SerializablePair context = getContext(dynamicValuesInput, item);

        String itemId = null;
        if (context.getKey() != null && !(StringUtils.isEmpty(context.getKey().toString()))) {
            itemId = context.getKey().toString();
        }

        return itemId;
    }

    /**
     * Returns the context value as a name, or null when it is blank; no request is made.
     */
    private String getItemByName (DynamicValuesInput dynamicValuesInput, String item) {

        SerializablePair context = getContext(dynamicValuesInput, item);

        String itemName = null;
        if (context.getValue() != null && !(StringUtils.isEmpty(context.getValue().toString()))) {
            itemName = context.getValue().toString();
        }

        return itemName;
    }

    /**
     * A missing context entry is reported as a ServerException with ErrorCode.UNEXPECTED rather
     * than a plain RuntimeException.
     */
    private SerializablePair getContext(DynamicValuesInput dynamicValuesInput, String item) {

        SerializablePair context = dynamicValuesInput.getPluginServiceContext().get(item);

        if (context == null) {
            throw new ServerException(ErrorCode.UNEXPECTED, item +" must be provided within context");
        }
        return context;
    }

    private String getEnvironmentsRequestPath(DynamicValuesInput dynamicValuesInput, boolean useManifest) throws Exception {

        // Manifest-based applications are read from a different context key; both are then
        // resolved against the same applications list.
        String item = useManifest?"manifest_based_application": "application";

        String applicationId = getById(dynamicValuesInput,item, "/datamanagement/a/api/v4/applications");

        if (applicationId == null){
            throw new RuntimeException("Could not retrieve environment values, please check application name");
        }

        return "/datamanagement/a/api/v4/applications/" + applicationId + "/" + "/environments";

    }

    /**
     * Resolves two levels in order: the application first, because the environment lookup path is
     * built from its id.
     */
    private String getProcessRequestPath(DynamicValuesInput dynamicValuesInput) throws Exception {

        String applicationId = getApplicationId(dynamicValuesInput);
        String environmentId = getById(dynamicValuesInput,"environment"
                , "/datamanagement/a/api/v4/applications/" + applicationId + "/" + "/environments");

        if (environmentId == null){
            throw new RuntimeException("Could not retrieve process values, please check environment name");
        }

        return "/datamanagement/design/applications/" + applicationId + "/environments"
                + "/" + environmentId + "/published_processes_tree";

    }

    private String getDeploymentPlanRequestPath(DynamicValuesInput dynamicValuesInput) throws Exception {
        String applicationId = getApplicationId(dynamicValuesInput);
        String projectId = getProjectId(dynamicValuesInput, applicationId);

        if (projectId == null){
            throw new RuntimeException("Could not retrieve deployment plan values, please check project name");
        }

        return "/datamanagement/a/api/v4/applications/" + applicationId + "/projects" + "/" + projectId + "/deployment-plans";

    }

    /**
     * Follows the same key-then-name order as getById, but reports a missing or empty project with
     * project-specific messages.
     */
    private String getProjectId(DynamicValuesInput dynamicValuesInput, String applicationId) throws Exception {
        SerializablePair projectContext = dynamicValuesInput.getPluginServiceContext().get("project");

        if (projectContext == null) {
            throw new ServerException(ErrorCode.UNEXPECTED, "project must be provided within context");
        }

        String projectRequestPath = "/datamanagement/a/api/v4/applications/" + applicationId + "/projects";
        String projectId;

        if (projectContext.getKey() != null && !StringUtils.isEmpty(projectContext.getKey().toString())) {
            projectId = projectContext.getKey().toString();
        }
        else if (projectContext.getValue() != null && !StringUtils.isEmpty(projectContext.getValue().toString())) {
            projectId = findResourceByName(projectContext.getValue().toString(), dynamicValuesInput.getEndPointProperties(), projectRequestPath);
        }
        else {
            throw new RuntimeException("Project must be provided");
        }
        return projectId;
    }


    private String findResourceByName(String inputValue, Map<String, String> endpointProperties, String requestPath) throws Exception {
        return findResourceByName(inputValue, endpointProperties, requestPath, false);
    }

    /**
     * Names are matched exactly and case-sensitively, and the first match wins; the method returns
     * null when no entry matches, leaving each caller to decide how to report that.
     */
    private String findResourceByName(String inputValue, Map<String, String> endpointProperties, String requestPath, boolean isList) throws Exception {

        String resourceId = null;

        List<ResourceIdNameResponse> resources = getRaResources(endpointProperties, requestPath, null, isList);

        for (ResourceIdNameResponse resourceIdNameResponse : resources) {

            if (inputValue.equals(resourceIdNameResponse.getName())) {
                resourceId = resourceIdNameResponse.getId().toString();
                break;
            }
        }
        return resourceId;
    }

    /**
     * The deep scan finds objects of type 'PROCESS' at any depth of the tree. A process is kept
     * only if at least one of its nodes has a "selected" field, and the kept processes are
     * returned as a JSON array string.
     */
    public String  getProcess(DynamicValuesInput dynamicValuesInput) throws Exception {

        validateDynamicValuesInput(dynamicValuesInput,true, true);

        JSONArray array = new JSONArray();
        String processRequestPath = getProcessRequestPath(dynamicValuesInput);

        String response = getRaResources(dynamicValuesInput.getEndPointProperties(), processRequestPath);

        List<Map<String,Object>> processes = JsonPath.read(response, "$..[?(@.type=='PROCESS' )]");

       for (int i=0; i<= processes.size()-1 ; i++) {
           // An empty list means the process has no selectable nodes, so it is dropped.
           List<String >  tags =  JsonPath.read(processes.get(i), "$.nodes[*].selected");

           if (tags != null && !(tags.isEmpty())) {
               array.add(processes.get(i));
           }
        }

       return array.toString();
    }

    /**
     * Swaps the first entry named "Latest" with the one at index 0, so the other entries may
     * change order. For names [A, B, Latest, C] the loop sets found at i = 2 and exits with i = 3,
     * so indexes 0 and 2 swap, giving [Latest, B, A, C]; that is why the swap uses i - 1.
     */
    private void setLatestFirst(List<ResourceIdNameResponse> resourceList) {
        boolean found = false;
        int i;
        for (i = 0; i < resourceList.size() && (!found); i++)
            if ((resourceList.get(i).getName()).equals("Latest"))
                found = true;

        if (found) {
            ResourceIdNameResponse temp = resourceList.get(0);
            resourceList.set(0, resourceList.get(i - 1));
            resourceList.set(i - 1, temp);
        }
    }

    /**
     * The base URL and credentials come from the "url", "username" and "password" endpoint
     * properties, and the reply is returned as a raw string.
     */
    private String getRaResources(Map<String, String> endPointProperties, String requestPath)
            throws URISyntaxException {

        URI url = UrlUtils.buildUri(endPointProperties.get("url"), requestPath);
        String username = endPointProperties.get("username");
        String password = endPointProperties.get("password");

        return raInvoker.getResources(url, username, password);
    }

    /**
     * Expects an already lower-cased filter, because only the names are lower-cased here. For
     * names [Prod, preprod, QA], filter "prod" and maxResult 1, only Prod is returned, since the
     * loop stops once the cap is reached. Null entries are skipped.
     */
    private DynamicValuesOutput getResourceValuesList(List<ResourceIdNameResponse> resourceList, String filter, int maxResult) {

        // Zero or a negative value means no limit was requested, so the configured default is used
        // instead.
        maxResult = (maxResult <=0) ? MAX_ITEMS_IN_RESULT : maxResult;
        List<SerializablePair> resourceOutputList = new ArrayList<>();


        if (resourceList != null) {

            for (int i=0; i < resourceList.size() && (resourceOutputList.size() < maxResult); i++) {

                ResourceIdNameResponse externalResource = resourceList.get(i);

                if (externalResource != null && externalResource.getName().toLowerCase().contains(filter)) {
                    String key = externalResource.getId().toString();
                    String value = externalResource.getName();
                    SerializablePair pair = new SerializablePair(key, value);
                    resourceOutputList.add(pair);
                }
            }
        }

        return new DynamicValuesOutput(resourceOutputList, resourceOutputList.size());
    }
}
