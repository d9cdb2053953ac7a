// Stand-in for the IntelliJ Platform's com.intellij.ide.ApplicationInitializedListener: run once the application is up.
package com.intellij.ide

interface ApplicationInitializedListener {
  suspend fun execute()
}
