// Stand-in for the host application's in-memory data layer, written from this module's callers.
// A type only: nothing in this module calls a member of it.
package com.im.df.api.ddl;

public interface DFView {
}
