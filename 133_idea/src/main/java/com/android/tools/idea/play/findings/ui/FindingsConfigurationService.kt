/*
 * A project service that turns the sign-in state into the model the Play findings tab shows. When
 * signed in, each emission maps to Authenticated, wrapping one shared controller; when signed out,
 * it maps to Unauthenticated. The controller is built lazily on the first signed-in emission and
 * is reused after that. Its loads run on a scope that this service owns and that dispose cancels.
 */
package com.android.tools.idea.play.findings.ui

import com.android.tools.idea.findings.client.StudioFindingsClient
import com.android.tools.idea.insights.AppInsightsConfigurationManager
import com.android.tools.idea.insights.AppInsightsModel
import com.google.gct.login2.fstLoginFeature
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The project's Play findings set-up: signed out, the tab asks to sign in; signed in, it is driven by one
 * [FindingsProjectLevelController].
 */
@Service(Service.Level.PROJECT)
class FindingsConfigurationService(private val project: Project) : Disposable {
  /**
   * SupervisorJob stops one failed child coroutine from cancelling the scope, so later refreshes
   * of the controller can still launch.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val controller by lazy { FindingsProjectLevelController(StudioFindingsClient(), scope) }

  val manager: AppInsightsConfigurationManager = object : AppInsightsConfigurationManager {
    override val configuration: Flow<AppInsightsModel> =
      fstLoginFeature.isLoggedIn.map { signedIn ->
        if (signedIn) AppInsightsModel.Authenticated(controller) else AppInsightsModel.Unauthenticated
      }
  }

  /**
   * Cancelling the scope stops any findings load still running in the controller.
   */
  override fun dispose() = scope.cancel()

  companion object {
    fun getInstance(project: Project): FindingsConfigurationService = project.service()
  }
}
