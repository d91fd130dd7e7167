// Stand-in for the host application's server data object, written from this module's callers.
// A type only: nothing in this module calls a member of it.
package com.im.ijcs.api.ddl.dto;

public final class ApiKeyInfo {
}
