// Stand-in for the commons library's read-only environment: written from this module's callers.
package com.im.commons.progress;

public interface DFEnvironmentRO {

    DFEnvironmentRO DEV_NULL = () -> () -> { };

    DFFeedback getFeedback();
}
