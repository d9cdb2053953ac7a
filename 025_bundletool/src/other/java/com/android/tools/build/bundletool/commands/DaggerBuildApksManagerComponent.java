/*
 * Wires together everything a BuildApksManager needs from three caller-supplied inputs: the temp
 * directory, the build-apks command and the app bundle. The builder checks that all three are set.
 * The constructor then stores them, and initialize wraps them in providers and adds memoized
 * providers for values derived from them, such as the bundle config, tool version, device spec and
 * executor. Each call to create assembles a fresh object graph through the private get methods.
 * Those methods construct new helpers every time but read the memoized providers, so values like
 * the bundle config are computed once per component and shared by every manager it creates.
 */
package com.android.tools.build.bundletool.commands;

import com.android.bundle.Config;
import com.android.bundle.Devices;
import com.android.tools.build.bundletool.androidtools.Aapt2Command;
import com.android.tools.build.bundletool.androidtools.P7ZipCommand;
import com.android.tools.build.bundletool.archive.ArchivedApksGenerator_Factory;
import com.android.tools.build.bundletool.io.Aapt2ResourceConverter_Factory;
import com.android.tools.build.bundletool.io.ApkPathManager;
import com.android.tools.build.bundletool.io.ApkPathManager_Factory;
import com.android.tools.build.bundletool.io.ApkSerializerManager;
import com.android.tools.build.bundletool.io.ApkSigner_Factory;
import com.android.tools.build.bundletool.io.ModuleSplitSerializer;
import com.android.tools.build.bundletool.io.ModuleSplitSerializer_Factory;
import com.android.tools.build.bundletool.io.TempDirectory;
import com.android.tools.build.bundletool.mergers.D8DexMerger;
import com.android.tools.build.bundletool.mergers.D8DexMerger_Factory;
import com.android.tools.build.bundletool.mergers.ModuleSplitsToShardMerger;
import com.android.tools.build.bundletool.model.ApkListener;
import com.android.tools.build.bundletool.model.ApkModifier;
import com.android.tools.build.bundletool.model.AppBundle;
import com.android.tools.build.bundletool.model.SigningConfigurationProvider;
import com.android.tools.build.bundletool.model.SourceStamp;
import com.android.tools.build.bundletool.model.version.Version;
import com.android.tools.build.bundletool.optimizations.ApkOptimizations;
import com.android.tools.build.bundletool.optimizations.OptimizationsMerger_Factory;
import com.android.tools.build.bundletool.shards.BundleModule64BitNativeLibrariesRemover;
import com.android.tools.build.bundletool.shards.ModuleSplitterForShards;
import com.android.tools.build.bundletool.shards.ShardedApksFacade;
import com.android.tools.build.bundletool.shards.Sharder;
import com.android.tools.build.bundletool.shards.StandaloneApexApksGenerator;
import com.android.tools.build.bundletool.shards.StandaloneApksGenerator;
import com.android.tools.build.bundletool.shards.SystemApksGenerator;
import com.android.tools.build.bundletool.splitters.PerModuleVariantTargetingGenerator_Factory;
import com.android.tools.build.bundletool.splitters.SdkRuntimeVariantGenerator;
import com.android.tools.build.bundletool.splitters.SdkRuntimeVariantGenerator_Factory;
import com.android.tools.build.bundletool.splitters.SplitApksGenerator;
import com.android.tools.build.bundletool.splitters.VariantTargetingGenerator;
import com.android.tools.build.bundletool.splitters.VariantTargetingGenerator_Factory;
import com.google.common.util.concurrent.ListeningExecutorService;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import java.util.Optional;

import javax.inject.Provider;

public final class DaggerBuildApksManagerComponent implements BuildApksManagerComponent {
  /**
   * Wraps the supplied bundle so provider-based factories can take it; only the bundle config
   * provider reads it.
   */
  private Provider<AppBundle> setAppBundleProvider;

  /**
   * Memoized: computed from the app bundle on first get and reused afterwards; it feeds the tool
   * version, the optimizations and several helpers.
   */
  private Provider<Config.BundleConfig> provideBundleConfigProvider;

  /**
   * Memoized version read from the bundle config, so its first use also forces the bundle config
   * to be computed.
   */
  private Provider<Version> provideBundletoolVersionProvider;

  /**
   * Wraps the command; most memoized providers below derive their value from it.
   */
  private Provider<BuildApksCommand> setBuildApksCommandProvider;

  private Provider<Optional<Devices.DeviceSpec>> provideDeviceSpecProvider;

  private Provider<Optional<ApkModifier>> provideApkModifierProvider;

  private Provider<Optional<Integer>> provideFirstVariantNumberProvider;

  private Provider<BuildApksCommand.ApkBuildMode> provideApkBuildModeProvider;

  /**
   * Built from the bundle config, the command and an optimizations merger, computed once and
   * shared by the serializer manager and the manager itself.
   */
  private Provider<ApkOptimizations> provideApkOptimizationsProvider;

  private Provider<Optional<ApkListener>> provideApkListenerProvider;

  private Provider<Boolean> provideVerboseProvider;

  /**
   * Wraps the temp directory only so the aapt2 command provider can take it; the get methods use
   * the plain field instead.
   */
  private Provider<TempDirectory> setTempDirectoryProvider;

  private Provider<Aapt2Command> provideAapt2CommandProvider;

  private Provider<ListeningExecutorService> provideExecutorServiceProvider;

  /**
   * Depends on both the command provider and the tool version provider.
   */
  private Provider<Optional<SigningConfigurationProvider>>
      provideApkSigningConfigurationProvider;

  private Provider<Optional<SourceStamp>> provideStampSourceProvider;

  private Provider<Optional<P7ZipCommand>> provideP7ZipCommandProvider;

  /**
   * Plain references to the inputs, handed directly to constructors that take the object rather
   * than a provider.
   */
  private final AppBundle setAppBundle;

  private final BuildApksCommand setBuildApksCommand;

  private final TempDirectory setTempDirectory;

  /**
   * Assigns the plain fields first and then builds the provider chain; it is reached only through
   * Builder.build, which has already rejected missing inputs.
   */
  private DaggerBuildApksManagerComponent(
      TempDirectory setTempDirectoryParam,
      BuildApksCommand setBuildApksCommandParam,
      AppBundle setAppBundleParam) {
    this.setAppBundle = setAppBundleParam;
    this.setBuildApksCommand = setBuildApksCommandParam;
    this.setTempDirectory = setTempDirectoryParam;
    initialize(setTempDirectoryParam, setBuildApksCommandParam, setAppBundleParam);
  }

  /**
   * Each builder yields an independent component with its own memoized providers.
   */
  public static BuildApksManagerComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Builds a new path manager on every call, keyed on the memoized build mode.
   */
  private ApkPathManager getApkPathManager() {
    return ApkPathManager_Factory.newInstance(provideApkBuildModeProvider.get());
  }

  private Object getAapt2ResourceConverter() {
    return Aapt2ResourceConverter_Factory.newInstance(
        provideAapt2CommandProvider.get(),
        provideExecutorServiceProvider.get(),
        setAppBundle,
        provideBundleConfigProvider.get(),
        setTempDirectory);
  }

  private Object getApkSigner() {
    return ApkSigner_Factory.newInstance(
        provideApkSigningConfigurationProvider.get(),
        provideStampSourceProvider.get(),
        setTempDirectory);
  }

  /**
   * Each call creates its own resource converter and signer for the serializer it returns.
   */
  private ModuleSplitSerializer getModuleSplitSerializer() {
    return ModuleSplitSerializer_Factory.newInstance(
        provideApkListenerProvider.get(),
        provideVerboseProvider.get(),
        getAapt2ResourceConverter(),
        getApkSigner(),
        provideBundleConfigProvider.get(),
        provideBundletoolVersionProvider.get(),
        provideExecutorServiceProvider.get(),
        provideP7ZipCommandProvider.get());
  }

  /**
   * Combines the bundle, the command-derived settings, the path manager and the serializer; create
   * calls it once, so each manager gets its own serializer stack.
   */
  private ApkSerializerManager getApkSerializerManager() {
    return new ApkSerializerManager(
        setAppBundle,
        provideApkModifierProvider.get(),
        provideFirstVariantNumberProvider.get(),
        provideApkBuildModeProvider.get(),
        getApkPathManager(),
        provideApkOptimizationsProvider.get(),
        getModuleSplitSerializer());
  }

  private SdkRuntimeVariantGenerator getSdkRuntimeVariantGenerator() {
    return SdkRuntimeVariantGenerator_Factory.newInstance(setAppBundle);
  }

  /**
   * Pairs a per-module targeting generator with an SDK runtime generator bound to the app bundle.
   */
  private VariantTargetingGenerator getVariantTargetingGenerator() {
    return VariantTargetingGenerator_Factory.newInstance(
        PerModuleVariantTargetingGenerator_Factory.newInstance(),
        getSdkRuntimeVariantGenerator());
  }

  private SplitApksGenerator getSplitApksGenerator() {
    return new SplitApksGenerator(
        provideBundletoolVersionProvider.get(),
        provideStampSourceProvider.get(),
        getVariantTargetingGenerator(),
        setAppBundle);
  }

  /**
   * Returns a new instance on each call; getShardedApksFacade reaches this three times, through
   * the standalone, APEX and system generators, so each of them receives a separate splitter.
   */
  private ModuleSplitterForShards getModuleSplitterForShards() {
    return new ModuleSplitterForShards(
        provideBundletoolVersionProvider.get(),
        provideBundleConfigProvider.get(),
        provideDeviceSpecProvider.get());
  }

  private Sharder getSharder() {
    return new Sharder(provideDeviceSpecProvider.get());
  }

  private D8DexMerger getD8DexMerger() {
    return D8DexMerger_Factory.newInstance(provideVerboseProvider.get());
  }

  /**
   * Also new on each call, each with its own dex merger from getD8DexMerger.
   */
  private ModuleSplitsToShardMerger getModuleSplitsToShardMerger() {
    return new ModuleSplitsToShardMerger(
        provideBundletoolVersionProvider.get(), setTempDirectory, getD8DexMerger(), setAppBundle);
  }

  private StandaloneApksGenerator getStandaloneApksGenerator() {
    return new StandaloneApksGenerator(
        provideStampSourceProvider.get(),
        getModuleSplitterForShards(),
        getSharder(),
        getModuleSplitsToShardMerger(),
        setAppBundle);
  }

  private StandaloneApexApksGenerator getStandaloneApexApksGenerator() {
    return new StandaloneApexApksGenerator(
        getModuleSplitterForShards(), getModuleSplitsToShardMerger());
  }

  private SystemApksGenerator getSystemApksGenerator() {
    return new SystemApksGenerator(
        getModuleSplitterForShards(),
        getSharder(),
        getModuleSplitsToShardMerger(),
        provideDeviceSpecProvider.get(),
        setAppBundle);
  }

  /**
   * Assembles the three sharded generators and a fresh 64-bit native library remover; the build
   * mode and bundle config come from the memoized providers.
   */
  private ShardedApksFacade getShardedApksFacade() {
    return new ShardedApksFacade(
        getStandaloneApksGenerator(),
        getStandaloneApexApksGenerator(),
        getSystemApksGenerator(),
        new BundleModule64BitNativeLibrariesRemover(),
        provideBundleConfigProvider.get(),
        provideApkBuildModeProvider.get());
  }

  /**
   * Order matters here: each factory receives provider fields assigned earlier, so moving an
   * assignment above one it depends on would hand a null field to that factory. For example, the
   * tool version provider must follow the bundle config provider, and the aapt2 command provider
   * must follow the temp directory provider.
   */
  private void initialize(
      final TempDirectory setTempDirectoryParam,
      final BuildApksCommand setBuildApksCommandParam,
      final AppBundle setAppBundleParam) {
    // InstanceFactory returns the given instance on every get.
    this.setAppBundleProvider = InstanceFactory.create(setAppBundleParam);
    // DoubleCheck.provider caches the first result, so later gets from all create calls see the
    // same value.
    this.provideBundleConfigProvider =
        DoubleCheck.provider(AppBundleModule_ProvideBundleConfigFactory.create(setAppBundleProvider));
    this.provideBundletoolVersionProvider =
        DoubleCheck.provider(BundleConfigModule_ProvideBundletoolVersionFactory
            .create(provideBundleConfigProvider));
    this.setBuildApksCommandProvider = InstanceFactory.create(setBuildApksCommandParam);
    this.provideDeviceSpecProvider =
        DoubleCheck.provider(BuildApksModule_ProvideDeviceSpecFactory.create(setBuildApksCommandProvider));
    this.provideApkModifierProvider =
        DoubleCheck.provider(BuildApksModule_ProvideApkModifierFactory.create(setBuildApksCommandProvider));
    this.provideFirstVariantNumberProvider =
        DoubleCheck.provider(BuildApksModule_ProvideFirstVariantNumberFactory.create(setBuildApksCommandProvider));
    this.provideApkBuildModeProvider =
        DoubleCheck.provider(BuildApksModule_ProvideApkBuildModeFactory.create(setBuildApksCommandProvider));
    // Needs both the bundle config provider and the command provider already assigned.
    this.provideApkOptimizationsProvider =
        DoubleCheck.provider(BuildApksModule_ProvideApkOptimizationsFactory.create(
            provideBundleConfigProvider,
            setBuildApksCommandProvider,
            OptimizationsMerger_Factory.create()));
    this.provideApkListenerProvider =
        DoubleCheck.provider(BuildApksModule_ProvideApkListenerFactory.create(setBuildApksCommandProvider));
    this.provideVerboseProvider =
        DoubleCheck.provider(BuildApksModule_ProvideVerboseFactory.create(setBuildApksCommandProvider));
    this.setTempDirectoryProvider = InstanceFactory.create(setTempDirectoryParam);
    this.provideAapt2CommandProvider =
        DoubleCheck.provider(BundletoolModule_ProvideAapt2CommandFactory.create(
            setBuildApksCommandProvider, setTempDirectoryProvider));
    this.provideExecutorServiceProvider =
        DoubleCheck.provider(BuildApksModule_ProvideExecutorServiceFactory.create(setBuildApksCommandProvider));
    this.provideApkSigningConfigurationProvider =
        DoubleCheck.provider(BuildApksModule_ProvideApkSigningConfigurationProviderFactory.create(
            setBuildApksCommandProvider, provideBundletoolVersionProvider));
    this.provideStampSourceProvider =
        DoubleCheck.provider(BuildApksModule_ProvideStampSourceFactory.create(setBuildApksCommandProvider));
    this.provideP7ZipCommandProvider =
        DoubleCheck.provider(BuildApksModule_ProvideP7ZipCommandFactory.create(setBuildApksCommandProvider));
  }

  /**
   * Can be called repeatedly. Each call returns a new manager with new helpers, while memoized
   * values such as the version, device spec and optimizations are shared. The first call may
   * trigger the first computation of those values.
   */
  @Override
  public BuildApksManager create() {
    return new BuildApksManager(
        setAppBundle,
        setBuildApksCommand,
        provideBundletoolVersionProvider.get(),
        provideDeviceSpecProvider.get(),
        setTempDirectory,
        getApkSerializerManager(),
        getSplitApksGenerator(),
        getShardedApksFacade(),
        provideApkOptimizationsProvider.get(),
        ArchivedApksGenerator_Factory.newInstance());
  }

  /**
   * Collects the three inputs in any order; each setter rejects null at once with a
   * NullPointerException.
   */
  private static final class Builder implements BuildApksManagerComponent.Builder {
    private TempDirectory setTempDirectory;

    private BuildApksCommand setBuildApksCommand;

    private AppBundle setAppBundle;

    @Override
    public Builder setTempDirectory(TempDirectory tempDirectory) {
      this.setTempDirectory = Preconditions.checkNotNull(tempDirectory);
      return this;
    }

    @Override
    public Builder setBuildApksCommand(BuildApksCommand command) {
      this.setBuildApksCommand = Preconditions.checkNotNull(command);
      return this;
    }

    @Override
    public Builder setAppBundle(AppBundle appBundle) {
      this.setAppBundle = Preconditions.checkNotNull(appBundle);
      return this;
    }

    /**
     * Throws IllegalStateException for the first missing input in the order checked. The builder
     * keeps its values, so calling build again yields another independent component.
     */
    @Override
    public BuildApksManagerComponent build() {
      Preconditions.checkBuilderRequirement(setTempDirectory, TempDirectory.class);
      Preconditions.checkBuilderRequirement(setBuildApksCommand, BuildApksCommand.class);
      Preconditions.checkBuilderRequirement(setAppBundle, AppBundle.class);
      return new DaggerBuildApksManagerComponent(
          setTempDirectory,
          setBuildApksCommand,
          setAppBundle
      );
    }
  }
}
