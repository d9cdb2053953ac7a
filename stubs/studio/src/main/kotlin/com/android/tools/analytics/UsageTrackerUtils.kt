// Stand-in for the IDE's com.android.tools.analytics.UsageTrackerUtils: tags an analytics event with its project.
package com.android.tools.analytics

import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.intellij.openapi.project.Project

object UsageTrackerUtils {
  /** [builder] with an id of [project] (a hash of its path, so no path leaves the event). */
  @JvmStatic
  fun withProjectId(builder: AndroidStudioEvent.Builder, project: Project?): AndroidStudioEvent.Builder =
    project?.basePath?.let { builder.setProjectId(Integer.toHexString(it.hashCode())) } ?: builder
}

/** The event tagged with an id of [project], as [UsageTrackerUtils.withProjectId] does. */
fun AndroidStudioEvent.Builder.withProjectId(project: Project?): AndroidStudioEvent.Builder = UsageTrackerUtils.withProjectId(this, project)
