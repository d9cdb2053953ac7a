/*
 * Writes a Kotlin class with one instance method, onResult(Int), and a C function that makes four
 * lookups on the class FindClass returns, then runs the inspection registered as JniGetMethodId on
 * the C file. The first lookup matches in name, descriptor (I)V and instance kind, so only the
 * other three are flagged. An unknown name is flagged at its name literal, a J where the parameter
 * is int at its signature literal, and a static lookup of an instance method at the
 * GetStaticMethodID name.
 */
package com.android.tools.ndk.jni.inspections

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals

/** The registered GetMethodID inspection checks the method a GetMethodID call names against the class it looks in. */
class JniGetMethodIdInspectionTest {
  @TempDir lateinit var root: File

  @Test
  fun `a method name or signature the class lacks, or the wrong staticity, is flagged`() {
    File(root, "src/com/example").mkdirs()
    File(root, "src/com/example/Native.kt").writeText(
      """
      package com.example

      class Native {
        fun onResult(value: Int) {}
      }
      """.trimIndent())
    val c = File(root, "native.c")
    c.writeText(
      """
      #include <jni.h>

      void call_back(JNIEnv *env, jobject thiz) {
        jclass cls = (*env)->FindClass(env, "com/example/Native");
        jmethodID ok = (*env)->GetMethodID(env, cls, "onResult", "(I)V");
        jmethodID missing = (*env)->GetMethodID(env, cls, "onDone", "()V");
        jmethodID wrongType = (*env)->GetMethodID(env, cls, "onResult", "(J)V");
        jmethodID wrongKind = (*env)->GetStaticMethodID(env, cls, "onResult", "(I)V");
      }
      """.trimIndent())
    val project = ProjectManager.getInstance().loadAndOpenProject(root.path)!!
    val file = PsiManager.getInstance(project).findFile(VirtualFileManager.getInstance().findFileByNioPath(c.toPath())!!)!!
    // single throws unless exactly one local inspection is registered as JniGetMethodId.
    val tool = ExtensionPointName<LocalInspectionTool>("com.intellij.localInspection").extensionList
      .single { it.shortName == "JniGetMethodId" }

    val problems = tool.inspect(file).map { (it.psiElement?.text ?: "") to it.descriptionTemplate }

    assertEquals(
      listOf(
        "\"onDone\"" to "Class 'Native' has no method named 'onDone'.",
        "\"(J)V\"" to "The type specifier does not match method 'onResult(int)'.",
        "GetStaticMethodID" to "'onResult(int)' is an instance method and should be acquired by 'GetMethodID'.",
      ),
      problems)
  }
}
