// Stand-in for the shared plugin library's validator of the same name: required properties must be present
// and not blank.
package com.ca.cdd.plugins.shared.validators;

import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PropertiesValidator {
    public static void validateMissingProperties(Map<String, String> properties, String[] names) {
        for (String name : names) {
            validateMissingProperty(properties, name);
        }
    }

    public static void validateMissingProperty(Map<String, String> properties, String name) {
        if (StringUtils.isBlank(properties.get(name))) {
            throw new PluginMissingInputException(name);
        }
    }
}
