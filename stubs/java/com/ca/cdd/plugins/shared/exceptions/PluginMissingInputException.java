// Stand-in for the shared plugin library's exception of the same name: a required input is missing.
package com.ca.cdd.plugins.shared.exceptions;

public class PluginMissingInputException extends GenericPluginException {
    public PluginMissingInputException(String inputName) {
        super("Missing required input: " + inputName);
    }
}
