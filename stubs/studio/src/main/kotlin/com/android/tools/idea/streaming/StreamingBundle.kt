// Stand-in for the IDE's com.android.tools.idea.streaming.StreamingBundle: texts of the messages/StreamingBundle.properties
// resource that the plug-ins on the class path ship.
package com.android.tools.idea.streaming

import java.text.MessageFormat
import java.util.ResourceBundle

object StreamingBundle {
  private val bundle by lazy { ResourceBundle.getBundle("messages.StreamingBundle") }

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
