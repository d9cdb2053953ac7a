/*
 * Connects Soong job events to the preview build listener. When a preview job starts, it creates a
 * future, stores it in the shared futuresByJob map, and tells the listener on the UI thread that a
 * compile build has started. When the job finishes, it takes that future out of the map and
 * completes it with a status and a search scope. jobFinished acts only when the map holds a future
 * for the job. Both UI tasks are skipped once the parent disposable or the project is disposed.
 */
package com.android.tools.asfp.projectSystem.preview

import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.asfp.soong.build.SoongJobScheduler.SoongJob
import com.android.tools.idea.projectsystem.ProjectSystemBuildManager
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices.BuildListener.BuildMode
import com.android.tools.idea.rendering.tokens.BuildSystemFilePreviewServices.BuildListener.BuildResult
import com.google.common.util.concurrent.SettableFuture
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Disposer
import com.intellij.psi.search.GlobalSearchScope
import java.util.concurrent.ConcurrentHashMap

class AsfpBuildJobListener(
    private val futuresByJob: ConcurrentHashMap<SoongJob, SettableFuture<BuildResult>>,
    private val parentDisposable: Disposable,
    private val project: Project,
    private val listener: BuildSystemFilePreviewServices.BuildListener,
) : SoongJobScheduler.SoongJobListener {
    override fun jobStarted(job: SoongJob) {
        // Non-preview jobs get no future, so jobFinished later finds nothing to complete for them.
        if (!AsfpBuildSystemFilePreviewServices.isPreviewJob(job)) return
        val future = SettableFuture.create<BuildResult>()
        // The future is stored before the UI task is posted, so jobFinished can find it even
        // before buildStarted is delivered.
        futuresByJob[job] = future
        val app = ApplicationManager.getApplication()
        // The expiry condition drops the queued task if disposal happens before it runs. The inner
        // check covers disposal at the moment it runs.
        app.invokeLater(
            {
                if (!Disposer.isDisposed(parentDisposable) &&
                    !project.isDisposed
                ) {
                    listener.buildStarted(BuildMode.COMPILE, future)
                }
            },
            Condition<Any?> { Disposer.isDisposed(parentDisposable) || project.isDisposed },
        )
    }

    override fun jobFinished(
        job: SoongJob,
        success: Boolean,
    ) {
        // Removing the future makes completion one-shot: a second finish for the same job finds
        // null and does nothing.
        val future = futuresByJob.remove(job)
        if (future != null) {
            // A recorded outcome overrides the scheduler's flag. For example, success=false with
            // no recorded outcome gives FAILED.
            val buildStatus =
                AsfpBuildSystemFilePreviewServices.previewJobOutcomes[job]
                    ?: (
                        if (success) {
                            ProjectSystemBuildManager.BuildStatus.SUCCESS
                        } else {
                            ProjectSystemBuildManager.BuildStatus.FAILED
                        }
                    )
            // A job with no recorded modules passes an empty list to resolvePreviewScope.
            val moduleNames = AsfpBuildSystemFilePreviewServices.previewJobModules[job].orEmpty()
            val app = ApplicationManager.getApplication()
            app.invokeLater(
                {
                    if (!Disposer.isDisposed(parentDisposable) &&
                        !project.isDisposed
                    ) {
                        // Fall back to an empty scope when the preview scope cannot be resolved.
                        val scope =
                            runCatching {
                                AsfpBuildSystemFilePreviewServices.resolvePreviewScope(project, moduleNames)
                            }.getOrDefault(GlobalSearchScope.EMPTY_SCOPE)
                        // Completing the future delivers the result to the listener that received
                        // it in buildStarted.
                        future.set(BuildResult(buildStatus, scope))
                    }
                },
                Condition<Any?> { Disposer.isDisposed(parentDisposable) || project.isDisposed },
            )
        }
    }
}
