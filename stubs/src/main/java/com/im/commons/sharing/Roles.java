// Stand-in for the commons library's sharing roles: written from this module's callers.
package com.im.commons.sharing;

import org.springframework.security.core.GrantedAuthority;

public enum Roles implements GrantedAuthority {
    ADMIN, EDIT_DATA, EXPORT_DATA, EXPORT_STRUCTURE_AS_IMAGE_ONLY, EDIT_SCRIPT;

    @Override
    public String getAuthority() {
        return name();
    }
}
