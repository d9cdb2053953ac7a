/*
 * On project startup, subscribes a Journeys metrics listener to Android test-suite events on the
 * project message bus. The connection's parent is a project-level service that serves only as a
 * Disposable, so the subscription lasts as long as that service.
 */
package com.android.studio.ml.journeys.metrics

import com.android.tools.idea.testartifacts.instrumented.testsuite.view.AndroidTestSuiteView
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import kotlin.jvm.JvmStatic

class JourneysTrackerProjectActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    val parentDisposable: Disposable = JourneysUsageTrackerDisposable.getProjectInstance(project)
    // One tracker per project, held only by the listener created below.
    val journeysTracker = JourneysTracker()
    project.messageBus.connect(parentDisposable).subscribe(
      AndroidTestSuiteView.ANDROID_TEST_SUITE_TOPIC,
      JourneysTestResultMetricsListener(journeysTracker, project)
    )
  }

  @Service(Service.Level.PROJECT)
  class JourneysUsageTrackerDisposable : Disposable {
    /**
     * Nothing to release here; the service exists only to own the connection's lifetime.
     */
    override fun dispose() = Unit

    companion object {
      @JvmStatic
      fun getProjectInstance(project: Project): Disposable {
        // getService returns the per-project instance of this service.
        return project.getService(JourneysUsageTrackerDisposable::class.java)
      }
    }
  }
}
