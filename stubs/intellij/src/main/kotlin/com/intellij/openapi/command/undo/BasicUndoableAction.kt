// Stand-in for the IntelliJ Platform's com.intellij.openapi.command.undo.BasicUndoableAction: an UndoableAction with
// nothing more.
package com.intellij.openapi.command.undo

abstract class BasicUndoableAction : UndoableAction
