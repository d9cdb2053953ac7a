/*
 * Builds ApkSerializerHelper instances from six injected dependencies: the aapt2 command, the tool
 * version, two optional signing configurations, the bundle config and an ApkSigner. get() pulls
 * one value from each provider per call and passes them to the constructor in a fixed order.
 * newInstance offers the same construction from plain values for callers that already hold them.
 */
package com.android.tools.build.bundletool.io;

import com.android.bundle.Config.BundleConfig;
import com.android.tools.build.bundletool.model.Aapt2Command;
import com.android.tools.build.bundletool.model.SigningConfiguration;
import com.android.tools.build.bundletool.model.version.Version;

import dagger.internal.Factory;

import java.util.Optional;

import javax.inject.Provider;

public final class ApkSerializerHelper_Factory implements Factory<ApkSerializerHelper> {
  private final Provider<Aapt2Command> aapt2CommandProvider;

  private final Provider<Version> bundletoolVersionProvider;

  /**
   * Signing configuration for the APKs themselves, where an empty Optional means no signing
   * configuration was supplied.
   */
  private final Provider<Optional<SigningConfiguration>> signingConfigProvider;

  /**
   * A separate signing configuration for the stamp, with the same type as signingConfigProvider,
   * so only the parameter position tells the two apart.
   */
  private final Provider<Optional<SigningConfiguration>> stampSigningConfigProvider;

  private final Provider<BundleConfig> bundleConfigProvider;

  private final Provider<ApkSigner> apkSignerProvider;

  public ApkSerializerHelper_Factory(
      Provider<Aapt2Command> aapt2CommandProvider,
      Provider<Version> bundletoolVersionProvider,
      Provider<Optional<SigningConfiguration>> signingConfigProvider,
      Provider<Optional<SigningConfiguration>> stampSigningConfigProvider,
      Provider<BundleConfig> bundleConfigProvider,
      Provider<ApkSigner> apkSignerProvider) {
    this.aapt2CommandProvider = aapt2CommandProvider;
    this.bundletoolVersionProvider = bundletoolVersionProvider;
    this.signingConfigProvider = signingConfigProvider;
    this.stampSigningConfigProvider = stampSigningConfigProvider;
    this.bundleConfigProvider = bundleConfigProvider;
    this.apkSignerProvider = apkSignerProvider;
  }

  @Override
  public ApkSerializerHelper get() {
    // Arguments are positional, and the two Optional<SigningConfiguration> values share a type, so
    // swapping them would still compile but would mix up APK signing and stamp signing.
    return new ApkSerializerHelper(
        aapt2CommandProvider.get(),
        bundletoolVersionProvider.get(),
        signingConfigProvider.get(),
        stampSigningConfigProvider.get(),
        bundleConfigProvider.get(),
        apkSignerProvider.get());
  }

  /**
   * Stores the providers only, and none of them is invoked until get().
   */
  public static ApkSerializerHelper_Factory create(
      Provider<Aapt2Command> aapt2CommandProvider,
      Provider<Version> bundletoolVersionProvider,
      Provider<Optional<SigningConfiguration>> signingConfigProvider,
      Provider<Optional<SigningConfiguration>> stampSigningConfigProvider,
      Provider<BundleConfig> bundleConfigProvider,
      Provider<ApkSigner> apkSignerProvider) {
    return new ApkSerializerHelper_Factory(
        aapt2CommandProvider,
        bundletoolVersionProvider,
        signingConfigProvider,
        stampSigningConfigProvider,
        bundleConfigProvider,
        apkSignerProvider);
  }

  /**
   * apkSigner is taken as Object and cast, so passing anything other than an ApkSigner fails with
   * a ClassCastException at this call.
   */
  public static ApkSerializerHelper newInstance(
      Aapt2Command aapt2Command,
      Version bundletoolVersion,
      Optional<SigningConfiguration> signingConfig,
      Optional<SigningConfiguration> stampSigningConfig,
      BundleConfig bundleConfig,
      Object apkSigner) {
    return new ApkSerializerHelper(
        aapt2Command, bundletoolVersion, signingConfig, stampSigningConfig, bundleConfig,
        (ApkSigner) apkSigner);
  }
}
