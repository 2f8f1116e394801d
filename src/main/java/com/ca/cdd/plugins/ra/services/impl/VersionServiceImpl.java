/*
 * Asks the server for its product version and compares the major.minor part with 6.4. The version
 * string comes from the productVersion field of a JSON reply, is split at dots, and the first two
 * parts are compared numerically.
 */
package com.ca.cdd.plugins.ra.services.impl;

import com.ca.cdd.plugins.ra.services.VersionService;
import com.ca.cdd.plugins.shared.utils.UrlUtils;
import com.jayway.jsonpath.JsonPath;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionServiceImpl implements VersionService {

    private static final Logger logger = LoggerFactory.getLogger(VersionServiceImpl.class);

    /**
     * Reads productVersion from the reply and logs it at debug level.
     */
    private String getVersion(Map<String,String> endpointProperties) throws URISyntaxException {
        URI uri = UrlUtils.buildUri(endpointProperties.get("url"), "/datamanagement/a//product_version");
        String username = endpointProperties.get("username");
        String password = endpointProperties.get("password");
        String response = HttpInvokerImpl.getInstance().getResources(uri, username, password);
        String productVersion = JsonPath.read(response, "$.productVersion");
        logger.debug("Successfully connected to RA at {} with version {}", endpointProperties.get("url"), productVersion);
        return productVersion;
    }

    @Override
    public boolean lessThan6_4(Map<String,String> endpointProperties) {
        return lessThan(endpointProperties, 6L, 4L);
    }

    /**
     * For "6.3.1" this gives major 6 and minor 3, so 6 == 6 and 3 < 4 and the result is true;
     * "7.0" gives false. When the URI cannot be built, the trace is printed and true is returned;
     * other exceptions propagate to the caller.
     */
    private boolean lessThan(Map<String,String> endpointProperties, long majorVersion, long minorVersion) {
        try {
            RAVersion version = new RAVersion(getVersion(endpointProperties));
            return version.getMajorVersion()<majorVersion || (version.getMajorVersion().longValue()==majorVersion && version.getMinorVersion()<minorVersion);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return true;
    }

    private static class RAVersion {
        private Long majorVersion;
        private Long minorVersion;

        public RAVersion(String version) {

            // String.split takes a regex, so the dot is quoted to split on a literal dot rather
            // than on every character.
            String[] versionParts = version.split(Pattern.quote("."));

            if (versionParts.length>0) {
                majorVersion = Long.valueOf(versionParts[0]);
            }

            if (versionParts.length>1) {
                minorVersion = Long.valueOf(versionParts[1]);
            }
        }

        public Long getMinorVersion() {
            return minorVersion;
        }

        public Long getMajorVersion() {
            return majorVersion;
        }
    }
}
