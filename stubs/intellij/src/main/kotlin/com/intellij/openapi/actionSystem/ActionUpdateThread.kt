// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ActionUpdateThread.
package com.intellij.openapi.actionSystem

enum class ActionUpdateThread { BGT, EDT }
