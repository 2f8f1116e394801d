/*
 * Contract for checking whether the endpoint described by a property map can be reached.
 */
package com.ca.cdd.plugins.ra.services;

import com.ca.rp.plugins.dto.model.ConnectivityResult;

import java.util.Map;

public interface ConnectivityService
{
    ConnectivityResult testConnectivity(Map<String, String> endPointProperties);
}
