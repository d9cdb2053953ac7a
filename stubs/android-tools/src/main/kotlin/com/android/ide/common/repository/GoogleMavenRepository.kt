// Stand-in for the Android tools' GoogleMavenRepository: the groups and POM dependencies of Google's Maven repository,
// read over HTTP from the repository the setting google.maven.repository.url names (none set: no groups).
package com.android.ide.common.repository

import com.android.ide.common.gradle.Dependency
import com.android.ide.common.gradle.RichVersion
import com.android.ide.common.gradle.Version
import java.net.URI

open class GoogleMavenRepository(private val baseUrl: String? = System.getProperty("google.maven.repository.url")) {
  private fun read(path: String): String? =
    baseUrl?.let { base -> runCatching { URI("${base.trimEnd('/')}/$path").toURL().readText() }.getOrNull() }

  /** Whether the repository has artifacts of [groupId] (its group index). */
  open fun hasGroupId(groupId: String): Boolean = read("${groupId.replace('.', '/')}/group-index.xml") != null

  /** The dependencies of [scope] ("compile", "runtime", ...) that the POM of group:artifact:version declares. */
  open fun findDependencies(groupId: String, artifactId: String, version: Version, scope: String): List<Dependency> {
    val pom = read("${groupId.replace('.', '/')}/$artifactId/$version/$artifactId-$version.pom") ?: return emptyList()
    return DEPENDENCY.findAll(pom).map { it.value }.filter { (tag("scope", it) ?: "compile") == scope }
      .mapNotNull { d -> tag("artifactId", d)?.let { Dependency(tag("groupId", d), it, tag("version", d)?.let(RichVersion::parse)) } }.toList()
  }

  private fun tag(name: String, xml: String) = Regex("<$name>\\s*([^<]*?)\\s*</$name>").find(xml)?.groupValues?.get(1)

  private companion object {
    val DEPENDENCY = Regex("<dependency>.*?</dependency>", RegexOption.DOT_MATCHES_ALL)
  }
}
