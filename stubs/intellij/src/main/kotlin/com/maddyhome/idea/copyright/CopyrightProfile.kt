// Stand-in for the IntelliJ Platform's com.maddyhome.idea.copyright.CopyrightProfile: a named copyright notice.
package com.maddyhome.idea.copyright

class CopyrightProfile {
  private var profileName: String = ""
  var notice: String = ""
  var keyword: String = ""
  var allowReplaceRegexp: String = ""

  fun getName(): String = profileName

  fun setName(name: String) {
    profileName = name
  }
}
