/*
 * Decides heuristically whether compiler switches set up an Android NDK build. A target switch
 * containing "android" settles the question at once. Otherwise the switches are scanned in order:
 * a "--sysroot" or "-isystem" switch arms a flag, so the next argument is read as its path. A
 * sysroot that fails its check rejects the whole list. An -isystem path can only make the answer
 * true or reject it. The three path predicates default to AndroidSysroot but can be passed in.
 */
package com.android.tools.ndk.configuration

import com.android.tools.ndk.AndroidSysroot
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.util.text.StringUtilRt
import java.nio.file.Path

/*
* Heuristic function to determine whether given compiler switches appear to configure NDK properly
*/
fun isValidNdkConfiguration(
    compilerSwitches: List<String>, workingDir: Path,
    isValidAndroidSysroot: (Path) -> Boolean = AndroidSysroot::isValidAndroidSysroot,
    isValidAndroidSysrootUsrInclude: (Path) -> Boolean = AndroidSysroot::isValidAndroidSysrootUsrInclude,
    isPotentialNonAndroidSysrootUsrInclude: (Path) -> Boolean = AndroidSysroot::isPotentialNonAndroidSysrootUsrInclude,
): Boolean {
  // The single-dash spelling is tried first; the double-dash one is only consulted when it yields
  // null.
  val target = getSwitchValueOrNull(compilerSwitches, "-target") ?: getSwitchValueOrNull(compilerSwitches, "--target")
  if (target != null && "android" in target) {
    return true
  }

  var result = false
  var isystemFound = false
  var sysrootFound = false
  for (switch in compilerSwitches) {
    val arg = StringUtilRt.unquoteString(switch.trim())
    // trimStart leaves arg unchanged when the prefix is absent, so "--sysroot=/ndk/sysroot"
    // shrinks to "/ndk/sysroot" while "-O2" keeps its length.
    val sysroot = StringUtil.trimStart(arg, "--sysroot=")
    if (sysroot.length < arg.length) {
      result = isValidAndroidSysroot(workingDir.resolve(sysroot))
      if (!result) return false
    }
    else if (arg == "--sysroot") {
      sysrootFound = true
    }
    else if (sysrootFound) {
      // The flag is cleared so that only the one argument after "--sysroot" is taken as its path.
      sysrootFound = false
      result = isValidAndroidSysroot(workingDir.resolve(FileUtilRt.toSystemIndependentName(arg)))
      if (!result) return false
    }
    else if (arg == "-isystem") {
      isystemFound = true
    }
    else if (isystemFound) {
      isystemFound = false
      val path = workingDir.resolve(FileUtilRt.toSystemIndependentName(arg))
      // The parent is checked too, so an include path one level below a valid usr/include still
      // counts.
      if (isValidAndroidSysrootUsrInclude(path) || isValidAndroidSysrootUsrInclude(path.parent)) {
        result = true
      }
      else if (isPotentialNonAndroidSysrootUsrInclude(path)) {
        return false
      }
    }
  }

  // This stays false unless a sysroot or a matching -isystem path was seen.
  return result
}
