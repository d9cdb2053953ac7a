/*
 * Exposes an Android workspace root record to the IntelliJ workspace model: two VirtualFileUrl
 * fields (buildTop, outDir), four string lists (contentRoots, soongModuleDirs, excludeDirs,
 * keptFiles) and an entity source. It offers both a read-only view and a mutable Builder. The
 * read-only class returns each field from an AndroidWorkspaceRootEntityData after reporting the
 * read through readField. The Builder writes into the same kind of data object and records changed
 * field names in changedProperty. It also refreshes the buildTop and outDir index entries when
 * attached to a diff, and tracks in-place list edits through update actions that its getters
 * install and afterModification removes.
 */
package com.android.tools.asfp.soong.project.impl

import com.android.tools.asfp.soong.project.AndroidWorkspaceRootEntity
import com.android.tools.asfp.soong.project.AndroidWorkspaceRootEntityBuilder
import com.intellij.platform.workspace.storage.ConnectionId
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.GeneratedCodeApiVersion
import com.intellij.platform.workspace.storage.GeneratedCodeImplVersion
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.impl.ModifiableWorkspaceEntityBase
import com.intellij.platform.workspace.storage.impl.WorkspaceEntityBase
import com.intellij.platform.workspace.storage.impl.containers.MutableWorkspaceList
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

@GeneratedCodeApiVersion(3)
@GeneratedCodeImplVersion(7)
class AndroidWorkspaceRootEntityImpl(private val dataSource: AndroidWorkspaceRootEntityData) : AndroidWorkspaceRootEntity, WorkspaceEntityBase(dataSource) {

  private companion object {

    /**
     * Empty because this entity declares no parent or child links; both the view and the Builder
     * return this same list from connectionIdList.
     */
    val connections = listOf<ConnectionId>(
    )

  }

  override val buildTop: VirtualFileUrl
    get() {
      // Each getter passes the field name to readField before returning the stored value; the same
      // pattern repeats for every property below, entitySource included.
      readField("buildTop")
      return dataSource.buildTop
    }

  override val outDir: VirtualFileUrl
    get() {
      readField("outDir")
      return dataSource.outDir
    }

  override val contentRoots: List<String>
    get() {
      readField("contentRoots")
      return dataSource.contentRoots
    }

  override val soongModuleDirs: List<String>
    get() {
      readField("soongModuleDirs")
      return dataSource.soongModuleDirs
    }

  override val excludeDirs: List<String>
    get() {
      readField("excludeDirs")
      return dataSource.excludeDirs
    }

  override val keptFiles: List<String>
    get() {
      readField("keptFiles")
      return dataSource.keptFiles
    }

  override val entitySource: EntitySource
    get() {
      readField("entitySource")
      return dataSource.entitySource
    }

  override fun connectionIdList(): List<ConnectionId> {
    return connections
  }

  class Builder(result: AndroidWorkspaceRootEntityData?) : ModifiableWorkspaceEntityBase<AndroidWorkspaceRootEntity, AndroidWorkspaceRootEntityData>(result), AndroidWorkspaceRootEntityBuilder {

    /**
     * A no-argument Builder starts from a fresh data object, so each required field must be set
     * before checkInitialization passes.
     */
    constructor() : this(AndroidWorkspaceRootEntityData())

    /**
     * Checks fields in a fixed order and stops at the first unset one via error(), which throws
     * IllegalStateException; for example, a Builder with only entitySource set fails with the
     * buildTop message even when outDir and the lists are also unset.
     */
    override fun checkInitialization() {
        val _diff = diff
        if (!getEntityData().isEntitySourceInitialized()) {
            error("Field WorkspaceEntity#entitySource should be initialized")
        }
        if (!getEntityData().isBuildTopInitialized()) {
            error("Field AndroidWorkspaceRootEntity#buildTop should be initialized")
        }
        if (!getEntityData().isOutDirInitialized()) {
            error("Field AndroidWorkspaceRootEntity#outDir should be initialized")
        }
        if (!getEntityData().isContentRootsInitialized()) {
            error("Field AndroidWorkspaceRootEntity#contentRoots should be initialized")
        }
        if (!getEntityData().isSoongModuleDirsInitialized()) {
            error("Field AndroidWorkspaceRootEntity#soongModuleDirs should be initialized")
        }
        if (!getEntityData().isExcludeDirsInitialized()) {
            error("Field AndroidWorkspaceRootEntity#excludeDirs should be initialized")
        }
        if (!getEntityData().isKeptFilesInitialized()) {
            error("Field AndroidWorkspaceRootEntity#keptFiles should be initialized")
        }
    }

    override fun connectionIdList(): List<ConnectionId> {
        return connections
    }

    /**
     * Detaches the change-tracking action from each list that is a MutableWorkspaceList, so edits
     * made to those lists afterwards no longer add names to changedProperty; plain lists carry no
     * action and are skipped.
     */
    override fun afterModification() {
        val collection_contentRoots = getEntityData().contentRoots
        if (collection_contentRoots is MutableWorkspaceList<*>) {
            collection_contentRoots.cleanModificationUpdateAction()
        }
        val collection_soongModuleDirs = getEntityData().soongModuleDirs
        if (collection_soongModuleDirs is MutableWorkspaceList<*>) {
            collection_soongModuleDirs.cleanModificationUpdateAction()
        }
        val collection_excludeDirs = getEntityData().excludeDirs
        if (collection_excludeDirs is MutableWorkspaceList<*>) {
            collection_excludeDirs.cleanModificationUpdateAction()
        }
        val collection_keptFiles = getEntityData().keptFiles
        if (collection_keptFiles is MutableWorkspaceList<*>) {
            collection_keptFiles.cleanModificationUpdateAction()
        }
    }

    // Relabeling code, move information from dataSource to this builder
    override fun relabel(dataSource: WorkspaceEntity, parents: Set<WorkspaceEntity>?) {
        // The cast throws ClassCastException if any other entity type is passed in.
        dataSource as AndroidWorkspaceRootEntity
        // Each field is assigned only when it differs, so changedProperty gains just the names
        // that really changed; e.g. if only outDir differs, only "outDir" is added.
        if (this.entitySource != dataSource.entitySource) this.entitySource = dataSource.entitySource
        if (this.buildTop != dataSource.buildTop) this.buildTop = dataSource.buildTop
        if (this.outDir != dataSource.outDir) this.outDir = dataSource.outDir
        // Lists are copied with toMutableList so the builder does not share a list instance with
        // the source entity, and later edits here cannot reach it.
        if (this.contentRoots != dataSource.contentRoots) this.contentRoots = dataSource.contentRoots.toMutableList()
        if (this.soongModuleDirs != dataSource.soongModuleDirs) this.soongModuleDirs = dataSource.soongModuleDirs.toMutableList()
        if (this.excludeDirs != dataSource.excludeDirs) this.excludeDirs = dataSource.excludeDirs.toMutableList()
        if (this.keptFiles != dataSource.keptFiles) this.keptFiles = dataSource.keptFiles.toMutableList()
        // parents is passed on unchanged; this entity declares no connections of its own.
        updateChildToParentReferences(parents)
    }

    /**
     * Only the two VirtualFileUrl fields are indexed; none of the string lists are.
     */
    override fun index() {
        index(this, "buildTop", this.buildTop)
        index(this, "outDir", this.outDir)
    }


    /**
     * Reports the interface type, not AndroidWorkspaceRootEntityImpl, as the entity's class.
     */
    override val entityClass: Class<AndroidWorkspaceRootEntity>
        get() = AndroidWorkspaceRootEntity::class.java

      override var entitySource: EntitySource
          get() = getEntityData().entitySource
          set(value) {
              // Each setter checks that modification is allowed before writing, then records the
              // field name in changedProperty; entitySource has no index entry, so nothing more
              // follows.
              checkModificationAllowed()
              getEntityData(true).entitySource = value
              changedProperty.add("entitySource")

          }

      override var buildTop: VirtualFileUrl
          get() = getEntityData().buildTop
          set(value) {
              checkModificationAllowed()
              getEntityData(true).buildTop = value
              changedProperty.add("buildTop")
              val _diff = diff
              // The index entry is refreshed only when the builder is attached to a diff; a
              // detached builder writes no index entry from this setter.
              if (_diff != null) index(this, "buildTop", value)
          }

      override var outDir: VirtualFileUrl
          get() = getEntityData().outDir
          set(value) {
              checkModificationAllowed()
              getEntityData(true).outDir = value
              changedProperty.add("outDir")
              val _diff = diff
              if (_diff != null) index(this, "outDir", value)
          }

      /**
       * Shared by the setter and the list's update action, it marks contentRoots as changed
       * whether the list was replaced or edited in place.
       */
      private val contentRootsUpdater: (value: List<String>) -> Unit = { value ->
          changedProperty.add("contentRoots")
      }

      override var contentRoots: MutableList<String>
          get() {
              val collection_contentRoots = getEntityData().contentRoots
              // A list that is not a MutableWorkspaceList cannot report edits, so it is returned
              // without tracking and in-place changes to it are not recorded.
              if (collection_contentRoots !is MutableWorkspaceList) return collection_contentRoots
              // When attached to a diff, the action is installed only while modifiable is true and
              // removed otherwise, so edits to a list read in a non-modifiable state are not
              // recorded; a detached builder always tracks edits.
              if (diff != null) {
                  if (modifiable.get()) {
                      collection_contentRoots.setModificationUpdateAction(contentRootsUpdater)
                  }
                  else {
                      collection_contentRoots.cleanModificationUpdateAction()
                  }
              }
              else {
                  collection_contentRoots.setModificationUpdateAction(contentRootsUpdater)
              }
              return collection_contentRoots
          }
          set(value) {
              checkModificationAllowed()
              getEntityData(true).contentRoots = value
              // Replacing the whole list marks the field changed at once, without waiting for an
              // edit.
              contentRootsUpdater.invoke(value)
          }

      /**
       * soongModuleDirs follows the same tracking scheme as contentRoots: marked changed on
       * replacement or on in-place edits while tracked.
       */
      private val soongModuleDirsUpdater: (value: List<String>) -> Unit = { value ->
          changedProperty.add("soongModuleDirs")
      }

      override var soongModuleDirs: MutableList<String>
          get() {
              val collection_soongModuleDirs = getEntityData().soongModuleDirs
              if (collection_soongModuleDirs !is MutableWorkspaceList) return collection_soongModuleDirs
              if (diff != null) {
                  if (modifiable.get()) {
                      collection_soongModuleDirs.setModificationUpdateAction(soongModuleDirsUpdater)
                  }
                  else {
                      collection_soongModuleDirs.cleanModificationUpdateAction()
                  }
              }
              else {
                  collection_soongModuleDirs.setModificationUpdateAction(soongModuleDirsUpdater)
              }
              return collection_soongModuleDirs
          }
          set(value) {
              checkModificationAllowed()
              getEntityData(true).soongModuleDirs = value
              soongModuleDirsUpdater.invoke(value)
          }

      /**
       * Same tracking scheme as contentRoots, for excludeDirs.
       */
      private val excludeDirsUpdater: (value: List<String>) -> Unit = { value ->
          changedProperty.add("excludeDirs")
      }

      override var excludeDirs: MutableList<String>
          get() {
              val collection_excludeDirs = getEntityData().excludeDirs
              if (collection_excludeDirs !is MutableWorkspaceList) return collection_excludeDirs
              if (diff != null) {
                  if (modifiable.get()) {
                      collection_excludeDirs.setModificationUpdateAction(excludeDirsUpdater)
                  }
                  else {
                      collection_excludeDirs.cleanModificationUpdateAction()
                  }
              }
              else {
                  collection_excludeDirs.setModificationUpdateAction(excludeDirsUpdater)
              }
              return collection_excludeDirs
          }
          set(value) {
              checkModificationAllowed()
              getEntityData(true).excludeDirs = value
              excludeDirsUpdater.invoke(value)
          }

      /**
       * Same tracking scheme as contentRoots, for keptFiles.
       */
      private val keptFilesUpdater: (value: List<String>) -> Unit = { value ->
          changedProperty.add("keptFiles")
      }

      override var keptFiles: MutableList<String>
          get() {
              val collection_keptFiles = getEntityData().keptFiles
              // Plain lists are returned untracked here too, as for contentRoots.
              if (collection_keptFiles !is MutableWorkspaceList) return collection_keptFiles
              if (diff != null) {
                  if (modifiable.get()) {
                      collection_keptFiles.setModificationUpdateAction(keptFilesUpdater)
                  }
                  else {
                      collection_keptFiles.cleanModificationUpdateAction()
                  }
              }
              else {
                  collection_keptFiles.setModificationUpdateAction(keptFilesUpdater)
              }
              return collection_keptFiles
          }
          set(value) {
              checkModificationAllowed()
              getEntityData(true).keptFiles = value
              // Records keptFiles as changed on replacement, as the other list setters do.
              keptFilesUpdater.invoke(value)
          }
  }
}
