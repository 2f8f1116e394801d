/*
 * Holds two string constants, one for a result limit and one for a filter, for use as query keys.
 */
package com.ca.cdd.plugins.ra.utils;

public class QueryParametersMapper {
	public static final String MAX_RESULTS = "max_results";
	public static final String FILTER_KEY = "filter";
}
