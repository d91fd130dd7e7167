// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.dml;

public enum Operators {
    EQUALS, IN_LIST, NULL, NOT_NULL, AND, OR
}
