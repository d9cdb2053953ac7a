/*
 * Pairs an IDE project with an id and root path, and builds the protobuf Project message from
 * them.
 */
package com.android.tools.game

import com.intellij.openapi.project.Project
import java.nio.file.Path

data class ProjectWrapper(val id: String, private val project: Project, val projectRoot: Path) {
  fun asGrpcProject(): com.android.tools.game.protos.Project =
      com.android.tools.game.protos.Project.newBuilder().apply {
        projectId = id
        name = project.name
        // Made absolute, so a relative root still yields a full path.
        path = projectRoot.toAbsolutePath().toString()
      }.build()

  fun asIdeaProject(): Project = project
}
