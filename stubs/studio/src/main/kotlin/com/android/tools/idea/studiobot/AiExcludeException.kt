// Stand-in for the IDE's LLM API AiExcludeException: a prompt was to carry files that .aiexclude rules keep from the
// model (PromptBuilderImpl throws it when such a file is added as context).
package com.android.tools.idea.studiobot

import com.intellij.openapi.vfs.VirtualFile

class AiExcludeException(val files: List<VirtualFile>) :
  Exception("Files excluded from AI context: ${files.joinToString { it.path }}")
