// Stand-in for the commons library's progress feedback: written from this module's callers.
package com.im.commons.progress;

public interface DFFeedback {

    void finish();
}
