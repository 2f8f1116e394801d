// Stand-in for the shared plugin library's exception of the same name: an error a plug-in reports to its user.
package com.ca.cdd.plugins.shared.exceptions;

public class GenericPluginException extends RuntimeException {
    public GenericPluginException(String message) {
        super(message);
    }
}
