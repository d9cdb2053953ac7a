/*
 * Supplies an AppBundle for injection by taking a ZipFile from the injected provider and passing
 * it to AppBundleModule.provideAppBundle. The instance get() path and the static provideAppBundle
 * path both go through one null check, so a null bundle fails here instead of being injected.
 */
package com.android.tools.build.bundletool.commands;

import com.android.tools.build.bundletool.model.AppBundle;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.zip.ZipFile;

import javax.inject.Provider;

/**
 * Provides instances of {@link AppBundle} to be injected using the "Dagger 2" dependency injection
 * framework.
 */
public final class AppBundleModule_ProvideAppBundleFactory
    implements Factory<AppBundle> {
  private final Provider<ZipFile> zipProvider;

  public AppBundleModule_ProvideAppBundleFactory(Provider<ZipFile> zipProvider) {
    this.zipProvider = zipProvider;
  }

  @Override
  public AppBundle get() {
    // Reads the zip provider on every call, so each get() makes one fresh call into
    // AppBundleModule.provideAppBundle.
    return provideAppBundle(zipProvider.get());
  }

  public static AppBundleModule_ProvideAppBundleFactory create(
      Provider<ZipFile> zipProvider) {
    return new AppBundleModule_ProvideAppBundleFactory(
        zipProvider);
  }

  public static AppBundle provideAppBundle(ZipFile zip) {
    // checkNotNull throws a NullPointerException with this message when the module method returns
    // null, and otherwise returns the value unchanged.
    return Preconditions.checkNotNull(
        AppBundleModule.provideAppBundle(zip),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
