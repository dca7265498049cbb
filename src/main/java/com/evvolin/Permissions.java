/*
 * Groups one permission name string inside a nested holder class.
 */
package com.evvolin;

public final class Permissions {

    public static final class MiPushPermissions {
        public static final String RECEIVE_PERMISSION = "com.evvolin.permission.MIPUSH_RECEIVE";
    }
}
