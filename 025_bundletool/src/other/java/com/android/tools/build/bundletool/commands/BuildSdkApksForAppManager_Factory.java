/*
 * Builds a BuildSdkApksForAppManager for Dagger from five providers: the command, the bundle
 * module, the shard module splitter, the temp directory and the APK serializer manager. The
 * constructor only stores the providers, and nothing is resolved until get. get pulls one value
 * from each provider and hands them to newInstance. Every get call asks each provider again, so
 * whether instances are shared between managers depends on the providers passed in.
 */
package com.android.tools.build.bundletool.commands;

import com.android.tools.build.bundletool.io.ApkSerializerManager;
import com.android.tools.build.bundletool.io.TempDirectory;
import com.android.tools.build.bundletool.model.BundleModule;
import com.android.tools.build.bundletool.shards.ModuleSplitterForShards;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BuildSdkApksForAppManager_Factory implements Factory<BuildSdkApksForAppManager> {
  private final Provider<BuildSdkApksForAppCommand> commandProvider;

  private final Provider<BundleModule> moduleProvider;

  private final Provider<ModuleSplitterForShards> moduleSplitterForShardsProvider;

  private final Provider<TempDirectory> tempDirectoryProvider;

  private final Provider<ApkSerializerManager> apkSerializerManagerProvider;

  public BuildSdkApksForAppManager_Factory(
      Provider<BuildSdkApksForAppCommand> commandProvider,
      Provider<BundleModule> moduleProvider,
      Provider<ModuleSplitterForShards> moduleSplitterForShardsProvider,
      Provider<TempDirectory> tempDirectoryProvider,
      Provider<ApkSerializerManager> apkSerializerManagerProvider) {
    this.commandProvider = commandProvider;
    this.moduleProvider = moduleProvider;
    this.moduleSplitterForShardsProvider = moduleSplitterForShardsProvider;
    this.tempDirectoryProvider = tempDirectoryProvider;
    this.apkSerializerManagerProvider = apkSerializerManagerProvider;
  }

  /**
   * Providers are resolved in the order command, module, splitter, temp directory, serializer
   * manager. If any provider throws, construction stops before the manager is created.
   */
  @Override
  public BuildSdkApksForAppManager get() {
    return newInstance(
        commandProvider.get(),
        moduleProvider.get(),
        moduleSplitterForShardsProvider.get(),
        tempDirectoryProvider.get(),
        apkSerializerManagerProvider.get());
  }

  /**
   * Does the same as the constructor and returns a new factory on every call. The no-argument
   * factories in this package instead hand back one shared instance.
   */
  public static BuildSdkApksForAppManager_Factory create(
      Provider<BuildSdkApksForAppCommand> commandProvider,
      Provider<BundleModule> moduleProvider,
      Provider<ModuleSplitterForShards> moduleSplitterForShardsProvider,
      Provider<TempDirectory> tempDirectoryProvider,
      Provider<ApkSerializerManager> apkSerializerManagerProvider) {
    return new BuildSdkApksForAppManager_Factory(
        commandProvider,
        moduleProvider,
        moduleSplitterForShardsProvider,
        tempDirectoryProvider,
        apkSerializerManagerProvider);
  }

  /**
   * Lets callers build the manager directly from values they have already resolved, bypassing the
   * providers. The arguments get no null checks here.
   */
  public static BuildSdkApksForAppManager newInstance(
      BuildSdkApksForAppCommand command,
      BundleModule module,
      ModuleSplitterForShards moduleSplitterForShards,
      TempDirectory tempDirectory,
      ApkSerializerManager apkSerializerManager) {
    return new BuildSdkApksForAppManager(
        command, module, moduleSplitterForShards, tempDirectory, apkSerializerManager);
  }
}
