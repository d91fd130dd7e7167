// Stand-in for the data-request library, written for the callers in this module.
package com.chemaxon.ijc.commons.datarequest.api;

public class DataRequestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataRequestException(Throwable cause) {
        super(cause);
    }
}
