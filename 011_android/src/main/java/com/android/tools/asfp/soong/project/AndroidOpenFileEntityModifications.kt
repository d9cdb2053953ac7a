/*
 * Top-level helpers for the open-file entity. One edits an entity already in storage through its
 * builder. The other creates a detached builder by delegating to the entity type.
 */
@file:JvmName("AndroidOpenFileEntityModifications")

package com.android.tools.asfp.soong.project

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

fun MutableEntityStorage.modifyAndroidOpenFileEntity(
  entity: AndroidOpenFileEntity,
  modification: AndroidOpenFileEntityBuilder.() -> Unit
): AndroidOpenFileEntity {
  // The storage applies the modification lambda to a builder for the given entity and returns the
  // updated entity.
  return this.modifyEntity(AndroidOpenFileEntityBuilder::class.java, entity, modification)
}

@JvmOverloads
@JvmName("createAndroidOpenFileEntity")
@Suppress("FunctionName")
fun AndroidOpenFileEntity(
  file: VirtualFileUrl,
  entitySource: EntitySource,
  init: (AndroidOpenFileEntityBuilder.() -> Unit)? = null
): AndroidOpenFileEntityBuilder = AndroidOpenFileEntityType(file, entitySource, init)
