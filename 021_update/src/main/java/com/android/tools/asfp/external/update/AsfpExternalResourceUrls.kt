/*
 * Supplies the product's external resource URLs, forwarding everything to a delegate except the
 * update metadata, download page and patch URLs. Update metadata is read from updates.xml under a
 * base URL, which the ASFP_UPDATE_URL environment variable overrides when set. The download page
 * is a canary or a stable .deb, depending on whether the full version string contains the word
 * canary.
 */
package com.android.tools.asfp.external.update

import com.android.tools.idea.AndroidStudioResourceUrls
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.util.BuildNumber
import com.intellij.platform.ide.customization.ExternalProductResourceUrls
import com.intellij.util.Url
import com.intellij.util.Urls

class AsfpExternalResourceUrls(
  delegate: ExternalProductResourceUrls = AndroidStudioResourceUrls(),
  private val isCanary: Boolean = isCanaryBuild()
) : ExternalProductResourceUrls by delegate {

  override val updateMetadataUrl: Url
    get() = Urls.newFromEncoded(UPDATE_BASE_URL).resolve(UPDATES_XML_FILENAME)

  override val downloadPageUrl: Url
    get() = if (isCanary) CANARY_DEB_URL else STABLE_DEB_URL

  /**
   * Returning null offers no patch URL for any pair of builds, so updates use the full download.
   */
  override fun computePatchUrl(from: BuildNumber, to: BuildNumber): Url? {
    return null
  }

  companion object {
    private const val UPDATES_XML_FILENAME = "updates.xml"

    /**
     * This is read once, when the companion is initialized, so changing the variable later has no
     * effect.
     */
    private val UPDATE_BASE_URL = System.getenv("ASFP_UPDATE_URL") ?: "https://dl.google.com/android/asfp"

    private val CANARY_DEB_URL = Urls.newFromEncoded("https://dl.google.com/android/asfp/asfp-canary-current-linux.deb")
    private val STABLE_DEB_URL = Urls.newFromEncoded("https://dl.google.com/android/asfp/asfp-current-linux.deb")
  }
}

/**
 * The word boundaries match "Canary" in "2024.1 Canary 3" but not inside a longer word such as
 * "canaryx".
 */
private val CANARY_PATTERN = Regex("""\bcanary\b""", RegexOption.IGNORE_CASE)

fun isCanaryBuild(fullVersion: String = ApplicationInfo.getInstance().fullVersion): Boolean {
  return CANARY_PATTERN.containsMatchIn(fullVersion)
}
