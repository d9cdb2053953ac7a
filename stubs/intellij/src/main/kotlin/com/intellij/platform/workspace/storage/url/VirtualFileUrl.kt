// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.storage.url.VirtualFileUrl: a file's url
// ("file:///a/b", or "jar:///a/b.jar!/" for the inside of a jar) as the workspace model keeps it.
package com.intellij.platform.workspace.storage.url

import java.nio.file.Path
import java.nio.file.Paths

class VirtualFileUrl(val url: String) {
  /** The file's path, without the scheme and a jar's "!/" suffix. */
  val presentableUrl: String
    get() = url.substringAfter("://").substringBefore("!/")

  val fileName: String
    get() = presentableUrl.substringAfterLast('/')

  fun toPath(): Path = Paths.get(presentableUrl)

  /** The url of [relativePath] below this one. */
  fun append(relativePath: String): VirtualFileUrl =
    if (relativePath.isEmpty()) this else VirtualFileUrl(url.trimEnd('/') + "/" + relativePath.trim('/'))

  override fun equals(other: Any?) = other is VirtualFileUrl && other.url == url

  override fun hashCode() = url.hashCode()

  override fun toString() = url

  companion object {
    /** The url of [path]: a jar:// url to a jar's root when [isJar], else a file:// url. */
    @JvmStatic fun of(path: Path, isJar: Boolean = false): VirtualFileUrl {
      val file = path.toAbsolutePath().normalize().toString().replace('\\', '/')
      return VirtualFileUrl(if (isJar) "jar://$file!/" else "file://$file")
    }
  }
}
