/*
 * Assembles a BuildSdkApksForAppManager from three caller-supplied inputs: the command, one bundle
 * module and a temp directory. It caches no state beyond those inputs. Every helper and every
 * module-supplied value is obtained by calling the static module methods afresh inside the get
 * methods. The builder must receive all three inputs before build, and each create call runs the
 * whole chain again.
 */
package com.android.tools.build.bundletool.commands;

import com.android.tools.build.bundletool.androidtools.Aapt2Command;
import com.android.tools.build.bundletool.io.Aapt2ResourceConverter_Factory;
import com.android.tools.build.bundletool.io.ApkPathManager;
import com.android.tools.build.bundletool.io.ApkPathManager_Factory;
import com.android.tools.build.bundletool.io.ApkSerializerManager;
import com.android.tools.build.bundletool.io.ApkSigner_Factory;
import com.android.tools.build.bundletool.io.ModuleSplitSerializer;
import com.android.tools.build.bundletool.io.ModuleSplitSerializer_Factory;
import com.android.tools.build.bundletool.io.TempDirectory;
import com.android.tools.build.bundletool.model.Bundle;
import com.android.tools.build.bundletool.model.BundleModule;
import com.android.tools.build.bundletool.model.SigningConfigurationProvider;
import com.android.tools.build.bundletool.shards.ModuleSplitterForShards;
import com.google.common.util.concurrent.ListeningExecutorService;

import dagger.internal.Preconditions;

import java.util.Optional;

public final class DaggerBuildSdkApksForAppManagerComponent implements BuildSdkApksForAppManagerComponent {
  private final BundleModule setModule;

  private final TempDirectory setTempDirectory;

  private final BuildSdkApksForAppCommand setBuildSdkApksForAppCommand;

  /**
   * Only stores the inputs; the null checks happen in the builder, which is the sole caller.
   */
  private DaggerBuildSdkApksForAppManagerComponent(
      BuildSdkApksForAppCommand setBuildSdkApksForAppCommandParam,
      BundleModule setModuleParam,
      TempDirectory setTempDirectoryParam) {
    this.setBuildSdkApksForAppCommand = setBuildSdkApksForAppCommandParam;
    this.setModule = setModuleParam;
    this.setTempDirectory = setTempDirectoryParam;
  }

  public static BuildSdkApksForAppManagerComponent.Builder builder() {
    return new Builder();
  }

  /**
   * The version, bundle config and device spec come from static module methods that take no
   * arguments, so none of them depends on the command or the module.
   */
  private ModuleSplitterForShards getModuleSplitterForShards() {
    return new ModuleSplitterForShards(
        BuildSdkApksForAppModule_ProvideBundletoolVersionFactory.provideBundletoolVersion(),
        BuildSdkApksForAppModule_ProvideBundleConfigFactory.provideBundleConfig(),
        BuildSdkApksForAppModule_ProvideDeviceSpecFactory.provideDeviceSpec());
  }

  /**
   * Wraps the single module into a bundle using the module-supplied config. One create calls this
   * twice, once for the resource converter and once for the serializer manager, so each receives
   * the result of a separate call.
   */
  private Bundle getBundle() {
    return BuildSdkApksForAppModule_ProvideBundleFactory.provideBundle(setModule, BuildSdkApksForAppModule_ProvideBundleConfigFactory.provideBundleConfig());
  }

  private ApkPathManager getApkPathManager() {
    return ApkPathManager_Factory.newInstance(BuildSdkApksForAppModule_ProvideApkBuildModeFactory.provideApkBuildMode());
  }

  /**
   * Unlike most values here, the aapt2 command depends on the command and the temp directory.
   */
  private Aapt2Command getAapt2Command() {
    return BuildSdkApksForAppModule_ProvideAapt2CommandFactory.provideAapt2Command(setBuildSdkApksForAppCommand, setTempDirectory);
  }

  /**
   * Called once for the resource converter and once for the module split serializer, so each
   * receives the result of its own call rather than one shared lookup.
   */
  private ListeningExecutorService getListeningExecutorService() {
    return BuildSdkApksForAppModule_ProvideExecutorServiceFactory.provideExecutorService(setBuildSdkApksForAppCommand);
  }

  private Object getAapt2ResourceConverter() {
    return Aapt2ResourceConverter_Factory.newInstance(
        getAapt2Command(),
        getListeningExecutorService(),
        getBundle(),
        BuildSdkApksForAppModule_ProvideBundleConfigFactory.provideBundleConfig(),
        setTempDirectory);
  }

  /**
   * Signing setup comes from the command plus the module-supplied tool version.
   */
  private Optional<SigningConfigurationProvider>
      getApkSigningConfigProviderOptionalOfSigningConfigurationProvider() {
    return BuildSdkApksForAppModule_ProvideApkSigningConfigurationProviderFactory.provideApkSigningConfigurationProvider(setBuildSdkApksForAppCommand, BuildSdkApksForAppModule_ProvideBundletoolVersionFactory.provideBundletoolVersion());
  }

  private Object getApkSigner() {
    return ApkSigner_Factory.newInstance(
        getApkSigningConfigProviderOptionalOfSigningConfigurationProvider(),
        BuildSdkApksForAppModule_ProvideSourceStampFactory.provideSourceStamp(),
        setTempDirectory);
  }

  /**
   * The listener, the verbose flag and the P7Zip command come straight from module methods that
   * take no input from the command.
   */
  private ModuleSplitSerializer getModuleSplitSerializer() {
    return ModuleSplitSerializer_Factory.newInstance(
        BuildSdkApksForAppModule_ProvideApkListenerFactory.provideApkListener(),
        BuildSdkApksForAppModule.provideVerbose(),
        getAapt2ResourceConverter(),
        getApkSigner(),
        BuildSdkApksForAppModule_ProvideBundleConfigFactory.provideBundleConfig(),
        BuildSdkApksForAppModule_ProvideBundletoolVersionFactory.provideBundletoolVersion(),
        getListeningExecutorService(),
        BuildSdkApksForAppModule_PrivideP7ZipCommandFactory.privideP7ZipCommand());
  }

  /**
   * The modifier, first variant number, build mode and optimizations are set by the module rather
   * than taken from the command. The modifier call fails with a NullPointerException if the module
   * yields null.
   */
  private ApkSerializerManager getApkSerializerManager() {
    return new ApkSerializerManager(
        getBundle(),
        BuildSdkApksForAppModule_ProvideApkModifierFactory.provideApkModifier(),
        BuildSdkApksForAppModule_ProvideFirstVariantNumberFactory.provideFirstVariantNumber(),
        BuildSdkApksForAppModule_ProvideApkBuildModeFactory.provideApkBuildMode(),
        getApkPathManager(),
        BuildSdkApksForAppModule_ProvideApkOptimizationsFactory.provideApkOptimizations(),
        getModuleSplitSerializer());
  }

  /**
   * Each call rebuilds every helper, so managers from one component share only the three inputs.
   */
  @Override
  public BuildSdkApksForAppManager create() {
    return new BuildSdkApksForAppManager(
        setBuildSdkApksForAppCommand,
        setModule,
        getModuleSplitterForShards(),
        setTempDirectory,
        getApkSerializerManager());
  }

  /**
   * Each setter rejects null immediately. Build then throws IllegalStateException if any input was
   * never set, checking the command first, then the module, then the temp directory.
   */
  private static final class Builder implements BuildSdkApksForAppManagerComponent.Builder {
    private BuildSdkApksForAppCommand setBuildSdkApksForAppCommand;

    private BundleModule setModule;

    private TempDirectory setTempDirectory;

    @Override
    public Builder setBuildSdkApksForAppCommand(BuildSdkApksForAppCommand command) {
      this.setBuildSdkApksForAppCommand = Preconditions.checkNotNull(command);
      return this;
    }

    @Override
    public Builder setModule(BundleModule module) {
      this.setModule = Preconditions.checkNotNull(module);
      return this;
    }

    @Override
    public Builder setTempDirectory(TempDirectory tempDirectory) {
      this.setTempDirectory = Preconditions.checkNotNull(tempDirectory);
      return this;
    }

    @Override
    public BuildSdkApksForAppManagerComponent build() {
      Preconditions.checkBuilderRequirement(setBuildSdkApksForAppCommand, BuildSdkApksForAppCommand.class);
      Preconditions.checkBuilderRequirement(setModule, BundleModule.class);
      Preconditions.checkBuilderRequirement(setTempDirectory, TempDirectory.class);
      return new DaggerBuildSdkApksForAppManagerComponent(
          setBuildSdkApksForAppCommand,
          setModule,
          setTempDirectory
      );
    }
  }
}
