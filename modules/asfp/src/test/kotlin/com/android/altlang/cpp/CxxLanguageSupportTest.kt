/*
 * Opens a temporary folder holding a C++ source plus clangd and clang-tidy settings files as a
 * project, then checks the file type, the highlighting keys of a few tokens, Comment with Line
 * Comment on and off, and the JSON schema each settings file gets. A second test runs the lexer
 * over text that ends inside a string just after a backslash.
 */
package com.android.altlang.cpp

import com.android.altlang.cpp.lang.CxxFileType
import com.android.altlang.cpp.lang.CxxSyntaxHighlighter
import com.android.altlang.cpp.lexer.CxxLexer
import com.intellij.codeInsight.generation.actions.CommentByLineCommentAction
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.jsonSchema.ide.JsonSchemaService
import java.nio.file.Files
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** A .cpp file opens as C/C++ with its tokens coloured, Comment with Line Comment comments its line and back, and the
 *  clangd and clang-tidy settings files get their schemas. */
class CxxLanguageSupportTest {
  @Test
  fun `a cpp file is highlighted, its line commented and uncommented, and the config files get their schemas`() {
    val folder = Files.createTempDirectory("cxx")
    val source = folder.resolve("hello.cpp").apply { writeText("#include <stdio.h>\nint main() {\n  return printf(\"hi\"); // done\n}\n") }
    folder.resolve(".clangd").writeText("CompileFlags:\n  Add: [-Wall]\n")
    folder.resolve(".clang-tidy").writeText("Checks: '-*,bugprone-*'\n")
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())!!
    try {
      val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(source)!!
      assertSame(CxxFileType, file.fileType)
      val highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(file.fileType, project, file)!!
      val lexer = highlighter.highlightingLexer.apply { start(Files.readString(source)) }
      // Maps each token's text to its first highlight key; tokens with no key are left out, and a
      // repeated text keeps the last key seen.
      val keys = buildMap {
        while (lexer.tokenType != null) {
          highlighter.getTokenHighlights(lexer.tokenType!!).firstOrNull()?.let { put(Files.readString(source).substring(lexer.tokenStart, lexer.tokenEnd), it) }
          lexer.advance()
        }
      }
      // The test expects the directive name as its own token, keyed "include" without the `#`.
      assertEquals(CxxSyntaxHighlighter.DIRECTIVE, keys["include"])
      assertEquals(CxxSyntaxHighlighter.HEADER_PATH, keys["<stdio.h>"])
      assertEquals(CxxSyntaxHighlighter.KEYWORD, keys["return"])
      assertEquals(CxxSyntaxHighlighter.STRING, keys["\"hi\""])
      assertEquals(CxxSyntaxHighlighter.LINE_COMMENT, keys["// done"])

      FileEditorManager.getInstance(project).openFile(file, true)
      val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
      // The caret goes on the third line, `  return printf...`, so the action works on that line.
      editor.caretModel.moveToOffset(editor.document.text.indexOf("return"))
      val action = ActionManager.getInstance().getAction("CommentByLineComment") as CommentByLineCommentAction
      // The context supplies only the project and the editor; every other data key answers null.
      val event = AnActionEvent.createFromDataContext("EditorPopup", null) { id ->
        when (id) {
          CommonDataKeys.PROJECT.name -> project
          CommonDataKeys.EDITOR.name -> editor
          else -> null
        }
      }
      action.actionPerformed(event)
      // The first run puts `//` at column 0, before the two spaces of indentation.
      assertTrue("//  return printf" in editor.document.text, editor.document.text)
      action.actionPerformed(event)
      // The second run removes it, giving back the original indented line.
      assertTrue("\n  return printf" in editor.document.text, editor.document.text)

      val schemas = JsonSchemaService.Impl.get(project)
      // Each settings file is matched to its schema by file name.
      for ((name, schema) in listOf(".clangd" to "clangd.schema.json", ".clang-tidy" to "clang-tidy.schema.json")) {
        val config = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folder.resolve(name))!!
        assertEquals(schema, schemas.getSchemaFile(config)?.name)
      }
      // The .clangd schema's text names the CompileFlags key used in the written file.
      assertTrue("\"CompileFlags\"" in schemas.getSchemaFile(LocalFileSystem.getInstance().refreshAndFindFileByNioFile(folder.resolve(".clangd"))!!)!!.toNioPath().readText())
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }

  @Test
  fun `an unterminated string ending in a backslash ends with the text`() {
    // In Kotlin this is `char *s = "abc\` with the string never closed, so an escape at the end
    // must not take a character past the text.
    val text = "char *s = \"abc\\"
    val lexer = CxxLexer(true).apply { start(text) }
    while (lexer.tokenType != null) {
      assertTrue(lexer.tokenEnd <= text.length, "${lexer.tokenEnd}")
      lexer.advance()
    }
  }
}
