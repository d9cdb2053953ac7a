package com.android.studio.ml.releasenotes

import com.intellij.openapi.project.Project
import java.net.URL

/** Finds a library's release notes between two versions: where they are published, and their text. */
interface ReleaseNotesExtractor {
  fun getReleaseNotesUrl(query: ReleaseNotesQuery): URL?

  fun getReleaseNotes(request: ReleaseNotesQuery): List<ReleaseNotes>?

  companion object {
    /** The project's extractor (project service). */
    @JvmStatic fun getInstance(project: Project): ReleaseNotesExtractor = project.getService(ReleaseNotesExtractor::class.java)
  }
}
