package br.com.belvenix.velotrack.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "br.com.sintesis.rastreador";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "rastreador";
    public static final int VERSION_CODE = 64;
    public static final String VERSION_NAME = "7.2.2";
}
