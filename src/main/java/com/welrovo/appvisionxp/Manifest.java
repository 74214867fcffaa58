/*
 * Holds the name of the app's own permission for receiving maps.
 */
package com.welrovo.appvisionxp;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.welrovo.appvisionxp.permission.MAPS_RECEIVE";
    }
}
