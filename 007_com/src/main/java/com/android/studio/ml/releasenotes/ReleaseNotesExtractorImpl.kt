package com.android.studio.ml.releasenotes

import com.android.studio.ml.releasenotes.fetchers.AgpReleaseNotesFetcher
import com.android.studio.ml.releasenotes.fetchers.FirebaseReleaseNotesFetcher
import com.android.studio.ml.releasenotes.fetchers.GithubChangeLogFetcher
import com.android.studio.ml.releasenotes.fetchers.JetpackReleaseNotesFetcher
import com.intellij.openapi.project.Project
import java.net.URL

/**
 * Default implementation of the [ReleaseNotesExtractor] interface.
 *
 * This class picks the first [ReleaseNotesFetcher] that can handle the queried library
 * and uses it, together with the project's [ReleaseNotesContentProvider], to retrieve
 * release notes.
 *
 * @property project The project whose services are used.
 */
class ReleaseNotesExtractorImpl(val project: Project) : ReleaseNotesExtractor {
    override fun getReleaseNotesUrl(query: ReleaseNotesQuery): URL? {
        return findFetcher(query)?.getReleaseNotesUrl(query)
    }

    override fun getReleaseNotes(request: ReleaseNotesQuery): List<ReleaseNotes>? {
        // `!!` throws only when a fetcher was found and this service is not registered for the
        // project.
        val contentProvider = project.getService(ReleaseNotesContentProvider::class.java)
        val fetcher = findFetcher(request)
        // A null from the fetcher becomes an empty list, so this method never returns null.
        fetcher?.fetch(request, contentProvider!!)?.let {
            return it
        }

        // Callers get the same empty list whether no fetcher matched or no notes were found.
        return emptyList()
    }

    private fun findFetcher(request: ReleaseNotesQuery): ReleaseNotesFetcher? {
        // Order matters because the first fetcher whose canHandle accepts the library wins.
        val specificFetchers = listOf(
            JetpackReleaseNotesFetcher(),
            FirebaseReleaseNotesFetcher(),
            AgpReleaseNotesFetcher(),
            GithubChangeLogFetcher()
        )

        // No fetcher is used for BOMs, the Gradle wrapper, Kotlin or build tools libraries other
        // than the Android Gradle plugin.
        if (request.library.artifact.endsWith("-bom")) {
            // These exclusions run before fetcher matching, so they override any fetcher that
            // would claim these libraries.
            return null
        }

        // Compared against the artifact ID, not the group.
        if (request.library.artifact == GRADLE_WRAPPER_NAME) {
            return null
        }

        if (request.library.group.startsWith("kotlin.")) {
            return null
        }

        if (request.library.group.startsWith("com.android.tools.build") && request.library.artifact != "gradle") {
            return null
        }

        // Find the first fetcher that can handle the library.
        return specificFetchers.firstOrNull { it.canHandle(request.library) }
    }

    companion object {
        const val GRADLE_WRAPPER_NAME = "Gradle Wrapper"
    }
}
