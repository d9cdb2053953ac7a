/*
 * Pins down TargetAddressParser.parse. A bare name is a Module, and name:part or a trailing path
 * part is a SubTarget. A name ending in a file kind after the colon is an ExplicitArtifact, a path
 * ending in /... is a Wildcard, and a path to a source file is a SourceFile.
 */
package org.melrator.android.cli.target

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.Test

class TargetAddressParserTest {
  @Test
  fun `address forms`() {
    assertEquals(TargetAddress.Module("app"), TargetAddressParser.parse("app"))
    assertEquals(TargetAddress.SubTarget("app", "main"), TargetAddressParser.parse("app:main"))
    assertEquals(TargetAddress.SubTarget("", "test"), TargetAddressParser.parse(":test"))
    assertEquals(TargetAddress.SubTarget("libs/core", "test"), TargetAddressParser.parse("libs/core/test"))
    assertEquals(TargetAddress.ExplicitArtifact("app", "app.apk", ArtifactKind.APK), TargetAddressParser.parse("app:app.apk"))
    assertEquals(TargetAddress.Wildcard("libs"), TargetAddressParser.parse("libs/..."))
    assertEquals(TargetAddress.SourceFile("app", "src/test/FooTest.kt", true), TargetAddressParser.parse("app/src/test/FooTest.kt"))
    // Backslashes become forward slashes, so the whole drive path stays one Module.
    assertEquals(TargetAddress.Module("C:/work/app"), TargetAddressParser.parse("C:\\work\\app"))
  }

  @Test
  fun `invalid addresses`() {
    // Refused forms: empty input, a leading //, ./ or ../, doubled slashes, an empty or slashed
    // part after the colon, and spaces.
    listOf("", "//app", "./app", "a//b", "../app", "app:", "app:x/y", "a b").forEach { address ->
      assertFailsWith<IllegalArgumentException>(address) { TargetAddressParser.parse(address) }
    }
  }
}
