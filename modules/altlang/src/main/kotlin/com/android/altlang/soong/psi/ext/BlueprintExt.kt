@file:JvmName("BlueprintExt")

package com.android.altlang.soong.psi.ext

import com.android.altlang.soong.psi.BlueprintExpr
import com.android.altlang.soong.psi.BlueprintListExpr
import com.android.altlang.soong.psi.BlueprintMapExpr
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.BlueprintStringLiteral
import com.intellij.psi.PsiElement

/** The value of the map's property [name] (e.g. a module's `{ ... }`), if it sets one. */
fun BlueprintMapExpr.getValueExpr(name: String): BlueprintExpr? = properties.firstOrNull { it.name == name }?.value

/** The module's `name` string. */
val BlueprintModuleDef.nameValue: String?
  get() = map.getValueExpr("name")?.string?.value

/** This value as a string literal, if it is one. */
val BlueprintExpr.string: BlueprintStringLiteral?
  get() = this as? BlueprintStringLiteral

/** This value as a list, if it is one. */
val BlueprintExpr.list: BlueprintListExpr?
  get() = this as? BlueprintListExpr

/** The nearest of this element and its ancestors that is a [T]. */
inline fun <reified T : PsiElement> PsiElement.findUp(): T? = findUpNotNull { it as? T }

/** The first non-null [transform] of this element and its ancestors, nearest first. */
fun <T : Any> PsiElement.findUpNotNull(transform: (PsiElement) -> T?): T? {
  var e: PsiElement? = this
  while (e != null) {
    transform(e)?.let { return it }
    e = e.parent
  }
  return null
}

/** The checkout's top folder above this file (the nearest holding `build/soong`), if it lies in one. */
fun com.android.altlang.soong.psi.BlueprintFile.workspaceRoot(): com.intellij.openapi.vfs.VirtualFile? {
  var dir = virtualFile?.parent
  while (dir != null) {
    if (dir.findFileByRelativePath("build/soong") != null) return dir
    dir = dir.parent
  }
  return null
}
