// Stand-in for the analytics message com.google.wireless.android.sdk.stats.PromptLibraryEvent: the prompt library was
// changed (its size) or one of its prompts was used (in which kind of file), with builders in the protobuf style.
package com.google.wireless.android.sdk.stats

data class PromptLibraryEvent(val update: Update?, val invoke: Invoke?) {
  data class Update(val promptsInLibrary: Int) {
    class Builder {
      private var promptsInLibrary = 0

      fun setPromptsInLibrary(value: Int) = apply { promptsInLibrary = value }
      fun build() = Update(promptsInLibrary)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  data class Invoke(val fileType: EditorFileType) {
    class Builder {
      private var fileType = EditorFileType.UNKNOWN

      fun setFileType(value: EditorFileType) = apply { fileType = value }
      fun build() = Invoke(fileType)
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  class Builder {
    private var update: Update? = null
    private var invoke: Invoke? = null

    fun setUpdate(value: Update.Builder) = apply { update = value.build() }
    fun setInvoke(value: Invoke.Builder) = apply { invoke = value.build() }
    fun build() = PromptLibraryEvent(update, invoke)
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
