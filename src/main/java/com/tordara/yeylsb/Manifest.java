/*
 * Holds the app's custom push-message permission name as a string constant.
 */
package com.tordara.yeylsb;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.tordara.yeylsb.permission.JPUSH_MESSAGE";
    }
}
