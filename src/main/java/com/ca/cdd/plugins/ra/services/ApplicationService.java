/*
 * Contract for fetching the applications known to an external source, each with its environments,
 * using the endpoint properties carried in the input.
 */
package com.ca.cdd.plugins.ra.services;

import com.ca.rp.plugins.dto.model.ExternalApplicationSourceInput;
import com.ca.rp.plugins.dto.model.ExternalApplicationsResponse;

import java.net.URISyntaxException;

public interface ApplicationService
{
    ExternalApplicationsResponse getApplicationsAndEnvironments(ExternalApplicationSourceInput externalApplicationInput)
            throws URISyntaxException, Exception;
}
