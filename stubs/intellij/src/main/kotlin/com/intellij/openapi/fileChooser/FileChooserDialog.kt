// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileChooser.FileChooserDialog: asks for files.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface FileChooserDialog {
  /** The files chosen, starting at [toSelect]; none when cancelled. */
  fun choose(project: Project?, vararg toSelect: VirtualFile?): Array<VirtualFile>
}
