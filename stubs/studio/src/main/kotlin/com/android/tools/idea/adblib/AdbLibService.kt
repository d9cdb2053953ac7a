// Stand-in for the IDE's com.android.tools.idea.adblib.AdbLibService: a project's adb session, here the application's.
package com.android.tools.idea.adblib

import com.android.adblib.AdbSession
import com.intellij.openapi.project.Project

object AdbLibService {
  @JvmStatic fun getSession(project: Project): AdbSession = AdbLibApplicationService.getInstance().session
}
