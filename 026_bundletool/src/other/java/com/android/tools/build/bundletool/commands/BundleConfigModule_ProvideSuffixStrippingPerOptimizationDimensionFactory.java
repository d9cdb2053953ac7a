/*
 * Supplies a map from OptimizationDimension to SuffixStripping for injection, obtained by passing
 * the injected BundleConfig to BundleConfigModule.provideSuffixStrippingPerOptimizationDimension.
 * The result is null-checked before it is handed out, so consumers such as the sharded APK
 * generator get a map and never null.
 */
package com.android.tools.build.bundletool.commands;

import com.android.bundle.Config.BundleConfig;
import com.android.bundle.Config.SuffixStripping;
import com.android.tools.build.bundletool.model.OptimizationDimension;
import com.google.common.collect.ImmutableMap;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provides suffix stripping extracted from the BundleConfig to be injected using the "Dagger 2"
 * dependency injection framework.
 */
public final class BundleConfigModule_ProvideSuffixStrippingPerOptimizationDimensionFactory
    implements Factory<ImmutableMap<OptimizationDimension, SuffixStripping>> {
  private final Provider<BundleConfig> bundleConfigProvider;

  public BundleConfigModule_ProvideSuffixStrippingPerOptimizationDimensionFactory(
      Provider<BundleConfig> bundleConfigProvider) {
    this.bundleConfigProvider = bundleConfigProvider;
  }

  @Override
  public ImmutableMap<OptimizationDimension, SuffixStripping> get() {
    // The BundleConfig provider is queried on each get(), so the map is recomputed from whatever
    // config that provider returns at the time.
    return provideSuffixStrippingPerOptimizationDimension(bundleConfigProvider.get());
  }

  /**
   * Only wraps the given provider, and nothing is read from it until get() is called.
   */
  public static BundleConfigModule_ProvideSuffixStrippingPerOptimizationDimensionFactory create(
      Provider<BundleConfig> bundleConfigProvider) {
    return new BundleConfigModule_ProvideSuffixStrippingPerOptimizationDimensionFactory(
        bundleConfigProvider);
  }

  public static ImmutableMap<OptimizationDimension, SuffixStripping>
      provideSuffixStrippingPerOptimizationDimension(BundleConfig bundleConfig) {
    // A null map from the module method raises a NullPointerException with this message, while an
    // empty map passes through as a valid result.
    return Preconditions.checkNotNull(
        BundleConfigModule.provideSuffixStrippingPerOptimizationDimension(bundleConfig),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
