// Part of the Maven repository stand-in: writes the POMs, jars, aars and BOMs that the server serves,
// in the Maven repository layout, with maven-metadata.xml listing each artifact's versions.
package mavenrepo

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class MavenRepoWriter(val root: File) {
  /** A dependency line of a POM: "group:artifact:version[:scope]". */
  fun publish(
    coordinate: String,
    dependencies: List<String> = emptyList(),
    packaging: String = "jar",
    managed: List<String> = emptyList(),
  ): File {
    val (group, artifact, version) = coordinate.split(':')
    val dir = File(root, "${group.replace('.', '/')}/$artifact/$version").apply { mkdirs() }
    fun deps(list: List<String>) = list.joinToString("") { d ->
      val p = d.split(':')
      val extra = p.getOrNull(3)?.let { if (it == "import") "<type>pom</type><scope>import</scope>" else "<scope>$it</scope>" } ?: ""
      "<dependency><groupId>${p[0]}</groupId><artifactId>${p[1]}</artifactId><version>${p[2]}</version>$extra</dependency>"
    }
    File(dir, "$artifact-$version.pom").writeText(
      """<?xml version="1.0" encoding="UTF-8"?>
<project><modelVersion>4.0.0</modelVersion><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version><packaging>$packaging</packaging>""" +
        (if (managed.isEmpty()) "" else "<dependencyManagement><dependencies>${deps(managed)}</dependencies></dependencyManagement>") +
        "<dependencies>${deps(dependencies)}</dependencies></project>\n"
    )
    when (packaging) {
      "jar" -> zip(File(dir, "$artifact-$version.jar"), mapOf("META-INF/MANIFEST.MF" to "Manifest-Version: 1.0\nImplementation-Title: $coordinate\n"))
      "aar" -> {
        val classes = File.createTempFile("classes", ".jar").also { zip(it, mapOf("META-INF/MANIFEST.MF" to "Manifest-Version: 1.0\n")) }
        zip(File(dir, "$artifact-$version.aar"), mapOf("AndroidManifest.xml" to "<manifest package=\"$group\"/>\n", "classes.jar" to classes.readBytes()))
        classes.delete()
      }
    }
    // The metadata lists only the version folders, sorted as strings. It carries none of the
    // latest, release or lastUpdated elements that a Maven deploy writes into maven-metadata.xml,
    // and no checksum files are written beside any file.
    val versions = dir.parentFile.listFiles { f -> f.isDirectory }!!.map { it.name }.sorted()
    File(dir.parentFile, "maven-metadata.xml").writeText(
      "<metadata><groupId>$group</groupId><artifactId>$artifact</artifactId><versioning><versions>" +
        versions.joinToString("") { "<version>$it</version>" } + "</versions></versioning></metadata>\n"
    )
    return dir
  }

  private fun zip(file: File, entries: Map<String, Any>) {
    ZipOutputStream(file.outputStream()).use { zip ->
      entries.forEach { (name, content) ->
        zip.putNextEntry(ZipEntry(name))
        zip.write(if (content is ByteArray) content else content.toString().toByteArray())
        zip.closeEntry()
      }
    }
  }
}
