/*
 * Exposes a Gradle sync as an agent tool that takes no arguments. createHandler binds a
 * GradleSyncHandler to the tool context. Its handle call asks a new GradleBuildService to sync the
 * context's project, then turns the SyncResult into a short text Response.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.buildsystem.SyncResult
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext

class GradleSyncTool : Tool<NoArgs> {

  override val name: String = "gradle_sync"

  override val description: String =
    """
    Synchronizes Android Studio's project structure information with the
    project structure information from Gradle. Use this tool if any dependencies
    were updated recently and you want the IDE to know about changes to the
    gradle build scripts.
    """.trimIndent()

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler =
    GradleSyncHandler(context)

  override val statusMessage: String
    get() = "Syncing Gradle project..."

  private class GradleSyncHandler(val context: ToolContext) : ToolHandler {
    override suspend fun handle(): Response {
      val buildService = GradleBuildService()
      val result = buildService.requestSync(context.project)

      // The when has no else branch, so it must cover every SyncResult value to compile.
      return when (result) {
        SyncResult.SUCCEEDED -> Response("Gradle sync successful")
        SyncResult.FAILED -> Response("Gradle sync failed")
        SyncResult.UNKNOWN -> Response("Gradle sync status is unknown")
      }
    }
  }
}
