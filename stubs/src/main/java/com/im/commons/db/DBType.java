// Stand-in for the commons library's database types: written from this module's callers.
package com.im.commons.db;

public enum DBType {
    ORACLE, MYSQL, DERBY, SQLSERVER
}
