/*
 * Checks JvmCodeMerger.mergeBlock on an in-memory Kotlin PSI file: a code chunk holding a
 * rewritten a() must replace exactly a()'s lines. The source is built so that the two lines `
 * return x` and `    }` close both a() and b(). Matching on those lines alone therefore does not
 * identify a().
 */
package com.android.studio.ml.bot.action

import com.android.studio.ml.SmlConversation
import com.android.studio.ml.SmlMetadata
import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.project.ProjectManager
import com.intellij.psi.PsiFileFactory
import java.nio.file.Files
import kotlin.test.assertEquals
import org.jetbrains.kotlin.idea.KotlinFileType
import org.junit.jupiter.api.Test

/** Merge: an answer's code block takes the place of the lines of the file it rewrites. */
class JvmCodeMergerTest {
  @Test
  fun `a merged function replaces only its own lines, though its last line also ends another function`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("project").toString())!!
    val text = "class A {\n    fun a(flag: Boolean): Int {\n        if (flag) {\n            return x\n        }\n        return x\n    }\n\n" +
      "    fun b(): Int {\n        return x\n    }\n}"
    val file = PsiFileFactory.getInstance(project).createFileFromText("A.kt", KotlinFileType.INSTANCE, text)
    // The block changes only the condition. It keeps the class's four-space indentation and ends
    // in a newline.
    val block = "    fun a(flag: Boolean): Int {\n        if (!flag) {\n            return x\n        }\n        return x\n    }\n"
    val merged = JvmCodeMerger.getInstance().mergeBlock(SmlConversation.CodeChunk(block, "c1", SmlMetadata.NONE, MimeType.KOTLIN), file)!!
    // The expected result is the original text with only `if (flag)` flipped; b() and the class's
    // closing brace are unchanged.
    assertEquals(text.replace("if (flag)", "if (!flag)"), merged.text)
    ProjectManager.getInstance().closeProject(project)
  }
}
