// Stand-in for the Logcat console's filter extension (`com.android.tools.idea.logcat.logcatFilter`): names a console
// Filter class whose constructor takes the Logcat console's editor; each console makes its own.
package com.android.tools.idea.logcat

import com.intellij.execution.filters.Filter
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.extensions.ExtensionPointName

class LogcatFilterBean {
  @JvmField var implementation: String = ""

  /** The filter of the console that [editor] shows. */
  fun create(editor: EditorEx): Filter =
    Class.forName(implementation, true, javaClass.classLoader).getConstructor(EditorEx::class.java).newInstance(editor) as Filter

  companion object {
    val EP_NAME: ExtensionPointName<LogcatFilterBean> = ExtensionPointName.create("com.android.tools.idea.logcat.logcatFilter")
  }
}
