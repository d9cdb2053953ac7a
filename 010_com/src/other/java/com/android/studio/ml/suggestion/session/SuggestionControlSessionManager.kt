package com.android.studio.ml.suggestion.session

import com.android.studio.ml.suggestion.controls.EditorSuggestionControl
import com.android.studio.ml.suggestion.session.SuggestionControlSession.SingleUseSessionConfig
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.util.concurrency.annotations.RequiresEdt
import org.jetbrains.annotations.TestOnly

/**
 * Manager of [SuggestionControlSession]s made of [EditorSuggestionControl]s shown in an [Editor].
 *
 * The manager should be accessed and shared between different handlers that want to manage
 * [SuggestionControlSession]s through [getInstance]. At any given time, there can only be at
 * most one [SuggestionControlSession] active.
 */
interface SuggestionControlSessionManager {
  companion object {
    private val KEY =
        Key.create<SuggestionControlSessionManager>("com.android.studio.ml.suggestion.session.SuggestionControlSessionManager")

    /**
     * Shared by all editors, unlike the per-editor manager stored under KEY.
     */
    private var defaultTestInstance: SuggestionControlSessionManager? = null

    /**
     * @return [SuggestionControlSessionManager] that exists in the passed [Editor], or creates
     * it if it does not exist.
     */

    @RequiresEdt
    fun getInstance(project: Project, editor: Editor): SuggestionControlSessionManager {
      // Lookup order is the editor's own manager, then the test default, then a new manager. The
      // test default is never stored on the editor, so clearing it takes effect on the next call.
      return editor.getUserData(KEY) ?: defaultTestInstance ?: SuggestionControlSessionManagerImpl(editor).also {
        // The manager is disposed with the editor, which also disposes any session it still holds.
        EditorUtil.disposeWithEditor(editor, it)
        editor.putUserData(KEY, it)
      }
    }

    /**
     * Unlike getInstance, this never creates or stores a manager.
     */
    fun getInstanceOrNull(editor: Editor): SuggestionControlSessionManager? {
      return editor.getUserData(KEY)
    }

    @TestOnly
    fun setInstance(editor: Editor, manager: SuggestionControlSessionManager?) {
      // Passing null removes the editor's manager, so the next getInstance builds a fresh one
      // unless a test default is set.
      editor.putUserData(KEY, manager)
    }

    @TestOnly
    fun setDefaultInstance(manager: SuggestionControlSessionManager?, testDisposable: Disposable) {
      defaultTestInstance = manager
      // Reset when the test disposable is disposed, so the default does not carry into later
      // tests.
      Disposer.register(testDisposable) {
        defaultTestInstance = null
      }
    }
  }

  /**
   * Sets up a new [SuggestionControlSession] which is currently being displayed in the editor
   * by the manager. Once a new session is set up using this method, if there was another
   * previous session, it will be disposed.
   *
   * @param controls A list of [EditorSuggestionControl] objects which are to be displayed in
   * the editor, to be managed by the resulting [SuggestionControlSession].
   * @param config Knob to control how different methods of [SuggestionControlSession] should
   * behave.
   */
  @RequiresEdt
  fun startSingleUseSession(
    controls: List<EditorSuggestionControl>,
    config: SingleUseSessionConfig
  ): SuggestionControlSession

  fun getCurrentSession(): SuggestionControlSession?
}
