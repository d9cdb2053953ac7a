// Stand-in for Android Studio's com.android.tools.idea.gemini.StudioBotExternalFlags: the assistant's flags that the
// IDE's own code reads (an application service the assistant's plug-in registers).
package com.android.tools.idea.gemini

interface StudioBotExternalFlags {
  fun isCompilerErrorContextEnabled(): Boolean
}
