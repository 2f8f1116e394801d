/*
 * Contract for dynamic-value lookups. Each method takes the shared input, a filter string and an
 * int limit, and returns values for one kind of object, such as applications, projects,
 * environments, builds, processes, tags or templates. Only the environment lookup takes an extra
 * flag.
 */
package com.ca.cdd.plugins.ra.services;

import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;

public interface ValuesService
{
    /**
     * Like every lookup here, this declares a bare Exception, so callers must be ready to handle
     * any checked failure type.
     */
    DynamicValuesOutput getApplicationsValues(DynamicValuesInput dynamicValuesInput, String applicationFilter, int limit)
            throws Exception;

    DynamicValuesOutput getProjectValues(DynamicValuesInput dynamicValuesInput, String projectFilter, int limit) throws Exception;

    /**
     * useManifest is a switch that only environment lookups take.
     */
    DynamicValuesOutput getEnvironmentValues(DynamicValuesInput dynamicValuesInput, String environmentFilter, int limit,
            boolean useManifest) throws Exception;

    DynamicValuesOutput getDeploymentPlanValues(DynamicValuesInput dynamicValuesInput, String deploymentPlanFilter,
            int limit) throws Exception;

    DynamicValuesOutput getBuildsValues(DynamicValuesInput dynamicValuesInput, String buildFilter, int limit) throws Exception;

    DynamicValuesOutput getProcessValues(DynamicValuesInput dynamicValuesInput, String deploymentProcessFilter, int limit) throws Exception;

    DynamicValuesOutput getTagValues(DynamicValuesInput dynamicValuesInput, String tagFilter, int limit) throws Exception;

    DynamicValuesOutput getTemplateCategoryValues(DynamicValuesInput dynamicValuesInput, String templateCategoryFilter,
            int limit) throws Exception;

    DynamicValuesOutput getDeploymentTemplateValues(DynamicValuesInput dynamicValuesInput, String deploymentTemplateFilter,
            int limit) throws Exception;
}
