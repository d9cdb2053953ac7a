/*
 * Wires up the objects that build APKs from an SDK bundle, starting from three inputs given
 * through the nested builder: a temp directory, the command and the bundle. Each private getter
 * makes one dependency by calling a module provider or factory with those inputs or with other
 * getters' results. Data flows from the command and bundle into a ModuleSplitSerializer, then into
 * an ApkSerializerManager, and finally into the BuildSdkApksManager that create() returns. No
 * getter caches its result, so each call constructs its value again.
 */
package com.android.tools.build.bundletool.commands;

import com.android.bundle.Config;
import com.android.bundle.SdkModulesConfigOuterClass;
import com.android.tools.build.bundletool.androidtools.Aapt2Command;
import com.android.tools.build.bundletool.io.Aapt2ResourceConverter_Factory;
import com.android.tools.build.bundletool.io.ApkPathManager;
import com.android.tools.build.bundletool.io.ApkPathManager_Factory;
import com.android.tools.build.bundletool.io.ApkSerializerManager;
import com.android.tools.build.bundletool.io.ApkSigner_Factory;
import com.android.tools.build.bundletool.io.ModuleSplitSerializer;
import com.android.tools.build.bundletool.io.ModuleSplitSerializer_Factory;
import com.android.tools.build.bundletool.io.TempDirectory;
import com.android.tools.build.bundletool.model.ApkListener;
import com.android.tools.build.bundletool.model.ApkModifier;
import com.android.tools.build.bundletool.model.SdkBundle;
import com.android.tools.build.bundletool.model.SigningConfigurationProvider;
import com.android.tools.build.bundletool.model.version.Version;
import com.android.tools.build.bundletool.shards.ModuleSplitterForShards;
import com.google.common.util.concurrent.ListeningExecutorService;

import dagger.internal.Preconditions;

import java.util.Optional;

public final class DaggerBuildSdkApksManagerComponent implements BuildSdkApksManagerComponent {
  /**
   * The three fields are the only state, assigned once from the builder, which has already
   * rejected null for each of them.
   */
  private final TempDirectory setTempDirectory;

  private final BuildSdkApksCommand setBuildSdkApksCommand;

  private final SdkBundle setSdkBundle;

  /**
   * Private, so instances come only from Builder.build() after all three inputs have passed its
   * checks.
   */
  private DaggerBuildSdkApksManagerComponent(
      TempDirectory setTempDirectoryParam,
      BuildSdkApksCommand setBuildSdkApksCommandParam,
      SdkBundle setSdkBundleParam) {
    this.setSdkBundle = setSdkBundleParam;
    this.setBuildSdkApksCommand = setBuildSdkApksCommandParam;
    this.setTempDirectory = setTempDirectoryParam;
  }

  public static BuildSdkApksManagerComponent.Builder builder() {
    return new Builder();
  }

  private Optional<ApkModifier> getOptionalOfApkModifier() {
    return BuildSdkApksModule_ProvideApkModifierFactory.provideApkModifier(setBuildSdkApksCommand);
  }

  private Optional<Integer> getFirstVariantNumberOptionalOfInteger() {
    return BuildSdkApksModule_ProvideFirstVariantNumberFactory.provideFirstVariantNumber(
        setBuildSdkApksCommand);
  }

  /**
   * The build mode is obtained with no arguments, so it does not depend on the command;
   * getApkSerializerManager makes the same call again on its own.
   */
  private ApkPathManager getApkPathManager() {
    return ApkPathManager_Factory.newInstance(
        BuildSdkApksModule_ProvideApkBuildModeFactory.provideApkBuildMode());
  }

  private Optional<ApkListener> getOptionalOfApkListener() {
    return BuildSdkApksModule_ProvideApkListenerFactory.provideApkListener(setBuildSdkApksCommand);
  }

  private boolean getVerboseLogsBoolean() {
    return BuildSdkApksModule.provideVerbose(setBuildSdkApksCommand);
  }

  private Aapt2Command getAapt2Command() {
    return BuildSdkApksModule_ProvideAapt2CommandFactory.provideAapt2Command(
        setBuildSdkApksCommand, setTempDirectory);
  }

  private ListeningExecutorService getListeningExecutorService() {
    return BuildSdkApksModule_ProvideExecutorServiceFactory.provideExecutorService(
        setBuildSdkApksCommand);
  }

  /**
   * The modules config is read from the bundle; getBundleConfig and getVersion both derive from
   * it, so the version used for signing and serialization comes from the bundle rather than from
   * the command.
   */
  private SdkModulesConfigOuterClass.SdkModulesConfig getSdkModulesConfig() {
    return BuildSdkApksModule_ProvideSdkModulesConfigFactory.provideSdkModulesConfig(
        setSdkBundle);
  }

  private Config.BundleConfig getBundleConfig() {
    return BuildSdkApksModule_ProvideBundleConfigFactory.provideBundleConfig(getSdkModulesConfig());
  }

  /**
   * The aapt2 command and this converter receive the same TempDirectory instance, and the command
   * is built from the same temp directory as well.
   */
  private Object getAapt2ResourceConverter() {
    return Aapt2ResourceConverter_Factory.newInstance(
        getAapt2Command(),
        getListeningExecutorService(),
        setSdkBundle,
        getBundleConfig(),
        setTempDirectory);
  }

  private Version getVersion() {
    return BuildSdkApksModule_ProvideBundletoolVersionFactory.provideBundletoolVersion(
        getSdkModulesConfig());
  }

  /**
   * Signing configuration depends on both the command and the version read from the bundle's
   * modules config.
   */
  private Optional<SigningConfigurationProvider>
      getApkSigningConfigProviderOptionalOfSigningConfigurationProvider() {
    return BuildSdkApksModule_ProvideApkSigningConfigurationProviderFactory
        .provideApkSigningConfigurationProvider(setBuildSdkApksCommand, getVersion());
  }

  /**
   * The second argument is always Optional.empty() in this component, and the temp directory is
   * the same one shared by the other getters.
   */
  private Object getApkSigner() {
    return ApkSigner_Factory.newInstance(
        getApkSigningConfigProviderOptionalOfSigningConfigurationProvider(),
        Optional.empty(),
        setTempDirectory);
  }

  /**
   * Calls getBundleConfig, getVersion and getListeningExecutorService anew, so within one create()
   * the config and version are derived several times, once for each consumer.
   */
  private ModuleSplitSerializer getModuleSplitSerializer() {
    return ModuleSplitSerializer_Factory.newInstance(
        getOptionalOfApkListener(),
        getVerboseLogsBoolean(),
        getAapt2ResourceConverter(),
        getApkSigner(),
        getBundleConfig(),
        getVersion(),
        getListeningExecutorService(),
        Optional.empty());
  }

  /**
   * Built with the constructor directly, not through ApkSerializerManager_Factory; arguments must
   * stay in the constructor's order.
   */
  private ApkSerializerManager getApkSerializerManager() {
    return new ApkSerializerManager(
        setSdkBundle,
        getOptionalOfApkModifier(),
        getFirstVariantNumberOptionalOfInteger(),
        BuildSdkApksModule_ProvideApkBuildModeFactory.provideApkBuildMode(),
        getApkPathManager(),
        BuildSdkApksModule_ProvideApkOptimizationsFactory.provideApkOptimizations(),
        getModuleSplitSerializer());
  }

  private ModuleSplitterForShards getModuleSplitterForShards() {
    return new ModuleSplitterForShards(getVersion(), getBundleConfig(), Optional.empty());
  }

  /**
   * Every call builds a complete new object graph from the three stored inputs; the
   * ApkOptimizations passed here comes from a separate provider call, not the one made inside
   * getApkSerializerManager.
   */
  @Override
  public BuildSdkApksManager create() {
    return new BuildSdkApksManager(
        getApkSerializerManager(),
        setBuildSdkApksCommand,
        setTempDirectory,
        setSdkBundle,
        BuildSdkApksModule_ProvideApkOptimizationsFactory.provideApkOptimizations(),
        getModuleSplitterForShards());
  }

  /**
   * Collects the three required inputs; each setter can be called in any order or repeated, with
   * the last value kept.
   */
  private static final class Builder implements BuildSdkApksManagerComponent.Builder {
    private TempDirectory setTempDirectory;

    private BuildSdkApksCommand setBuildSdkApksCommand;

    private SdkBundle setSdkBundle;

    @Override
    public Builder setTempDirectory(TempDirectory tempDirectory) {
      // checkNotNull throws right away on a null argument, so a null never reaches build().
      this.setTempDirectory = Preconditions.checkNotNull(tempDirectory);
      return this;
    }

    @Override
    public Builder setBuildSdkApksCommand(BuildSdkApksCommand command) {
      this.setBuildSdkApksCommand = Preconditions.checkNotNull(command);
      return this;
    }

    @Override
    public Builder setSdkBundle(SdkBundle appBundle) {
      this.setSdkBundle = Preconditions.checkNotNull(appBundle);
      return this;
    }

    @Override
    public BuildSdkApksManagerComponent build() {
      // Fails if an input was never set, naming its type; for example, omitting setSdkBundle
      // passes the first two checks and fails on the third.
      Preconditions.checkBuilderRequirement(setTempDirectory, TempDirectory.class);
      Preconditions.checkBuilderRequirement(setBuildSdkApksCommand, BuildSdkApksCommand.class);
      Preconditions.checkBuilderRequirement(setSdkBundle, SdkBundle.class);
      return new DaggerBuildSdkApksManagerComponent(
          setTempDirectory, setBuildSdkApksCommand, setSdkBundle);
    }
  }
}
