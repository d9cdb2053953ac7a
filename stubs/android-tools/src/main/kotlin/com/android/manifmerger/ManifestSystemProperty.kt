// Stand-in for Android's com.android.manifmerger.ManifestSystemProperty: a manifest value the build system can set
// over the merged manifest's (the ones the callers set).
package com.android.manifmerger

sealed interface ManifestSystemProperty {
  enum class UsesSdk : ManifestSystemProperty { MIN_SDK_VERSION, TARGET_SDK_VERSION }

  enum class Document : ManifestSystemProperty { PACKAGE }
}
