package com.android.tools.asfp.soong.graph

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import javax.xml.stream.XMLStreamReader
import kotlin.io.path.inputStream

/**
 * Reads package and SDK-level facts from AndroidManifest.xml with StAX and a process-local cache
 * keyed by [path, mtime], so repeated requests never re-parse an unchanged manifest. Any read or
 * parse failure yields null.
 */
object ManifestReader {

  private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

  data class ManifestFacts(val packageName: String?, val minSdk: Int?, val targetSdk: Int?)

  private data class CacheEntry(val mtime: Long, val facts: ManifestFacts)

  private val cache = ConcurrentHashMap<Path, CacheEntry>()

  /**
   * The manifest's package, minSdk and targetSdk, or null when the path is not a regular file, has
   * no `<manifest>` element or cannot be parsed. The first non-blank `package` attribute wins.
   */
  fun read(manifest: Path): ManifestFacts? {
    /**
     * Normalizing makes different spellings of one file share a cache key, matching what
     * invalidate removes.
     */
    val path = manifest.toAbsolutePath().normalize()
    if (!Files.isRegularFile(path)) return null
    val mtime = runCatching { Files.getLastModifiedTime(path).toMillis() }.getOrNull() ?: return null
    /**
     * A hit counts only when the stored mtime matches. A changed file is re-parsed and its entry
     * replaced.
     */
    cache[path]?.let { if (it.mtime == mtime) return it.facts }
    val facts = parseManifest(path) ?: return null
    cache[path] = CacheEntry(mtime, facts)
    return facts
  }

  /** Drops one cached entry so the next read re-parses. */
  fun invalidate(manifest: Path) {
    cache.remove(manifest.toAbsolutePath().normalize())
  }

  private fun parseManifest(manifest: Path): ManifestFacts? {
    return try {
      manifest.inputStream().buffered().use { input ->
        val factory = XMLInputFactory.newDefaultFactory().apply {
          // Turning off DTDs and external entities stops the parser from resolving declarations
          // outside this file.
          setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
          setProperty(XMLInputFactory.SUPPORT_DTD, false)
        }
        val reader = factory.createXMLStreamReader(input)
        try {
          var packageName: String? = null
          var minSdk: Int? = null
          var targetSdk: Int? = null
          var sawManifest = false
          while (reader.hasNext()) {
            if (reader.next() != XMLStreamConstants.START_ELEMENT) continue
            when (reader.localName) {
              "manifest" -> {
                sawManifest = true
                // A blank package stays null, so a later manifest element can still supply one.
                if (packageName == null) {
                  packageName = (findAttrByLocalName(reader, "package")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() })
                }
              }
              "uses-sdk" -> {
                // The android-namespaced attribute is preferred, with a bare or other-prefixed one
                // as fallback. A non-numeric or out-of-range value keeps the earlier value, and a
                // later uses-sdk overrides an earlier one.
                minSdk = (reader.getAttributeValue(ANDROID_NS, "minSdkVersion")
                  ?: findAttrByLocalName(reader, "minSdkVersion"))
                  ?.trim()?.toIntOrNull()?.takeIf { it in 1..9998 } ?: minSdk
                targetSdk = (reader.getAttributeValue(ANDROID_NS, "targetSdkVersion")
                  ?: findAttrByLocalName(reader, "targetSdkVersion"))
                  ?.trim()?.toIntOrNull()?.takeIf { it in 1..9998 } ?: targetSdk
              }
            }
          }
          if (!sawManifest) null else ManifestFacts(packageName, minSdk, targetSdk)
        } finally {
          reader.close()
        }
      }
    } catch (e: Throwable) {
      // Every Throwable, including I/O and malformed XML, becomes null, so nothing is cached.
      null
    }
  }

  /** Looks up an attribute by local name alone, covering both namespace-ful and bare forms. */
  private fun findAttrByLocalName(reader: XMLStreamReader, localName: String): String? {
    for (i in 0 until reader.attributeCount) {
      if (reader.getAttributeLocalName(i) == localName) return reader.getAttributeValue(i)
    }
    return null
  }
}
