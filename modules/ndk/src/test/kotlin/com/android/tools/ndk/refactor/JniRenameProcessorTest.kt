/*
 * Builds a throwaway project from a Kotlin file and a C file, finds a Kotlin external function or
 * class by name, and asks every registered rename processor that accepts it to prepare a rename.
 * The extra renames those processors collect are read back as a map from old to new C name. Each
 * test then checks exactly which JNI functions follow the Kotlin rename and what they become. Each
 * test's project lives under its own fresh temporary directory.
 */
package com.android.tools.ndk.refactor

import com.android.tools.ndk.jni.utils.findAllNativeFunctions
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement
import com.intellij.refactoring.rename.RenamePsiElementProcessor
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import com.intellij.psi.PsiManager
import java.io.File
import kotlin.test.assertEquals

/** The registered rename processor renames the `Java_` C functions of a Kotlin external function along with it. */
class JniRenameProcessorTest {
  /**
   * JUnit fills this with a new empty directory before each test, so files from one test never
   * reach another.
   */
  @TempDir lateinit var root: File

  /** Renames [function] of the project made from [kotlin] and [c] to [newName]; the C renames as old name to new name. */
  private fun renameNative(kotlin: String, c: String, declaration: String, newName: String): Map<String, String> {
    // The Kotlin file sits under a path that matches its `com.example` package, the package the
    // expected JNI names encode.
    File(root, "src/com/example").mkdirs()
    val kt = File(root, "src/com/example/Native.kt").apply { writeText(kotlin.trimIndent()) }
    File(root, "native.c").writeText(c.trimIndent())
    // `!!` fails the test at once if the project cannot be opened.
    val project = ProjectManager.getInstance().loadAndOpenProject(root.path)!!
    val ktFile = PsiManager.getInstance(project).findFile(VirtualFileManager.getInstance().findFileByNioPath(kt.toPath())!!) as KtFile
    // External functions are searched first, then top-level classes; if neither matches, `first`
    // throws and the test fails.
    val element = ktFile.findAllNativeFunctions().firstOrNull { it.name == declaration }
                  ?: ktFile.declarations.filterIsInstance<KtClassOrObject>().first { it.name == declaration }
    val renames = mutableMapOf<PsiElement, String>()
    // Each processor that accepts the element adds the further elements to rename into the shared
    // map; this helper never puts the Kotlin element itself there.
    ExtensionPointName<RenamePsiElementProcessor>("com.intellij.renamePsiElementProcessor").extensionList
      .filter { it.canProcessElement(element) }
      .forEach { it.prepareRenaming(element, newName, renames) }
    // Keys become the old element names, so two renamed elements with the same name would collapse
    // into one entry.
    return renames.mapKeys { (it.key as PsiNamedElement).name.orEmpty() }
  }

  @Test
  fun `renaming an external function renames its JNI function`() {
    val renames = renameNative(
      """
      package com.example

      class Native {
        external fun add(a: Int, b: Int): Int
      }
      """,
      """
      #include <jni.h>

      JNIEXPORT jint JNICALL
      Java_com_example_Native_add(JNIEnv *env, jobject thiz, jint a, jint b) {
        return a + b;
      }
      """,
      "add", "sum")

    // Only the short JNI name is in play because no overload exists, so `add` becomes `sum` behind
    // the same class prefix.
    assertEquals(mapOf("Java_com_example_Native_add" to "Java_com_example_Native_sum"), renames)
  }

  @Test
  fun `overloads and name clashes take the long JNI names`() {
    val kotlin = """
      package com.example

      class Native {
        external fun add(a: Int): Int
        external fun add(a: Long): Long
        external fun sum(a: Long): Long
      }
      """
    val c = """
      #include <jni.h>

      JNIEXPORT jint JNICALL Java_com_example_Native_add__I(JNIEnv *env, jobject thiz, jint a) { return a; }
      JNIEXPORT jlong JNICALL Java_com_example_Native_add__J(JNIEnv *env, jobject thiz, jlong a) { return a; }
      JNIEXPORT jlong JNICALL Java_com_example_Native_sum(JNIEnv *env, jobject thiz, jlong a) { return a; }
      """

    // add(Int) is overloaded, so it keeps the long name; `sum`'s short-named function would then be ambiguous, so it
    // takes its long name too. add(Long)'s function is left alone.
    assertEquals(
      mapOf("Java_com_example_Native_add__I" to "Java_com_example_Native_sum__I",
            "Java_com_example_Native_sum" to "Java_com_example_Native_sum__J"),
      renameNative(kotlin, c, "add", "sum"))
  }

  @Test
  fun `renaming a class relinks its and its nested classes' JNI functions`() {
    val renames = renameNative(
      """
      package com.example

      class Native {
        external fun add(a: Int, b: Int): Int
        class Inner {
          external fun mul(a: Int): Int
        }
      }
      """,
      """
      #include <jni.h>

      JNIEXPORT jint JNICALL Java_com_example_Native_add(JNIEnv *env, jobject thiz, jint a, jint b) { return a + b; }
      JNIEXPORT jint JNICALL Java_com_example_Native_00024Inner_mul(JNIEnv *env, jobject thiz, jint a) { return a; }
      """,
      "Native", "Calc")

    // Renaming the class rewrites the class segment of both names, and the nested class keeps its
    // own mangled segment after the new outer name.
    assertEquals(
      mapOf("Java_com_example_Native_add" to "Java_com_example_Calc_add",
            "Java_com_example_Native_00024Inner_mul" to "Java_com_example_Calc_00024Inner_mul"),
      renames)
  }
}
