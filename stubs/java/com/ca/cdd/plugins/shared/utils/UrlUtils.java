// Stand-in for the shared plugin library's utility of the same name: request URIs on an endpoint's url.
package com.ca.cdd.plugins.shared.utils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;

public class UrlUtils {
    public static URI buildUri(String url, String path) throws URISyntaxException {
        return buildUri(url, path, Collections.emptyMap());
    }

    public static URI buildUri(String url, String path, Map<String, String> queryParams) throws URISyntaxException {
        URIBuilder builder = new URIBuilder(StringUtils.removeEnd(url, "/") + path);
        queryParams.forEach(builder::addParameter);
        return builder.build();
    }

    /**
     * The extension, when there is one, is a further path below path.
     */
    public static URI buildUri(String url, String path, String extension) throws URISyntaxException {
        return buildUri(url, extension == null ? path : path + "/" + extension);
    }

    /**
     * Keeps the scheme, host and port: "http://ra:8080/datamanagement" gives "http://ra:8080".
     */
    public static String trimUrl(String url) throws MalformedURLException {
        URL parsed = new URL(url);
        return parsed.getProtocol() + "://" + parsed.getHost() + (parsed.getPort() == -1 ? "" : ":" + parsed.getPort());
    }
}
