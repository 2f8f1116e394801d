/*
 * Makes basic-authenticated HTTP calls through one RESTEasy client per instance, built on an
 * Apache HTTP engine that follows redirects. getResources does a GET and returns the body as a
 * string, turning any failure into a RuntimeException. executeRESTCall sends any method with an
 * optional JSON body and returns the Response. Each instance registers a JVM shutdown hook that
 * closes its client, so the client stays open until the process exits.
 */
package com.ca.cdd.plugins.ra.services.impl;

import com.ca.cdd.plugins.ra.services.Invoker;

import java.net.URI;
import java.net.UnknownHostException;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.jboss.resteasy.client.jaxrs.engines.ApacheHttpClient43Engine;
import org.jboss.resteasy.client.jaxrs.internal.BasicAuthentication;
import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientBuilderImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpInvokerImpl implements Invoker {
	private final static Logger log = LoggerFactory.getLogger(HttpInvokerImpl.class);
	/**
	 * Used by both calls and closed only by the shutdown hook, never after a single request.
	 */
	private Client raClient;

	private HttpInvokerImpl(){
		ApacheHttpClient43Engine engine = new ApacheHttpClient43Engine();
		engine.setFollowRedirects(true);
		this.raClient = new ResteasyClientBuilderImpl().httpEngine(engine).build();
		addShutdownHook();
	}

	/**
	 * Builds a new instance on every call, so each caller gets a fresh client and adds another
	 * shutdown hook.
	 */
	public static Invoker getInstance() {
		return new HttpInvokerImpl();
	}

	@Override
	public String getResources(URI address, String username, String password) {
		log.debug("Request URL: [{}].", address);
		Response response = null;

		try {
			ResteasyWebTarget target = (ResteasyWebTarget)this.raClient.target(address);
			// Credentials are registered on the target, so the request carries a basic
			// Authorization header.
			response = target.register(new BasicAuthentication(username, password)).request().get();

			// Only exactly 200 counts as success. For example, a 201 or a 404 becomes a
			// RuntimeException with a message such as "404 - Not Found".
			if (response.getStatus() != 200) {
				Response.StatusType statusType = response.getStatusInfo();
				String message = statusType.getStatusCode() + " - " + statusType.getReasonPhrase();
				throw new RuntimeException(message);
			}

			String responseString = response.readEntity(String.class);

			log.debug("Response returned: [{}].", responseString);

			return responseString;
		} catch (Throwable th) {
			// Everything thrown above is rewrapped here with only its message kept, including the
			// status error. When the cause is an UnknownHostException, the message names the host
			// instead.
			if ((th.getCause() instanceof UnknownHostException)) {
				throw new RuntimeException("unknown host: " + address.getHost());
			}
			throw new RuntimeException(th.getMessage());
		} finally {
			// Closing in finally releases the connection whether the body was read or an error was
			// thrown.
			if (response != null){
				response.close();
			}
		}
	}

	@Override
	public Response executeRESTCall(String url, String method, String body, String username, String password){
		log.debug("Request Details - URL: [{}], Username: [{}], Body: [{}].", url, username, body);

		Response response;
		// A null or empty body sends the method with no entity; any other body is sent as JSON.
		if ((body != null) && (!body.isEmpty())) {
			response = raClient.target(url).register(new BasicAuthentication(username, password)).request("application/json").method(method, Entity.json(body));
		} else {
			response = raClient.target(url).register(new BasicAuthentication(username, password)).request("application/json").method(method);
		}

		if (response != null) {
			log.debug("Response: [{}]", response.readEntity(String.class));
			return response;
		}
		throw new RuntimeException("Failed to execute, No response");
	}


	private void addShutdownHook(){
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				raClient.close();
			}
		});
	}
}
