package com.android.studio.ml.bot.parse

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable

/**
 * Runs [block] inside a write command action and returns its result.
 */
internal class WriteCommandBlock<T>(private val project: Project, private val block: () -> T) : () -> T {
  /**
   * Computable lets the write command return the block's result, run as a single command.
   */
  override operator fun invoke(): T = WriteCommandAction.runWriteCommandAction(project, Computable { block() } )
}
