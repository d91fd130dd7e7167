// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.ddl;

/** Marker of everything an item can offer. */
public interface DFCapability {
}
