package com.android.tools.asfp.debug.dap.soong

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.getValueExpr
import com.android.altlang.soong.psi.ext.list

/** The native-code declarations of a Soong module, read off its parsed definition. */
internal object AppNativeCode {

  private const val JNI_LIBS = "jni_libs"

  /**
   * Matched case-sensitively at the path's end, so `libfoo.so.1` does not count.
   */
  private const val SHARED_LIBRARY_SUFFIX = ".so"

  /** Whether the module packages shared libraries, as `jni_libs`, on itself or a defaults module
   * it applies. */
  fun declaresJniLibs(moduleDef: BlueprintModuleDef): Boolean =
    BlueprintDefaults.chain(moduleDef).any { it.namesJniLibs() }

  /** Whether any installed file is a shared library. */
  fun installsSharedLibraries(installedDevicePaths: List<String>): Boolean =
    installedDevicePaths.any { it.endsWith(SHARED_LIBRARY_SUFFIX) }

  // A module names `jni_libs` when the property is present and is either not an array or a
  // non-empty one.
  private fun BlueprintModuleDef.namesJniLibs(): Boolean {
    // An absent property means no libraries.
    val expression = map.getValueExpr(JNI_LIBS) ?: return false
    // `!= false` turns null into true: a non-array value counts as naming libraries, while `[]`
    // does not.
    return expression.list?.exprList?.isNotEmpty() != false
  }
}
