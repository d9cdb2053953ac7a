/*
 * Builds the test checkout and adds a native test module that links liblog. After the build, it
 * checks that ModuleInfoDatabase turns the module info into rows across several tables. Before
 * ensureDatabaseReady there is no database, and isCurrent is false. After the Android.bp is
 * changed and rebuilt, isCurrent turns false again while the old rows remain. A second
 * ensureDatabaseReady then replaces them, so the removed module disappears rather than being
 * merged.
 */
package com.android.tools.asfp.debug.dap.soong

import com.android.tools.asfp.TestCheckout
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ModuleInfoDatabaseTest {
  /**
   * Opens a new connection for each query and binds every argument as a string. It returns the
   * first row's columns as strings, or null when the query finds no row. The !! fails if no
   * database exists yet.
   */
  private fun ModuleInfoDatabase.row(sql: String, vararg args: String): List<String?>? =
    openConnection()!!.use { conn ->
      conn.prepareStatement(sql).use { ps ->
        args.forEachIndexed { i, a -> ps.setString(i + 1, a) }
        // JDBC columns are numbered from 1, hence the range 1..columnCount.
        ps.executeQuery().use { rs -> if (rs.next()) (1..rs.metaData.columnCount).map(rs::getString) else null }
      }
    }

  @Test
  fun `the database follows module-info json`() {
    val top = TestCheckout.create()
    Files.createDirectories(top.resolve("packages/apps/Hello/native"))
    Files.createDirectories(top.resolve("frameworks/libs/greeting/log"))
    Files.writeString(
      top.resolve("packages/apps/Hello/native/Android.bp"),
      "cc_test {\n    name: \"hello_native_test\",\n    srcs: [\"t.cpp\"],\n    shared_libs: [\"liblog\"],\n}\n",
    )
    Files.writeString(top.resolve("packages/apps/Hello/native/t.cpp"), "int main() { return 0; }\n")
    Files.writeString(top.resolve("frameworks/libs/greeting/log/Android.bp"), "cc_library_shared {\n    name: \"liblog\",\n    srcs: [\"log.c\"],\n}\n")
    Files.writeString(top.resolve("frameworks/libs/greeting/log/log.c"), "int log_it(void) { return 1; }\n")
    // The first element of the returned pair is compared with 0 as the build's exit status; the
    // database needs a successful build's output to read.
    assertEquals(0, TestCheckout.m(top, "nothing").first)
    val productOut = top.resolve("out/target/product/aosp_test")
    // The database file sits in its own temp folder. The product-out and top folders are handed in
    // as lambdas rather than values.
    val db = ModuleInfoDatabase(Files.createTempDirectory("db").resolve("dap-targets.v1.db"), { productOut }, { top })
    // With no database written yet, openConnection gives null and the database is not current.
    assertNull(db.openConnection())
    assertFalse(db.isCurrent)

    db.ensureDatabaseReady()
    assertTrue(db.isCurrent)
    // Hello comes with TestCheckout's own content rather than from files written here. As an app
    // it has no language, so the column is null.
    assertEquals(listOf("packages/apps/Hello", "ANDROID_APP", null),
      db.row("SELECT bp_dir, category, language FROM modules WHERE module_name = ?", "Hello"))
    assertEquals(listOf("NATIVE_TEST", "CPP"), db.row("SELECT category, language FROM modules WHERE module_name = ?", "hello_native_test"))
    assertEquals(listOf("hello_native_test", "1"),
      db.row("SELECT module_name, is_executable FROM installed_files WHERE device_path = ?", "/data/nativetest64/hello_native_test/hello_native_test"))
    assertEquals(listOf("liblog"), db.row("SELECT lib_name FROM module_shared_libs WHERE module_name = ?", "hello_native_test"))
    // module_srcs maps a checkout-relative source path to the module that compiles it.
    assertEquals(listOf("Hello"), db.row("SELECT module_name FROM module_srcs WHERE rel_src_path = ?", "packages/apps/Hello/src/com/example/hello/Hello.java"))

    Files.writeString(top.resolve("packages/apps/Hello/native/Android.bp"), "cc_binary {\n    name: \"hello_tool\",\n    srcs: [\"t.cpp\"],\n}\n")
    Thread.sleep(10)
    assertEquals(0, TestCheckout.m(top, "nothing").first)
    // The rebuild alone makes the database stale; nothing refreshes it until ensureDatabaseReady
    // is called.
    assertFalse(db.isCurrent)
    // While stale, the database still answers with the old rows.
    assertEquals(listOf("NATIVE_TEST"), db.row("SELECT category FROM modules WHERE module_name = ?", "hello_native_test"))
    db.ensureDatabaseReady()
    // After the refresh the removed module's row is gone entirely and the new module is present.
    assertNull(db.row("SELECT category FROM modules WHERE module_name = ?", "hello_native_test"))
    assertEquals(listOf("NATIVE_EXECUTABLE"), db.row("SELECT category FROM modules WHERE module_name = ?", "hello_tool"))
  }
}
