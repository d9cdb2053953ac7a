/*
 * Checks the project config: writing and reading back a config made from the default template,
 * rejecting malformed text, the env built from other languages and build_config, and where the out
 * folder resolves from.
 */
package com.android.tools.asfp.config

import java.nio.file.Path
import kotlin.io.path.createTempFile
import kotlin.io.path.readText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class AsfpProjectConfigTest {
  @Test
  fun `config written by the import template reads back`() {
    val template = deserializeProjectTemplate(AsfpProjectTemplate.DEFAULT_TEMPLATE.format("aosp_test-trunk_staging-userdebug"))
    // toConfig takes the repo path, which is written out as `repo:`.
    val config = template.copy(directories = DirectoriesConfig(include = listOf("packages/apps/Hello"))).toConfig("/src/aosp")
    val file = createTempFile(suffix = PROJECT_CONFIG_FILENAME).toFile()
    serializeProjectConfig(config, file)

    val text = file.toPath().readText()
    assertTrue("lunch: aosp_test-trunk_staging-userdebug" in text, text)
    assertTrue("repo: /src/aosp" in text, text)
    assertEquals(config, deserializeProjectConfig(text))
    assertEquals(listOf(OtherLanguage.CPP), config.otherLanguages)
  }

  @Test
  fun `malformed config is reported as such`() {
    assertFailsWith<MalformedConfigException> { deserializeProjectConfig("lunch: [unclosed") }
    // This text is valid YAML yet still rejected, so MalformedConfigException covers content as
    // well as syntax.
    assertFailsWith<MalformedConfigException> { deserializeProjectConfig("directories: {}") }
  }

  @Test
  fun `environment carries the rust switch and build config env`() {
    val config = deserializeProjectConfig(
      "lunch: x-eng\nother_languages:\n  - rust\nbuild_config:\n  env:\n    SOONG_COLLECT_JAVA_DEPS: 'true'\n"
    )
    assertEquals(mapOf(AsfpProjectConfig.RUST_ENV to "1", "SOONG_COLLECT_JAVA_DEPS" to "true"), config.env)
  }

  @Test
  fun `out dir comes from the product out, then OUT_DIR, then the default`() {
    val top = Path.of("/src/aosp")
    val config = AsfpProjectConfig(lunch = "x-eng")
    // The product out /src/aosp/out/target/product/x gives /src/aosp/out, three folders up;
    // without it a relative OUT_DIR such as o2 resolves against top, and without both the default
    // is top/out.
    assertEquals(Path.of("/src/aosp/out"), config.resolveOutDir(top, Path.of("/src/aosp/out/target/product/x")))
    assertEquals(Path.of("/src/aosp/o2"), config.copy(buildConfig = BuildConfig(env = mapOf("OUT_DIR" to "o2"))).resolveOutDir(top))
    assertEquals(Path.of("/src/aosp/out"), config.resolveOutDir(top))
  }
}
