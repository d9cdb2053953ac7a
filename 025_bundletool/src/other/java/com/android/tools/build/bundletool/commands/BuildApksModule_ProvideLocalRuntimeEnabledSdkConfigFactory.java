/*
 * Supplies the optional local-deployment runtime-enabled SDK configuration to Dagger. On each get
 * call it pulls the BuildApksCommand from its provider and passes it to
 * BuildApksModule.provideLocalRuntimeEnabledSdkConfig.
 */
package com.android.tools.build.bundletool.commands;

import com.android.bundle.RuntimeEnabledSdkConfigProto;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Optional;

import javax.inject.Provider;

public final class BuildApksModule_ProvideLocalRuntimeEnabledSdkConfigFactory 
    implements Factory<Optional<RuntimeEnabledSdkConfigProto.LocalDeploymentRuntimeEnabledSdkConfig>> {

  private final Provider<BuildApksCommand> commandProvider;

  public BuildApksModule_ProvideLocalRuntimeEnabledSdkConfigFactory(
      Provider<BuildApksCommand> commandProvider) {
    this.commandProvider = commandProvider;
  }

  @Override
  public Optional<RuntimeEnabledSdkConfigProto.LocalDeploymentRuntimeEnabledSdkConfig> get() {
    return provideLocalRuntimeEnabledSdkConfig(commandProvider.get());
  }

  public static BuildApksModule_ProvideLocalRuntimeEnabledSdkConfigFactory create(
      Provider<BuildApksCommand> commandProvider) {
    return new BuildApksModule_ProvideLocalRuntimeEnabledSdkConfigFactory(commandProvider);
  }

  /**
   * This static entry point works without a factory instance. An absent configuration must come
   * back as an empty Optional, because a null result from the module method makes checkNotNull
   * throw with the message below rather than returning null.
   */
  public static Optional<RuntimeEnabledSdkConfigProto.LocalDeploymentRuntimeEnabledSdkConfig> provideLocalRuntimeEnabledSdkConfig(
      BuildApksCommand command) {
    return Preconditions.checkNotNull(
        BuildApksModule.provideLocalRuntimeEnabledSdkConfig(command),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
