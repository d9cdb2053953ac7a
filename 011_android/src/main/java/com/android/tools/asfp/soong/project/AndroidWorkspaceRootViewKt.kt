/*
 * Returns the first AndroidWorkspaceRootEntity in the project's current snapshot, or null if none
 * exists.
 */
@file:JvmName("AndroidWorkspaceRootViewKt")

package com.android.tools.asfp.soong.project

import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.workspaceModel

internal fun Project.workspaceRoot(): AndroidWorkspaceRootEntity? =
  workspaceModel.currentSnapshot.entities(AndroidWorkspaceRootEntity::class.java).firstOrNull()
