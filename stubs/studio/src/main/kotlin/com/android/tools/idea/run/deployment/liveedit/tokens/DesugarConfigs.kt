// Stand-in for the IDE's com.android.tools.idea.run.deployment.liveedit.tokens.DesugarConfigs: the library desugaring
// configuration files of an in-IDE compile, or why they are not known.
package com.android.tools.idea.run.deployment.liveedit.tokens

import java.nio.file.Path

sealed class DesugarConfigs {
  class Known(val configs: List<Path>) : DesugarConfigs()

  class NotKnown(val message: String) : DesugarConfigs()
}
