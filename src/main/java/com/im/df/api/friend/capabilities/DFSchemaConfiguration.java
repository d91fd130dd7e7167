/*
 * Schema capability that looks up a named string property as an Optional.
 */
package com.im.df.api.friend.capabilities;

import com.google.common.base.Optional;
import com.im.df.api.ddl.DFCapability;

public interface DFSchemaConfiguration  extends DFCapability{
    Optional<String> getIjsProperty(String propertyName);
}
