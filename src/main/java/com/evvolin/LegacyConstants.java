/*
 * Holds one public integer constant, VALUE, fixed at zero.
 */
package com.evvolin;

public class LegacyConstants {
    public static final int VALUE = 0;
}
