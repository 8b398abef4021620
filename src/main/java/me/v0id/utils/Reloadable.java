/*
 * Single-method contract: implementers supply a no-argument reload().
 */
package me.v0id.utils;

public interface Reloadable {
    void reload();
}
