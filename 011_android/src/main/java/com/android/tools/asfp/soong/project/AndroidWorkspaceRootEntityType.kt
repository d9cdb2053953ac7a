/*
 * Describes AndroidWorkspaceRootEntity to the workspace storage by naming its entity interface and
 * its implementation builder class. Its invoke operator builds a fully populated builder. The
 * required fields are set first, and only then does the optional init lambda run, so init sees
 * every value and can overwrite or extend any of them.
 */
package com.android.tools.asfp.soong.project

import com.android.tools.asfp.soong.project.impl.AndroidWorkspaceRootEntityImpl
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.impl.containers.toMutableWorkspaceList
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

object AndroidWorkspaceRootEntityType : EntityType<AndroidWorkspaceRootEntity, AndroidWorkspaceRootEntityBuilder>() {
  override val entityClass: Class<AndroidWorkspaceRootEntity> get() = AndroidWorkspaceRootEntity::class.java
  /**
   * The implementation's nested Builder class, which is what builder() is expected to produce for
   * this type.
   */
  override val entityImplBuilderClass: Class<*> get() = AndroidWorkspaceRootEntityImpl.Builder::class.java
  operator fun invoke(
    buildTop: VirtualFileUrl,
    outDir: VirtualFileUrl,
    contentRoots: List<String>,
    soongModuleDirs: List<String>,
    excludeDirs: List<String>,
    keptFiles: List<String>,
    entitySource: EntitySource,
    init: (AndroidWorkspaceRootEntityBuilder.() -> Unit)? = null,
  ): AndroidWorkspaceRootEntityBuilder {
    val builder = builder()
    builder.buildTop = buildTop
    builder.outDir = outDir
    // toMutableWorkspaceList turns each read-only input list into a MutableList, the type the
    // builder properties require.
    builder.contentRoots = contentRoots.toMutableWorkspaceList()
    builder.soongModuleDirs = soongModuleDirs.toMutableWorkspaceList()
    builder.excludeDirs = excludeDirs.toMutableWorkspaceList()
    builder.keptFiles = keptFiles.toMutableWorkspaceList()
    builder.entitySource = entitySource
    // A null init skips this step, so the builder holds exactly the given arguments.
    init?.invoke(builder)
    return builder
  }
}
