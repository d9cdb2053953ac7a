// Stand-in for the IntelliJ Platform's com.intellij.platform.ide.customization.ExternalProductResourceUrls: the product's web addresses.
package com.intellij.platform.ide.customization

import com.intellij.openapi.util.BuildNumber
import com.intellij.util.Url

interface ExternalProductResourceUrls {
  /** Where the update feed (updates.xml) is read. */
  val updateMetadataUrl: Url?

  /** Where the product is downloaded by hand. */
  val downloadPageUrl: Url?

  /** The patch from [from] to [to], or null when none is offered. */
  fun computePatchUrl(from: BuildNumber, to: BuildNumber): Url? = null
}
