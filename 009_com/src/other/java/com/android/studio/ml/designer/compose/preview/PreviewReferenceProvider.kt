/*
 * Offers Compose previews whose display names match a typed prefix as references that can go into
 * a query. It waits for the first emission of the project's preview definitions, camel-hump
 * matches them against the prefix, and then, under a read lock, resolves each definition's
 * function and annotation pointers. Each resolved definition becomes a reference whose prompt text
 * embeds the file path and the preview source. Returns an empty list while the provider flag is
 * off.
 */
package com.android.studio.ml.designer.compose.preview

import com.android.studio.ml.ModelAgnosticReferenceLookupProvider
import com.android.studio.ml.PsiElementQueryReference
import com.android.studio.ml.QueryReference
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.tools.idea.compose.preview.service.PreviewDefinitionProvider
import com.android.tools.idea.flags.StudioFlags
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.psi.SmartPointerManager
import icons.SmlIconsCompose
import kotlinx.coroutines.flow.first

class PreviewReferenceProvider : ModelAgnosticReferenceLookupProvider {
  override suspend fun getReferencesByPrefix(
    prefix: String,
    project: Project,
    filter: (QueryReference) -> Boolean,
    maxReferences: Int,
  ): List<QueryReference> {
    if (!StudioFlags.COMPOSE_PREVIEW_REFERENCE_PROVIDER_ENABLED.get()) {
      return emptyList()
    }

    // A missing PreviewDefinitionProvider service raises an error rather than giving an empty
    // result.
    val previewProvider =
      project.getService(PreviewDefinitionProvider::class.java)
        ?: throw serviceNotFoundError(project, PreviewDefinitionProvider::class.java)

    // first() suspends until the previews flow emits once, and the per-key lists of that map are
    // merged into one list.
    val previewDefinitions =
      previewProvider.previews.first().values.flatten()

    // Passing false makes the match case-insensitive.
    val matcher = CamelHumpMatcher(prefix, false)
    // The limit is applied after pointers are resolved and the filter runs, so previews dropped
    // below do not use up maxReferences slots.
    val matches = previewDefinitions
      .filter { matcher.prefixMatches(it.displayName) }

    // Reading PSI elements and their text needs the read lock, and checkCanceled lets a cancelled
    // lookup stop between definitions.
    return readAction {
      matches
        .mapNotNull { definition ->
          ProgressManager.checkCanceled()

          // Definitions whose function or annotation pointer no longer resolves are dropped and
          // produce no reference.
          val function = definition.functionPointer.element ?: return@mapNotNull null
          val annotation = definition.annotationPointer.element ?: return@mapNotNull null

          PsiElementQueryReference(
            definition.displayName,
            icon = KeyedIcon(SmlIconsCompose.composableFunction),
            promptText = """
          The following Composable Preview is defined in `${function.containingFile.virtualFile.path}`:
          ```kotlin
          ${annotation.text}
          ${function.text}
          ```
          remember you can use render tool to get an image of this preview
          """.trimIndent(),
            category = QueryReference.Category.PREVIEW,
            pointer = SmartPointerManager.createPointer(function),
          )
        }
        .filter(filter)
        .take(maxReferences)
    }
  }
}
