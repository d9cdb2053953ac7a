/*
 * An entity type descriptor for the open-file entity. It names the interface and its builder
 * implementation class, and its invoke operator creates a new builder.
 */
package com.android.tools.asfp.soong.project

import com.android.tools.asfp.soong.project.impl.AndroidOpenFileEntityImpl
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.EntityType
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

object AndroidOpenFileEntityType :
  EntityType<AndroidOpenFileEntity, AndroidOpenFileEntityBuilder>() {
  operator fun invoke(
    file: VirtualFileUrl,
    entitySource: EntitySource,
    init: (AndroidOpenFileEntityBuilder.() -> Unit)? = null
  ): AndroidOpenFileEntityBuilder {
    val builder = builder()
    builder.file = file
    builder.entitySource = entitySource
    // init runs after file and entitySource are assigned, so it can read or replace either value.
    init?.invoke(builder)
    return builder
  }

  override val entityClass: Class<AndroidOpenFileEntity> get() = AndroidOpenFileEntity::class.java

  override val entityImplBuilderClass: Class<*> get() = AndroidOpenFileEntityImpl.Builder::class.java
}
