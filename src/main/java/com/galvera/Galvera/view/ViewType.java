/*
 * ViewLauncher puts name() into the "type" extra that ViewActivity compares against.
 */
package com.galvera.Galvera.view;

public enum ViewType {
    AUTH,
    ADD_CONNECTION
}
