// Stand-in for the commons library's environment helpers: written from this module's callers.
package com.im.commons.progress;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class EnvUtils {

    private static final Logger LOG = Logger.getLogger(EnvUtils.class.getName());

    private EnvUtils() {
    }

    public static DFEnvironmentRO createDefaultEnvironmentRO(String message, boolean cancellable) {
        LOG.log(Level.FINE, "Started: {0}", message);
        DFFeedback feedback = () -> LOG.log(Level.FINE, "Finished: {0}", message);
        return () -> feedback;
    }
}
