// Stand-in for the IDE's com.android.tools.idea.compose.preview.ComposePreviewBundle: texts of the
// messages/ComposePreviewBundle.properties resource.
package com.android.tools.idea.compose.preview

import java.text.MessageFormat
import java.util.ResourceBundle

object ComposePreviewBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.ComposePreviewBundle") }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
