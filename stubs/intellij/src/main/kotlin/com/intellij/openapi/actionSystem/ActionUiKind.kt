// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ActionUiKind: what kind of UI started an action.
package com.intellij.openapi.actionSystem

enum class ActionUiKind { NONE, TOOLBAR, POPUP }
