/*
 * Maps the host's JSON POST requests onto the plug-in's services. Connectivity and task requests
 * are passed straight to their service. The application import and the value lookups run inside
 * unchecked, so a checked exception from a service reaches the host as a RuntimeException. Lookups
 * choose their ValuesService method from the last path segment. The deployment tasks share one
 * RunDeploymentTask and differ only in its template flag. The process tasks go to
 * RunProcessService. Every request reaches the same service objects held in the fields below.
 */
package com.ca.cdd.plugins.ra.resources;

import com.ca.cdd.plugins.ra.RunDeploymentTask;
import com.ca.cdd.plugins.ra.services.ApplicationService;
import com.ca.cdd.plugins.ra.services.ConnectivityService;
import com.ca.cdd.plugins.ra.services.RunProcessService;
import com.ca.cdd.plugins.ra.services.ValuesService;
import com.ca.cdd.plugins.ra.services.impl.ConnectivityServiceImpl;
import com.ca.cdd.plugins.ra.services.impl.RaApplicationServiceImpl;
import com.ca.cdd.plugins.ra.services.impl.RunProcessImpl;
import com.ca.cdd.plugins.ra.services.impl.ValuesServiceImpl;
import com.ca.cdd.plugins.ra.utils.QueryParametersMapper;
import com.ca.rp.plugins.dto.model.ConnectivityResult;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;
import com.ca.rp.plugins.dto.model.ExternalApplicationSourceInput;
import com.ca.rp.plugins.dto.model.ExternalApplicationsResponse;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * What the host calls. Created once by RaPluginApplication, so each service exists once per running plug-in.
 */
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class RaPluginResource {

    /**
     * These services are built once, with the resource, and are never replaced, so any state one
     * of them keeps is shared by all concurrent requests.
     */
    private final ConnectivityService connectivityService = new ConnectivityServiceImpl();
    private final ApplicationService applicationService = new RaApplicationServiceImpl();
    private final ValuesService valuesService = new ValuesServiceImpl();
    private final RunDeploymentTask runDeploymentTask = new RunDeploymentTask();
    private final RunProcessService runProcessService = new RunProcessImpl();

    @POST
    @Path("connectivity-test")
    public ConnectivityResult testConnectivity(Map<String, String> endPointProperties) {
        // No wrapper is needed here: ConnectivityServiceImpl catches any exception, including one
        // for null properties, and returns it as a failed result carrying the exception's message.
        return connectivityService.testConnectivity(endPointProperties);
    }

    @POST
    @Path("applications")
    public ExternalApplicationsResponse getApplications(ExternalApplicationSourceInput input) {
        return unchecked(() -> applicationService.getApplicationsAndEnvironments(input));
    }

    @POST
    @Path("values/{kind}")
    public DynamicValuesOutput getValues(@PathParam("kind") String kind, DynamicValuesInput input,
                                         @QueryParam(QueryParametersMapper.FILTER_KEY) @DefaultValue("") String filter,
                                         @QueryParam(QueryParametersMapper.MAX_RESULTS) @DefaultValue("0") int maxResults) {
        return unchecked(() -> {
            // The kind is matched exactly and case-sensitively, so "Projects" reaches the default
            // branch.
            switch (kind) {
                case "applications":
                    return valuesService.getApplicationsValues(input, filter, maxResults);
                case "projects":
                    return valuesService.getProjectValues(input, filter, maxResults);
                case "environments":
                    // Both environment kinds use one service method; only the last flag differs,
                    // and it is true for "manifest-based-environments".
                    return valuesService.getEnvironmentValues(input, filter, maxResults, false);
                case "manifest-based-environments":
                    return valuesService.getEnvironmentValues(input, filter, maxResults, true);
                case "deployment-plans":
                    return valuesService.getDeploymentPlanValues(input, filter, maxResults);
                case "builds":
                    return valuesService.getBuildsValues(input, filter, maxResults);
                case "processes":
                    return valuesService.getProcessValues(input, filter, maxResults);
                case "tags":
                    return valuesService.getTagValues(input, filter, maxResults);
                case "template-categories":
                    return valuesService.getTemplateCategoryValues(input, filter, maxResults);
                case "deployment-templates":
                    return valuesService.getDeploymentTemplateValues(input, filter, maxResults);
                default:
                    // NotFoundException is a RuntimeException, so unchecked rethrows it as it is
                    // rather than wrapping it.
                    throw new NotFoundException("No lookup for " + kind);
            }
        });
    }

    @POST
    @Path("tasks/run-deployment/execute")
    public ExternalTaskResult runDeployment(ExternalTaskInputs taskInputs) {
        // Both execute endpoints call the same RunDeploymentTask; the second argument is true only
        // for the from-template task.
        return runDeploymentTask.executeDeployment(taskInputs, false);
    }

    @POST
    @Path("tasks/run-deployment-from-template/execute")
    public ExternalTaskResult runDeploymentFromTemplate(ExternalTaskInputs taskInputs) {
        return runDeploymentTask.executeDeployment(taskInputs, true);
    }

    /**
     * The regex path parameter matches exactly the two deployment task names, so both deployment
     * tasks share this stop handler, while run-process has its own.
     */
    @POST
    @Path("tasks/{task: run-deployment|run-deployment-from-template}/stop")
    public ExternalTaskResult stopDeployment(ExternalTaskInputs taskInputs) {
        return runDeploymentTask.stopDeployment(taskInputs);
    }

    @POST
    @Path("tasks/run-process/execute")
    public ExternalTaskResult runProcess(ExternalTaskInputs taskInputs) {
        return runProcessService.execute(taskInputs);
    }

    @POST
    @Path("tasks/run-process/stop")
    public ExternalTaskResult stopProcess(ExternalTaskInputs taskInputs) {
        return runProcessService.stop(taskInputs);
    }

    /**
     * A Callable-like hook that may throw checked exceptions; the lambdas passed to unchecked
     * implement it.
     */
    private interface Call<T> {
        T run() throws Exception;
    }

    /**
     * A checked exception leaves as an unchecked one, so that RuntimeExceptionHandler answers it.
     */
    private static <T> T unchecked(Call<T> call) {
        try {
            return call.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // A checked exception is wrapped with its message and its cause kept: an exception
            // with message "x" leaves as RuntimeException("x") whose cause is the original.
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
