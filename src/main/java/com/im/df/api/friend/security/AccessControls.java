/*
 * Answers permission questions for the current user by getting that user's roles from the login
 * service found through the item's schema. Each check tests for specific roles, and ADMIN grants
 * every named permission. A null item, or a schema without the login service, yields no roles, so
 * every check then returns false.
 */
package com.im.df.api.friend.security;

import com.im.commons.sharing.Roles;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.util.DIFUtilities;

import java.util.Collection;
import java.util.Collections;

import org.springframework.security.core.GrantedAuthority;

public final class AccessControls {

    private AccessControls() {
        // avoid instantiation
    }

    public static boolean canEditData(DFItem item) {
        Collection<? extends GrantedAuthority> myRoles = getCurrentUserRoles(item);
        return myRoles.contains(Roles.EDIT_DATA) || myRoles.contains(Roles.ADMIN);
    }

    public static boolean canExportData(DFItem item) {
        Collection<? extends GrantedAuthority> myRoles = getCurrentUserRoles(item);
        return myRoles.contains(Roles.EXPORT_DATA) || myRoles.contains(Roles.ADMIN);
    }

    /**
     * Example: a user with EXPORT_DATA and EXPORT_STRUCTURE_AS_IMAGE_ONLY may export data but not
     * structures.
     */
    public static boolean canExportStructures(DFItem item) {
        Collection<? extends GrantedAuthority> myRoles = getCurrentUserRoles(item);
        if (myRoles.contains(Roles.ADMIN)) {
            return true;
        } else {
            return myRoles.contains(Roles.EXPORT_DATA) && !myRoles.contains(Roles.EXPORT_STRUCTURE_AS_IMAGE_ONLY);
        }
    }

    public static boolean canCreateOrEditScripts(final DFItem item) {
        Collection<? extends GrantedAuthority> myRoles = getCurrentUserRoles(item);
        return myRoles.contains(Roles.EDIT_SCRIPT) || myRoles.contains(Roles.ADMIN);
    }

    /**
     * Unlike the other checks, ADMIN does not stand in here; only the exact role counts.
     */
    public static boolean hasRole(DFItem item, GrantedAuthority role) {
        Collection<? extends GrantedAuthority> roles = getCurrentUserRoles(item);
        return roles.contains(role);
    }

    /**
     * Roles are fetched again on every call, without caching.
     */
    private static Collection<? extends GrantedAuthority> getCurrentUserRoles(DFItem item) {
        if (item != null) {
            DFSchema schema = DFSchemas.find(item);
            IJCUserLoginService lSrv = DIFUtilities.findCapability(schema, IJCUserLoginService.class);
            if (lSrv != null) {
                return lSrv.getMe().getRoles();
            }
        }

        return Collections.emptySet();
    }
}
