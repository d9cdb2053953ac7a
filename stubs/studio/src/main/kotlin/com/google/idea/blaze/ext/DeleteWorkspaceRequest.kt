// Stand-in for the Cog workspace service's DeleteWorkspaceRequest (com.google.idea.blaze.ext).
package com.google.idea.blaze.ext

class DeleteWorkspaceRequest private constructor(val requestBase: CogRequestBase) {
  class Builder {
    private var requestBase = CogRequestBase.newBuilder().build()

    fun setRequestBase(base: CogRequestBase): Builder = apply { requestBase = base }

    fun build(): DeleteWorkspaceRequest = DeleteWorkspaceRequest(requestBase)
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
