/*
 * Contract for authenticated HTTP calls: one returns a resource body as text, the other returns
 * the raw response.
 */
package com.ca.cdd.plugins.ra.services;

import java.net.URI;

import javax.ws.rs.core.Response;

public interface Invoker
{
    String getResources(URI address, String username, String password);

    Response executeRESTCall(String url, String method, String body, String username, String password);
}
