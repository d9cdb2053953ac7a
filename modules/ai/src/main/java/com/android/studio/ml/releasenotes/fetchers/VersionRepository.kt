package com.android.studio.ml.releasenotes.fetchers

import com.android.ide.common.gradle.Version
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

/**
 * The published versions of Google's Maven artifacts, read from the repository's maven-metadata.xml (at the setting
 * google.maven.repository.url) and kept in [cacheFolder], which answers when the repository cannot be reached.
 */
class VersionRepository(private val cacheFolder: Path) {
  fun getVersions(groupId: String, artifactId: String): Collection<Version> {
    val cached = cacheFolder.resolve("$groupId-$artifactId-maven-metadata.xml")
    val metadata = System.getProperty("google.maven.repository.url")?.let { base ->
      runCatching { URI("${base.trimEnd('/')}/${groupId.replace('.', '/')}/$artifactId/maven-metadata.xml").toURL().readText() }.getOrNull()
    }?.also { Files.writeString(cached, it) } ?: cached.takeIf(Files::isRegularFile)?.let(Files::readString) ?: return emptyList()
    return VERSION.findAll(metadata).map { Version.parse(it.groupValues[1]) }.toList()
  }

  private companion object {
    val VERSION = Regex("<version>\\s*([^<\\s]+)\\s*</version>")
  }
}
