// Stand-in for the shared plugin library's validator of the same name: a property must hold a well-formed
// http or https URL.
package com.ca.cdd.plugins.shared.validators;

import com.ca.cdd.plugins.shared.exceptions.GenericPluginException;

import java.net.URL;

public class URLValidator {
    public static void validateURL(String name, String value) {
        try {
            URL url = new URL(value);
            url.toURI();
            if (!url.getProtocol().startsWith("http") || url.getHost().isEmpty()) {
                throw new IllegalArgumentException();
            }
        }
        catch (Exception e) {
            throw new GenericPluginException(String.format("Invalid URL in %s: [%s]", name, value));
        }
    }
}
