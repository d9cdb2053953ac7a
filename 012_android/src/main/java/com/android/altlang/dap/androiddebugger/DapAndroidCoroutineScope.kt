package com.android.altlang.dap.androiddebugger

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

/**
 * Project-level service providing the [CoroutineScope] on which
 * [AndroidDapDebugProcess] schedules its headless detach.
 */
@Service(Service.Level.PROJECT)
class DapAndroidCoroutineScope(val scope: CoroutineScope)
