/*
 * Collects applications and their environments from a release server's v4 data management API.
 * getApplicationsAndEnvironments asks the version service which path to take. When lessThan6_4 is
 * false, it requests the applications with embed=environments in a single call. Otherwise it
 * fetches the application list, then calls fetchEnvironmentsIntoApplications to request each
 * application's environments separately. Both paths go through getRaInvokerResource, which builds
 * the URI from the url property and sends the username and password properties.
 */
package com.ca.cdd.plugins.ra.services.impl;

import com.ca.cdd.plugins.ra.services.ApplicationService;
import com.ca.cdd.plugins.ra.services.Invoker;
import com.ca.cdd.plugins.ra.services.VersionService;
import com.ca.cdd.plugins.ra.utils.RaPluginUtils;
import com.ca.cdd.plugins.shared.utils.UrlUtils;
import com.ca.rp.plugins.dto.model.ExternalApplication;
import com.ca.rp.plugins.dto.model.ExternalApplicationSourceInput;
import com.ca.rp.plugins.dto.model.ExternalApplicationsResponse;
import com.ca.rp.plugins.dto.model.ExternalEnvironment;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaApplicationServiceImpl implements ApplicationService {

    private static final Logger logger = LoggerFactory.getLogger(RaApplicationServiceImpl.class);
    /**
     * Each service instance gets its own invoker, and so its own HTTP client.
     */
    private Invoker raInvoker = HttpInvokerImpl.getInstance();
    private VersionService versionService = new VersionServiceImpl();

    /**
     * Makes one request per application. A failure for one application is logged and skipped
     * without setting its environments, so the remaining applications still load.
     */
    private void fetchEnvironmentsIntoApplications(List<ExternalApplication> externalApplications,
            Map<String, String> endPointProperties) {

        for (ExternalApplication externalApplication : externalApplications) {
            try {
                String response = getRaInvokerResource(endPointProperties,
                        "/datamanagement/a/api/v4/applications/" + externalApplication.getId() + "/environments",
                        Collections.emptyMap());

                List<ExternalEnvironment> externalEnvironments = RaPluginUtils.createListFromJsonString(response,
                        ExternalEnvironment.class);

                externalApplication.setEnvironments(externalEnvironments);

            } catch (URISyntaxException | ParseException | IOException | RuntimeException e) {
                String msg = String.format("Failed getting environments for application %s at url %s",
                                           externalApplication.getName(),
                                           endPointProperties.get("url"));
                logger.error(msg, e);
            }
        }
    }

    @Override public ExternalApplicationsResponse getApplicationsAndEnvironments(
            ExternalApplicationSourceInput externalApplicationInput) throws Exception {

        Map<String, String> endPointProperties = externalApplicationInput.getEndPointProperties();
        // For example, lessThan6_4 returning false makes getAllInOneCall true, so a single request
        // with embed=environments fills every application.
        boolean getAllInOneCall = versionService.lessThan6_4(endPointProperties) == false;

        Map<String, String> urlParams = new HashMap<>();

        if (getAllInOneCall) {
            urlParams.put("embed", "environments");
        }

        String response = getRaInvokerResource(endPointProperties,
                                               "/datamanagement/a/api/v4/applications",
                                               urlParams);

        List<ExternalApplication> externalApplications = RaPluginUtils.createListFromJsonString(response,
                                                                                                ExternalApplication.class);

        // The older path costs one request per application on top of the list call: 10
        // applications mean 11 calls in total.
        if (getAllInOneCall == false) {
            fetchEnvironmentsIntoApplications(externalApplications, endPointProperties);
        }

        ExternalApplicationsResponse externalApplicationsResponse = new ExternalApplicationsResponse();

        externalApplicationsResponse.setApplications(externalApplications);

        return externalApplicationsResponse;
    }

    /**
     * URI-building and request failures propagate to the caller. The url, username and password
     * values are read from the property map by those exact keys.
     */
    private String getRaInvokerResource(Map<String, String> endPointProperties, String resourceUrl,
            Map<String, String> urlParams)
            throws URISyntaxException {

        URI uri = UrlUtils.buildUri(endPointProperties.get("url"), resourceUrl, urlParams);
        String user = endPointProperties.get("username");
        String password = endPointProperties.get("password");
        return raInvoker.getResources(uri, user, password);
    }
}
