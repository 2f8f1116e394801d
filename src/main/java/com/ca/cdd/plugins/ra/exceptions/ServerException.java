package com.ca.cdd.plugins.ra.exceptions;

import com.ca.rp.plugins.dto.error.ErrorCode;

/**
 * An error with the code and message that ServerExceptionHandler sends back to the host.
 */
public class ServerException extends RuntimeException
{
    private final ErrorCode errorCode;

    public ServerException(ErrorCode errorCode, String errorMessage)
    {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode()
    {
        return errorCode;
    }

    public String getErrorMessage()
    {
        return getMessage();
    }
}
