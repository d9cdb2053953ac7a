/*
 * Writes a Kotlin class with two external functions and a C file with a Java_ function for each,
 * opens the directory as a project, and runs the inspection registered under the short name
 * JniFunctionSignature on the C file's PSI. Each problem becomes a pair of the flagged element's
 * text and its description. add matches and yields nothing. greet's return type, its first
 * parameter and its extra parameter each yield one problem, in that order.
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

/** The registered signature inspection checks `Java_` functions of a C file against their Kotlin external functions. */
class JniFunctionSignatureInspectionTest {
  @TempDir lateinit var root: File

  @Test
  fun `a mismatched JNI function is flagged and a matching one passes`() {
    File(root, "src/com/example").mkdirs()
    File(root, "src/com/example/Native.kt").writeText(
      """
      package com.example

      class Native {
        external fun add(a: Int, b: Int): Int
        external fun greet(name: String): String
      }
      """.trimIndent())
    val c = File(root, "native.c")
    c.writeText(
      """
      #include <jni.h>

      JNIEXPORT jint JNICALL
      Java_com_example_Native_add(JNIEnv *env, jobject thiz, jint a, jint b) {
        return a + b;
      }

      JNIEXPORT jint JNICALL
      Java_com_example_Native_greet(JNIEnv *env, jobject thiz, jint name, jlong extra) {
        return 0;
      }
      """.trimIndent())
    val project = ProjectManager.getInstance().loadAndOpenProject(root.path)!!
    val file = PsiManager.getInstance(project).findFile(VirtualFileManager.getInstance().findFileByNioPath(c.toPath())!!)!!
    // single fails unless exactly one registered local inspection has this short name.
    val tool = ExtensionPointName<LocalInspectionTool>("com.intellij.localInspection").extensionList
      .single { it.shortName == "JniFunctionSignature" }

    // A problem with no element gets empty text, so it still shows up in the compared list.
    val problems = tool.inspect(file).map { (it.psiElement?.text ?: "") to it.descriptionTemplate }

    assertEquals(
      listOf(
        "jint" to "Incorrect return type jint, which should have been jstring.",
        "jint name" to "Incorrect type for parameter 'name', which should have type 'jstring'.",
        "jlong extra" to "Unexpected parameter declaration.",
      ),
      problems)
  }
}
