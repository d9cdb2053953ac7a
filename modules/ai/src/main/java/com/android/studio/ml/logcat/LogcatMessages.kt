package com.android.studio.ml.logcat

import com.android.tools.idea.logcat.message.LogcatMessage

/** What the assistant is asked about a Logcat message: its level, tag and text. */
internal fun LogcatMessage.extractStudioBotContent(): String = "${header.logLevel} ${header.tag}: ${message.trim()}"
