/*
 * Offers prompt library templates as references for chat queries. When the feature flag is on,
 * prompts whose names match the typed prefix are capped, expanded into queries against the
 * selected editor's file and then passed through the caller's filter. An empty list is returned
 * when the flag is off, when nothing matches, when there is no editor context, or when that file
 * is excluded from AI use.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.android.studio.ml.PromptLibraryReference
import com.android.studio.ml.QueryReference
import com.android.studio.ml.ReferenceLookupProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.templates.PromptBuildingContext
import com.android.studio.ml.templates.PromptTemplate
import com.android.studio.ml.templates.PromptTemplateMacros
import com.android.studio.ml.templates.PromptTemplatesManager
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.getLanguage
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil

/**
 * Provides prompt library prompts as references for chat queries.
 */
class PromptLibraryReferenceLookupProvider : ReferenceLookupProvider {
  override suspend fun getReferencesByPrefix(
    prefix: String,
    project: Project,
    filter: (QueryReference) -> Boolean,
    maxReferences: Int,
  ): List<QueryReference> {
    if (!StudioBotFlags.getInstance().isPromptLibraryChatLookupEnabled()) return emptyList()
    // The cap applies before the caller's filter, so fewer than maxReferences may be returned even
    // when more prompts match.
    val prompts = PromptTemplatesManager.getInstance(project)
      .loadState()
      .promptsForChatCompletion
      .filter { match(it, prefix) }
      .take(maxReferences)
    // Returning here skips the editor lookup when nothing matched.
    if (prompts.isEmpty()) return emptyList()

    val promptBuildingContext = promptBuildingContext(project) ?: return emptyList()
    if (StudioBot.getInstance().aiExcludeService(project).isFileExcluded(promptBuildingContext.virtualFile)) {
      return emptyList()
    }

    // All queries are expanded inside one read action.
    val references = ReadAction.compute<List<PromptLibraryReference>, Throwable> {
      prompts.map { PromptLibraryReference(it.name, PromptTemplateMacros.buildQuery(it, promptBuildingContext)) }
    }
    return references.filter(filter)
  }

  fun match(prompt: PromptTemplate, searchText: String): Boolean {
    // The search text MATCH_ALL matches every prompt.
    return searchText == MATCH_ALL || StringUtil.containsIgnoreCase(prompt.name, searchText)
  }

  /**
   * Returns null when no text editor is selected, or when its file or language cannot be found.
   */
  fun promptBuildingContext(project: Project): PromptBuildingContext? {
    val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return null
    val file = editor.virtualFile ?: return null
    val language = editor.getLanguage() ?: return null
    return PromptBuildingContext(
      project,
      editor,
      file,
      language,
      null,
    )
  }

  companion object {
    const val MATCH_ALL = "prompt"
  }
}
