// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;
import java.util.List;

public interface FieldGroupCapability extends DFCapability {

    List<Comparable<?>> getGroups();
}
