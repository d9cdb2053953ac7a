// Stand-in for the IDE's com.android.tools.idea.projectsystem.ClassFileFinder: finds the compiled class file of a
// class name.
package com.android.tools.idea.projectsystem

interface ClassFileFinder {
  fun findClassFile(fqcn: String): ClassContent?
}
