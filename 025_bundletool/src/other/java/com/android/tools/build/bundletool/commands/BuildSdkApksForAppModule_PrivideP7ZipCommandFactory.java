/*
 * Supplies an optional P7ZipCommand for Dagger by delegating to
 * BuildSdkApksForAppModule.privideP7ZipCommand. The factory holds no state, so create always
 * returns the single instance kept in InstanceHolder.
 */
package com.android.tools.build.bundletool.commands;

import com.android.tools.build.bundletool.androidtools.P7ZipCommand;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Optional;

public final class BuildSdkApksForAppModule_PrivideP7ZipCommandFactory implements Factory<Optional<P7ZipCommand>> {
  @Override
  public Optional<P7ZipCommand> get() {
    return privideP7ZipCommand();
  }

  public static BuildSdkApksForAppModule_PrivideP7ZipCommandFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Optional<P7ZipCommand> privideP7ZipCommand() {
    return Preconditions.checkNotNull(
        BuildSdkApksForAppModule.privideP7ZipCommand(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * The holder class is initialized on the first create call, so the single instance is built
   * once, under the JVM's class-initialization locking.
   */
  private static final class InstanceHolder {
    private static final BuildSdkApksForAppModule_PrivideP7ZipCommandFactory INSTANCE = new BuildSdkApksForAppModule_PrivideP7ZipCommandFactory();
  }
}
