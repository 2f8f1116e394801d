/*
 * Checks endpoint and task property maps before use. A null map throws
 * PluginMissingInputException, and the shared validators do the checks for each key.
 */
package com.ca.cdd.plugins.ra.utils;

import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;
import com.ca.cdd.plugins.shared.validators.PropertiesValidator;
import com.ca.cdd.plugins.shared.validators.URLValidator;

import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class RaValidationUtils {
	public static void validateEndpointProperties(Map<String, String> properties) {
		if (properties == null)
			throw new PluginMissingInputException("endpointProperties");
		PropertiesValidator.validateMissingProperties(properties, new String[]{"username", "password", "url"});
		// Beyond being present, the url must also pass the format check.
		URLValidator.validateURL("url", properties.get("url"));
	}
	
	public static void validateRunDeploymentFromTemplateTask(Map<String, String> properties) {
		if (properties == null)
			throw new PluginMissingInputException("taskProperties");
		PropertiesValidator.validateMissingProperties(properties, new String[]{"application", "environment", "project", "deploymentPlan", "build", "templateCategory", "deploymentTemplate"});
	}
	
	/**
	 * Unlike the template check, this rejects an empty map as well as null.
	 */
	public static void validateRunNewDeployment(Map<String, String> properties) {
		if (MapUtils.isEmpty(properties))
			throw new PluginMissingInputException("taskProperties");
		PropertiesValidator.validateMissingProperty(properties, "application");
		PropertiesValidator.validateMissingProperty(properties, "environment");
		PropertiesValidator.validateMissingProperty(properties, "project");
		PropertiesValidator.validateMissingProperty(properties, "build");
		validateDeploymentPlanProperties(properties);
	}

	/**
	 * When createDeploymentPlan is "true" in any case, templateCategory and deploymentTemplate are
	 * required; any other value, or none, requires deploymentPlan instead.
	 */
	private static void validateDeploymentPlanProperties(Map<String, String> properties) {
		if (RaPluginUtils.getProperty(properties, "createDeploymentPlan")) {
			PropertiesValidator.validateMissingProperty(properties, "templateCategory");
			PropertiesValidator.validateMissingProperty(properties, "deploymentTemplate");
		} else {
			PropertiesValidator.validateMissingProperty(properties, "deploymentPlan");
		}
	}
	
}
