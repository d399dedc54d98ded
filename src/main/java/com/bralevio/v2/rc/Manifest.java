package com.bralevio.v2.rc;

/**
 * Constants here must match the permission names declared in the app manifest.
 */
public final class Manifest {
    /**
     * Lowercase name mirrors the manifest's permission element.
     */
    public static final class permission {
        /**
         * Permission for cloud to device messaging.
         */
        public static final String C2D_MESSAGE="com.bralevio.wls_1182916457.rc.C2D_MESSAGE";
    }
}
