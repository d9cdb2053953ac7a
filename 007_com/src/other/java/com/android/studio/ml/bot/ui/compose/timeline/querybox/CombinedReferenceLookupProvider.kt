package com.android.studio.ml.bot.ui.compose.timeline.querybox

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.QueryReference
import com.android.studio.ml.ReferenceLookupProvider
import com.intellij.openapi.project.Project

/**
 * A [ReferenceLookupProvider] that combines multiple base lookup providers with the
 * [ReferenceLookupProvider]s of the currently active model.
 *
 * If there is no active model, only the base lookup providers are used.
 */
internal class CombinedReferenceLookupProvider() : ReferenceLookupProvider {
  val baseLookupProviders: List<ReferenceLookupProvider> =
    listOf(FileReferenceLookupProvider(), PromptLibraryReferenceLookupProvider())

  override suspend fun getReferencesByPrefix(
    prefix: String,
    project: Project,
    filter: (QueryReference) -> Boolean,
    maxReferences: Int,
  ): List<QueryReference> {
    // Read on every call, so a model switch applies to the next lookup. With no active model this
    // list is empty.
    val activeModelReferenceProviders =
      ActiveModelProvider.getInstance().currentOrNull()?.referenceLookupProviders.orEmpty()
    val allLookupProviders = baseLookupProviders + activeModelReferenceProviders

    // Each provider may return up to maxReferences, so the combined list can exceed it. Results
    // keep provider order, with base providers first.
    return allLookupProviders.flatMap { provider ->
      provider.getReferencesByPrefix(prefix, project, filter, maxReferences)
    }
  }
}
