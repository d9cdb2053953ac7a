// Stand-in for the IntelliJ Platform's com.intellij.diff.editor.ChainDiffVirtualFile: the file a diff chain opens as
// in an editor tab (DiffEditorProvider makes its editor).
package com.intellij.diff.editor

import com.intellij.diff.chains.DiffRequestChain
import com.intellij.testFramework.LightVirtualFile

open class ChainDiffVirtualFile(val chain: DiffRequestChain, name: String) : LightVirtualFile(name)
