/*
 * Creates ApkSerializerManager instances from seven providers, one for each constructor argument.
 * get() asks every provider for a value on each call and passes the values to newInstance, which
 * only invokes the constructor. create() is a static shorthand for the factory constructor, and
 * newInstance can be called directly when the arguments are already at hand. Nothing is cached, so
 * two get() calls produce two separate managers.
 */
package com.android.tools.build.bundletool.io;

import com.android.tools.build.bundletool.commands.BuildApksCommand;
import com.android.tools.build.bundletool.model.ApkModifier;
import com.android.tools.build.bundletool.model.Bundle;
import com.android.tools.build.bundletool.optimizations.ApkOptimizations;

import dagger.internal.Factory;

import java.util.Optional;

import javax.inject.Provider;

/** A factory for creating a {@link ApkSerializerManager}. */
public final class ApkSerializerManager_Factory implements Factory<ApkSerializerManager> {

  /**
   * Providers are stored rather than their values, so no value is requested until get() runs.
   */
  private final Provider<Bundle> bundleProvider;
  private final Provider<Optional<ApkModifier>> apkModifierProvider;
  private final Provider<Optional<Integer>> firstVariantNumberProvider;
  private final Provider<BuildApksCommand.ApkBuildMode> apkBuildModeProvider;
  private final Provider<ApkPathManager> apkPathManagerProvider;
  private final Provider<ApkOptimizations> apkOptimizationsProvider;
  private final Provider<ApkSerializer> apkSerializerProvider;

  /**
   * Stores the providers as given with no null checks; a null provider fails only when get()
   * dereferences it.
   */
  public ApkSerializerManager_Factory(
      Provider<Bundle> bundleProvider,
      Provider<Optional<ApkModifier>> apkModifierProvider,
      Provider<Optional<Integer>> firstVariantNumberProvider,
      Provider<BuildApksCommand.ApkBuildMode> apkBuildModeProvider,
      Provider<ApkPathManager> apkPathManagerProvider,
      Provider<ApkOptimizations> apkOptimizationsProvider,
      Provider<ApkSerializer> apkSerializerProvider) {
    this.bundleProvider = bundleProvider;
    this.apkModifierProvider = apkModifierProvider;
    this.firstVariantNumberProvider = firstVariantNumberProvider;
    this.apkBuildModeProvider = apkBuildModeProvider;
    this.apkPathManagerProvider = apkPathManagerProvider;
    this.apkOptimizationsProvider = apkOptimizationsProvider;
    this.apkSerializerProvider = apkSerializerProvider;
  }

  /**
   * Invokes each provider once per call, in the order bundle, modifier, first variant number,
   * build mode, path manager, optimizations, serializer; if a provider throws, the manager is not
   * built.
   */
  @Override
  public ApkSerializerManager get() {
    return newInstance(
        bundleProvider.get(),
        apkModifierProvider.get(),
        firstVariantNumberProvider.get(),
        apkBuildModeProvider.get(),
        apkPathManagerProvider.get(),
        apkOptimizationsProvider.get(),
        apkSerializerProvider.get());
  }

  /**
   * Equivalent to calling the constructor; the argument order must match it exactly, since several
   * providers share the Optional type.
   */
  public static ApkSerializerManager_Factory create(
      Provider<Bundle> bundleProvider,
      Provider<Optional<ApkModifier>> apkModifierProvider,
      Provider<Optional<Integer>> firstVariantNumberProvider,
      Provider<BuildApksCommand.ApkBuildMode> apkBuildModeProvider,
      Provider<ApkPathManager> apkPathManagerProvider,
      Provider<ApkOptimizations> apkOptimizationsProvider,
      Provider<ApkSerializer> apkSerializerProvider) {
    return new ApkSerializerManager_Factory(
        bundleProvider,
        apkModifierProvider,
        firstVariantNumberProvider,
        apkBuildModeProvider,
        apkPathManagerProvider,
        apkOptimizationsProvider,
        apkSerializerProvider);
  }

  /**
   * Each argument maps one-for-one, in the same order, onto the ApkSerializerManager constructor.
   */
  public static ApkSerializerManager newInstance(
      Bundle bundle,
      Optional<ApkModifier> apkModifier,
      Optional<Integer> firstVariantNumber,
      BuildApksCommand.ApkBuildMode apkBuildMode,
      ApkPathManager apkPathManager,
      ApkOptimizations apkOptimizations,
      ApkSerializer apkSerializer) {
    return new ApkSerializerManager(
        bundle,
        apkModifier,
        firstVariantNumber,
        apkBuildMode,
        apkPathManager,
        apkOptimizations,
        apkSerializer);
  }
}
