// Stand-in for the IntelliJ Platform's writeCommandAction of a readAndWriteAction's scope: the write part as a
// write command of [project] (the documents are saved after it).
package com.intellij.openapi.command

import com.intellij.openapi.application.ReadAndWriteScope
import com.intellij.openapi.application.ReadResult
import com.intellij.openapi.project.Project

fun <T> ReadAndWriteScope.writeCommandAction(project: Project, commandName: String, action: () -> T): ReadResult<T> =
  ReadResult { WriteCommandAction.runWriteCommandAction(project, com.intellij.openapi.util.Computable { action() }) }
