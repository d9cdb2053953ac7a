// Stand-in for the IntelliJ Platform's com.intellij.copyright.IdeCopyrightManager: the application's copyright
// profiles by name.
package com.intellij.copyright

import com.maddyhome.idea.copyright.CopyrightProfile
import java.util.concurrent.ConcurrentHashMap

class IdeCopyrightManager private constructor() {
  /**
   * Held in memory only in this stub; IntelliJ saves these with application settings.
   */
  private val profiles = ConcurrentHashMap<String, CopyrightProfile>()

  fun replaceCopyright(name: String, profile: CopyrightProfile) {
    profiles[name] = profile
  }

  fun getCopyrights(): Collection<CopyrightProfile> = profiles.values

  companion object {
    private val instance = IdeCopyrightManager()

    @JvmStatic fun getInstance(): IdeCopyrightManager = instance
  }
}
