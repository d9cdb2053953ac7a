package com.android.studio.ml.suggestion

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.concurrency.annotations.RequiresEdt
import org.jetbrains.annotations.TestOnly

/**
 * Responsible for managing the lifecycle of a single [SuggestionSession] for a specific editor.
 *
 * ML plugins can use this service to begin new AI suggestion sessions, replacing any
 * previously active session in the same editor. It is also possible to query the current session
 * for an existing editor.
 */
interface SuggestionSessionManager {
  /**
   * Create a new suggestion session, disposing of the previously created session for this editor,
   * if one exists. Users should not store previously created session objects and must call this
   * method again to get a valid session.
   */
  @RequiresEdt fun createNewSuggestionSession(): SuggestionSession

  /** Get the current suggestion session, if one has been created for this editor. */
  fun getCurrentSession(): SuggestionSession?

  companion object {
    // One manager per editor, stored in the editor's user data under this key.
    private val KEY = Key.create<SuggestionSessionManager>(SuggestionSessionManager::class.java.name)

    @RequiresEdt
    fun getInstance(project: Project, editor: Editor): SuggestionSessionManager {
      // Created lazily and disposed along with the editor, which also disposes its current
      // session. The check and the put are not atomic, so calls must stay on the EDT.
      return editor.getUserData(KEY)
        ?: SuggestionSessionManagerImpl(project, editor)
          .also { EditorUtil.disposeWithEditor(editor, it) }
          .also { editor.putUserData(KEY, it) }
    }

    // Never creates a manager.
    fun getInstanceOrNull(editor: Editor): SuggestionSessionManager? {
      return editor.getUserData(KEY)
    }

    @TestOnly
    fun setInstance(editor: Editor, manager: SuggestionSessionManager?) {
      // Passing null clears the stored manager.
      editor.putUserData(KEY, manager)
    }
  }
}
