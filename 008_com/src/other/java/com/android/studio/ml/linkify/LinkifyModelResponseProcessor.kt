package com.android.studio.ml.linkify

import com.google.studiobot.agentsdk.harness.ModelResponseProcessor
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.MutableTrajectoryDataHolder
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.intellij.openapi.project.Project

/**
 * [ModelResponseProcessor] that examines model output and detects file/directory mentions, replacing
 * them with markdown links.
 */
class LinkifyModelResponseProcessor : ModelResponseProcessor {
  override suspend fun process(
    step: ModelResponseStep,
    trajectory: Trajectory,
    project: Project,
    response: String,
  ): String? {
    // Without a data holder the tracker cannot persist between responses, so the response is left
    // unchanged.
    val storage = trajectory as? MutableTrajectoryDataHolder ?: return null
    // One tracker per trajectory, created on first use and stored so later responses reuse paths
    // already seen.
    val pathTracker = storage.getData(PATH_TRACKER_KEY) ?: PathTracker().also { storage.putData(PATH_TRACKER_KEY, it) }

    // Add context of files mentioned earlier.
    val index = trajectory.steps.indexOfFirst { it.id == step.id }
    // Only steps before this one feed the tracker; a step not found in the trajectory adds no
    // history.
    if (index != -1) {
      pathTracker.updateTo(trajectory, project, index - 1)
    }

    val thought = step.thought
    if (thought != null) {
      // Add context from the step's thought.
      pathTracker.addPathsFromText(project, thought, includeNonLeadingSeparatorPaths = true)
    }

    val processedText = linkifyMarkdown(response, includeNonLeadingSeparatorPaths = true, project, pathTracker)

    // Return null if not updated.
    return if (processedText == response) null else processedText
  }
}
