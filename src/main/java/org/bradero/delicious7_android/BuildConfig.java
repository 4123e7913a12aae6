package org.bradero.delicious7_android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.bradero.delicious7_android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "googleplayArm";
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "25.88";
    // Fields from product flavor: googleplayArm
    public static final String FLAVOR_storeType = "googleplay";
    public static final String FLAVOR_architecture = "arm";
}
