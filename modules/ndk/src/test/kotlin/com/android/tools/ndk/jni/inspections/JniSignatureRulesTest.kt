/*
 * Each test writes the same Native.kt beside a C or C++ file in the temp root and runs a new
 * JniFunctionSignatureInspection directly on that file, not through the extension point. The first
 * test shows a C file may use jobject for a String parameter and int for an Int, while the same
 * text compiled as C++ is flagged. The second test shows how short and long Java_ names pick the
 * Kotlin functions they link to, including a static companion function and a top-level one in
 * NativeKt.
 */
package com.android.tools.ndk.jni.inspections

import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiManager
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals

/** The rules the signature inspection applies: which C types fit a JNI type, and which JVM methods a function links to. */
class JniSignatureRulesTest {
  @TempDir lateinit var root: File

  private val kotlin = """
    package com.example

    class Native {
      external fun take(s: String, n: Int): Unit
      external fun add(a: Int, b: Int): Int
      external fun add(a: Long): Long

      companion object {
        @JvmStatic external fun make(): Native
      }
    }

    external fun top(flags: IntArray): Boolean
    """.trimIndent()

  /**
   * The file name's extension decides between C and C++ rules, so the same code string can be
   * checked both ways.
   */
  private fun problems(fileName: String, code: String): List<Pair<String, String>> {
    File(root, "Native.kt").writeText(kotlin)
    val c = File(root, fileName)
    c.writeText(code.trimIndent())
    val project = ProjectManager.getInstance().loadAndOpenProject(root.path)!!
    val file = PsiManager.getInstance(project).findFile(VirtualFileManager.getInstance().findFileByNioPath(c.toPath())!!)!!
    return JniFunctionSignatureInspection().inspect(file).map { (it.psiElement?.text ?: "") to it.descriptionTemplate }
  }

  @Test
  fun `C types fit JNI types by name, by primitive size and, in C only, across reference types`() {
    val code = """
      void Java_com_example_Native_take(JNIEnv* env, jobject thiz, jobject s, int n) {}
    """
    // In C every reference type is jobject (void *), and int is jint's 32 signed bits.
    assertEquals(emptyList(), problems("take.c", code))
    // In C++ each reference type is its own class.
    assertEquals(listOf("jobject s" to "Incorrect type for parameter 's', which should have type 'jstring'."), problems("take.cpp", code))
  }

  @Test
  fun `a function links by its short or long name, with a static method's jclass, and conflicting overloads are reported`() {
    // Three problems are expected. The short add name links both overloads. add__J returns jint
    // where add(Long) returns Long. make's second parameter is jobject where a static method gets
    // jclass. add__II and top pass.
    assertEquals(
      listOf(
        "Java_com_example_Native_add" to "Multiple incompatible methods are linked to this JNI method.",
        "jint" to "Incorrect return type jint, which should have been jlong.",
        "jobject" to "Incorrect type for the 2nd parameter, which should have type 'jclass'.",
      ),
      problems("link.cpp", """
        jint Java_com_example_Native_add(JNIEnv *env, jobject thiz, jint a, jint b) { return 0; }
        jint Java_com_example_Native_add__II(JNIEnv *env, jobject thiz, jint a, jint b) { return 0; }
        jint Java_com_example_Native_add__J(JNIEnv *env, jobject thiz, jlong a) { return 0; }
        jobject Java_com_example_Native_make(JNIEnv *env, jclass clazz) { return 0; }
        jboolean Java_com_example_NativeKt_top(JNIEnv *env, jobject, jintArray flags) { return 0; }
      """))
  }
}
