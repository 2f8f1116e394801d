// Stand-in for the host's plugin SDK type of the same name: the outcome of an endpoint connectivity test.
package com.ca.rp.plugins.dto.model;

public class ConnectivityResult {
    private boolean success;
    private String message;

    public ConnectivityResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
