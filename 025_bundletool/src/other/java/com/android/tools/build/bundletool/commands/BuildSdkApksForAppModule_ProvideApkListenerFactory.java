/*
 * Supplies an optional ApkListener for Dagger through BuildSdkApksForAppModule.provideApkListener,
 * with no inputs and no per-instance state.
 */
package com.android.tools.build.bundletool.commands;

import com.android.tools.build.bundletool.model.ApkListener;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Optional;

public final class BuildSdkApksForAppModule_ProvideApkListenerFactory implements Factory<Optional<ApkListener>> {
  @Override
  public Optional<ApkListener> get() {
    return provideApkListener();
  }

  public static BuildSdkApksForAppModule_ProvideApkListenerFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * A missing listener must be expressed as an empty Optional. A null from the module method
   * throws here instead of reaching the caller.
   */
  public static Optional<ApkListener> provideApkListener() {
    return Preconditions.checkNotNull(
        BuildSdkApksForAppModule.provideApkListener(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  private static final class InstanceHolder {
    private static final BuildSdkApksForAppModule_ProvideApkListenerFactory INSTANCE = new BuildSdkApksForAppModule_ProvideApkListenerFactory();
  }
}
