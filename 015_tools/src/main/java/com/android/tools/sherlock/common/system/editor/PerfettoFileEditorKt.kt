@file:JvmName("PerfettoFileEditorKt")

package com.android.tools.sherlock.common.system.editor

import com.android.tools.sherlock.common.system.perfetto.PerfettoDataKeys
import com.intellij.ide.DataManager
import com.intellij.openapi.fileEditor.FileEditor

/**
 * Returns the [PerfettoFileEditor] for this [FileEditor].
 *
 * If this editor is not itself a [PerfettoFileEditor], the [PerfettoFileEditor] is looked up in
 * the data context of this editor's component.
 */
fun FileEditor.getPerfettoFileEditor(): PerfettoFileEditor? {
  // A direct cast is tried first. Otherwise the editor is looked up in the component's data
  // context, and the result is null if neither yields one.
  return this as? PerfettoFileEditor
    ?: DataManager.getInstance().getDataContext(component).getData(PerfettoDataKeys.FILE_EDITOR)
}
