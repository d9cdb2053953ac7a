// Stand-in for the Cog workspace service's GetMainRepoRequest (com.google.idea.blaze.ext).
package com.google.idea.blaze.ext

class GetMainRepoRequest private constructor(val requestBase: CogRequestBase) {
  class Builder {
    private var requestBase = CogRequestBase.newBuilder().build()

    fun setRequestBase(base: CogRequestBase): Builder = apply { requestBase = base }

    fun build(): GetMainRepoRequest = GetMainRepoRequest(requestBase)
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
