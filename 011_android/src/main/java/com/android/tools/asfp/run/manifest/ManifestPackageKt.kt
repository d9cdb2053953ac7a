@file:JvmName("ManifestPackageKt")

package com.android.tools.asfp.run.manifest

/**
 * Matched against a module's rule type text in ManifestPackage.moduleDefs.
 */
const val ANDROID_TEST_RULE_TYPE = "android_test"
const val ANDROID_APP_RULE_TYPE = "android_app"
