// Stand-in for the shared plugin library's exception of the same name: a value that a lookup depends on
// could not be resolved.
package com.ca.cdd.plugins.shared.exceptions;

public class PluginDependentValueNotFound extends GenericPluginException {
    public PluginDependentValueNotFound(String valueName) {
        super("Could not find the dependent value: " + valueName);
    }
}
