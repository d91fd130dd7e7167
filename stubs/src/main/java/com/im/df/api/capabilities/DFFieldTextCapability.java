// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

public interface DFFieldTextCapability extends DFCapability {
}
