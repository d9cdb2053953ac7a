/*
 * Writes one C file whose JNI_OnLoad and JNI_OnUnload use the jni.h types and one whose entry
 * points do not, and runs the inspection registered as JniOnload on each. good.c must yield no
 * problem. bad.c yields one problem per wrong return type, short parameter list or wrong parameter
 * type.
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

/** The registered JNI_OnLoad inspection checks the library entry points' return and parameter types. */
class JniOnloadInspectionTest {
  @TempDir lateinit var root: File

  /**
   * Each call writes its file into the same temp root, opens the root as a project again, and
   * reduces problems to flagged text and description.
   */
  private fun problems(name: String, text: String): List<Pair<String, String>> {
    val c = File(root, name).apply { writeText(text.trimIndent()) }
    val project = ProjectManager.getInstance().loadAndOpenProject(root.path)!!
    val file = PsiManager.getInstance(project).findFile(VirtualFileManager.getInstance().findFileByNioPath(c.toPath())!!)!!
    val tool = ExtensionPointName<LocalInspectionTool>("com.intellij.localInspection").extensionList.single { it.shortName == "JniOnload" }
    return tool.inspect(file).map { (it.psiElement?.text ?: "") to it.descriptionTemplate }
  }

  @Test
  fun `entry points with jni's types pass and others are flagged`() {
    val good = problems("good.c", """
      #include <jni.h>

      JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) { return 0x00010006; }
      JNIEXPORT void JNICALL JNI_OnUnload(JavaVM *vm, void *reserved) {}
      """)
    val bad = problems("bad.c", """
      #include <jni.h>

      void JNI_OnLoad(JavaVM *vm) {}
      void JNI_OnUnload(JavaVM *vm, jint reserved) {}
      """)

    // Missing JNIEXPORT and JNICALL in bad.c are not flagged; only the void return, the
    // one-parameter list and the jint reserved are.
    assertEquals(emptyList(), good)
    assertEquals(
      listOf(
        "void" to "Wrong type",
        "(JavaVM *vm)" to "Not enough parameters",
        "reserved" to "Wrong type",
      ),
      bad)
  }
}
