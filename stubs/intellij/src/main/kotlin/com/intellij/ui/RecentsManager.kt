// Stand-in for the IntelliJ Platform's com.intellij.ui.RecentsManager: the recent entries of a text field, newest
// first, kept for the IDE's run.
package com.intellij.ui

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class RecentsManager private constructor() {
  private val entries = ConcurrentHashMap<String, MutableList<String>>()

  fun getRecentEntries(key: String): List<String>? = entries[key]?.toList()

  fun registerRecentEntry(key: String, recentEntry: String) {
    val list = entries.getOrPut(key) { mutableListOf() }
    synchronized(list) { list.remove(recentEntry); list.add(0, recentEntry) }
  }

  companion object {
    private val byProject = ConcurrentHashMap<Project, RecentsManager>()

    @JvmStatic fun getInstance(project: Project): RecentsManager = byProject.getOrPut(project) { RecentsManager() }
  }
}
