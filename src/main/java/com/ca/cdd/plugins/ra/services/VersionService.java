/*
 * Contract for the lessThan6_4 check, made against an endpoint property map.
 */
package com.ca.cdd.plugins.ra.services;

import java.util.Map;

public interface VersionService
{
    boolean lessThan6_4(Map<String, String> endPointProperties);
}
