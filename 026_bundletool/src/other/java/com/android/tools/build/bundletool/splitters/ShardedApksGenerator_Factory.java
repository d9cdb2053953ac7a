/*
 * Builds ShardedApksGenerator instances from six injected values: bundle config, bundle metadata,
 * build mode, per-dimension suffix stripping, an optional source stamp and a BundleSharder. get()
 * resolves each provider once per call and passes the results in constructor order. The suffix
 * stripping map can come from the BundleConfigModule factory, and the sharder from
 * BundleSharder_Factory, so one BundleConfig may feed this generator both directly and through
 * that map.
 */
package com.android.tools.build.bundletool.splitters;

import com.android.bundle.Config.BundleConfig;
import com.android.bundle.Config.SuffixStripping;
import com.android.tools.build.bundletool.commands.BuildApksCommand.ApkBuildMode;
import com.android.tools.build.bundletool.model.BundleMetadata;
import com.android.tools.build.bundletool.model.OptimizationDimension;
import com.android.tools.build.bundletool.model.SourceStamp;
import com.google.common.collect.ImmutableMap;

import dagger.internal.Factory;

import java.util.Optional;

import javax.inject.Provider;

public final class ShardedApksGenerator_Factory implements Factory<ShardedApksGenerator> {
  private final Provider<BundleConfig> bundleConfigProvider;

  private final Provider<BundleMetadata> bundleMetadataProvider;

  private final Provider<ApkBuildMode> apkBuildModeProvider;

  /**
   * Maps each optimization dimension to its suffix stripping setting, and the module factory that
   * supplies this map refuses a null result.
   */
  private final Provider<ImmutableMap<OptimizationDimension, SuffixStripping>> suffixStrippingsProvider;

  /**
   * An empty Optional here means no source stamp is passed to the generator.
   */
  private final Provider<Optional<SourceStamp>> stampSourceProvider;

  private final Provider<BundleSharder> bundleSharderProvider;

  public ShardedApksGenerator_Factory(
      Provider<BundleConfig> bundleConfigProvider,
      Provider<BundleMetadata> bundleMetadataProvider,
      Provider<ApkBuildMode> apkBuildModeProvider,
      Provider<ImmutableMap<OptimizationDimension, SuffixStripping>> suffixStrippingsProvider,
      Provider<Optional<SourceStamp>> stampSourceProvider,
      Provider<BundleSharder> bundleSharderProvider) {
    this.bundleConfigProvider = bundleConfigProvider;
    this.bundleMetadataProvider = bundleMetadataProvider;
    this.apkBuildModeProvider = apkBuildModeProvider;
    this.suffixStrippingsProvider = suffixStrippingsProvider;
    this.stampSourceProvider = stampSourceProvider;
    this.bundleSharderProvider = bundleSharderProvider;
  }

  @Override
  public ShardedApksGenerator get() {
    // Each get() calls all six providers, including bundleSharderProvider, so one BundleSharder is
    // obtained per generator unless that provider itself returns a shared instance.
    return new ShardedApksGenerator(
        bundleConfigProvider.get(),
        bundleMetadataProvider.get(),
        apkBuildModeProvider.get(),
        suffixStrippingsProvider.get(),
        stampSourceProvider.get(),
        bundleSharderProvider.get());
  }

  /**
   * Only captures the six providers, and no dependency is resolved until get().
   */
  public static ShardedApksGenerator_Factory create(
      Provider<BundleConfig> bundleConfigProvider,
      Provider<BundleMetadata> bundleMetadataProvider,
      Provider<ApkBuildMode> apkBuildModeProvider,
      Provider<ImmutableMap<OptimizationDimension, SuffixStripping>> suffixStrippingsProvider,
      Provider<Optional<SourceStamp>> stampSourceProvider,
      Provider<BundleSharder> bundleSharderProvider) {
    return new ShardedApksGenerator_Factory(
        bundleConfigProvider,
        bundleMetadataProvider,
        apkBuildModeProvider,
        suffixStrippingsProvider,
        stampSourceProvider,
        bundleSharderProvider);
  }

  /**
   * Mirrors get() with already-resolved values, keeping the same parameter order as the
   * constructor so both creation paths stay interchangeable.
   */
  public static ShardedApksGenerator newInstance(
      BundleConfig bundleConfig,
      BundleMetadata bundleMetadata,
      ApkBuildMode apkBuildMode,
      ImmutableMap<OptimizationDimension, SuffixStripping> suffixStrippings,
      Optional<SourceStamp> stampSource,
      BundleSharder bundleSharder) {
    return new ShardedApksGenerator(
        bundleConfig,
        bundleMetadata,
        apkBuildMode,
        suffixStrippings,
        stampSource,
        bundleSharder);
  }
}
