/*
 * Static helpers for calling an RA server over HTTP and working with its JSON. GET and POST calls
 * each open a new client and build a basic-auth context from the url, username and password in the
 * endpoint map. They send the request, reject any status other than 200 and parse the body into a
 * JSONObject. Other helpers use Jackson to turn JSON text into typed lists, single nodes or
 * filtered arrays. setDeploymentChange decides which build data a task result carries. When there
 * is none, it fetches a log download link with a GET call and adds it to the failure message.
 */
package com.ca.cdd.plugins.ra.utils;

import com.ca.cdd.plugins.ra.services.impl.HttpInvokerImpl;
import com.ca.cdd.plugins.shared.utils.JsonUtils;
import com.ca.cdd.plugins.shared.utils.UrlUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.PluginModelApplicationVersionChange;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.naming.CommunicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaPluginUtils {
	private static final Logger log = LoggerFactory.getLogger(RaPluginUtils.class);

	/**
	 * Same as the three-argument form, using Jackson's default property naming.
	 */
	public static <T> List<T> createListFromJsonString(String raJson, Class<T> clazz) throws ParseException, IOException {
		return createListFromJsonString(raJson, clazz, null);
	}

	public static <T> List<T> createListFromJsonString(String raJson, Class<T> clazz, PropertyNamingStrategy propertyNamingStrategy) throws ParseException, IOException {
		ObjectMapper mapper = new ObjectMapper();
		if (propertyNamingStrategy != null)
			mapper.setPropertyNamingStrategy(propertyNamingStrategy);
		// Invalid JSON is rejected before Jackson runs, and the raw text becomes the
		// RuntimeException message.
		if (!JsonUtils.isValid(raJson))
			throw new RuntimeException(raJson);

		// Builds a List type of clazz so Jackson creates clazz objects rather than maps; the text
		// must be a JSON array, e.g. [{...},{...}] gives a two-item list.
		return mapper.readValue(raJson, mapper.getTypeFactory().constructCollectionType(List.class, clazz));
	}

	public static JsonNode getJsonNode(String json, String element) throws IOException{
		ObjectMapper objectMapper = new ObjectMapper();
		JsonNode rootNode = objectMapper.readTree(json);
		// findPath searches the whole tree and returns the first node with that name; when there
		// is none, Jackson returns a missing node, not null.
		return rootNode.findPath(element);
	}
	/**
	 * Returns the first direct child of the root whose field is a text node equal to value, as
	 * JSON text, or null when none matches; numeric or boolean fields never match because
	 * textValue is null for them.
	 */
	public static String getJsonElement(String json, String field, String value) throws IOException{
		ObjectMapper objectMapper = new ObjectMapper();
		JsonNode rootNode = objectMapper.readTree(json);
		for (Iterator<JsonNode> elements = rootNode.elements(); elements.hasNext();) {
			JsonNode node = elements.next();		
			if(node != null && node.get(field) != null && node.get(field).textValue()!= null &&  node.get(field).textValue().equals(value)){
				return node.toString();
			}
		}
		return null;
	}
	
	/**
	 * Unlike getJsonElement, this compares the field's JSON text, so strings must be passed with
	 * their quotes: "\"prod\"" matches {"env":"prod"} but "prod" does not, while numbers match
	 * bare, e.g. "5". Every match is kept, and no match gives "[]".
	 */
	public static String getAllElements(String json, String field, String value) throws IOException{
		ObjectMapper objectMapper = new ObjectMapper();
		JsonNode rootNode = objectMapper.readTree(json);
		JSONArray filtered = new JSONArray();

		for (Iterator<JsonNode> elements = rootNode.elements(); elements.hasNext();) {
			JsonNode node = elements.next();		
			if(node.get(field) != null && node.get(field).toString().equals(value)){
				filtered.add(node);
			}
		} 
		return filtered.toString();		
	}	

	public static JSONObject executePostRequest(Map<String, String> endpointProperties, String requestPath, HttpEntity jsonEntity) throws URISyntaxException, IOException, CommunicationException {
		return executePostRequest(endpointProperties, requestPath, jsonEntity, null);
	}

	/**
	 * Sends a POST to the url from the endpoint map joined with requestPath and extension, and
	 * returns the parsed JSON body. The JSON content type is set only when there is a body, so a
	 * POST without a body carries no Content-type header.
	 */
	public static JSONObject executePostRequest(Map<String, String> endpointProperties, String requestPath, HttpEntity jsonEntity, String extension) throws URISyntaxException, IOException, CommunicationException {
		CloseableHttpClient httpClient = null;
		try {
			httpClient = HttpClients.createDefault();
			HttpClientContext context = createClientSecurityContext(endpointProperties);

			URI uri = UrlUtils.buildUri(endpointProperties.get("url"), requestPath, extension);

			HttpPost httpPost = new HttpPost(uri);
			if (jsonEntity != null) {
				httpPost.setEntity(jsonEntity);
				httpPost.setHeader("Content-type", "application/json");
			}

			return executeHttpRequest(httpClient, httpPost, context);
		}
		finally {
			if (httpClient != null)
				httpClient.close();
		}
	}

	/**
	 * Sends a GET with queryParams added to the URI and returns the parsed JSON body; any status
	 * other than 200 throws CommunicationException.
	 */
	public static JSONObject executeGetRequest(Map<String, String> endpointProperties, String requestPath, Map<String, String> queryParams) throws URISyntaxException, IOException, CommunicationException {
		CloseableHttpClient httpClient = null;
		try {
			httpClient = HttpClients.createDefault();
			HttpClientContext context = createClientSecurityContext(endpointProperties);

			URI uri = UrlUtils.buildUri(endpointProperties.get("url"), requestPath, queryParams);

			HttpGet httpGet = new HttpGet(uri);
			return executeHttpRequest(httpClient, httpGet, context);
		}
		finally {
			if (httpClient != null)
				httpClient.close();
		}
	}

	public static Response executePutRequest(String requestPath, String body, String user, String password) {
		return HttpInvokerImpl.getInstance().executeRESTCall(requestPath, "PUT", body, user, password);
	}

	/**
	 * Builds a per-request basic-auth context. The credentials are scoped to the host from the
	 * trimmed url. The BasicScheme cached for that host makes HttpClient send them on the first
	 * request instead of waiting for a 401 challenge.
	 */
	public static HttpClientContext createClientSecurityContext(Map<String, String> endpointProperties) throws UnknownHostException, MalformedURLException {
		String url = endpointProperties.get("url");
		String username = endpointProperties.get("username");
		String password = endpointProperties.get("password");

		CredentialsProvider credProvider = createCredentialsProvider(username, password, UrlUtils.trimUrl(url));
		HttpClientContext context = HttpClientContext.create();
		context.setCredentialsProvider(credProvider);

		AuthCache authCache = createAuthCache(UrlUtils.trimUrl(url));
		context.setAuthCache(authCache);
		return context;
	}

	/**
	 * The status is checked before the body is read, so an error page is never parsed as a JSON
	 * object.
	 */
	public static JSONObject executeHttpRequest(CloseableHttpClient httpClient, HttpUriRequest httpRequest, HttpClientContext context) throws IOException, CommunicationException {
		log.debug("HTTP Request: [{}].", httpRequest.getRequestLine());

		CloseableHttpResponse httpResponse = httpClient.execute(httpRequest, context);
		validateResponseCodeIsOk(httpResponse);
		JSONObject responseJSONContent = JsonUtils.jsonObjectFromInputStream(httpResponse.getEntity().getContent());
		
		// Close the client
		httpClient.close();
		
		return responseJSONContent;
	}

	public static CredentialsProvider createCredentialsProvider(String username, String password, String url) throws MalformedURLException, UnknownHostException {
		CredentialsProvider credProvider = new BasicCredentialsProvider();
		credProvider.setCredentials(new AuthScope(HttpHost.create(url)), new UsernamePasswordCredentials(username, password));
		
		return credProvider;
	}

	public static AuthCache createAuthCache(String url) throws UnknownHostException, MalformedURLException {
		AuthCache authCache = new BasicAuthCache();
		BasicScheme basicAuth = new BasicScheme();
		authCache.put(HttpHost.create(url), basicAuth);
		
		return authCache;
	}

	/**
	 * Only 200 counts as success; a 201 or 204, for example, also throws, with the status code and
	 * reason phrase in the message.
	 */
	public static void validateResponseCodeIsOk(HttpResponse response) throws CommunicationException {
		int responseStatusCode = response.getStatusLine().getStatusCode();
		if (responseStatusCode != 200) {
			throw new CommunicationException("Failed to communicate with RA server [http status " + responseStatusCode + " " + response.getStatusLine().getReasonPhrase() + "]");
		}
	}

	/**
	 * Throws when the key is absent or maps to null; an empty string is returned as it is.
	 */
	public static String getItem(Map<String, String> map, String name) {
		String item = map.get(name);
		if(item == null) {
			throw new IllegalArgumentException("Missing parameter " + name);
		}
		return item;
	}
	
	/**
	 * A missing key gives false, and only "true" in any letter case gives true, so "yes" or "1"
	 * read as false.
	 */
	public static boolean getProperty(Map<String, String> taskProperties, String key) {
		return Boolean.parseBoolean(taskProperties.get(key));
	}

	/**
	 * Sets build data in this order of preference: the deployment build numbers from the task
	 * inputs, else the build number from the task. If neither is present, the given result is
	 * dropped and a failure result is returned instead. Its message carries a link to the job's
	 * execution logs when one can be fetched.
	 */
	public static ExternalTaskResult setDeploymentChange(ExternalTaskInputs taskInputs, ExternalTaskResult externalTaskResult, String buildNumberFromTask) {
		List<PluginModelApplicationVersionChange> deploymentBuildNumbers = taskInputs.getDeploymentBuildNumbers();
		if (CollectionUtils.isNotEmpty(deploymentBuildNumbers)) {
			log.debug("Setting deployment change {} from application build number.", deploymentBuildNumbers.stream().map(a -> a.getApplication() + ":" + a.getApplicationVersion() + ":" + a.getChange()).collect(Collectors.toList()));
			externalTaskResult.setDeploymentChange(deploymentBuildNumbers);
		}
		else {
			if (StringUtils.isNotBlank(buildNumberFromTask)) {
				log.debug("Setting deployment build number [{}] from task properties.", buildNumberFromTask);
				externalTaskResult.setDeployedBuildNumber(buildNumberFromTask);
			}
			else {
				String errorMsg ="Error - the task is not associated with any build number.";
				log.error(errorMsg);
				// The job id from the execution context fills the %s in the request path; if the
				// lookup fails, the message stays as it is.
				errorMsg = appendExecutionLogLink(taskInputs, "/datamanagement/ra/administration/v5//jobs/%s/logs", taskInputs.getExecutionContext().get("jobId"), errorMsg);
				externalTaskResult = ExternalTaskResult.createResponseForFailure("Failed", errorMsg);
			}
		}
		return externalTaskResult;
	}

	/**
	 * Errors are logged and swallowed, so a failed log lookup never hides the error that caused
	 * it. The result is empty, or null, when the lookup fails or gives no path.
	 */
	private static String downloadLinkToExecutionLogs(ExternalTaskInputs taskInputs, String requestPath, String id) {
		String logFilePath = "";
		try {
			// requestPath is a format string whose %s receives id, and the empty map adds no query
			// parameters.
			JSONObject response = executeGetRequest(taskInputs.getEndPointProperties(), String.format(requestPath, id), Collections.emptyMap());
			if (null != response) {
				// A path that is not a string fails this cast, and the catch below logs it.
				logFilePath = (String) response.get("path");
			}
			if (StringUtils.isBlank(logFilePath)) {
				log.error(String.format("Failed to get execution logs for Id: [%s].", id));
			} else {
				// Joins the endpoint url and the returned path with a slash, so url U and path P
				// give the href U/P, and opens it in a new tab.
				logFilePath = String.format("<a href=\"%s/%s\" target=\"_blank\">Download execution data</a>", taskInputs.getEndPointProperties().get("url"), logFilePath);
				log.debug("Execution Log file path: [{}]", logFilePath);
			}
		} catch (Exception e) {
			log.error(String.format("An error occurred while trying to get get execution logs for Id [%s]. Error is: [%s].", id, e.getMessage()));
		}	
		return logFilePath;
	}

	/**
	 * Adds the link after two HTML line breaks only when one was found; otherwise desc is returned
	 * unchanged, and a failed lookup never throws here.
	 */
	public static String appendExecutionLogLink(ExternalTaskInputs taskInputs, String requestPath, String id, String desc) {
		String executionLogs = downloadLinkToExecutionLogs(taskInputs, requestPath, id);
		if(StringUtils.isNotBlank(executionLogs)) {
			log.debug("Append Execution Log Link to task description: [{}].", executionLogs);
			desc = desc + "<br/><br/>" + executionLogs;
		}
		return desc;
	}
}
