/*
 * Shared fixture for the plug-in tests. Before a subclass's tests run, it starts a RaServerStub
 * from the sample model and takes the plug-in resource from a new RaPluginApplication; after them,
 * it stops the server. The helpers build endpoint, task and lookup inputs, all pointing at the
 * current server's port. runUntilDone repeats a task call, feeding each returned execution context
 * into the next call.
 */
package com.ca.cdd.plugins.ra;

import com.ca.cdd.plugins.ra.resources.RaPluginResource;
import com.ca.cdd.plugins.ra.stub.RaServerStub;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.SerializablePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the RA stand-in with the sample model, and the plug-in's resource as its application creates it.
 */
abstract class PluginTestSupport {
    /**
     * Both fields are static and set in start, so every test in a class shares one server and one
     * resource.
     */
    static RaServerStub ra;
    static RaPluginResource plugin;

    @BeforeAll
    static void start() throws Exception {
        ra = new RaServerStub(0, "stubs/ra-model.json");
        // getSingletons holds one element, so the first element is the resource.
        plugin = (RaPluginResource) new RaPluginApplication().getSingletons().iterator().next();
    }

    @AfterAll
    static void stop() {
        ra.stop();
    }

    static Map<String, String> endpoint() {
        // The port is read from ra on each call, so swapping ra also redirects new endpoints.
        return map("url", "http://localhost:" + ra.getPort(), "username", "ra-admin", "password", "ra-secret");
    }

    static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        // Arguments are read as key/value pairs; an odd count throws on the last key, and a
        // repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static ExternalTaskInputs task(String... taskProperties) {
        ExternalTaskInputs inputs = new ExternalTaskInputs();
        inputs.setEndPointProperties(endpoint());
        inputs.setTaskProperties(map(taskProperties));
        return inputs;
    }

    /** Context entries by name: "application", "Payments", ... */
    static DynamicValuesInput lookup(String... contextNames) {
        DynamicValuesInput input = new DynamicValuesInput();
        input.setEndPointProperties(endpoint());
        for (int i = 0; i < contextNames.length; i += 2) {
            // Each context entry gets only a name; its id is left null.
            input.getPluginServiceContext().put(contextNames[i], new SerializablePair(null, contextNames[i + 1]));
        }
        return input;
    }

    /** Calls the task as the host does: again, with the last execution context, while it is running. */
    static List<ExternalTaskResult> runUntilDone(Function<ExternalTaskInputs, ExternalTaskResult> call, ExternalTaskInputs inputs) {
        List<ExternalTaskResult> results = new ArrayList<>();
        ExternalTaskResult result;
        do {
            result = call.apply(inputs);
            results.add(result);
            // Copying the returned context back into inputs also lets the caller read the final
            // context from inputs afterwards.
            inputs.setExecutionContext(result.getExecutionContext());
        } while (result.getStatus() == ExternalTaskResult.Status.RUNNING && results.size() < 20);
        return results;
    }

    static ExternalTaskResult last(List<ExternalTaskResult> results) {
        // runUntilDone always returns at least one result, so this never sees an empty list.
        return results.get(results.size() - 1);
    }
}
