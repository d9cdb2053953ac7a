package com.android.altlang.dap.inlinevalues

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.assertEquals

/** Which lines the inline values scanner finds a variable's name on. */
class DapVariableLineScannerTest {
  @TempDir lateinit var dir: Path

  @Test
  fun `only whole identifiers near the anchor line count, and an edit is seen`() {
    val path = dir.resolve("scan.c")
    path.writeText("int total = 0;\nint subtotal = total2;\nx9total = total + 1;\n\n\nreturn total;\n")
    val file = LocalFileSystem.getInstance().findFileByPath(path.toString())!!
    // `subtotal`, `total2` and `x9total` are other names; line 5 lies outside the radius of 2 around line 1.
    assertEquals(listOf(0, 2), DapVariableLineScanner.linesFor(file, "total", 1, 2))
    assertEquals(listOf(0, 2, 5), DapVariableLineScanner.linesFor(file, "total", 1))
    assertEquals(emptyList(), DapVariableLineScanner.linesFor(file, "total", 1, 0))
    // A member or element expression is not a variable's name.
    assertEquals(emptyList(), DapVariableLineScanner.linesFor(file, "total.x", 0))
    // The index follows the document: a name written in a later edit is found.
    FileDocumentManager.getInstance().getDocument(file)!!.setText("int subtotal;\ntotal = 1;\n")
    assertEquals(listOf(1), DapVariableLineScanner.linesFor(file, "total", 0))
  }
}
