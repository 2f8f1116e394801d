/*
 * Turns any RuntimeException that reaches the JAX-RS layer into a 400 response. It logs the error
 * first, then returns a PluginErrorDto with the UNEXPECTED code and the exception's own message.
 */
package com.ca.cdd.plugins.ra.exceptions.handlers;

import com.ca.rp.plugins.dto.error.ErrorCode;
import com.ca.rp.plugins.dto.error.PluginErrorDto;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class RuntimeExceptionHandler implements ExceptionMapper<RuntimeException> {
	private static final Logger log = LoggerFactory.getLogger(RuntimeExceptionHandler.class);

	@Override
	public Response toResponse(RuntimeException e) {
		log.error("runtime error: {}", e);
		PluginErrorDto errorDto = new PluginErrorDto(ErrorCode.UNEXPECTED, e.getMessage());

		return Response.status(Response.Status.BAD_REQUEST).entity(errorDto).build();
	}
}
