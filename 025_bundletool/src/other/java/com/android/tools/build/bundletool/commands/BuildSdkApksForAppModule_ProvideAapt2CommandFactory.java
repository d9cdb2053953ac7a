/*
 * Supplies an Aapt2Command for Dagger, built by BuildSdkApksForAppModule.provideAapt2Command from
 * the BuildSdkApksForAppCommand and a TempDirectory. Both providers are stored at construction and
 * queried on each get call, the command first and then the temp directory.
 */
package com.android.tools.build.bundletool.commands;

import com.android.tools.build.bundletool.androidtools.Aapt2Command;
import com.android.tools.build.bundletool.io.TempDirectory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BuildSdkApksForAppModule_ProvideAapt2CommandFactory implements Factory<Aapt2Command> {
  private final Provider<BuildSdkApksForAppCommand> commandProvider;

  private final Provider<TempDirectory> tempDirProvider;

  public BuildSdkApksForAppModule_ProvideAapt2CommandFactory(
      Provider<BuildSdkApksForAppCommand> commandProvider,
      Provider<TempDirectory> tempDirProvider) {
    this.commandProvider = commandProvider;
    this.tempDirProvider = tempDirProvider;
  }

  @Override
  public Aapt2Command get() {
    return provideAapt2Command(commandProvider.get(), tempDirProvider.get());
  }

  public static BuildSdkApksForAppModule_ProvideAapt2CommandFactory create(
      Provider<BuildSdkApksForAppCommand> commandProvider,
      Provider<TempDirectory> tempDirProvider) {
    return new BuildSdkApksForAppModule_ProvideAapt2CommandFactory(commandProvider, tempDirProvider);
  }

  /**
   * This static path works without the factory. The module method must return a non-null
   * Aapt2Command, because null makes checkNotNull throw a NullPointerException carrying the
   * message below.
   */
  public static Aapt2Command provideAapt2Command(
      BuildSdkApksForAppCommand command,
      TempDirectory tempDir) {
    return Preconditions.checkNotNull(
        BuildSdkApksForAppModule.provideAapt2Command(command, tempDir),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
