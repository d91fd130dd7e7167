// Stand-in for the data-request library, written for the callers in this module.
package com.chemaxon.ijc.commons.datarequest.api;

public enum DirectionType {
    MANY_TO_MANY, MANY_TO_ONE, ONE_TO_MANY, ONE_TO_ONE
}
