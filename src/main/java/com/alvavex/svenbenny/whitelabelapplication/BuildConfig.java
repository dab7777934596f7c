package com.alvavex.svenbenny.whitelabelapplication;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jnlcom.NashvilleTravel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nostore";
  public static final int VERSION_CODE = 16917;
  public static final String VERSION_NAME = "1.0.0";
  public static final boolean PLOT_PROJECTS_ENABLED = false;
  public static final String MANIFEST_GIT_SHA = "217b1c9";
  public static final String SVENBENNY_VERSION = "8.3.8";
}
