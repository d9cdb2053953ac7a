// Stand-in for the IDE's com.android.tools.idea.progress.StudioProgressRunner.
package com.android.tools.idea.progress

import com.android.repository.api.ProgressRunner
import com.intellij.openapi.project.Project

/**
 * This stub has no body of its own, unlike the IDE's runner, which runs tasks under IDE progress.
 */
class StudioProgressRunner(val modal: Boolean, val title: String, val project: Project?) : ProgressRunner
