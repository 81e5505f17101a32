/*
 * Exposes the application-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.zalrotia.sdk;

public final class Manifest
{
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalrotia.videostream_ir.permission.C2D_MESSAGE";
    }
}
