// Stand-in for the Android tools' com.android.ide.common.gradle.Dependency: a Maven dependency "group:name:version".
package com.android.ide.common.gradle

data class Dependency(val group: String?, val name: String, val version: String?) {
  override fun toString() = listOfNotNull(group, name, version).joinToString(":")
}
