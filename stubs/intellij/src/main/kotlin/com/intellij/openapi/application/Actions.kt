// Stand-in for the IntelliJ Platform's com.intellij.openapi.application runWriteAction/runReadAction functions.
package com.intellij.openapi.application

fun <T> runWriteAction(action: () -> T): T = ApplicationManager.getApplication().runWriteAction(com.intellij.openapi.util.Computable { action() })
