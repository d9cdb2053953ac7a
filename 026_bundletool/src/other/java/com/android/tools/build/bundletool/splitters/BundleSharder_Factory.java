/*
 * Builds BundleSharder instances from an injected bundle Version and a ModuleSplitsToShardMerger.
 * get() asks each provider for a value on every call, while create() stores the providers for
 * later use and newInstance() builds directly from values the caller already holds.
 */
package com.android.tools.build.bundletool.splitters;

import com.android.tools.build.bundletool.mergers.ModuleSplitsToShardMerger;
import com.android.tools.build.bundletool.model.version.Version;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BundleSharder_Factory implements Factory<BundleSharder> {
  private final Provider<Version> bundleVersionProvider;

  private final Provider<ModuleSplitsToShardMerger> moduleSplitsToShardMergerProvider;

  public BundleSharder_Factory(
      Provider<Version> bundleVersionProvider,
      Provider<ModuleSplitsToShardMerger> moduleSplitsToShardMergerProvider) {
    this.bundleVersionProvider = bundleVersionProvider;
    this.moduleSplitsToShardMergerProvider = moduleSplitsToShardMergerProvider;
  }

  @Override
  public BundleSharder get() {
    // Both providers are queried on each call, in the order of the constructor parameters, so each
    // BundleSharder gets whatever the providers yield at that moment.
    return new BundleSharder(
        bundleVersionProvider.get(), moduleSplitsToShardMergerProvider.get());
  }

  public static BundleSharder_Factory create(
      Provider<Version> bundleVersionProvider,
      Provider<ModuleSplitsToShardMerger> moduleSplitsToShardMergerProvider) {
    return new BundleSharder_Factory(bundleVersionProvider, moduleSplitsToShardMergerProvider);
  }

  /**
   * Skips the providers entirely, so the caller is responsible for supplying both values.
   */
  public static BundleSharder newInstance(
      Version bundleVersion, ModuleSplitsToShardMerger moduleSplitsToShardMerger) {
    return new BundleSharder(bundleVersion, moduleSplitsToShardMerger);
  }
}
