package com.android.studio.ml.suggestion

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/**
 * Factory/service for [SuggestionSession]s. This factory is Project-wide, so it can create
 * [SuggestionSession]s for different [Editor]s.
 */
@Service(Service.Level.PROJECT)
class SuggestionSessionFactory private constructor(private val project: Project) {

  companion object {
    /**
     * One instance per Project, taken from the project's service container. The private
     * constructor keeps callers from building their own.
     */
    fun getInstance(project: Project) = project.service<SuggestionSessionFactory>()
  }

  /** Creates a suggestion session for the given [Editor]. */
  fun create(editor: Editor): SuggestionSession = SuggestionSessionImpl(project, editor)
}
