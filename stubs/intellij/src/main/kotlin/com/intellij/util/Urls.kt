// Stand-in for the IntelliJ Platform's com.intellij.util.Urls: makes a [Url] from its text.
package com.intellij.util

import java.net.URI

object Urls {
  @JvmStatic
  fun newFromEncoded(url: String): Url = UriUrl(URI(url))

  private data class UriUrl(val uri: URI) : Url {
    override fun resolve(subPath: String): Url = UriUrl(URI(uri.toString().trimEnd('/') + "/" + subPath.trimStart('/')))

    override fun toExternalForm(): String = uri.toString()

    override fun toString() = toExternalForm()
  }
}
