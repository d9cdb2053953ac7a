/*
 * Converts an iOS String Catalog (a JSON `.xcstrings` file) into Android `strings.xml` files,
 * writing one file per locale. The handler first checks both paths and the project root, then
 * parses the JSON. Each top-level iOS key gets one unique Android name, and each of its
 * localizations becomes a simple or plural entry filed under its locale in `localizedStrings`.
 * Files are written only after the whole catalog is parsed. Skipped items collect in a shared
 * `log` that ends the returned summary, and the iOS-to-Android key mapping is stored in the
 * repository.
 */
package com.android.studio.ml.npa.tools.import_.ios

import com.android.ide.common.resources.ValueResourceNameValidator
import com.android.ide.common.resources.escape.string.StringResourceEscaper
import com.android.ide.common.xml.XmlFormatPreferences
import com.android.ide.common.xml.XmlFormatStyle
import com.android.ide.common.xml.XmlPrettyPrinter
import com.android.resources.ResourceType
import com.android.studio.ml.npa.import_.tools.AssetType
import com.android.studio.ml.npa.import_.tools.MigrationAssetRepository
import com.android.utils.XmlUtils
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.roots.ProjectRootManager
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@ToolDescription(
  summary = "Migrates iOS String Catalog (.xcstrings) to Android String Resources (strings.xml).",
  description = "Parses .xcstrings JSON, converts placeholders, handles plurals, and writes strings.xml. " +
        "This IS more optimal than writing a custom parser."
)
@ToolResult(description = "Summary of migrated strings.")
class MigrateStringsTool : Tool<MigrateStringsTool.Args> {
  override val name = "migrate_strings"

  @Serializable
  data class Args(
    @param:ToolArgument(description = "Absolute path to the .xcstrings file")
    val xcstringsPath: String,
    @param:ToolArgument(description = "Absolute path to the Android res directory")
    val androidResDirPath: String
  )

  /**
   * Each call builds a new `Handler`, so `usedKeys`, `localizedStrings` and `log` start empty for
   * every invocation.
   */
  override fun createHandler(context: ToolContext, args: Args): ToolHandler = Handler(context, args)

  override fun getRunningDisplayText(args: Args): String = "Migrating strings from ${args.xcstringsPath}"
  override fun getCompletedDisplayText(args: Args): String = "Strings migrated successfully"

  /**
   * One entry per iOS key per locale. Its `key` is the already-deduplicated Android name, so every
   * locale's file uses the same resource name.
   */
  private sealed class StringEntry {
    abstract val key: String
    abstract val comment: String?

    data class Simple(override val key: String, val value: String, override val comment: String?) : StringEntry()

    /**
     * `items` maps each iOS plural category, such as "one" or "other", to converted text. The
     * category is written unchanged as the `quantity` attribute.
     */
    data class Plural(override val key: String, val items: Map<String, String>, override val comment: String?) : StringEntry()
  }

  private class Handler(
    private val context: ToolContext,
    private val args: Args
  ) : ToolHandler {
    private val log = StringBuilder()

    /**
     * Shared across all iOS keys so that colliding derived names get numeric suffixes.
     */
    private val usedKeys = mutableSetOf<String>()
    /**
     * Keyed by the catalog's locale code; entries keep catalog iteration order.
     */
    private val localizedStrings = mutableMapOf<String, MutableList<StringEntry>>()

    override suspend fun handle(): Response {
      val xcstringsFile = File(args.xcstringsPath)
      if (!xcstringsFile.exists()) return Response.error("File not found at: ${args.xcstringsPath}", Response.ToolExecutionStatus.ERROR_OCCURRED)

      val resDir = File(args.androidResDirPath)
      if (!resDir.exists()) return Response.error("Android res directory not found at: ${args.androidResDirPath}", Response.ToolExecutionStatus.ERROR_OCCURRED)

      val project = context.invocationContext.project
      val contentRoots = ProjectRootManager.getInstance(project).contentRoots
      // The first content root is the base directory for the asset repository; a project with no
      // content roots is reported as an error.
      val projectRoot = contentRoots.firstOrNull() ?: return Response.error("Could not determine Android project root.", Response.ToolExecutionStatus.ERROR_OCCURRED)

      val repository = MigrationAssetRepository(File(projectRoot.path))

      // Any exception from parsing, such as a value that is not a JSON object, or from writing is
      // logged and turned into an error response.
      return try {
        migrate(xcstringsFile, resDir, repository)
      } catch (e: Exception) {
        thisLogger().error("Failed to migrate strings", e)
        Response.error("Failed to migrate strings: ${e.message}", Response.ToolExecutionStatus.ERROR_OCCURRED)
      }
    }

    private suspend fun migrate(
      xcstringsFile: File,
      resDir: File,
      repository: MigrationAssetRepository
    ): Response {
      val root = Json.parseToJsonElement(xcstringsFile.readText()).jsonObject
      val strings = root["strings"]?.jsonObject
        ?: return Response.error("No 'strings' object found in JSON", Response.ToolExecutionStatus.ERROR_OCCURRED)

      // Repository mappings are added during this loop, so a later failure can leave mappings
      // stored without any XML written.
      strings.forEach { (iosKey, stringValue) ->
        processStringEntry(iosKey, stringValue.jsonObject, repository)
      }

      // Runs only after every key is parsed, so a failure partway through writes no XML files.
      writeStringsXmlFiles(resDir)

      return Response.success(buildResultSummary())
    }

    private suspend fun processStringEntry(
      iosKey: String,
      stringObj: kotlinx.serialization.json.JsonObject,
      repository: MigrationAssetRepository
    ) {
      val comment = stringObj["comment"]?.jsonPrimitive?.content
      // Keys without localizations are skipped silently and reserve no Android name.
      val localizations = stringObj["localizations"]?.jsonObject ?: return

      // The name is reserved before any locale is parsed, so it stays taken even if every locale
      // is later skipped.
      val sanitizedKey = deriveAndroidKey(iosKey, localizations)
      var mappingAdded = false

      localizations.forEach { (locale, locValue) ->
        val locObj = locValue.jsonObject
        val entry = parseLocalization(sanitizedKey, locObj, comment, iosKey, locale)

        if (entry != null) {
          localizedStrings.getOrPut(locale) { mutableListOf() }.add(entry)
          // Record the asset mapping (once per unique tag, even if language variations exist)
          if (!mappingAdded) {
            repository.addMapping(
              iosKey,
              AssetType.STRING,
              sanitizedKey,
              args.xcstringsPath
            )
            mappingAdded = true
          }
        }
      }
    }

    private fun deriveAndroidKey(iosKey: String, localizations: kotlinx.serialization.json.JsonObject): String {
      val enLoc = localizations["en"]?.jsonObject
      // English text is preferred as the name source, falling back to the first English plural
      // form, then to the iOS key. For example, an English value "Hello, World!" yields
      // "hello_world".
      val enValue = enLoc?.get("stringUnit")?.jsonObject?.get("value")?.jsonPrimitive?.content
        ?: enLoc?.get("variations")?.jsonObject?.get("plural")?.jsonObject?.values?.firstOrNull()?.jsonObject?.get("stringUnit")?.jsonObject?.get("value")?.jsonPrimitive?.content
      val baseKey = sanitizeKey(enValue ?: iosKey)

      var finalKey = baseKey
      var counter = 1
      // If "hello_world" is taken, this tries "hello_world_1", then "hello_world_2", and so on
      // until a free name is found.
      while (usedKeys.contains(finalKey)) {
        finalKey = "${baseKey}_${counter}"
        counter++
      }
      usedKeys.add(finalKey)
      return finalKey
    }

    private fun parseLocalization(
      sanitizedKey: String,
      locObj: kotlinx.serialization.json.JsonObject,
      comment: String?,
      iosKey: String,
      locale: String
    ): StringEntry? {
      return when {
        // `stringUnit` wins when both it and `variations` are present.
        locObj["stringUnit"] != null -> {
          val value = locObj["stringUnit"]?.jsonObject?.get("value")?.jsonPrimitive?.content
          if (value != null) {
            StringEntry.Simple(sanitizedKey, mapPlaceholders(value), comment)
          } else {
            log.appendLine("Skipped '$iosKey' in '$locale': Missing value")
            null
          }
        }
        // Only plural variations are converted; any other shape returns null without a log line.
        locObj["variations"]?.jsonObject?.get("plural") != null -> {
          // The non-null assertions hold because the branch condition already found the plural
          // object.
          val items = locObj["variations"]!!.jsonObject["plural"]!!.jsonObject
          val pluralItems = items.mapNotNull { (qty, value) ->
            val v = value.jsonObject["stringUnit"]?.jsonObject?.get("value")?.jsonPrimitive?.content
            if (v != null) {
              qty to mapPlaceholders(v)
            } else {
              log.appendLine("Skipped plural '$iosKey' quantity '$qty' in '$locale': Missing or empty value")
              null
            }
          }.toMap()
          // A plural with no usable quantities is dropped; only its per-quantity skips appear in
          // the log.
          if (pluralItems.isNotEmpty()) {
            StringEntry.Plural(sanitizedKey, pluralItems, comment)
          } else {
            null
          }
        }
        else -> null
      }
    }

    private fun writeStringsXmlFiles(resDir: File) {
      localizedStrings.forEach { (locale, entries) ->
        val androidLocale = mapLocale(locale)
        // English becomes the default `values` folder; every other locale gets a qualified folder.
        val valuesDirName = if (androidLocale == "en") "values" else "values-$androidLocale"
        val valuesDir = File(resDir, valuesDirName)
        // A locale such as "a/b" gives "values-a/b", whose parent is `values-a` rather than
        // `resDir`, so that locale is skipped.
        if (!isDirectChild(resDir, valuesDir)) {
          log.appendLine("Skipped locale '$locale': Invalid values directory name '$valuesDirName'")
          return@forEach
        }
        if (!valuesDir.exists()) valuesDir.mkdirs()

        val stringsXmlFile = File(valuesDir, "strings.xml")
        // Replaces any existing `strings.xml` in that folder.
        stringsXmlFile.writeText(buildXml(entries))
      }
    }

    private fun isDirectChild(baseDir: File, child: File): Boolean {
      // Canonical paths resolve `..` segments and symlinks before the parent is compared.
      val base = baseDir.canonicalFile.toPath().normalize()
      val target = child.canonicalFile.toPath().normalize()
      return target.parent == base
    }

    private fun buildResultSummary(): String {
      val summary = StringBuilder()
      summary.appendLine("Migration completed.")

      localizedStrings.forEach { (locale, entries) ->
        summary.appendLine("$locale: ${entries.size} strings migrated")
      }

      summary.appendLine("Asset mappings have been saved in the asset mapping database.")
      summary.appendLine()
      summary.appendLine("Note: iOS string keys are often natural language strings. The generated Android resource IDs are automated and may need tweaking for better consistency and meaning. Review the comments provided in the XML for context.")

      if (log.isNotEmpty()) {
        summary.appendLine()
        summary.appendLine("Issues/Skips:")
        summary.append(log)
      }

      // `trim` drops the trailing newline left by `appendLine`.
      return summary.toString().trim()
    }
  }

  private companion object {
    private val LOCALE_EN = "en"

    /**
     * Group 1 is the optional position like "1$", group 2 the flags, width and precision, and
     * group 3 the conversion; length modifiers match but are not captured. For example, "%1$@"
     * becomes "%1$s" and "%lld" becomes "%d".
     */
    private val IOS_PLACEHOLDER_REGEX = Regex("%(\\d+\\$)?([-+ #0.]*\\d*)?(?:ll|l|h|hh|q|z|t|j)?([@diouxXeEfFgGaAcsp])")
    private val NON_ALPHANUMERIC_REGEX = Regex("[^a-z0-9_]")
    private val REPEATED_UNDERSCORE_REGEX = Regex("_+")

    /**
     * Example: "Hello, World!" becomes "hello, world!", then "hello__world_", then "hello_world_",
     * then "hello_world". Non-ASCII letters also become underscores.
     */
    private fun sanitizeKey(key: String): String {
      val sanitized = key.lowercase()
        .replace(NON_ALPHANUMERIC_REGEX, "_")
        .replace(REPEATED_UNDERSCORE_REGEX, "_")
        .trim('_')

      // Text with no usable characters becomes "string_res", and "3 items" becomes "_3_items".
      val validKey = if (sanitized.isEmpty()) "string_res" else if (sanitized[0].isDigit()) "_$sanitized" else sanitized
      // If the validator still reports an error, one underscore is prefixed with no second check.
      // The result is capped at 100 characters, with trailing underscores trimmed.
      return if (ValueResourceNameValidator.getErrorText(validKey, ResourceType.STRING) == null) {
        if (validKey.length > 100) validKey.take(100).trimEnd('_') else validKey
      } else {
        val appended = "_$validKey"
        if (appended.length > 100) appended.take(100).trimEnd('_') else appended
      }
    }

    private fun mapPlaceholders(content: String): String {
      return content.replace(IOS_PLACEHOLDER_REGEX) { matchResult ->
        val position = matchResult.groups[1]?.value ?: ""
        val flags = matchResult.groups[2]?.value ?: ""
        val type = matchResult.groups[3]?.value ?: ""

        // `@` (object) maps to `s`, and `i` and `u` map to `d`; other conversions such as `f` or
        // `c` are kept as they are.
        val androidType = when (type) {
          "@" -> "s"
          "i" -> "d"
          "u" -> "d"
          else -> type
        }

        "%$position$flags$androidType"
      }
    }

    /**
     * Region subtags gain Android's "r" prefix, so "pt-BR" becomes "pt-rBR"; the Chinese script
     * codes map to fixed regions, and "en-GB" becomes "en-rGB".
     */
    private fun mapLocale(locale: String): String = when (locale) {
      "zh-Hans" -> "zh-rCN"
      "zh-Hant" -> "zh-rTW"
      LOCALE_EN -> LOCALE_EN
      else -> locale.replace("-", "-r")
    }

    private fun buildXml(entries: List<StringEntry>): String {
      val doc = XmlUtils.createDocument(true)
      val resources = doc.createElement("resources")
      doc.appendChild(resources)

      entries.forEach { entry ->
        entry.comment?.takeIf { it.isNotEmpty() }?.let {
          // XML comments may not contain "--", so each occurrence is split with a space.
          resources.appendChild(doc.createComment(" ${it.replace("--", "- -")} "))
        }

        when (entry) {
          is StringEntry.Simple -> {
            val string = doc.createElement("string")
            string.setAttribute("name", entry.key)
            // Escapes characters that Android string resources treat specially before the text
            // node is built.
            string.appendChild(doc.createTextNode(StringResourceEscaper.escape(entry.value, false)))
            resources.appendChild(string)
          }
          is StringEntry.Plural -> {
            val plural = doc.createElement("plurals")
            plural.setAttribute("name", entry.key)
            entry.items.forEach { (qty, value) ->
              val item = doc.createElement("item")
              item.setAttribute("quantity", qty)
              item.appendChild(doc.createTextNode(StringResourceEscaper.escape(value, false)))
              plural.appendChild(item)
            }
            resources.appendChild(plural)
          }
        }
      }

      // Formats the document in the resource-file style with newline line endings.
      return XmlPrettyPrinter.prettyPrint(
        doc,
        XmlFormatPreferences.defaults(),
        XmlFormatStyle.RESOURCE,
        "\n",
        true
      )
    }
  }
}
