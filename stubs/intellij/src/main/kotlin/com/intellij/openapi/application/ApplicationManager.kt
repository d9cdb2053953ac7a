// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ApplicationManager.
package com.intellij.openapi.application

import com.intellij.ide.plugins.PluginSet
import com.intellij.openapi.application.impl.ApplicationImpl

class ApplicationManager {
  companion object {
    @Volatile
    private var application: Application? = null

    /** Makes [app] the application until [parentDisposable] is disposed, then the one before it again. */
    @JvmStatic
    fun setApplication(app: Application, parentDisposable: com.intellij.openapi.Disposable) {
      val previous = application
      application = app
      com.intellij.openapi.util.Disposer.register(parentDisposable) { if (application === app) application = previous }
    }

    /** The application; the first call creates it from every META-INF/plugin.xml on the class path. */
    @JvmStatic
    fun getApplication(): Application = application ?: synchronized(this) {
      application ?: ApplicationImpl(PluginSet.load(ApplicationManager::class.java.classLoader)).also { application = it }
    }
  }
}
