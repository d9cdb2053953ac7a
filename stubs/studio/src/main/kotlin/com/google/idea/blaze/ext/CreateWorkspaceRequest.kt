// Stand-in for the Cog workspace service's CreateWorkspaceRequest (com.google.idea.blaze.ext): a new workspace's alias,
// its Git repository and branch.
package com.google.idea.blaze.ext

class CreateWorkspaceRequest private constructor(val workspaceAlias: String, val gobRepoName: String, val ref: String) {
  class Builder {
    private var alias = ""
    private var repo = ""
    private var ref = ""

    fun setWorkspaceAlias(value: String): Builder = apply { alias = value }

    fun setGobRepoName(value: String): Builder = apply { repo = value }

    fun setRef(value: String): Builder = apply { ref = value }

    fun build(): CreateWorkspaceRequest = CreateWorkspaceRequest(alias, repo, ref)
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
