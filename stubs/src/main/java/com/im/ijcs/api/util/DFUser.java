// Stand-in for the host application's signed-in user, written from this module's callers.
package com.im.ijcs.api.util;

import com.google.common.collect.ImmutableSet;
import java.util.Collection;
import org.springframework.security.core.GrantedAuthority;

public final class DFUser {

    private final ImmutableSet<GrantedAuthority> roles;

    public DFUser(Collection<? extends GrantedAuthority> roles) {
        this.roles = ImmutableSet.copyOf(roles);
    }

    public Collection<? extends GrantedAuthority> getRoles() {
        return roles;
    }
}
