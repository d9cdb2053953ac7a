// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.libraries.LibraryTable: the libraries of one level
// (here the project's).
package com.intellij.openapi.roots.libraries

interface LibraryTable {
  val libraries: Array<Library>
}
