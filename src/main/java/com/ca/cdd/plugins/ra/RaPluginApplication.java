/*
 * Registers the plug-in's JAX-RS parts: the two exception handlers by class, so the runtime
 * creates them itself, and one RaPluginResource instance, which is built with this application
 * object and handed out unchanged by every getSingletons call.
 */
package com.ca.cdd.plugins.ra;

import com.ca.cdd.plugins.ra.exceptions.handlers.RuntimeExceptionHandler;
import com.ca.cdd.plugins.ra.exceptions.handlers.ServerExceptionHandler;
import com.ca.cdd.plugins.ra.resources.RaPluginResource;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/**
 * The plug-in as the host calls it; RESTEasy's servlet initializer finds and starts it.
 */
@ApplicationPath("/")
public class RaPluginApplication extends Application {

    /**
     * Collections.singleton gives an immutable one-element set, so each application instance owns
     * exactly one resource.
     */
    private final Set<Object> singletons = Collections.singleton(new RaPluginResource());

    @Override
    public Set<Class<?>> getClasses() {
        return new HashSet<>(Arrays.asList(ServerExceptionHandler.class, RuntimeExceptionHandler.class));
    }

    @Override
    public Set<Object> getSingletons() {
        return singletons;
    }
}
