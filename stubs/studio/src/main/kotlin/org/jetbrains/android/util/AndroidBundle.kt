// Stand-in for the IDE's org.jetbrains.android.util.AndroidBundle: texts of the messages/AndroidBundle.properties
// resource.
package org.jetbrains.android.util

import java.text.MessageFormat
import java.util.ResourceBundle

object AndroidBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.AndroidBundle") }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
