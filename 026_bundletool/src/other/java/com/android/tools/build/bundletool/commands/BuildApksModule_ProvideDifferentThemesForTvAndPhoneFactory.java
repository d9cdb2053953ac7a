/*
 * Supplies a Boolean through Dagger's Factory interface: each get() fetches a BuildApksCommand
 * from the stored provider and hands it to BuildApksModule.provideDifferentThemesForTvAndPhone,
 * while the static helper computes the same value without a factory instance.
 */
package com.android.tools.build.bundletool.commands;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BuildApksModule_ProvideDifferentThemesForTvAndPhoneFactory
    implements Factory<Boolean> {
  private final Provider<BuildApksCommand> commandProvider;

  public BuildApksModule_ProvideDifferentThemesForTvAndPhoneFactory(
      Provider<BuildApksCommand> commandProvider) {
    this.commandProvider = commandProvider;
  }

  @Override
  public Boolean get() {
    // The provider is queried on every call and nothing is cached here.
    return provideDifferentThemesForTvAndPhone(commandProvider.get());
  }

  public static BuildApksModule_ProvideDifferentThemesForTvAndPhoneFactory create(
      Provider<BuildApksCommand> commandProvider) {
    return new BuildApksModule_ProvideDifferentThemesForTvAndPhoneFactory(commandProvider);
  }

  /**
   * Returns a primitive boolean, which get() autoboxes.
   */
  public static boolean provideDifferentThemesForTvAndPhone(BuildApksCommand command) {
    return BuildApksModule.provideDifferentThemesForTvAndPhone(command);
  }
}
