package org.melrator.ide.api

/** A project opened through [IdeApi]: [export] reads it, resolves and locks its dependencies and reports its [org.melrator.ide.api.model.schema.SyncInfo]. */
interface ProjectModel {
  fun export(listener: ExportOutputListener)
}
