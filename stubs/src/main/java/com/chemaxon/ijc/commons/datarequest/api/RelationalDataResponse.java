// Stand-in for the data-request library, written for the callers in this module.
package com.chemaxon.ijc.commons.datarequest.api;

import java.util.Iterator;

public interface RelationalDataResponse {

    Iterator<EntityDataResponse> getResponses();

    void cancel();
}
