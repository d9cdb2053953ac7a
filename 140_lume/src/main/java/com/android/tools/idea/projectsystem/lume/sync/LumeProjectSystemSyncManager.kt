/*
 * Runs a Lightbuild export of the project on a pooled thread, writes the resulting SyncInfo to a
 * YAML sync file and turns it into workspace-model entities, run configurations and module data
 * for the IDE project. requestSyncProject drives the flow: exportSyncInfo yields a future,
 * writeSyncInfoFile hangs off it as a side callback, and updateProjectState is chained as a
 * transform that applies the model in a write action on the EDT. Shared state is the syncInfo
 * field and lastKnownSyncResult, whose setter broadcasts each new result on the project-system
 * sync topic. Any export failure sets FAILURE and fails the future, so the project model is then
 * left as it was.
 */
package com.android.tools.idea.projectsystem.lume.sync

import com.android.tools.idea.concurrency.addCallback
import com.android.tools.idea.concurrency.transform
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.ProjectSystemSyncUtil
import com.android.tools.idea.projectsystem.lightbuild.LightbuildProjectSystem
import com.android.tools.idea.projectsystem.lightbuild.LightbuildSyncFileUtils
import com.android.tools.idea.projectsystem.lightbuild.extensions.logErrorToBuildOutput
import com.android.tools.idea.run.AndroidRunConfiguration
import com.android.tools.idea.run.AndroidRunConfigurationType
import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.google.wireless.android.sdk.stats.LightbuildSyncFinishedEvent
import com.intellij.build.BuildViewManager
import com.intellij.compiler.options.CompileStepBeforeRun
import com.intellij.execution.RunManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.getName
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import com.intellij.platform.backend.workspace.getWorkspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntityModifications
import com.intellij.platform.workspace.jps.entities.ModuleTypeId
import com.intellij.workspaceModel.ide.NonPersistentEntitySource
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.ide.PooledThreadExecutor
import org.melrator.ide.api.ExportOutputListener
import org.melrator.ide.api.IdeApi
import org.melrator.ide.api.model.dump.ModelExporter
import org.melrator.ide.api.model.schema.AndroidPlatformInfo
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.SyncInfo

/**
 * Implements the project-system sync contract for Lume projects, delegating module data updates to
 * the given LightbuildProjectSystem after each successful sync.
 */
class LumeProjectSystemSyncManager(
    private val project: Project,
    private val projectSystem: LightbuildProjectSystem
) : ProjectSystemSyncManager {
    private val LOG = Logger.getInstance(LumeProjectSystemSyncManager::class.java)

    /** Project state retrieved from Lightbuild, updated on each sync, null before first sync. */
    var syncInfo: SyncInfo? = null
    /**
     * Written only from pooled threads, either on export failure or at the end of
     * updateProjectState. Stays null until the first sync finishes or fails; getLastSyncResult
     * maps that null to UNKNOWN.
     */
    private var lastKnownSyncResult: ProjectSystemSyncManager.SyncResult? = null
        set(value) {
            // The field is assigned before listeners are notified, so getLastSyncResult() called
            // inside syncEnded returns the new result. Assigning null publishes
            // nothing.
            field = value
            value?.let(::publishSyncResult)
        }

    /**
     * syncPublisher delivers syncEnded to the topic's subscribers on the thread that assigned
     * lastKnownSyncResult, which is a pooled thread in this class.
     */
    private fun publishSyncResult(result: ProjectSystemSyncManager.SyncResult) {
        val publisher = project.messageBus.syncPublisher(ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC)
        publisher.syncEnded(result)
    }

    /**
     * Constant false: no in-progress flag is kept, so this reports false even while a
     * requestSyncProject export is running.
     */
    override fun isSyncInProgress(): Boolean {
        return false
    }

    /**
     * Constant false, so callers are never told that this project needs a sync.
     */
    override fun isSyncNeeded(): Boolean {
        return false
    }

    override fun getLastSyncResult(): ProjectSystemSyncManager.SyncResult {
        return lastKnownSyncResult ?: ProjectSystemSyncManager.SyncResult.UNKNOWN
    }


    /**
     * Builds the new entity storage on the calling thread, then blocks in invokeAndWait for the
     * EDT write and again in future.get until the pooled completion task has published SUCCESS. It
     * returns only after syncEnded listeners have run.
     */
    @VisibleForTesting
    fun updateProjectState(syncInfo: SyncInfo, syncStartTime: Long): ProjectSystemSyncManager.SyncResult {
        // Generate project structure state.
        val context = Context(project, syncInfo)
        populateLibraryTable(context)
        populateModules(context)
        // Both populate steps only fill this detached storage; nothing reaches the project until
        // the write action below.
        val newStorage = context.storage

        val future = SettableFuture.create<ProjectSystemSyncManager.SyncResult>()

        ApplicationManager.getApplication().invokeAndWait {
            runWriteAction {
                // Populate local SDKs.
                populateSdkTable(project, syncInfo)

                // Write the generated Lightbuild project structure into the IntelliJ project.
                project.getWorkspaceModel().updateProjectModel("Lightbuild Sync") {
                    // Only entities whose source is a NonPersistentEntitySource are swapped for
                    // those in newStorage, so the previous sync's generated modules are removed
                    // while entities from any other source stay untouched.
                    it.replaceBySource({ entitySource -> entitySource is NonPersistentEntitySource }, newStorage)
                }
            }

            // Assigned after the workspace model write, so updateModuleData and the run
            // configuration step see modules that already exist in the project.
            this@LumeProjectSystemSyncManager.syncInfo = syncInfo
            projectSystem.updateModuleData(syncInfo)

            // Must follow the model update: createRunConfigurations looks modules up in
            // project.modules by name and would drop any module not yet written.
            createRunConfigurations(project, syncInfo)

            LOG.info("Lightbuild project sync total time: ${System.currentTimeMillis() - syncStartTime}ms")

            // Complete sync on a pooled thread, after the project model update.
            ApplicationManager.getApplication().executeOnPooledThread {
                lastKnownSyncResult = ProjectSystemSyncManager.SyncResult.SUCCESS
                future.set(lastKnownSyncResult)
            }
        }

        val result = future.get()
        LOG.info("Lightbuild project sync (with SyncResult listeners) total time: ${System.currentTimeMillis() - syncStartTime}ms")
        return result
    }

    /**
     * Returns at once. The future fails, and FAILURE is published, for a missing base path, an
     * exception from the export, any reported error, or a missing SyncInfo. On cancellation the
     * future is cancelled and no result is published.
     */
    fun exportSyncInfo(): ListenableFuture<SyncInfo> {
        val future = SettableFuture.create<SyncInfo>()
        // Run Lightbuild sync on a pooled thread so that this doesn't block the UI.
        ApplicationManager.getApplication().executeOnPooledThread {
            // Get project base path.
            val projectRoot = project.basePath
            if (projectRoot == null) {
                val exception = Throwable("Lightbuild project ${project} basePath not found")
                lastKnownSyncResult = ProjectSystemSyncManager.SyncResult.FAILURE
                future.setException(exception)
                return@executeOnPooledThread
            }

            // Make Lightbuild synchronously sync the project.
            val outputConsumer = LumeProjectSystemExportOutputListener()
            val reporter = DefaultProblemReporter()
            try {
                val api = IdeApi.create()
                api.openProject(Path.of(projectRoot), reporter).export(outputConsumer)
            } catch (e: ProcessCanceledException) {
                // The platform requires ProcessCanceledException to propagate rather than be
                // swallowed, so the future is cancelled and the exception rethrown.
                future.cancel(true)
                throw e
            } catch (e: Exception) {
                lastKnownSyncResult = ProjectSystemSyncManager.SyncResult.FAILURE
                future.setException(e)
                return@executeOnPooledThread
            }

            // An error the export reported (such as an artifact that could not be resolved) fails the sync.
            if (reporter.hasErrors) {
                lastKnownSyncResult = ProjectSystemSyncManager.SyncResult.FAILURE
                // Only problems of ERROR severity or above go into the message, one per line. For
                // example, two errors and one warning give a two-line message.
                future.setException(Throwable(reporter.problems.filter { it.first >= Severity.ERROR }.joinToString("\n") { it.second }))
                return@executeOnPooledThread
            }

            // Retrieve project structure info.
            val newSyncInfo = outputConsumer.syncInfo
            if (newSyncInfo == null) {
                val exception = Throwable("Lightbuild sync info is null after export")
                lastKnownSyncResult = ProjectSystemSyncManager.SyncResult.FAILURE
                future.setException(exception)
                return@executeOnPooledThread
            }

            future.set(newSyncInfo)
        }
        return future
    }

    /**
     * Does nothing for a null syncInfo, and only logs a warning when no file location is known. It
     * writes the YAML to a temp file and then atomically renames it over the sync file, so readers
     * see either the old or the complete new file.
     */
    fun writeSyncInfoFile(syncInfo: SyncInfo?) {
        syncInfo ?: return
        val syncFile = LightbuildSyncFileUtils.getLumeSyncFile(project)
        if (syncFile == null) {
            LOG.warn("Lightbuild sync file location not found.")
        }
        if (syncFile != null) {
            val syncDir = syncFile.parentFile
            syncDir.mkdirs()
            if (syncDir.isDirectory) {
                // The temp file is created in the target directory so that ATOMIC_MOVE stays
                // within one file store. Across stores the move would throw.
                val tempSyncFile = Files.createTempFile(syncDir.toPath(), "sync", "lightbuild").toFile()
                try {
                    ModelExporter.writeToYaml(syncInfo, tempSyncFile)
                    try {
                        Files.move(tempSyncFile.toPath(), syncFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
                    } catch (e: Exception) {
                        LOG.warn("Unable to move temporary Lightbuild sync file ${tempSyncFile} to ${syncFile}")
                    }
                } finally {
                    // After a successful move nothing is left at the temp path to delete. After a
                    // failed write or move, this removes the leftover temp file.
                    tempSyncFile.delete()
                }
            }
        }
    }

    /**
     * The reason argument is not used. The callback and the transform are attached independently
     * to the same export future, so writing the file and updating the project may run concurrently
     * on the pool.
     */
    override fun requestSyncProject(reason: ProjectSystemSyncManager.SyncReason): ListenableFuture<ProjectSystemSyncManager.SyncResult> {
        val syncStartTime = System.currentTimeMillis()
        // Export the sync info, write it to the sync file and update the project state from it.
        val exportFuture = exportSyncInfo()
        // On failure the error is logged and also posted to the Build window under an id built
        // from the start time, such as light-sync-12345.
        exportFuture.addCallback(PooledThreadExecutor.INSTANCE,
            { syncInfo: SyncInfo?  -> writeSyncInfoFile(syncInfo) },
            { exception ->
                LOG.error(exception)
                // The failure also shows in the Build window, as the build's failures do.
                project.getService(BuildViewManager::class.java).logErrorToBuildOutput("light-sync-$syncStartTime", "Lightbuild sync failed: ${exception.message}")
            })
        // Runs only when the export succeeds. A failed export fails the returned future with the
        // same exception, and updateProjectState is skipped.
        return exportFuture.transform(PooledThreadExecutor.INSTANCE, (fun(syncInfo: SyncInfo): ProjectSystemSyncManager.SyncResult {
            return updateProjectState(syncInfo, syncStartTime)  }))
    }

    /** A sync started by [trigger]: at startup a project-loaded one, else a project-modified one. */
    fun syncProject(trigger: LightbuildSyncFinishedEvent.Trigger): ListenableFuture<ProjectSystemSyncManager.SyncResult> =
        requestSyncProject(if (trigger == LightbuildSyncFinishedEvent.Trigger.STARTUP_ACTIVITY) ProjectSystemSyncManager.SyncReason.PROJECT_LOADED
                           else ProjectSystemSyncManager.SyncReason.PROJECT_MODIFIED)

    /**
     * Keeps the last SyncInfo the export reports and ignores the sameAsPartialSyncInfo flag, so a
     * later report overwrites an earlier one.
     */
    private class LumeProjectSystemExportOutputListener : ExportOutputListener {
        var syncInfo: SyncInfo? = null

        override fun onSyncInfoReady(syncInfo: SyncInfo, sameAsPartialSyncInfo: Boolean) {
            this.syncInfo = syncInfo
        }
    }

    /**
     * Creates a run configuration only for app modules that have no configuration with the same
     * name yet, so repeated syncs add nothing twice. It then reselects the configuration of the
     * first app module in SyncInfo order.
     */
    private fun createRunConfigurations(project: Project, syncInfo: SyncInfo) {
        val runManager = RunManager.getInstance(project)
        val configurationType = AndroidRunConfigurationType.getInstance()
        val factory = configurationType.getFactory()

        // Identify newly added app modules.
        val newAppModules = syncInfo.modules.filter {
            // Matching is by name alone, so an existing configuration of any kind that shares an
            // app module's name suppresses creation for that module.
            it is SourceSetModuleInfo &&
                    it.platformInfo is AndroidPlatformInfo.AppModuleInfo &&
                    runManager.findConfigurationByName(it.name) == null
        }

        // Create a new run configuration for each newly added app module.
        val newAppIdeModules = newAppModules
            .mapNotNull { moduleInfo -> project.modules.find { it.getName() == moduleInfo.name } }
        for (module in newAppIdeModules) {
            val appName = module.getName()
            val runnerAndConfigurationSettings = runManager.createConfiguration(appName, factory)
            val appConfiguration = runnerAndConfigurationSettings.configuration as AndroidRunConfiguration
            appConfiguration.module = module
            val beforeRunTask = CompileStepBeforeRun.MakeBeforeRunTask()
            beforeRunTask.setEnabled(true)
            // Appends a Make step to whatever before-run tasks the factory already set, rather
            // than replacing them.
            appConfiguration.beforeRunTasks = appConfiguration.beforeRunTasks + beforeRunTask

            // Add the run configuration.
            runManager.addConfiguration(runnerAndConfigurationSettings)
        }

        // Select the first app module run configuration.
        val firstAppModuleName = syncInfo.modules.firstOrNull {
            it is SourceSetModuleInfo &&
                it.platformInfo is AndroidPlatformInfo.AppModuleInfo
        }?.let { module -> module.name }
        if (firstAppModuleName != null) {
            val runnerAndConfigurationSettings = runManager.findConfigurationByName(firstAppModuleName)
            if (runnerAndConfigurationSettings != null) {
                runManager.setSelectedConfiguration(runnerAndConfigurationSettings)
            }
        }
    }

    /**
     * Creates one entity per module, typed JAVA_MODULE and starting with no dependencies, and lets
     * each helper add its part. The entity is added to storage only after all helpers have filled
     * it in.
     */
    private fun populateModules(context: Context) {
        for (moduleInfo in context.syncInfo.modules) {
            val moduleEntity = ModuleEntityModifications.createModuleEntity(moduleInfo.name, emptyList(), context.entitySource) {
                type = ModuleTypeId("JAVA_MODULE")
            }

            populateSources(context, moduleInfo, moduleEntity)

            populateDependencies(context, moduleInfo, moduleEntity)

            populateAndroidFacet(context, moduleInfo, moduleEntity)

            populateKotlinFacet(context, moduleInfo, moduleEntity, context.syncInfo.projectLevelKotlinInfo)

            context.storage.addEntity(moduleEntity)
        }
    }
}
