// Stand-in for the IDE's com.android.tools.idea.adblib.AdbLibApplicationService: the application's adb session, on the
// adb ports of the settings (see AdbSession.fromSettings).
package com.android.tools.idea.adblib

import com.android.adblib.AdbSession
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

@Service(Service.Level.APP)
class AdbLibApplicationService : Disposable {
  private val scope = CoroutineScope(SupervisorJob())

  val session: AdbSession by lazy { AdbSession.fromSettings(scope) }

  override fun dispose() = scope.cancel()

  companion object {
    @get:JvmName("instance")
    val instance: AdbLibApplicationService
      get() = service()

    @JvmStatic fun getInstance(): AdbLibApplicationService = service()
  }
}
