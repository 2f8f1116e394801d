// Stand-in for the host's plugin SDK type of the same name: the applications an import found.
package com.ca.rp.plugins.dto.model;

import java.util.List;

public class ExternalApplicationsResponse {
    private List<ExternalApplication> applications;

    public List<ExternalApplication> getApplications() {
        return applications;
    }

    public void setApplications(List<ExternalApplication> applications) {
        this.applications = applications;
    }
}
