// Stand-in for the IDE's com.android.tools.idea.sdk.IdeSdks: the Android SDK folder the IDE uses.
package com.android.tools.idea.sdk

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.io.File

@Service(Service.Level.APP)
class IdeSdks {
  /** The SDK folder set in this session; none until it is set. */
  var androidSdkPath: File? = null
    private set

  fun setAndroidSdkPath(path: File) {
    androidSdkPath = path
  }

  companion object {
    @JvmStatic fun getInstance(): IdeSdks = service()

    /** The JDK named [name] in the JDK table, or a new one for [jdkPath], added to it. */
    @JvmStatic fun findOrCreateJdk(name: String, jdkPath: java.nio.file.Path): com.intellij.openapi.projectRoots.Sdk {
      val table = com.intellij.openapi.projectRoots.ProjectJdkTable.getInstance()
      return table.findJdk(name) ?: com.intellij.openapi.projectRoots.JavaSdk.getInstance().createJdk(name, jdkPath.toString()).also(table::addJdk)
    }
  }
}
