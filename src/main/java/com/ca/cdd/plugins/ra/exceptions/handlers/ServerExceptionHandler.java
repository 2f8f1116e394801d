/*
 * Maps a ServerException to a 400 response whose PluginErrorDto carries the exception's own error
 * code and message, instead of the generic UNEXPECTED code used for plain runtime errors.
 */
package com.ca.cdd.plugins.ra.exceptions.handlers;

import com.ca.cdd.plugins.ra.exceptions.ServerException;
import com.ca.rp.plugins.dto.error.PluginErrorDto;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class ServerExceptionHandler implements ExceptionMapper<ServerException>
{
    @Override
    public Response toResponse(ServerException e)
    {
        PluginErrorDto errorDto = new PluginErrorDto(e.getErrorCode(), e.getErrorMessage());
        return Response.status(Response.Status.BAD_REQUEST).entity(errorDto).build();
    }

}
