package com.android.studio.ml

import com.intellij.openapi.project.Project

/** Finds what a `@` reference typed in a query (a file, a prompt ...) stands for. */
interface ReferenceLookupProvider {
  /** At most [maxReferences] references of [project] starting with [prefix] that pass [filter]. */
  suspend fun getReferencesByPrefix(
    prefix: String,
    project: Project,
    filter: (QueryReference) -> Boolean,
    maxReferences: Int,
  ): List<QueryReference>
}
