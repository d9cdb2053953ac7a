package com.android.tools.ndk.jni.service

import com.android.tools.ndk.jni.model.JvmMethodId
import com.android.tools.ndk.jni.model.JvmObjectType
import com.android.tools.ndk.jni.model.NativeMethodInfo
import com.android.tools.ndk.jni.model.RegisterNativesCall
import com.android.tools.ndk.jni.utils.StringDataSource
import com.android.tools.ndk.jni.utils.getDataSource
import com.android.tools.ndk.jni.utils.resolveDeclarator
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.containers.BidirectionalMultiMap
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.lang.psi.OCCompoundInitializer
import com.jetbrains.cidr.lang.psi.OCExpression
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.psi.OCReferenceExpression

/**
 * The JNINativeMethod entries of a RegisterNatives call's table: each entry `{"name", "(signature)", fn}` binds the
 * JVM method `name` of the class the call registers for to the C/C++ function `fn`.
 */
class ProcessedNativeMethodRegistrations(
  /** Each method name literal of the table, to its entries. */
  val methodNameStringLiteralToBindingInitializer: MultiMap<OCLiteralExpression, OCCompoundInitializer>,
  /** Each (JVM method, C/C++ function) binding, to the entries that make it. */
  val bindingToInitializer: BidirectionalMultiMap<Pair<JvmMethodId, NativeMethodInfo>, OCCompoundInitializer>,
)

/** Reads the tables of RegisterNatives calls. */
class RegisterNativesProcessor(private val project: Project) {
  /**
   * The registrations [call] makes; null when its class or its table (a JNINativeMethod array the call's argument
   * names) can't be told. An entry whose name, signature or function can't be told binds nothing.
   */
  fun process(call: RegisterNativesCall): ProcessedNativeMethodRegistrations? {
    val className = (JniInfoInferencer.getInstance(project).inferJvmClassType(call.classExpression) as? JvmObjectType)?.className
      ?: return null
    val table = (call.methodsExpression as? OCReferenceExpression)?.resolveDeclarator() ?: return null
    val entries = table.children.filterIsInstance<OCCompoundInitializer>().flatMap { it.children.filterIsInstance<OCCompoundInitializer>() }
    val nameLiterals = MultiMap<OCLiteralExpression, OCCompoundInitializer>()
    val bindings = BidirectionalMultiMap<Pair<JvmMethodId, NativeMethodInfo>, OCCompoundInitializer>()
    for (entry in entries) {
      val expressions = entry.initializerExpressions
      val name = expressions.getOrNull(0)?.getDataSource() as? StringDataSource ?: continue
      nameLiterals.putValue(name.sourceExpression, entry)
      val type = expressions.getOrNull(1)?.getDataSource() as? StringDataSource ?: continue
      val function = expressions.getOrNull(2)?.let { findFunction(it) }?.let { NativeMethodInfo.fromOcFunctionDeclaration(it) } ?: continue
      bindings.put(JvmMethodId(className, name.string, type.string) to function, entry)
    }
    return ProcessedNativeMethodRegistrations(nameLiterals, bindings)
  }

  /** The function a table entry's pointer names (`fn`, `&fn`, `(void *) fn`), declared in the entry's file. */
  private fun findFunction(pointer: OCExpression): OCFunctionDeclaration? {
    val name = pointer.text.replace(Regex("""^\s*\([^()]*\)\s*"""), "").trim().removePrefix("&").trim()
    return PsiTreeUtil.findChildrenOfType(pointer.containingFile, OCFunctionDeclaration::class.java).firstOrNull { it.name == name }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): RegisterNativesProcessor = project.service()
  }
}
