/*
 * Fills the IDE system folder with a cached Maven metadata file for the Android Gradle plugin and
 * a cached release-notes page. It then asks ReleaseNotesExtractorImpl for the notes of version
 * 8.3.0. The result must hold one entry for 8.3.0 whose text includes the page's article
 * paragraph.
 */
package com.android.studio.ml.releasenotes

import com.android.ide.common.gradle.Version
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** The release notes a dependency update reads, from the repository's versions and the notes pages kept in the IDE's cache. */
class ReleaseNotesExtractorTest {
  @Test
  fun `the Android Gradle plugin's notes come from its release notes page`() {
    val system = Files.createTempDirectory("system")
    // Set before the extractor is created so it finds the files written below.
    System.setProperty("idea.system.path", system.toString())
    Files.createDirectories(system.resolve("agent-agp-versions"))
    Files.writeString(
      system.resolve("agent-agp-versions/com.android.tools.build-gradle-maven-metadata.xml"),
      "<metadata><versioning><versions><version>8.2.0</version><version>8.3.0</version></versions></versioning></metadata>",
    )
    Files.createDirectories(system.resolve("agent-rel-notes"))
    Files.writeString(
      system.resolve("agent-rel-notes/https___developer.android.com_build_releases_gradle-plugin"),
      "<html><body><div class=\"devsite-article-body\"><p>Faster builds.</p></div><devsite-content-footer></body></html>",
    )
    val project = ProjectManager.getInstance().defaultProject

    val notes = ReleaseNotesExtractorImpl(project).getReleaseNotes(
      ReleaseNotesQuery(MavenLibrary("com.android.tools.build", "gradle", Version.parse("8.3.0")), "8.3.0")
    )

    // Only 8.3.0 comes back, though the metadata also lists 8.2.0.
    assertEquals(listOf(Version.parse("8.3.0")), notes.orEmpty().map { it.version })
    assertEquals(true, notes.orEmpty().single().text.contains("Faster builds."), notes.toString())
  }
}
