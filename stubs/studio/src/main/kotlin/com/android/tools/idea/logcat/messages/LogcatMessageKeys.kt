// Stand-in for the IDE's com.android.tools.idea.logcat.messages keys: the Logcat console keeps each message on the range
// marker of its text under this key.
package com.android.tools.idea.logcat.messages

import com.android.tools.idea.logcat.message.LogcatMessage
import com.intellij.openapi.util.Key

@JvmField val LOGCAT_MESSAGE_KEY: Key<LogcatMessage> = Key.create("LogcatMessage")
