/*
 * Exercises the plug-in's getValues lookups for each kind of value and compares the answers with
 * expected id=name lists. The values helper turns each answer into one "key=value, ..." string, so
 * the expected strings check order as well as content. The last test checks failures: each one is
 * raised as an exception, and the matching exception handler must turn it into a 400 response with
 * ErrorCode.UNEXPECTED and the expected message.
 */
package com.ca.cdd.plugins.ra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ca.cdd.plugins.ra.exceptions.ServerException;
import com.ca.cdd.plugins.ra.exceptions.handlers.RuntimeExceptionHandler;
import com.ca.cdd.plugins.ra.exceptions.handlers.ServerExceptionHandler;
import com.ca.rp.plugins.dto.error.ErrorCode;
import com.ca.rp.plugins.dto.error.PluginErrorDto;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;
import com.ca.rp.plugins.dto.model.SerializablePair;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class ValuesTest extends PluginTestSupport {

    /**
     * Keeps the pairs in the order getValues returns them. Asserting totalCount equals the list
     * size means every use of this helper also checks that the count matches what was returned.
     */
    private static String values(String kind, DynamicValuesInput input, String filter, int maxResults) {
        DynamicValuesOutput output = plugin.getValues(kind, input, filter, maxResults);
        assertEquals(output.getValues().size(), output.getTotalCount());
        return output.getValues().stream().map(pair -> pair.getKey() + "=" + pair.getValue()).collect(Collectors.joining(", "));
    }

    @Test
    void applicationsAreFilteredIgnoringCase() {
        // "PAY" matches both "Payments" and "Payroll", so the filter is compared without regard to
        // case.
        assertEquals("1=Payments, 3=Payroll", values("applications", lookup(), "PAY", 0));
    }

    @Test
    void lookupsAreCapped() {
        DynamicValuesInput input = lookup("application", "Payments");
        // A maxResults of 0 returns all three projects while 1 returns only one, so 0 means no
        // limit rather than an empty answer.
        assertEquals(3, plugin.getValues("projects", input, "", 0).getValues().size());
        assertEquals(1, plugin.getValues("projects", input, "", 1).getValues().size());
    }

    @Test
    void projectsOfTheApplicationById() {
        DynamicValuesInput input = lookup();
        // The pair's key "1" is an id, and its value matches no application name, so a match shows
        // the lookup goes by the key whenever one is present.
        input.getPluginServiceContext().put("application", new SerializablePair("1", "ignored when there is an id"));
        assertEquals("21=Payments Core", values("projects", input, "core", 0));
    }

    @Test
    void environmentsOfTheApplication() {
        assertEquals("11=Development, 13=Production", values("environments", lookup("application", "Payments"), "o", 0));
    }

    @Test
    void manifestBasedEnvironmentsOfTheirOwnApplication() {
        // The expected ids 14 to 16 differ from the Payments environments 11 and 13 seen in the
        // environments test. This shows that manifest-based-environments reads
        // manifest_based_application rather than application.
        DynamicValuesInput input = lookup("application", "Payments", "manifest_based_application", "Inventory");
        assertEquals("14=Development, 15=Staging, 16=Production", values("manifest-based-environments", input, "", 0));
    }

    @Test
    void deploymentPlansByNameOnce() {
        DynamicValuesOutput output = plugin.getValues("deployment-plans", lookup("application", "Payments", "project", "Payments Core"), "", 10);
        // A TreeSet sorts the names and drops duplicates, so the check ignores order. A totalCount
        // of 3 alongside three distinct names shows each plan name is listed only once.
        Set<String> names = output.getValues().stream().map(SerializablePair::getValue).collect(Collectors.toCollection(TreeSet::new));
        assertEquals("[Hotfix, Risky Release, Weekly Release]", names.toString());
        assertEquals(3, output.getTotalCount());
    }

    @Test
    void buildsOfThePlan() {
        DynamicValuesInput input = lookup("application", "Payments", "project", "Payments Core", "deploymentPlan", "Weekly Release");
        // For builds the build number is the pair's key, not its value; the TreeSet makes the
        // check independent of order.
        Set<String> builds = plugin.getValues("builds", input, "", 10).getValues().stream()
            .map(SerializablePair::getKey).collect(Collectors.toCollection(TreeSet::new));
        assertEquals("[1.0.0, 1.1.0]", builds.toString());
    }

    @Test
    void processesByPathAtAnyDepthWithSelectedTags() {
        DynamicValuesInput input = lookup("application", "Payments", "environment", "Development");
        // Nested processes show their path joined with "/", as in "Maintenance/Restart".
        assertEquals("81=Deploy WAR, 82=Maintenance/Restart, 83=Maintenance/Backup, 84=Maintenance/Cleanup",
                     values("processes", input, "", 0));
    }

    @Test
    void selectedTagsWithLatestFirst() {
        DynamicValuesInput input = lookup("application", "Payments", "environment", "Development", "process", "Deploy WAR");
        // The expected order is not by id: 92 "Latest" comes before 91.
        assertEquals("92=Latest, 91=v1, 94=Broken", values("tags", input, "", 0));
    }

    @Test
    void templateCategoriesAndTheirTemplates() {
        assertEquals("41=Standard, 43=Legacy", values("template-categories", lookup("application", "Payments"), "A", 0));
        // "AN" matches "Canary" regardless of case.
        assertEquals("53=Canary",
                     values("deployment-templates", lookup("application", "Payments", "templateCategory", "Standard"), "AN", 0));
    }

    @Test
    void failedLookupsAnswer400ThroughTheMappers() {
        // deployment-plans needs a project in the context, so one with only an application raises
        // a ServerException.
        ServerException missing = assertThrows(ServerException.class,
            () -> plugin.getValues("deployment-plans", lookup("application", "Payments"), "", 0));
        assertError("project must be provided within context", new ServerExceptionHandler().toResponse(missing));

        RuntimeException noContext = assertThrows(RuntimeException.class, () -> plugin.getValues("projects", lookup(), "", 0));
        assertError("Plug-in service context must be provided", new RuntimeExceptionHandler().toResponse(noContext));

        RuntimeException unknownApplication = assertThrows(RuntimeException.class,
            () -> plugin.getValues("projects", lookup("application", "Nope"), "", 0));
        // Only the message is checked here; this failure is not passed through a handler.
        assertEquals("Could not find the dependent value: application name", unknownApplication.getMessage());

        RuntimeException wrongPassword = assertThrows(RuntimeException.class, () -> {
            DynamicValuesInput input = lookup();
            // Replacing the endpoint password is expected to produce the message "401 -
            // Unauthorized", carried by a RuntimeException.
            input.getEndPointProperties().put("password", "wrong");
            plugin.getValues("applications", input, "", 0);
        });
        assertError("401 - Unauthorized", new RuntimeExceptionHandler().toResponse(wrongPassword));
    }

    /**
     * Both handlers must give status 400 and ErrorCode.UNEXPECTED, differing only in the message.
     * The cast fails the test with a ClassCastException if the entity is not a PluginErrorDto.
     */
    private static void assertError(String message, Response response) {
        assertEquals(400, response.getStatus());
        PluginErrorDto error = (PluginErrorDto) response.getEntity();
        assertEquals(ErrorCode.UNEXPECTED, error.getErrorCode());
        assertEquals(message, error.getErrorMessage());
    }
}
