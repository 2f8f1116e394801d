// Stand-in for the host's plugin SDK type of the same name: the kind of error a plug-in reports.
package com.ca.rp.plugins.dto.error;

public enum ErrorCode {
    UNEXPECTED
}
