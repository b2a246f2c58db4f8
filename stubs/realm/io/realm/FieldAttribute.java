/*
 * Stand-in for Realm's FieldAttribute, given when a field is added to a schema.
 */
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY
}
