// Stand-in for the host application's in-memory data layer, written from this module's callers.
// Sign-in is not rebuilt: the host adds a plain implementation to the schema.
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;
import com.im.ijcs.api.util.DFUser;

public interface IJCUserLoginService extends DFCapability {

    DFUser getMe();
}
