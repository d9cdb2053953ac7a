package org.melrator.core.dependencies.metadata

import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** Reads maven-metadata.xml: the listed versions, and for a snapshot folder its latest timestamp and build number. */
object MavenMetadataParser {
  data class MavenMetadata(
    val versions: List<String>,
    val snapshotTimestamp: String? = null,
    val snapshotBuildNumber: String? = null,
  )

  fun parse(stream: InputStream): MavenMetadata {
    val factory = DocumentBuilderFactory.newInstance().apply {
      setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    }
    val root = factory.newDocumentBuilder().parse(stream).documentElement
    fun texts(tag: String) = root.getElementsByTagName(tag).let { nl -> (0 until nl.length).map { nl.item(it).textContent.trim() } }
    val snapshot = root.getElementsByTagName("snapshot").item(0) as? Element
    fun Element.text(tag: String) = getElementsByTagName(tag).item(0)?.textContent?.trim()
    return MavenMetadata(texts("version").let { all ->
      // The <version> of the whole file repeats one of the listed ones; keep the listed.
      val listed = root.getElementsByTagName("versions").item(0) as? Element
      if (listed != null) listed.getElementsByTagName("version").let { nl -> (0 until nl.length).map { nl.item(it).textContent.trim() } } else all
    }, snapshot?.text("timestamp"), snapshot?.text("buildNumber"))
  }
}
