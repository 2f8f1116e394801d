package com.ca.cdd.plugins.ra.services.impl;

import com.ca.cdd.plugins.ra.services.ConnectivityService;
import com.ca.cdd.plugins.ra.services.VersionService;
import com.ca.cdd.plugins.ra.utils.RaValidationUtils;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectivityServiceImpl implements ConnectivityService {

    private static final Logger logger = LoggerFactory.getLogger(ConnectivityServiceImpl.class);
    private VersionService versionService = new VersionServiceImpl();

    /**
     * The endpoint is reachable when its properties are valid and the server answers its product version
     * with these credentials; otherwise the failure carries the reason.
     */
    @Override
    public ConnectivityResult testConnectivity(Map<String, String> endPointProperties) {
        try {
            RaValidationUtils.validateEndpointProperties(endPointProperties);
            versionService.lessThan6_4(endPointProperties);
            return new ConnectivityResult(true, "Connected to " + endPointProperties.get("url"));
        } catch (Exception e) {
            logger.error("Connectivity test failed", e);
            return new ConnectivityResult(false, e.getMessage());
        }
    }
}
