// Stand-in for the IntelliJ Platform's com.intellij.build.events.EventResult: how a build or task ended.
package com.intellij.build.events

interface EventResult
