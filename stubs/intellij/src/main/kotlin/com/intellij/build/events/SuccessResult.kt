// Stand-in for the IntelliJ Platform's com.intellij.build.events.SuccessResult: a successful end.
package com.intellij.build.events

interface SuccessResult : EventResult
