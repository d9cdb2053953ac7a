/*
 * Keeps the local file system's watched roots in line with the directories that the project's
 * Android workspace root entity declares. It also keeps one workspace-model entity for each open
 * file that sits under the build top but outside project content. Startup and a workspace-model
 * listener drive update, which re-registers watches only when the flat or recursive root sets
 * change. Editor open, close and selection events add or remove single entities through
 * runInWriteAction. reconcileOpenFilesAndNotifyLsp does a full pass over all open editors and
 * tracked entities on the EDT under a write action, then asks the LSP clients to rebuild their
 * project roots.
 */
package com.android.tools.asfp.soong.project

import com.android.tools.asfp.cxx.AsfpCxxQuerySync
import com.android.tools.asfp.project.AsfpProjectMetadata
import com.android.tools.asfp.project.AsfpProjectStartupActivity
import com.android.tools.asfp.project.getAndroidBuildTopPath
import com.android.tools.asfp.project.getAsfpConfig
import com.android.tools.asfp.sync.SoongSyncManager
import com.android.tools.idea.concurrency.getCoroutineScope
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.platform.backend.workspace.WorkspaceModelChangeListener
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.lsp.impl.LspClientManagerImpl
import com.intellij.platform.workspace.jps.entities.ContentRootEntity
import com.intellij.platform.workspace.storage.VersionedStorageChange
import com.intellij.platform.workspace.storage.entities
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndex
import com.intellij.workspaceModel.ide.toPath

import java.nio.file.Path

import kotlinx.coroutines.launch

/**
 * A project service that keeps the roots watched by [LocalFileSystem] in sync with the
 * [BuildTopExclusionCondition] of the project's [AndroidWorkspaceRootEntity].
 *
 * Two kinds of watch roots are registered: the kept file trees (recursive) and the visible
 * directories (flat, non-recursive).
 *
 * It also tracks files opened under the build top but outside the project's content as
 * [AndroidOpenFileEntity] entries in the workspace model.
 */
@Service(Service.Level.PROJECT)
class AndroidWorkspaceRootWatcher(private val project: Project): Disposable {
  /**
   * Watch requests currently registered; handing them back to replaceWatchedRoots lets the file
   * system drop them when the new set is installed.
   */
  private var requests: Set<LocalFileSystem.WatchRequest> = emptySet()
  var flatRoots: Set<String> = emptySet()
    private set
  var recursiveRoots: Set<String> = emptySet()
    private set
  /**
   * Read from listener threads, coroutines and the EDT, so it is volatile; update and
   * setBuildTopPath set it and dispose clears it. It is the second fallback in
   * getAndroidBuildTopPath.
   */
  @Volatile
  private var configuredBuildTop: Path? = null

  class Startup : ProjectActivity {
    override suspend fun execute(project: Project) {
      // C++ query sync setup is skipped in unit tests and when it is already configured.
      if (!ApplicationManager.getApplication().isUnitTestMode &&
          !AsfpCxxQuerySync.getInstance(project).isConfigured()) {
        AsfpProjectStartupActivity.StartupTask.setupCxxQuerySync(project)
      }
      project.service<AndroidWorkspaceRootWatcher>().update()
      // forceNotifyLsp is true so the LSP roots are rebuilt once at startup even when no entity
      // changes.
      project.service<AndroidWorkspaceRootWatcher>().reconcileOpenFilesAndNotifyLsp(forceNotifyLsp = true)
    }
  }

  class Listener(private val project: Project) : WorkspaceModelChangeListener {
    override fun changed(event: VersionedStorageChange) {
      val changedWorkspaceRoot = event.getChanges(AndroidWorkspaceRootEntity::class.java).isNotEmpty()
      val changedContentRoots = event.getChanges(ContentRootEntity::class.java).isNotEmpty()
      // Changes to any other entity types do not affect watches or open-file entities.
      if (!changedWorkspaceRoot && !changedContentRoots) return
      val watcher = project.service<AndroidWorkspaceRootWatcher>()
      if (changedWorkspaceRoot) {
        // The watch update runs synchronously on the listener's thread; only a workspace-root
        // change can alter the watched sets.
        watcher.update()
      }
      // Open-file reconciliation and the LSP notification run on a background coroutine.
      if (changedWorkspaceRoot || watcher.hasOpenFilesOrEntities()) {
        // The reconcile call suspends, so it needs a coroutine. A content-root-only change with no
        // open files and no tracked entities launches nothing.
        project.getCoroutineScope().launch {
          watcher.reconcileOpenFilesAndNotifyLsp(forceNotifyLsp = changedWorkspaceRoot)
        }
      }
    }
  }

  /**
   * update and dispose both replace requests and the root sets, and the lock keeps those three
   * fields consistent with each other.
   */
  @Synchronized
  fun update() {
    if (project.isDisposed) return

    val root = project.workspaceRoot()
    // A root without a build top leaves the previous configuredBuildTop in place instead of
    // clearing it.
    root?.buildTop?.let { configuredBuildTop = it.toPath() }
    // With no workspace root, both sets end up empty, so every watch is dropped.
    val buildTopExclusionCondition = root?.let { BuildTopExclusionCondition.of(it) }
    val newFlatRoots = buildTopExclusionCondition?.visibleDirs.orEmpty()
    val newRecursiveRoots = buildTopExclusionCondition?.keptTrees.orEmpty()
    // Skips re-registration when both sets are equal to the ones already watched.
    if (newFlatRoots == flatRoots && newRecursiveRoots == recursiveRoots) return

    val fs = LocalFileSystem.getInstance()
    val newRequests = fs.replaceWatchedRoots(requests, newRecursiveRoots, newFlatRoots)
    requests = newRequests
    flatRoots = newFlatRoots
    recursiveRoots = newRecursiveRoots
  }

  /**
   * Only local, non-directory files outside project content and under the build-top source tree
   * get an entity.
   */
  fun onFileOpened(file: VirtualFile) {
    if (project.isDisposed || !file.isInLocalFileSystem || file.isDirectory) return
    if (runReadAction { !project.isDisposed && ProjectFileIndex.getInstance(project).isInContent(file) }) return

    val buildTop = getAndroidBuildTopPath() ?: return
    val outDir = getAndroidOutDir(buildTop)
    val filePath = file.toNioPathOrNull() ?: return
    // A file that fails the source-tree check against buildTop and outDir is not tracked.
    if (!BuildTopExclusionCondition.isUnderBuildTopSourceTree(buildTop, filePath, outDir)) return

    runInWriteAction {
      addOpenFileEntityNow(file)
    }
  }

  fun onFileClosed(file: VirtualFile) {
    if (project.isDisposed || !file.isInLocalFileSystem || file.isDirectory) return

    // findByUrl does not create a URL; if none exists, no entity can refer to the file, so there
    // is nothing to remove.
    val fileUrl = project.workspaceModel.getVirtualFileUrlManager().findByUrl(file.url) ?: return
    val hasEntity = runReadAction {
      !project.isDisposed && project.workspaceModel.currentSnapshot.entities<AndroidOpenFileEntity>()
        .any { it.file == fileUrl }
    }
    if (!hasEntity) return

    runInWriteAction {
      removeOpenFileEntityNow(fileUrl)
    }
  }

  private fun addOpenFileEntityNow(file: VirtualFile) {
    // Content is checked again because the action may run later on the EDT, by which time the file
    // may have become content.
    if (project.isDisposed || ProjectFileIndex.getInstance(project).isInContent(file)) return

    val fileUrl = project.workspaceModel.getVirtualFileUrlManager().getOrCreateFromUrl(file.url)
    project.workspaceModel.updateProjectModel("Register open out-of-content file under build top") {
      // Opening, sync-opening and selecting the same file all reach here, and this check leaves at
      // most one entity per URL.
      if (it.entities<AndroidOpenFileEntity>().none { entity -> entity.file == fileUrl }) {
        it addEntity AndroidOpenFileEntity(
          file = fileUrl,
          entitySource = SoongEntitySource
        )
      }
    }
  }

  private fun removeOpenFileEntityNow(fileUrl: VirtualFileUrl) {
    if (project.isDisposed) return

    // Removes every entity with this URL, so any duplicates go too.
    project.workspaceModel.updateProjectModel("Unregister closed out-of-content file under build top") { storage ->
      storage.entities<AndroidOpenFileEntity>()
        .filter { it.file == fileUrl }
        .toList()
        .forEach { storage.removeEntity(it) }
    }
  }

  /**
   * On the EDT the action runs before this method returns. Off the EDT it is queued on the project
   * coroutine scope, and the caller returns before the model changes.
   */
  private fun runInWriteAction(action: () -> Unit) {
    val application = ApplicationManager.getApplication()
    if (application.isDispatchThread) {
      if (application.isWriteAccessAllowed) {
        action()
      } else {
        // On the EDT without write access, the write-intent lock is taken before the write action
        // starts.
        WriteIntentReadAction.run {
          WriteAction.run<Throwable> { action() }
        }
      }
    } else {
      project.getCoroutineScope().launch {
        edtWriteAction {
          action()
        }
      }
    }
  }

  /**
   * Scans every currently-open file and registers each that is under the build top
   * (per [getAndroidBuildTopPath]) and outside the project's content, but not yet represented in
   * the AndroidOpenFileEntity project model, and removes stale entities. This:
   *   - removes entities whose file is gone, invalid, no longer open, or indexable.
   *   - registers files that were opened before the build top was discoverable.
   *
   * Returns `true` when it updated the workspace model, so the caller can follow it with
   * [notifyLspProjectRootsChanged].
   */
  internal fun reconcileOpenFilesNow(): Boolean {
    if (project.isDisposed || project.isDefault) return false

    val openFiles = FileEditorManager.getInstance(project).openFiles
    // A snapshot taken once; the model update below re-queries live storage before it removes or
    // adds anything.
    val entities = project.workspaceModel.currentSnapshot.entities<AndroidOpenFileEntity>().toList()
    if (entities.isEmpty() && openFiles.isEmpty()) return false

    val openFileSet = openFiles.toSet()
    val fileIndex = WorkspaceFileIndex.getInstance(project)
    // Collects entities whose file no longer resolves, is invalid, is not in an open editor, or
    // has become indexable. For example, a tracked file whose editor was closed lands here.
    val keptEntitiesToRemove = entities.filterNot { entity ->
      val virtualFile = entity.file.virtualFile
      virtualFile != null &&
        virtualFile.isValid &&
        virtualFile in openFileSet &&
        !fileIndex.isIndexable(virtualFile)
    }

    val buildTop = getAndroidBuildTopPath()
    val urlManager = project.workspaceModel.getVirtualFileUrlManager()
    // URLs already tracked are subtracted from the additions, including URLs whose entities are
    // about to be removed.
    val existingUrls = entities.mapTo(HashSet()) { it.file }
    val urlsToAdd = if (buildTop == null) {
      // Build top unknown: nothing new can be registered.
      emptySet()
    } else {
      val outDir = getAndroidOutDir(buildTop)
      val projectFileIndex = ProjectFileIndex.getInstance(project)
      // The filters match onFileOpened. The LinkedHashSet removes duplicate URLs and keeps the
      // open-editor order.
      openFiles
        .asSequence()
        .filter { it.isInLocalFileSystem && !it.isDirectory && !projectFileIndex.isInContent(it) }
        .filter { file ->
            file.toNioPathOrNull()?.let { BuildTopExclusionCondition.isUnderBuildTopSourceTree(buildTop, it, outDir) } ?: false
        }
        .mapTo(LinkedHashSet()) { urlManager.getOrCreateFromUrl(it.url) }
        .also { it.removeAll(existingUrls) }
    }

    // Returning false without calling updateProjectModel leaves the model untouched and tells the
    // caller not to notify LSP.
    if (keptEntitiesToRemove.isEmpty() && urlsToAdd.isEmpty()) return false

    // Removal goes by URL against live storage, so it also removes entities added after the
    // snapshot.
    project.workspaceModel.updateProjectModel("Reconcile open out-of-content files under build top") { storage ->
      keptEntitiesToRemove.forEach { entity ->
        storage.entities<AndroidOpenFileEntity>()
          .filter { it.file == entity.file }
          .toList()
          .forEach { storage.removeEntity(it) }
      }
      urlsToAdd.forEach { fileUrl ->
        if (storage.entities<AndroidOpenFileEntity>().none { it.file == fileUrl }) {
          storage addEntity AndroidOpenFileEntity(file = fileUrl, entitySource = SoongEntitySource)
        }
      }
    }
    return true
  }

  /**
   * A cheap guard that spares callers from scheduling an EDT write action when there is nothing to
   * reconcile.
   */
  internal fun hasOpenFilesOrEntities(): Boolean {
    if (project.isDisposed || project.isDefault) return false
    return FileEditorManager.getInstance(project).openFiles.isNotEmpty() ||
        project.workspaceModel.currentSnapshot.entities<AndroidOpenFileEntity>().any()
  }

  /**
   * Reconciles out-of-content open files and notifies LSP when the entity set changed or when the caller explicitly
   * requested extra project-root refresh work (for example after the workspace root itself changed).
   *
   * @param forceNotifyLsp `true` to force a rebuild of the LSP project roots even if the set of out-of-content open files has not changed.
   */
  suspend fun reconcileOpenFilesAndNotifyLsp(forceNotifyLsp: Boolean = false) {
    if (project.isDisposed || project.isDefault) return
    // && short-circuits, so the EDT write action runs only if something is open or tracked;
    // edtWriteAction suspends until the reconcile returns.
    val changed = hasOpenFilesOrEntities() && edtWriteAction { reconcileOpenFilesNow() }
    // A forced call notifies even when the model was not touched.
    if (changed || forceNotifyLsp) notifyLspProjectRootsChanged()
  }

  // Asks the LSP clients to rebuild their project roots.
  private suspend fun notifyLspProjectRootsChanged() {
    if (project.isDisposed || project.isDefault) return
    LspClientManagerImpl.getInstanceImpl(project).onProjectRootsChanged()
  }

  /**
   * A later update whose root has a build top overwrites this value.
   */
  fun setBuildTopPath(buildTop: Path) {
    configuredBuildTop = buildTop
  }

  /**
   * The first non-null value wins: the workspace root's build top, then the stored path, then
   * project metadata, then the project-level lookup, which returns null if it throws.
   */
  private fun getAndroidBuildTopPath(): Path? =
      project.workspaceRoot()?.buildTop?.toPath()
        ?: configuredBuildTop
        ?: AsfpProjectMetadata.getInstance(project).androidBuildTopPath
        ?: runCatching { project.getAndroidBuildTopPath() }.getOrNull()

  /**
   * Resolution order is workspace root, C++ query config, then the ASFP config. A build top of
   * /src/tree with none of these gives /src/tree/out.
   */
  private fun getAndroidOutDir(buildTop: Path): Path =
      project.workspaceRoot()?.outDir?.toPath()
        ?: AsfpCxxQuerySync.getInstance(project).currentConfig()?.outDir
        ?: runCatching {
          // A failure to read the sync state only yields a null product-out directory, so
          // resolveOutDir still runs.
          val androidProductOut = runCatching {
            SoongSyncManager.getInstance(project).syncState?.androidProductOut
          }.getOrNull()
          project.getAsfpConfig()?.resolveOutDir(buildTop, androidProductOut)
        }.getOrNull()
        ?: buildTop.resolve("out")

  /**
   * Takes the same lock as update so watches are not replaced while they are being removed.
   */
  @Synchronized
  override fun dispose() {
    configuredBuildTop = null
    val fs = LocalFileSystem.getInstance()
    fs.removeWatchedRoots(requests)
    requests = emptySet()
    flatRoots = emptySet()
    recursiveRoots = emptySet()
  }

  /**
   * Turns editor events into single-file registration and removal on the watcher service.
   */
  class FileListener(private val project: Project) : FileEditorManagerListener {
    /**
     * Both the sync and the async open callbacks register the file; the duplicate guard in
     * addOpenFileEntityNow keeps a single entity.
     */
    override fun fileOpenedSync(source: FileEditorManager, file: VirtualFile, editorsWithProviders: List<FileEditorWithProvider>) {
      project.service<AndroidWorkspaceRootWatcher>().onFileOpened(file)
    }

    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
      project.service<AndroidWorkspaceRootWatcher>().onFileOpened(file)
    }

    /**
     * Selecting a file registers it the same way as opening it; nothing is removed on deselection.
     */
    override fun selectionChanged(event: FileEditorManagerEvent) {
      event.newFile?.let { project.service<AndroidWorkspaceRootWatcher>().onFileOpened(it) }
    }

    override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
      // An entity stays while the file is still open in another editor.
      if (source.isFileOpen(file)) return
      project.service<AndroidWorkspaceRootWatcher>().onFileClosed(file)
    }
  }
}
