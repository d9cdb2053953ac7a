/*
 * Lets the workspace storage read and edit an open-file entity whose state sits in an
 * AndroidOpenFileEntityData. Each getter of the entity reports the field it reads before returning
 * the stored value. The nested Builder edits the same kind of data. Each setter checks that
 * changes are allowed, writes through getEntityData(true) and records the property name in
 * changedProperty. The entity links to no other entities, so both connectionIdList methods return
 * an empty list.
 */
package com.android.tools.asfp.soong.project.impl

import com.android.tools.asfp.soong.project.AndroidOpenFileEntity
import com.android.tools.asfp.soong.project.AndroidOpenFileEntityBuilder
import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.GeneratedCodeImplVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.ModifiableWorkspaceEntityBase
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityBase
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/** The stored [AndroidOpenFileEntity] and its builder, in the form of [AndroidWorkspaceRootEntityImpl]. */
@GeneratedCodeApiVersion(3)
@GeneratedCodeImplVersion(7)
class AndroidOpenFileEntityImpl(private val dataSource: AndroidOpenFileEntityData) : AndroidOpenFileEntity, WorkspaceEntityBase(dataSource) {

  override val file: VirtualFileUrl
    get() {
      // The read is reported to the base class under the field's name before the url is handed
      // back.
      readField("file")
      return dataSource.file
    }

  override val entitySource: EntitySource
    get() {
      readField("entitySource")
      return dataSource.entitySource
    }

  override fun connectionIdList(): List<ConnectionId> = emptyList()

  class Builder(result: AndroidOpenFileEntityData?) : ModifiableWorkspaceEntityBase<AndroidOpenFileEntity, AndroidOpenFileEntityData>(result), AndroidOpenFileEntityBuilder {
    constructor() : this(AndroidOpenFileEntityData())

    // Throws through error for the first unset field it finds, with entitySource checked before
    // file.
    override fun checkInitialization() {
      if (!getEntityData().isEntitySourceInitialized()) error("Field WorkspaceEntity#entitySource should be initialized")
      if (!getEntityData().isFileInitialized()) error("Field AndroidOpenFileEntity#file should be initialized")
    }

    override fun connectionIdList(): List<ConnectionId> = emptyList()

    override fun afterModification() {}

    // Copies only the values that differ from the given entity, so unchanged fields stay out of
    // changedProperty, and then updates the parent references.
    override fun relabel(dataSource: WorkspaceEntity, parents: Set<WorkspaceEntity>?) {
      dataSource as AndroidOpenFileEntity
      if (this.entitySource != dataSource.entitySource) this.entitySource = dataSource.entitySource
      if (this.file != dataSource.file) this.file = dataSource.file
      updateChildToParentReferences(parents)
    }

    // Registers the file url under the "file" key, so entities can be looked up by url.
    override fun index() {
      index(this, "file", this.file)
    }

    override val entityClass: Class<AndroidOpenFileEntity>
      get() = AndroidOpenFileEntity::class.java

    override var entitySource: EntitySource
      get() = getEntityData().entitySource
      set(value) {
        checkModificationAllowed()
        getEntityData(true).entitySource = value
        changedProperty.add("entitySource")
      }

    override var file: VirtualFileUrl
      get() = getEntityData().file
      set(value) {
        checkModificationAllowed()
        getEntityData(true).file = value
        changedProperty.add("file")
        // The new url is indexed only while diff is set; otherwise index() registers it later.
        if (diff != null) index(this, "file", value)
      }
  }
}
