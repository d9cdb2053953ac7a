// Stand-in for the IDE's com.android.tools.idea.projectsystem.NamedIdeaSourceProviderBuilder: builds a named source
// provider from its manifest and folder URLs.
package com.android.tools.idea.projectsystem

class NamedIdeaSourceProviderBuilder private constructor(private val name: String, private val manifestUrl: String) {
  private var scopeType = ScopeType.MAIN
  private var resDirectoryUrls: Collection<String> = emptyList()
  private var assetsDirectoryUrls: Collection<String> = emptyList()

  fun withScopeType(scopeType: ScopeType) = apply { this.scopeType = scopeType }

  fun withResDirectoryUrls(urls: Collection<String>) = apply { resDirectoryUrls = urls }

  fun withAssetsDirectoryUrls(urls: Collection<String>) = apply { assetsDirectoryUrls = urls }

  fun build(): NamedIdeaSourceProvider = Provider(name, scopeType, listOf(manifestUrl), resDirectoryUrls, assetsDirectoryUrls)

  private data class Provider(
    override val name: String,
    override val scopeType: ScopeType,
    override val manifestFileUrls: Collection<String>,
    override val resDirectoryUrls: Collection<String>,
    override val assetsDirectoryUrls: Collection<String>,
  ) : NamedIdeaSourceProvider

  companion object {
    @JvmStatic fun create(name: String, manifestUrl: String) = NamedIdeaSourceProviderBuilder(name, manifestUrl)
  }
}
