// Stand-in for Android Studio's com.android.tools.idea.run.editor.AndroidDebuggerInfoProvider (extension
// `com.android.run.androidDebuggerInfoProvider`): the debugger kinds a project's run configuration offers and the
// one it has chosen.
package com.android.tools.idea.run.editor

import com.android.tools.idea.execution.common.debug.AndroidDebugger
import com.android.tools.idea.execution.common.debug.AndroidDebuggerState
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project

interface AndroidDebuggerInfoProvider {
  fun supportsProject(project: Project): Boolean

  fun getAndroidDebuggers(configuration: RunConfiguration): List<AndroidDebugger<*>>

  fun getSelectedAndroidDebugger(configuration: RunConfiguration): AndroidDebugger<*>?

  fun getSelectedAndroidDebuggerState(configuration: RunConfiguration): AndroidDebuggerState?
}
