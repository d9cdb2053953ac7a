// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.Shortcut: a way to start an action.
package com.intellij.openapi.actionSystem

abstract class Shortcut
