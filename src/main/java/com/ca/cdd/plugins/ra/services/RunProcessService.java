/*
 * Contract for starting and stopping an external task; each call takes the task inputs and returns
 * a task result.
 */
package com.ca.cdd.plugins.ra.services;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

public interface RunProcessService {
    ExternalTaskResult execute(ExternalTaskInputs externalTaskInputs);
    ExternalTaskResult stop(ExternalTaskInputs externalTaskInputs);
}
