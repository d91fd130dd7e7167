/*
 * Checks what the AccessControls rights and role checks return for a field whose schema's sign-in
 * service reports a chosen set of roles. item builds a schema with one entity and one field and
 * attaches a login capability as a lambda returning a DFUser with those roles. rights gathers the
 * four rights in a fixed order, so each case compares against a single expected list. The cases
 * cover ADMIN, each single role, one pair of roles, a schema with no login capability and a null
 * item.
 */
package com.im.df.api.friend.security;

import static com.im.commons.sharing.Roles.*;
import static com.im.df.api.friend.security.AccessControls.*;
import static org.junit.jupiter.api.Assertions.*;

import com.im.commons.sharing.Roles;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.ijcs.api.util.DFUser;
import java.util.List;
import org.junit.jupiter.api.Test;

class AccessControlsTest {

    /** A field of a schema whose signed-in user has the roles; no sign-in service when null. */
    private static DFItem item(Roles... roles) {
        DFSchema schema = new DFSchema("s", "S");
        // A null varargs array, passed as (Roles[]) null, adds no login capability at all. That
        // models a schema without sign-in, which is a different case from a user with an empty
        // role list.
        if (roles != null) {
            schema.addCapability((IJCUserLoginService) () -> new DFUser(List.of(roles)));
        }
        return schema.addEntity("e", "E", "e.id").addField("f", "F");
    }

    /** canEditData, canExportData, canExportStructures, canCreateOrEditScripts */
    private static List<Boolean> rights(DFItem item) {
        // The order of the list is fixed, so each expected list reads as edit data, export data,
        // export structures, edit scripts.
        return List.of(canEditData(item), canExportData(item), canExportStructures(item), canCreateOrEditScripts(item));
    }

    @Test
    void adminGrantsEveryCheckButNotOtherRoles() {
        DFItem item = item(ADMIN);
        assertEquals(List.of(true, true, true, true), rights(item));
        // ADMIN turns on all four rights, but hasRole checks only for the literal role, so
        // EDIT_DATA on the next line is false.
        assertTrue(hasRole(item, ADMIN));
        assertFalse(hasRole(item, EDIT_DATA));
    }

    @Test
    void eachRoleGrantsOnlyItsRight() {
        assertEquals(List.of(true, false, false, false), rights(item(EDIT_DATA)));
        assertEquals(List.of(false, true, true, false), rights(item(EXPORT_DATA)));
        // Adding EXPORT_STRUCTURE_AS_IMAGE_ONLY to EXPORT_DATA keeps data export but turns off
        // structure export: the pair goes from true, true to true, false.
        assertEquals(List.of(false, true, false, false), rights(item(EXPORT_DATA, EXPORT_STRUCTURE_AS_IMAGE_ONLY)));
        assertEquals(List.of(false, false, false, true), rights(item(EDIT_SCRIPT)));
        assertTrue(hasRole(item(EDIT_SCRIPT), EDIT_SCRIPT));
        assertEquals(List.of(false, false, false, false), rights(item((Roles[]) null)));
        assertFalse(hasRole(item((Roles[]) null), ADMIN));
        // A null item gives all four rights as false rather than throwing.
        assertEquals(List.of(false, false, false, false), rights(null));
    }
}
