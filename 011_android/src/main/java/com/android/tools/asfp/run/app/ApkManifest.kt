package com.android.tools.asfp.run.app

import com.android.tools.apk.analyzer.BinaryXmlParser
import com.android.utils.XmlUtils
import com.intellij.openapi.diagnostic.thisLogger
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipException
import java.util.zip.ZipFile

/**
 * Facts about an APK, read straight from its `AndroidManifest.xml`.
 */
data class ApkManifest(
  /** `<manifest package="...">`. Null if absent or blank. */
  val applicationId: String?,
  /**
   * `android:name` of the first `<activity>` or `<activity-alias>` with a
   * `MAIN` + `LAUNCHER` intent filter; null if there is none.
   */
  val launcherActivity: String?,
  /** `<application android:persistent="true">`. */
  val persistent: Boolean,
  /** `<application android:debuggable="true">`. */
  val debuggable: Boolean,
  /**
   * Target package of a test APK, from
   * `<instrumentation android:targetPackage="...">`. Null if absent or blank.
   */
  val instrumentationTarget: String?,
) {
  companion object {
    private const val MANIFEST_ENTRY = "AndroidManifest.xml"
    private const val ACTION_MAIN = "android.intent.action.MAIN"
    private const val CATEGORY_LAUNCHER = "android.intent.category.LAUNCHER"

    /** Reads and parses [apk]; returns null when the file is not a readable
     *  APK (missing, corrupt, without a manifest, or not decodable). */
    fun read(apk: Path): ApkManifest? {
      // A missing path or a directory returns null here without logging, unlike the failures
      // caught below.
      if (!Files.isRegularFile(apk)) return null
      return try {
        // The return null inside use exits read itself and still closes the zip when there is no
        // manifest entry.
        val binaryXml = ZipFile(apk.toFile()).use { zip ->
          val entry = zip.getEntry(MANIFEST_ENTRY) ?: return null
          zip.getInputStream(entry).use { it.readAllBytes() }
        }
        parse(String(BinaryXmlParser.decodeXml(binaryXml), Charsets.UTF_8))
      }
      catch (e: ZipException) {
        // ZipException is an IOException, so this catch must stay before that one or it would
        // never run.
        thisLogger().warn("$apk is not a readable APK", e)
        null
      }
      catch (e: IOException) {
        thisLogger().warn("Cannot read $apk", e)
        null
      }
      // decodeXml may throw unchecked exceptions on malformed binary XML.
      catch (e: RuntimeException) {
        thisLogger().warn("Cannot decode AndroidManifest.xml in $apk", e)
        null
      }
    }

    /** Parses a plain-text `AndroidManifest.xml`, or null when it is not
     *  one. */
    fun parse(xml: String): ApkManifest? {
      // Namespace awareness is needed for the getAttributeNS lookups below to match the android
      // namespace.
      val document = XmlUtils.parseDocumentSilently(xml, /* namespaceAware = */ true) ?: return null
      val manifest = document.documentElement?.takeIf { it.tagName == "manifest" } ?: return null
      val application = children(manifest, "application").firstOrNull()
      // Activities are searched before aliases, so a launcher activity wins over a launcher alias
      // declared earlier.
      val components = application?.let { children(it, "activity") }.orEmpty() +
                       application?.let { children(it, "activity-alias") }.orEmpty()
      val instrumentationTarget = children(manifest, "instrumentation").firstOrNull()
        ?.getAttributeNS("http://schemas.android.com/apk/res/android", "targetPackage")
        ?.takeIf { it.isNotBlank() }
      // An absent attribute reads as an empty string, which the blank checks turn into null; the
      // flags are true only for the exact text "true".
      return ApkManifest(
        applicationId = manifest.getAttribute("package").takeIf { it.isNotBlank() },
        // Takes the first matching declaration.
        launcherActivity = components.firstOrNull(::isLauncher)
          ?.getAttributeNS("http://schemas.android.com/apk/res/android", "name")
          ?.takeIf { it.isNotBlank() },
        persistent = application?.getAttributeNS("http://schemas.android.com/apk/res/android", "persistent") == "true",
        debuggable = application?.getAttributeNS("http://schemas.android.com/apk/res/android", "debuggable") == "true",
        instrumentationTarget = instrumentationTarget,
      )
    }

    /**
     * MAIN and LAUNCHER must be in the same intent-filter; split across two filters does not
     * count.
     */
    private fun isLauncher(component: Element): Boolean =
      children(component, "intent-filter").any { filter ->
        children(filter, "action").any { action ->
          action.getAttributeNS("http://schemas.android.com/apk/res/android", "name") == ACTION_MAIN
        } &&
        children(filter, "category").any { category ->
          category.getAttributeNS("http://schemas.android.com/apk/res/android", "name") == CATEGORY_LAUNCHER
        }
      }

    /**
     * Direct children only, in document order; deeper elements with the same tag are not found.
     */
    private fun children(element: Element, tag: String): List<Element> =
      (0 until element.childNodes.length)
        .map { element.childNodes.item(it) }
        .filter { it.nodeType == Node.ELEMENT_NODE }
        .map { it as Element }
        .filter { it.tagName == tag }
  }
}
