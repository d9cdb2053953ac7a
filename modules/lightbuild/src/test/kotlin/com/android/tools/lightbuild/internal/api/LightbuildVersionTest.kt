/*
 * Checks LightbuildVersion. parse reads a three-part version with an optional pre-release such as
 * alpha03 or beta01. Sorting puts each pre-release before its release and alpha before beta, and
 * CURRENT equals 1.0.0. A two-part version or a plain word is refused with
 * IllegalArgumentException.
 */
package com.android.tools.lightbuild.internal.api

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Versions pick the IDE's YAML schemas and the template writer's features: their form and order. */
class LightbuildVersionTest {
  @Test
  fun `orders numbers, then pre-releases before their release by kind and number`() {
    val sorted = listOf("1.0.0", "0.0.20-alpha03", "0.0.10-alpha01", "0.0.20-beta01", "0.0.20-alpha10", "0.0.20", "0.1.0")
      .map(LightbuildVersion::parse).sorted().map { it.toString() }
    assertEquals(listOf("0.0.10-alpha01", "0.0.20-alpha03", "0.0.20-alpha10", "0.0.20-beta01", "0.0.20", "0.1.0", "1.0.0"), sorted)
    assertTrue(LightbuildVersion.parse("1.0.0") == LightbuildVersion.CURRENT)
  }

  @Test
  fun `refuses another form`() {
    assertFailsWith<IllegalArgumentException> { LightbuildVersion.parse("1.0") }
    assertFailsWith<IllegalArgumentException> { LightbuildVersion.parse("latest") }
  }
}
