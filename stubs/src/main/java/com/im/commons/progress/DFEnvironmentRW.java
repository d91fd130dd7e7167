// Stand-in for the commons library's read-write environment: written from this module's callers.
package com.im.commons.progress;

public interface DFEnvironmentRW extends DFEnvironmentRO {
}
