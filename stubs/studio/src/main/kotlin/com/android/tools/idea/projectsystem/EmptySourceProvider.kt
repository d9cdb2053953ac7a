// Stand-in for the IDE's com.android.tools.idea.projectsystem.emptySourceProvider: a source provider with no folders
// and no manifest.
package com.android.tools.idea.projectsystem

fun emptySourceProvider(scopeType: ScopeType): IdeaSourceProvider = object : IdeaSourceProvider {
  override val scopeType = scopeType
  override val manifestFileUrls: Collection<String> = emptyList()
  override val resDirectoryUrls: Collection<String> = emptyList()
  override val assetsDirectoryUrls: Collection<String> = emptyList()
}
