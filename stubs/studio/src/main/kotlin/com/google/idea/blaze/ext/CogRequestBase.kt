// Stand-in for the Cog workspace service's request base (com.google.idea.blaze.ext): the workspace a request is about.
package com.google.idea.blaze.ext

class CogRequestBase private constructor(val workspaceId: String) {
  class Builder {
    private var workspaceId = ""

    fun setWorkspaceId(id: String): Builder = apply { workspaceId = id }

    fun build(): CogRequestBase = CogRequestBase(workspaceId)
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
