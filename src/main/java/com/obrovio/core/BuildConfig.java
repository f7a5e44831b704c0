package com.obrovio.core;

/**
 * Build constants of the core module.
 */
public final class BuildConfig {
  // Core version that VersionManager stores and compares; its last migration step is for cores before 100.
  public static final int CORE_VERSION_CODE = 100;
}
