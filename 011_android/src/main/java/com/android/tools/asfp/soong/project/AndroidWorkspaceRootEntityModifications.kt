/*
 * Top-level helpers that create and edit AndroidWorkspaceRootEntity values through
 * AndroidWorkspaceRootEntityBuilder; JvmName fixes the Java class name that holds these functions.
 */
@file:JvmName("AndroidWorkspaceRootEntityModifications")

package com.android.tools.asfp.soong.project

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/**
 * Passes the builder interface class to modifyEntity, so the lambda runs against the entity's
 * builder; the returned entity is whatever modifyEntity returns.
 */
fun MutableEntityStorage.modifyAndroidWorkspaceRootEntity(
  entity: AndroidWorkspaceRootEntity,
  modification: AndroidWorkspaceRootEntityBuilder.() -> Unit,
): AndroidWorkspaceRootEntity = modifyEntity(AndroidWorkspaceRootEntityBuilder::class.java, entity, modification)

/**
 * Named like the entity type so Kotlin callers write AndroidWorkspaceRootEntity(...), while Java
 * sees createAndroidWorkspaceRootEntity, with extra overloads that omit init. Every argument goes
 * unchanged to AndroidWorkspaceRootEntityType.invoke.
 */
@JvmOverloads
@JvmName("createAndroidWorkspaceRootEntity")
@Suppress("FunctionName")
fun AndroidWorkspaceRootEntity(
  buildTop: VirtualFileUrl,
  outDir: VirtualFileUrl,
  contentRoots: List<String>,
  soongModuleDirs: List<String>,
  excludeDirs: List<String>,
  keptFiles: List<String>,
  entitySource: EntitySource,
  init: (AndroidWorkspaceRootEntityBuilder.() -> Unit)? = null,
): AndroidWorkspaceRootEntityBuilder = AndroidWorkspaceRootEntityType(buildTop, outDir, contentRoots, soongModuleDirs,
                                                                      excludeDirs, keptFiles, entitySource, init)
