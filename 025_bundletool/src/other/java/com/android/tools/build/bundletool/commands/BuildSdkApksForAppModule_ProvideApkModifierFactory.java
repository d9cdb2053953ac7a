/*
 * Supplies the optional APK modifier for the SDK-for-app build by calling the static module method
 * and rejecting a null result, while sharing one stateless factory instance.
 */
package com.android.tools.build.bundletool.commands;

import com.android.tools.build.bundletool.model.ApkModifier;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Optional;

public final class BuildSdkApksForAppModule_ProvideApkModifierFactory
    implements Factory<Optional<ApkModifier>> {
  @Override
  public Optional<ApkModifier> get() {
    return provideApkModifier();
  }

  public static BuildSdkApksForAppModule_ProvideApkModifierFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Optional<ApkModifier> provideApkModifier() {
    // Fails with a NullPointerException carrying this message if the module method returns null;
    // an empty Optional passes through unchanged.
    return Preconditions.checkNotNull(
        BuildSdkApksForAppModule.provideApkModifier(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /** Lazily holds the single factory instance. */
  private static final class InstanceHolder {
    private static final BuildSdkApksForAppModule_ProvideApkModifierFactory INSTANCE =
        new BuildSdkApksForAppModule_ProvideApkModifierFactory();
  }
}
