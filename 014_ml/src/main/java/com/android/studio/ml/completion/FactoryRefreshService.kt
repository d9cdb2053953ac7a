/*
 * Subscribes once per project to the onboarding provider's shouldShowOnboarding flow and, on each
 * emission, asks the status bar widget manager to update the inline completion widget factory. The
 * collection runs in the service's injected coroutine scope, so it stops only when that scope is
 * cancelled.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.ActiveOnboardingProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Refreshes the inline completion status bar widget whenever the onboarding state emitted by the
 * [ActiveOnboardingProvider] changes.
 */
@Service(Service.Level.PROJECT)
internal class FactoryRefreshService(
  val project: Project,
  val coroutineScope: CoroutineScope,
) : Disposable.Default {
  private val initialized = AtomicBoolean(false)

  fun ensureSubscribed() {
    // getAndSet checks and sets the flag in one atomic step, so repeated or concurrent calls start
    // at most one collector; the flag is never reset.
    if (initialized.getAndSet(true)) {
      return
    }

    project.service<ActiveOnboardingProvider>().shouldShowOnboarding.onEach {
      project.service<StatusBarWidgetsManager>().updateWidget(
        SmlInlineCompletionStatusBarWidgetFactory::class.java)
    }.launchIn(coroutineScope)
  }

  companion object {
    fun getInstance(project: Project): FactoryRefreshService {
      return project.service<FactoryRefreshService>()
    }
  }
}
