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

/** The registered RegisterNatives inspection checks a JNINativeMethod table against the class's external functions. */
class JniRegisterNativesInspectionTest {
  @TempDir lateinit var root: File

  @Test
  fun `table entries naming no method, a wrong signature or a repeated binding are flagged`() {
    File(root, "src/com/example").mkdirs()
    File(root, "src/com/example/Native.kt").writeText(
      """
      package com.example

      class Native {
        external fun add(a: Int, b: Int): Int
        external fun scale(value: Long): Long
      }
      """.trimIndent())
    val c = File(root, "native.c")
    c.writeText(
      """
      #include <jni.h>

      static jint native_add(JNIEnv *env, jobject thiz, jint a, jint b) { return a + b; }
      static jlong native_scale(JNIEnv *env, jobject thiz, jlong value) { return value * 2; }
      static jint native_sub(JNIEnv *env, jobject thiz, jint a, jint b) { return a - b; }

      static JNINativeMethod methods[] = {
        {"add", "(II)I", (void *) native_add},
        {"scale", "(I)I", (void *) native_scale},
        {"sub", "(II)I", (void *) native_sub},
        {"add", "(II)I", (void *) native_add},
      };

      jint register_natives(JNIEnv *env) {
        jclass cls = (*env)->FindClass(env, "com/example/Native");
        return (*env)->RegisterNatives(env, cls, methods, 4);
      }
      """.trimIndent())
    val project = ProjectManager.getInstance().loadAndOpenProject(root.path)!!
    val file = PsiManager.getInstance(project).findFile(VirtualFileManager.getInstance().findFileByNioPath(c.toPath())!!)!!
    // single throws unless exactly one local inspection is registered as JniRegisterNatives.
    val tool = ExtensionPointName<LocalInspectionTool>("com.intellij.localInspection").extensionList
      .single { it.shortName == "JniRegisterNatives" }

    val problems = tool.inspect(file).map { (it.psiElement?.text ?: "") to it.descriptionTemplate }

    // Only the second {"add", "(II)I", ...} entry is flagged; the first one, identical in text,
    // passes.
    assertEquals(
      listOf(
        "\"(I)I\"" to "The type specifier does not match JNI native method 'scale(long)'.",
        "\"sub\"" to "Class 'Native' does not declare JNI method named 'sub'.",
        "{\"add\", \"(II)I\", (void *) native_add}" to "Redundant JNI binding.",
      ),
      problems)
  }
}
