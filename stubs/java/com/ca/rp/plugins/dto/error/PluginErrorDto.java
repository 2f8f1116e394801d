// Stand-in for the host's plugin SDK type of the same name: the body of a plug-in's error answer.
package com.ca.rp.plugins.dto.error;

public class PluginErrorDto {
    private ErrorCode errorCode;
    private String errorMessage;

    public PluginErrorDto(ErrorCode errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
