package com.android.tools.ndk.jni.service

import com.android.tools.ndk.jni.model.FullyQualifiedClassName
import com.android.tools.ndk.jni.model.JniNativeMethodId
import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.MethodInfo
import com.android.tools.ndk.jni.model.NativeMethodInfo
import com.android.tools.ndk.jni.model.RegisterNativesCall
import com.android.tools.ndk.jni.model.toJniCall
import com.android.tools.ndk.jni.utils.findAllJniCalls
import com.android.tools.ndk.jni.utils.findAllMethodsByName
import com.android.tools.ndk.jni.utils.getDataSource
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.cidr.lang.psi.OCCompoundInitializer
import com.jetbrains.cidr.lang.psi.OCReferenceExpression
import com.android.tools.ndk.jni.utils.containingJvmClass
import com.android.tools.ndk.jni.utils.findAllNativeFunctions
import com.android.tools.ndk.jni.utils.findAllNativeMethods
import com.android.tools.ndk.jni.utils.jvmName
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.kotlin.asJava.elements.KtLightMethod
import org.jetbrains.kotlin.psi.KtFile

/** Links JVM native methods (Java `native`, Kotlin `external`) and C/C++ functions to each other. */
class JniMethodResolver(private val project: Project) {

  /** Whether the JVM class declares more than one native method named [methodName] (so JNI needs the long names). */
  fun isOverloaded(className: FullyQualifiedClassName, methodName: String): Boolean =
    findNativeMethods(className).count { it.second == methodName } > 1

  /** The JVM native methods that JNI links [id] to by name (any overload when [id] has no argument types). */
  fun resolveImplicitlyLinkedNativeMethod(id: JniNativeMethodId): List<JvmMethodInfo> =
    findDeclaredJniMethods(id.className, id.methodName)
      .filter { method -> id.argTypes == null || method.args.map { it.second } == id.argTypes }

  /** The native methods named [methodName] that the JVM class [className] declares. */
  fun findDeclaredJniMethods(className: FullyQualifiedClassName, methodName: String): List<JvmMethodInfo> =
    findNativeMethods(className).filter { it.second == methodName }.mapNotNull { MethodInfo.fromPsiElement(it.first, false) as? JvmMethodInfo }

  /** The JVM methods that RegisterNatives calls of the project link to [nativeMethod]'s function. */
  fun resolveManuallyRegistered(nativeMethod: NativeMethodInfo): List<JvmMethodInfo> {
    val functionName = nativeMethod.psiElement.name ?: return emptyList()
    val inferencer = JniInfoInferencer.getInstance(project)
    return project.findAllJniCalls("RegisterNatives").flatMap { callExpression ->
      val call = callExpression.toJniCall() as? RegisterNativesCall ?: return@flatMap emptyList()
      val psiClass = inferencer.inferJvmClassType(call.classExpression)?.let { inferencer.findPsiClass(it) } ?: return@flatMap emptyList()
      val table = (call.methodsExpression as? OCReferenceExpression)?.let { getDataSource(it) }?.sourceElement
      PsiTreeUtil.findChildrenOfType(table?.parent, OCCompoundInitializer::class.java).mapNotNull { entry ->
        val (name, type, pointer) = entry.initializerExpressions.takeIf { it.size == 3 } ?: return@mapNotNull null
        if (pointer.text.trim().removePrefix("(void *)").removePrefix("&").trim() != functionName) return@mapNotNull null
        psiClass.findAllMethodsByName(name.stringLiteral ?: return@mapNotNull null).firstOrNull { it.methodType == type.stringLiteral }
      }
    }
  }

  /** The registrations of the project's RegisterNatives calls whose tables can be read. */
  fun processAllRegisterNatives(): List<ProcessedNativeMethodRegistrations> =
    project.findAllJniCalls("RegisterNatives").mapNotNull { callExpression ->
      (callExpression.toJniCall() as? RegisterNativesCall)?.let { RegisterNativesProcessor.getInstance(project).process(it) }
    }

  /** The JVM methods linked to [nativeMethod], by registration or by name. */
  fun resolveNativeMethod(nativeMethod: NativeMethodInfo): List<JvmMethodInfo> =
    (resolveManuallyRegistered(nativeMethod) +
     ((nativeMethod.nativeMethodId as? JniNativeMethodId)?.let { resolveImplicitlyLinkedNativeMethod(it) }.orEmpty())).distinct()

  /** The C/C++ functions implementing [jvmMethod] by JNI name, short and long. */
  fun resolveJavaOrKotlinMethod(jvmMethod: JvmMethodInfo): List<NativeMethodInfo> =
    listOf(true, false).flatMap { jvmMethod.toJniNativeMethodId(eraseArgs = it).findCxxDeclarations(project) }
      .distinctBy { it.psiElement }

  /**
   * The native methods of [className] with their JVM names, from the Java class and the project's Kotlin files (a
   * Kotlin class's light methods are left to the latter).
   */
  private fun findNativeMethods(className: FullyQualifiedClassName): List<Pair<PsiElement, String>> {
    val psiManager = PsiManager.getInstance(project)
    val javaClass = JavaPsiFacade.getInstance(project)
      .findClass(className.jvm.replace('/', '.').replace('$', '.'), GlobalSearchScope.allScope(project))
    val javaMethods = javaClass?.findAllNativeMethods { FullyQualifiedClassName.fromJavaClass(it.containingClass ?: return@findAllNativeMethods false) == className }
      .orEmpty().filter { it !is KtLightMethod }.map { it to it.name }
    val sourceFiles = projectSourceFiles().mapNotNull { psiManager.findFile(it) }
    val javaFileMethods = if (javaClass != null) emptyList() else sourceFiles.filterIsInstance<PsiJavaFile>()
      .flatMap { file -> file.findAllNativeMethods { FullyQualifiedClassName.fromJavaClass(it.containingClass ?: return@findAllNativeMethods false) == className } }
      .map { it to it.name }
    val kotlinFunctions = sourceFiles.filterIsInstance<KtFile>()
      .flatMap { file -> file.findAllNativeFunctions { it.containingJvmClass == className } }
      .mapNotNull { function -> function.jvmName?.let { function to it } }
    return javaMethods + javaFileMethods + kotlinFunctions
  }

  private fun projectSourceFiles() = project.basePath?.let { Path.of(it) }?.takeIf { Files.isDirectory(it) }?.let { base ->
    Files.walk(base).use { paths ->
      paths.filter { Files.isRegularFile(it) && it.fileName.toString().substringAfterLast('.') in setOf("java", "kt") }.toList()
    }
  }.orEmpty().mapNotNull { VirtualFileManager.getInstance().findFileByNioPath(it) }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JniMethodResolver = project.service()
  }
}
