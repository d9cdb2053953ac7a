// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.storage.url.VirtualFileUrlManager: hands out
// one VirtualFileUrl object per url.
package com.intellij.platform.workspace.storage.url

import java.util.concurrent.ConcurrentHashMap

class VirtualFileUrlManager {
  private val urls = ConcurrentHashMap<String, VirtualFileUrl>()

  fun getOrCreateFromUrl(uri: String): VirtualFileUrl = urls.computeIfAbsent(uri) { VirtualFileUrl(it) }

  /** The url this manager holds for [uri], if it holds one. */
  fun findByUrl(uri: String): VirtualFileUrl? = urls[uri]
}
