/*
 * Answers an agent's request for the versions of one Maven artifact. It joins the ids into
 * "group:name" and asks UpdateDependenciesProcessor for the versions listed by the repositories
 * the build files declare, plus an optional extra one. It sorts them by Version order and reports
 * the newest stable one, the newest one and the whole list as one line of text, or an error when
 * no repository lists any.
 */
package com.android.studio.ml.gradle

import com.android.ide.common.gradle.Version
import com.android.studio.ml.gradle.updatedeps.UpdateDependenciesProcessor
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import kotlinx.serialization.Serializable

@Serializable
data class VersionLookupArgs(
  @ToolArgument("The Maven group id, e.g. androidx.core") val group_id: String,
  @ToolArgument("The Maven artifact id, e.g. core-ktx") val artifact_id: String,
)

/**
 * Looks up the published versions of a Maven artifact in the repositories the project's build files declare by URL
 * and Google's Maven repository (the setting google.maven.repository.url).
 */
@ToolDescription(summary = "Looks up the latest published versions of a Maven artifact, such as an AndroidX library or the Android Gradle plugin")
@ToolResult(description = "The latest stable version, the latest version and the versions published, or an error if none was found.")
class VersionLookupTool : Tool<VersionLookupArgs> {
  override val name: String = "version_lookup"

  override fun createHandler(context: ToolContext, args: VersionLookupArgs): ToolHandler =
    object : ToolHandler {
      override suspend fun handle(): Response {
        val artifact = "${args.group_id}:${args.artifact_id}"
        // An unset property gives an empty list. The trailing slash is trimmed because the
        // metadata path is appended after a "/".
        val google = listOfNotNull(System.getProperty("google.maven.repository.url")?.trimEnd('/'))
        // Sorted as versions, not strings, so 1.10.0 comes after 1.9.0.
        val versions = UpdateDependenciesProcessor.publishedVersions(context.project, artifact, google)
          .sortedBy { Version.parse(it) }
        if (versions.isEmpty()) {
          return Response.error("No versions of $artifact found in the project's repositories", Response.ToolExecutionStatus.ERROR_OCCURRED)
        }
        // The list is ascending, so the last non-preview is the newest stable: with [1.0.0,
        // 1.1.0-alpha01] this gives 1.0.0, while versions.last() is 1.1.0-alpha01.
        val stable = versions.lastOrNull { !Version.parse(it).isPreview }
        return Response(
          "$artifact: latest stable version ${stable ?: "none"}, latest version ${versions.last()}; published: ${versions.joinToString(", ")}"
        )
      }
    }
}
