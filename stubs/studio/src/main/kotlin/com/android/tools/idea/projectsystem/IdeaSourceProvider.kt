// Stand-in for the IDE's com.android.tools.idea.projectsystem.IdeaSourceProvider: the folders (as VFS URLs) and
// manifests of one Android source set.
package com.android.tools.idea.projectsystem

interface IdeaSourceProvider {
  val scopeType: ScopeType
  val manifestFileUrls: Collection<String>
  val resDirectoryUrls: Collection<String>
  val assetsDirectoryUrls: Collection<String>
}
