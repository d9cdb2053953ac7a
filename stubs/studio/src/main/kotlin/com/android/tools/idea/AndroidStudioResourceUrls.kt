// Stand-in for the IDE's com.android.tools.idea.AndroidStudioResourceUrls: the IDE's own update feed and download
// page, from the system properties studio.update.url and studio.download.url.
package com.android.tools.idea

import com.intellij.platform.ide.customization.ExternalProductResourceUrls
import com.intellij.util.Url
import com.intellij.util.Urls

class AndroidStudioResourceUrls : ExternalProductResourceUrls {
  override val updateMetadataUrl: Url?
    get() = System.getProperty("studio.update.url")?.let(Urls::newFromEncoded)

  override val downloadPageUrl: Url?
    get() = System.getProperty("studio.download.url")?.let(Urls::newFromEncoded)
}
