/*
 * Supplies the default product branding strings from the SML message bundle, including a fixed
 * preview flag and a chat welcome message that embeds the running IDE's version name.
 */
package com.android.studio.ml.branding

import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle.message
import com.intellij.openapi.application.ApplicationInfo

class AndroidStudioProductBranding : ProductBrandingProvider {
  /**
   * Built once per instance; with a count of 11 the keys run from sampleQuery1.html to
   * sampleQuery11.html.
   */
  private val allSampleQueries =
    // Sample query keys are numbered from 1.
    (1..TOTAL_SAMPLE_QUERIES_COUNT).map {
      message("sml.studiobot.timeline.emptyState.sampleQuery$it.html")
    }

  override fun getProductName(): String = message("sml.aiplugin.product.name.default")

  override fun isPreview(): Boolean = true

  override fun getChatWelcomeMessage(): String {
    val studioVersion = ApplicationInfo.getInstance().versionName
    return message("sml.studiobot.timeline.emptyState.instructions.html", studioVersion)
  }

  override fun getSampleQueries() = allSampleQueries

  override fun getCompletionStatusProductPrefix(): String =
    message("sml.completion.statusBarWidget.displayName")

  override fun getDocumentationUrl(): String = ""

  companion object {
    /**
     * Changing this requires matching numbered sample query keys in the bundle.
     */
    private const val TOTAL_SAMPLE_QUERIES_COUNT = 11
  }
}
