/*
 * Checks the connectivity test and the application import against the RaServerStub and plugin set
 * up by PluginTestSupport. The connectivity cases assert the exact message for each failure. The
 * import cases render each application as its name followed by its environment list, joined by
 * spaces. The 6.3 cases write an altered copy of the sample model to a temporary directory and
 * swap the shared server for one built from that copy while the import runs.
 */
package com.ca.cdd.plugins.ra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.cdd.plugins.ra.stub.RaServerStub;
import com.ca.rp.plugins.dto.model.ConnectivityResult;
import com.ca.rp.plugins.dto.model.ExternalApplication;
import com.ca.rp.plugins.dto.model.ExternalApplicationSourceInput;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EndpointTest extends PluginTestSupport {

    @Test
    void connectivityTestSucceedsWithTheEndpointsCredentials() {
        ConnectivityResult result = plugin.testConnectivity(endpoint());
        assertTrue(result.isSuccess(), result.getMessage());
    }

    @Test
    void connectivityTestFailureGivesTheReason() {
        // endpoint() returns a new HashMap on each call, so changing one case's properties leaves
        // the other cases untouched.
        Map<String, String> wrongPassword = endpoint();
        wrongPassword.put("password", "wrong");
        Map<String, String> unknownHost = endpoint();
        unknownHost.put("url", "http://no-such-host.invalid:8090");
        Map<String, String> noUser = endpoint();
        noUser.remove("username");
        Map<String, String> badUrl = endpoint();
        // The URL has no scheme, and the test expects validation to reject it before any request
        // is made.
        badUrl.put("url", "localhost:8090");

        assertFailure("401 - Unauthorized", plugin.testConnectivity(wrongPassword));
        assertFailure("unknown host: no-such-host.invalid", plugin.testConnectivity(unknownHost));
        assertFailure("Missing required input: username", plugin.testConnectivity(noUser));
        assertFailure("Invalid URL in url: [localhost:8090]", plugin.testConnectivity(badUrl));
        // Even null properties give a failed result rather than an exception.
        assertFailure("Missing required input: endpointProperties", plugin.testConnectivity(null));
    }

    /**
     * Checks both the failure flag and the exact message.
     */
    private static void assertFailure(String reason, ConnectivityResult result) {
        assertFalse(result.isSuccess());
        assertEquals(reason, result.getMessage());
    }

    @Test
    void importListsApplicationsWithTheirEnvironments() {
        assertEquals("Payments[Development, Testing, Production] Inventory[Development, Staging, Production] "
                     + "Payroll[Testing, Acceptance, Production]", importedApplications());
    }

    @Test
    void importBefore6_4AsksEachApplicationForItsEnvironments(@TempDir Path dir) throws Exception {
        assertEquals("Payments[Development, Testing, Production] Inventory[Development, Staging, Production] "
                     + "Payroll[Testing, Acceptance, Production]", importedFrom6_3(dir, false));
    }

    @Test
    void importBefore6_4GoesOnPastAnApplicationWhoseEnvironmentsFail(@TempDir Path dir) throws Exception {
        assertEquals("Payments[Development, Testing, Production] Inventory Payroll[Testing, Acceptance, Production]",
                     importedFrom6_3(dir, true));
    }

    /** Imports from a 6.3 server with the sample model; without Inventory's environments, their request answers 404. */
    private static String importedFrom6_3(Path dir, boolean withoutInventoryEnvironments) throws Exception {
        // The model path is relative to the working directory in which the tests run.
        JSONObject model = (JSONObject) new JSONParser().parse(
            new String(Files.readAllBytes(Paths.get("stubs/ra-model.json")), StandardCharsets.UTF_8));
        // This version is below 6.4, which sends the import down the path that asks each
        // application for its environments separately.
        model.put("productVersion", "6.3.2");
        if (withoutInventoryEnvironments) {
            ((JSONObject) ((List<?>) model.get("applications")).get(1)).remove("environments");
        }
        Path oldModel = dir.resolve("ra-6.3.json");
        Files.write(oldModel, model.toJSONString().getBytes(StandardCharsets.UTF_8));
        // endpoint() reads ra's port, so ra is swapped for the duration of the import, and the
        // finally block stops the temporary server and puts the shared one back for later tests.
        RaServerStub current = ra;
        ra = new RaServerStub(0, oldModel.toString());
        try {
            return importedApplications();
        } finally {
            ra.stop();
            ra = current;
        }
    }

    private static String importedApplications() {
        ExternalApplicationSourceInput input = new ExternalApplicationSourceInput();
        input.setEndPointProperties(endpoint());
        List<ExternalApplication> applications = plugin.getApplications(input).getApplications();
        // A null environment list renders as the bare name; otherwise List.toString adds the
        // brackets, giving for example "Payments[Development, Testing, Production]".
        return applications.stream()
            .map(application -> application.getName() + (application.getEnvironments() == null ? "" : application.getEnvironments().stream()
                .map(environment -> environment.getName()).collect(Collectors.toList())))
            .collect(Collectors.joining(" "));
    }
}
