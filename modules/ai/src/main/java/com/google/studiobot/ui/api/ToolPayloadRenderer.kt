package com.google.studiobot.ui.api

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Shows a tool call by its payload in the chat, in place of the plain tool call line; registered as `com.google.studiobot.ui.toolPayloadRenderer`. */
interface ToolPayloadRenderer<P : ToolCallPayload<*>, C : PayloadController> {
  fun canRender(payload: ToolCallPayload<*>): Boolean

  fun createController(project: Project, stepId: String, step: ToolCallStep, payload: P): C

  @Composable
  fun Render(payload: P, controller: C)

  companion object {
    val EP_NAME = ExtensionPointName<ToolPayloadRenderer<*, *>>("com.google.studiobot.ui.toolPayloadRenderer")

    /** The first registered renderer that can show [payload], if any. */
    fun rendererFor(payload: ToolCallPayload<*>?): ToolPayloadRenderer<*, *>? =
      payload?.let { EP_NAME.extensionList.firstOrNull { renderer -> renderer.canRender(it) } }

    /** Shows [step]'s payload with [rendererFor]'s renderer; nothing when there is none. */
    @Composable
    fun RenderStep(project: Project, step: ToolCallStep) {
      val payload = step.payload ?: return
      @Suppress("UNCHECKED_CAST")
      val renderer = rendererFor(payload) as ToolPayloadRenderer<ToolCallPayload<*>, PayloadController>? ?: return
      val controller = remember(renderer, step) { renderer.createController(project, step.id, step, payload) }
      renderer.Render(payload, controller)
    }
  }
}
