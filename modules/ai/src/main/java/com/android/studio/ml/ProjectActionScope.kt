package com.android.studio.ml

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

/** The project's scope for long-running actions: cancelled when the project closes. */
@Service(Service.Level.PROJECT)
class ProjectActionScope(val scope: CoroutineScope)
