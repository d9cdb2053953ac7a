package com.android.altlang.dap.trace

import com.android.altlang.dap.core.adapter.DapDiagnostic
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.session.ext.DapSessionDescription
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException
import java.util.Locale

/**
 * Renders DAP requests, responses, events and session descriptions as short human-readable
 * summary lines, and redacts environment values from raw DAP JSON.
 */
object DapTraceFormatter {

  private val prettyGson = GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create()
  private val compactGson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
  private const val MILLIS_PER_SECOND = 1000.0
  private const val EXPRESSION_PREVIEW = 40
  private const val RESULT_PREVIEW = 30
  private const val OUTPUT_PREVIEW = 60
  private const val FALLBACK_ARGUMENTS = 3
  private const val FALLBACK_BODY_FIELDS = 2

  /** Redacted placeholder substituted for every scrubbed environment value. */
  const val REDACTED = "***"

  /**
   * Pretty-prints [rawJson] with 2-space indentation so nested DAP arguments/bodies
   * are readable. Returns the input unchanged if it is not valid JSON.
   */
  fun prettyPrint(rawJson: String): String =
    try {
      prettyGson.toJson(JsonParser.parseString(rawJson))
    } catch (e: JsonSyntaxException) {
      rawJson
    }

  /**
   * Returns a compact, key-order-preserving JSON copy of [rawJson] with every
   * environment value replaced by [REDACTED]. Covers the DAP `"env"` object, the
   * `["NAME=VALUE", ...]` *array* form, and the command-string arrays listed in
   * [COMMAND_ARRAY_KEYS] (e.g. `settings set target.env-vars PATH=… ASAN_OPTIONS=…`
   * and `env NAME=VALUE …`). Values are replaced; **names and shape are kept**.
   * A structural heuristic is used rather than a variable-name deny-list, so every
   * value is treated as sensitive. Returns the input unchanged if it is not valid JSON.
   */
  fun redactEnvironment(rawJson: String): String = try {
    compactGson.toJson(redactEnvironment(JsonParser.parseString(rawJson)))
  } catch (e: JsonSyntaxException) {
    rawJson
  }

  /**
   * The known DAP **array-typed** attach/launch args that carry command strings whose
   * `NAME=VALUE` argument values must be scrubbed. Allow-listing keeps the structural
   * scrub off unrelated arrays.
   */
  private val COMMAND_ARRAY_KEYS = setOf(
    "initCommands",
    "preRunCommands",
    "launchCommands",
    "postRunCommands",
    "exitCommands",
    "stopCommands",
    "attachCommands",
    "customLaunchCommands",
  )

  /** The `env` DAP argument; its container shape (object or name=value array) decides the value form. */
  private const val ENV_KEY = "env"

  /** `[...]settings <set|append|replace|insert-before|insert-after> [opts] target.env-vars …` */
  private val TARGET_ENV_VARS_COMMAND =
    Regex("""^(\s*settings\s+(?:set|append|replace|insert-before|insert-after)\s+(?:-[^\s]+\s+)*target\.env-vars\s+)(.+)$""",
          RegexOption.DOT_MATCHES_ALL)

  /** `env [NAME=VALUE …] …` */
  private val ENV_COMMAND = Regex("""^(\s*env\s+)(.+)$""", RegexOption.DOT_MATCHES_ALL)

  /**
   * This builds a new tree rather than changing the parsed one. JsonObject keeps insertion order,
   * so keys come out in input order. Keys are matched exactly and case-sensitively at every depth,
   * so an `env` nested anywhere is scrubbed too.
   */
  private fun redactEnvironment(element: JsonElement): JsonElement = when {
    element.isJsonObject -> JsonObject().also { out ->
      for ((key, value) in element.asJsonObject.entrySet()) {
        out.add(key, when {
          // `env` is checked before the command keys, and its value is not walked further;
          // redactEnvironmentValue decides its whole shape.
          key == ENV_KEY -> redactEnvironmentValue(value)
          key in COMMAND_ARRAY_KEYS -> redactCommandArray(value)
          else -> redactEnvironment(value)
        })
      }
    }
    element.isJsonArray -> JsonArray().also { out ->
      for (it in element.asJsonArray) out.add(redactEnvironment(it))
    }
    else -> element
  }

  /**
   * Scrubs a command-string array (a `*Commands` arg): string entries are redacted per
   * [redactCommandString]; every other entry is walked structurally.
   */
  private fun redactCommandArray(commands: JsonElement): JsonElement {
    // A non-array value under a command key is walked like any other JSON, so an `env` key inside
    // it is still scrubbed.
    if (!commands.isJsonArray) return redactEnvironment(commands)
    return JsonArray().also { out ->
      for (entry in commands.asJsonArray) {
        // Only string entries are parsed as commands. Numbers, booleans and nulls pass through,
        // and nested containers are walked.
        if (entry.isJsonPrimitive && entry.asJsonPrimitive.isString) {
          out.add(redactCommandString(entry.asString))
        } else {
          out.add(redactEnvironment(entry))
        }
      }
    }
  }

  /** Redacts the `NAME=VALUE` (or `NAME`) arguments of an lldb `env`/`settings … env-vars` command. */
  private fun redactCommandString(command: String): String {
    // The settings form is tried first, and each pattern must match the whole string.
    // DOT_MATCHES_ALL lets a multi-line command match. Any other command, such as `settings show
    // target.env-vars`, is returned unchanged.
    TARGET_ENV_VARS_COMMAND.matchEntire(command)?.let { m ->
      val prefix = m.groupValues[1]
      val args = m.groupValues[2]
      // `replace`/`insert-{before,after}` carry a leading numeric index, not `NAME=VALUE`.
      val allowIndex = prefix.contains("replace") || prefix.contains("insert-before") || prefix.contains("insert-after")
      return prefix + redactEnvArguments(args, allowIndex)
    }
    ENV_COMMAND.matchEntire(command)?.let { m ->
      return m.groupValues[1] + redactEnvArguments(m.groupValues[2], allowLeadingIndex = false)
    }
    return command
  }

  /**
   * Redacts each whitespace-delimited argument of an lldb env expression. An argument
   * carrying `=` becomes `NAME=`[REDACTED] (quote-wrapped if quoted); a bare non-`=`
   * argument `NAME` (`env FOO`) becomes [REDACTED]; a `--` separator is kept; and when
   * [allowLeadingIndex], the first numeric argument is kept as the replace/insert index and the
   * rest are treated as `NAME=VALUE`.
   */
  private fun redactEnvArguments(argsText: String, allowLeadingIndex: Boolean): String {
    val out = StringBuilder(argsText.length)
    var i = 0
    var first = true
    while (i < argsText.length) {
      if (argsText[i].isWhitespace()) { out.append(argsText[i]); i++; continue }
      // Consume one argument, tracking quotes so quoted values containing spaces stay whole.
      val start = i
      // Zero means "outside quotes". Inside double quotes a backslash skips the next character,
      // and single quotes have no escapes. Outside quotes a backslash also escapes, so `A=x\ y`
      // stays one token. An unclosed quote runs to the end of the text, so the rest becomes one
      // token.
      var quote = 0.toChar()
      while (i < argsText.length) {
        val c = argsText[i]
        when {
          quote != 0.toChar() -> {
            if (c == '\\' && quote == '"' && i + 1 < argsText.length) { i += 2; continue }
            if (c == quote) quote = 0.toChar()
            i++
          }
          c.isWhitespace() -> break
          c == '"' || c == '\'' -> { quote = c; i++ }
          c == '\\' && i + 1 < argsText.length -> i += 2
          else -> i++
        }
      }
      // Only the first token may be kept as an index, because `first` clears after any token. With
      // allowLeadingIndex, `0 A=1 "B=two words" C` becomes `0 A=*** "B=***" ***`. The original
      // whitespace between tokens is copied as is.
      out.append(redactSingleEnvToken(argsText.substring(start, i), first && allowLeadingIndex))
      first = false
    }
    return out.toString()
  }

  /**
   * Redacts one env argument token. `keepIndex` preserves a bare leading-numeric replace
   * index. A quoted `"NAME=VALUE"` is re-wrapped in its quotes.
   */
  private fun redactSingleEnvToken(token: String, keepIndex: Boolean): String {
    // `--` is kept, but every token after it is still redacted, e.g. `env A=1 -- ls` becomes `env
    // A=*** -- ***`.
    if (token == "--") return token
    // Tokens are never empty, since the tokenizer always consumes at least one non-whitespace
    // character, so `all` never sees an empty string here.
    if (keepIndex && token.all { it.isDigit() }) return token
    // Quote-aware: peel a matching surrounding quote pair, redact the inner, re-wrap.
    if (token.length >= 2 &&
        ((token.startsWith('"') && token.endsWith('"')) || (token.startsWith('\'') && token.endsWith('\'')))) {
      val q = token.first()
      val inner = token.substring(1, token.length - 1)
      val eq = inner.indexOf('=')
      // `"FOO=bar"` becomes `"FOO=***"`. `"FOO"` and `"=bar"` both become `"***"`, which drops the
      // name.
      return if (eq > 0) "$q${inner.substring(0, eq)}=$REDACTED$q" else "$q$REDACTED$q"
    }
    val eq = token.indexOf('=')
    // A name is kept only when `=` sits at a positive index.
    if (eq <= 0) return REDACTED                 // bare `NAME` (or a leading `=`) → opaque.
    val name = token.substring(0, eq)
    // Only a quote directly after `=` is kept: `A="x y"` becomes `A="***"`, while `A=x"y"` becomes
    // `A=***`.
    val quoteCh = when (token.getOrNull(eq + 1)) {
      '"' -> '"'
      '\'' -> '\''
      else -> 0.toChar()
    }
    return if (quoteCh != 0.toChar()) "$name=$quoteCh$REDACTED$quoteCh" else "$name=$REDACTED"
  }

  /** Redacts env values; supports the object `{NAME: value}` and array `["NAME=VALUE"]` DAP forms. */
  private fun redactEnvironmentValue(env: JsonElement): JsonElement = when {
    // Every name is kept and every value becomes REDACTED, including a null or a nested object. An
    // empty object stays empty.
    env.isJsonObject -> JsonObject().also { out ->
      for (name in env.asJsonObject.keySet()) out.addProperty(name, REDACTED)
    }
    env.isJsonArray -> JsonArray().also { out ->
      for (entry in env.asJsonArray) {
        // substringBefore with an empty default yields "" when there is no `=`, so `"FOO"` and
        // `"=x"` both become REDACTED. Nulls, objects and arrays are not primitives and also
        // become REDACTED. The array keeps its length and order.
        val name = if (entry.isJsonPrimitive) entry.asString.substringBefore('=', "") else null
        out.add(if (name.isNullOrEmpty()) REDACTED else "$name=$REDACTED")
      }
    }
    else -> env   // non-container env (null/primitive) is returned unchanged
  }

  /**
   * Renders a short, human-readable one-liner describing [description]: the request kind
   * (plus the wire request when it differs), the adapter, and the program, pid, non-local
   * platform and preflight finding count. Returns a single
   * [com.android.altlang.dap.trace.DapTraceKind.SESSION]-prefixed line.
   *
   * Fields that do not apply to the resolved request/platform are omitted rather than printed
   * as placeholders, so the line stays short.
   */
  fun formatSessionSummary(description: DapSessionDescription): String {
    val request = description.request
    // Locale.US keeps lowercasing independent of the device locale, whose rules (Turkish, for
    // example) could change how `I` lowercases.
    val kind = request.kind.name.lowercase(Locale.US)
    // Show the request actually sent over the wire too when it differs from the resolved kind.
    val verb = if (request.wireRequest == request.kind) kind
               else "$kind (sent as ${request.wireRequest.name.lowercase(Locale.US)})"
    val adapter = description.adapterId?.let { " via $it" } ?: ""
    // The program / pid taken from the request args.
    val args = description.requestArgs
    // fileName splits on `/` whenever the path contains one and otherwise on `\`. So `C:\out\app`
    // gives `app`, and a path with no separator is shown whole.
    val program = (args["program"] as? String)?.let { "program=\"${fileName(it)}\"" }
    // `pid` is preferred over `processId`. The value is printed with its own toString, whatever
    // type the args map holds.
    val pid = (args["pid"] ?: args["processId"])?.let { "pid=$it" }
    // The platform is noted only when it is not the local host; preflight findings are only counted here.
    val platformNote = request.platform.takeUnless { it is DapExecutionPlatform.LocalHost }?.let(::platformLabel)
    val preflightCount = request.preflight.size
    // One finding gives `1 preflight finding` and three give `3 preflight findings`; zero adds
    // nothing.
    val preflightNote = if (preflightCount > 0) "$preflightCount preflight ${if (preflightCount == 1) "finding" else "findings"}" else null
    val notes = join(program, pid, platformNote, preflightNote)
    val head = "${DapTraceKind.SESSION.symbol} session: $verb$adapter"
    // The parentheses appear only when at least one note is present.
    return if (notes.isNotBlank()) "$head ($notes)" else head
  }

  /**
   * Serializes [description] as one compact, single-line JSON object. Unlike
   * [formatSessionSummary], which omits fields that do not apply, every field appears here
   * (absent values render as JSON `null`).
   */
  fun sessionJson(description: DapSessionDescription): String =
    compactGson.toJson(sessionTree(description))

  /**
   * Assembles the structured session tree: the session identity (session name, adapter, language,
   * debugged languages, request kind, wire request), the request's platform ([platformTree]),
   * adapter process and transport details, the preflight [diagnosticTree]s, the path remap
   * rules, and the verbatim request args.
   */
  private fun sessionTree(description: DapSessionDescription): JsonObject {
    val request = description.request
    return JsonObject().apply {
      addProperty("session", description.sessionName)
      add("adapter", asJsonOrNull(description.adapterId))
      addProperty("language", description.profileId)
      add("debuggedLanguages", JsonArray().also { out -> for (id in description.debuggedProfileIds) out.add(id) })
      addProperty("request", request.kind.name.lowercase(Locale.US))
      addProperty("wireRequest", request.wireRequest.name.lowercase(Locale.US))
      add("platform", platformTree(request.platform))
      addProperty("clientId", description.clientId)
      // Three states: null becomes JSON null, true becomes `"spawned"`, and false becomes
      // `"running"`.
      add("adapterProcess", description.adapterSpawned?.let { JsonPrimitive(if (it) "spawned" else "running") } ?: JsonNull.INSTANCE)
      add("transport", asJsonOrNull(description.transport))
      addProperty("runInTerminalSupported", description.runInTerminalSupported)
      // inWholeMilliseconds truncates, so 1.9 ms is written as 1.
      addProperty("teardownTimeoutMs", request.teardownTimeout.inWholeMilliseconds)
      add("preflight", JsonArray().also { out ->
        for (diagnostic in request.preflight) out.add(diagnosticTree(diagnostic))
      })
      add("pathRemap", JsonArray().also { out ->
        for (rule in description.pathRemap.rules) out.add(JsonObject().apply {
          addProperty("from", rule.from); addProperty("to", rule.to)
        })
      })
      add("requestArgs", compactGson.toJsonTree(description.requestArgs))
    }
  }

  /** The typed target `{kind, os, arch, id?, bridge?, debugServer?}`. */
  private fun platformTree(platform: DapExecutionPlatform): JsonObject = JsonObject().apply {
    // The runtime subclass's simple name becomes `kind`, so renaming a subclass changes this JSON.
    addProperty("kind", platform::class.simpleName)
    addProperty("os", platform.os)
    addProperty("arch", platform.arch)
    // platformLabel uses the expression form of this `when` without an else, so a new platform
    // subclass needs a branch in both places.
    when (platform) {
      is DapExecutionPlatform.LocalHost -> Unit
      is DapExecutionPlatform.RemoteHost -> {
        addProperty("id", platform.id)
        add("debugServer", asJsonOrNull(platform.debugServer?.toString()))
      }
      is DapExecutionPlatform.Device -> {
        addProperty("id", platform.id)
        addProperty("bridge", platform.transport)
        add("debugServer", asJsonOrNull(platform.debugServer?.toString()))
      }
    }
  }

  /** Single-line human label for the resolved [platform], shown in the session line only when non-local. */
  private fun platformLabel(platform: DapExecutionPlatform): String = when (platform) {
    is DapExecutionPlatform.LocalHost -> "local"
    is DapExecutionPlatform.RemoteHost -> "remote ${platform.id}"
    is DapExecutionPlatform.Device -> "${platform.transport} ${platform.id}"
  }

  /** One preflight diagnostic, preserving its structured fields. */
  private fun diagnosticTree(diagnostic: DapDiagnostic): JsonObject = JsonObject().apply {
    addProperty("severity", diagnostic.severity.name)
    addProperty("code", diagnostic.code)
    addProperty("message", diagnostic.message)
    add("remedy", asJsonOrNull(diagnostic.suggestion))
    add("learnMoreUrl", asJsonOrNull(diagnostic.learnMoreUrl))
  }

  /**
   * Null becomes JsonNull, so the key is still written by compactGson instead of being left out.
   */
  private fun asJsonOrNull(value: String?): JsonElement = value?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE

  /**
   * Renders one summary line for an outgoing request: `<symbol> initialize (clientID="…")`.
   *
   * @param command the DAP `command` name.
   * @param args the request `arguments` object, if any.
   * @param isReverse true for adapter→client reverse requests, false for client→adapter requests.
   */
  fun formatRequestSummary(command: String, args: JsonObject?, isReverse: Boolean): String {
    val prefix = if (isReverse) DapTraceKind.REVERSE_REQUEST.symbol else DapTraceKind.REQUEST.symbol
    val details = formatRequestArguments(command, args)
    return if (details.isNotBlank()) "$prefix $command ($details)" else "$prefix $command"
  }

  /**
   * Renders one summary line for a response: `<symbol> variables [ok] (5 vars)`.
   *
   * @param command the DAP `command` being answered.
   * @param success whether the response was successful.
   * @param message the failure message when [success] is false.
   * @param body the response `body` object, if any.
   * @param elapsedMs request latency when known.
   * @param isReverse true for responses to reverse requests.
   */
  fun formatResponseSummary(
    command: String,
    success: Boolean,
    message: String?,
    body: JsonObject?,
    elapsedMs: Long?,
    isReverse: Boolean,
  ): String {
    val prefix = if (isReverse) DapTraceKind.REVERSE_RESPONSE.symbol else DapTraceKind.RESPONSE.symbol
    // A failure with a null or blank message renders as `FAILED: FAILED`.
    val status = if (success) "ok" else "FAILED: ${message?.takeIf { it.isNotBlank() } ?: "FAILED"}"
    // The body is not summarized on failure.
    val details = if (success) formatResponseBody(command, body) else ""
    val timing = elapsedMs?.let { "took ${formatDuration(it)}" }
    val timedDetails = listOfNotNull(details.takeIf { it.isNotBlank() }, timing).joinToString(", ")
    // Example: `<symbol> variables [ok] (5 vars, took 1.23s)`. With neither details nor timing,
    // the parentheses are dropped.
    return if (timedDetails.isNotBlank()) "$prefix $command [$status] ($timedDetails)" else "$prefix $command [$status]"
  }

  /**
   * Renders one summary line for an event: `<symbol> stopped: breakpoint, thread 1`.
   *
   * @param event the DAP `event` name.
   * @param body the event `body` object, if any.
   * @param elapsedMs elapsed time shown on `progressEnd` events, when known.
   * @param updateCount coalesced `progressUpdate` count, shown when > 1.
   */
  fun formatEventSummary(event: String, body: JsonObject?, elapsedMs: Long? = null, updateCount: Int = 1): String {
    val prefix = DapTraceKind.EVENT.symbol
    val details = formatEventBody(event, body, elapsedMs, updateCount)
    return if (details.isNotBlank()) "$prefix $event: $details" else "$prefix $event"
  }

  /** Human-readable duration: `<millis>ms` under a second, else `<seconds>s` to 2 dp ([MILLIS_PER_SECOND]). */
  fun formatDuration(ms: Long): String = when {
    // The Long is compared as a Double: 999 gives `999ms`, 1000 gives `1.00s` and 1234 gives
    // `1.23s`. Locale.US keeps the decimal separator a dot.
    ms < MILLIS_PER_SECOND -> "${ms}ms"
    else -> String.format(Locale.US, "%.2fs", ms / MILLIS_PER_SECOND)
  }

  private fun formatRequestArguments(command: String, args: JsonObject?): String {
    // Absent or empty arguments produce no parentheses in the request line.
    if (args == null || args.size() == 0) return ""

    // The first formatter that returns non-null wins. Handled commands return an empty string, not
    // null, when their fields are missing. So a `scopes` request without `frameId` prints no
    // details rather than falling back to primitiveFields.
    return formatSessionRequest(command, args)
      ?: formatBreakpointRequest(command, args)
      ?: formatStateRequest(command, args)
      ?: primitiveFields(args, FALLBACK_ARGUMENTS)
  }

  private fun formatSessionRequest(command: String, args: JsonObject): String? = when (command) {
    "initialize" -> join(
      str(args, "clientID")?.let { "clientID=\"$it\"" },
      str(args, "adapterID")?.let { "adapterID=\"$it\"" },
    )
    "launch", "attach" -> {
      // str also returns numbers as text, so a numeric pid prints unquoted. `pid` is preferred
      // over `processId`.
      val pid = str(args, "pid") ?: str(args, "processId")
      val program = str(args, "program")?.let { "program=\"${fileName(it)}\"" }
      join(program, pid?.let { "pid=$it" })
    }
    "runInTerminal" -> join(
      str(args, "kind")?.let { "kind=\"$it\"" },
      str(args, "title")?.let { "title=\"$it\"" },
    )
    "startDebugging" -> args.getAsJsonObject("configuration")?.let { str(it, "request") }
      ?.let { "request=\"$it\"" }.orEmpty()
    else -> null
  }

  private fun formatBreakpointRequest(command: String, args: JsonObject): String? {
    val breakpointsCount = args.getAsJsonArray("breakpoints")?.size()
    return when (command) {
      "setBreakpoints" -> {
        val source = args.getAsJsonObject("source")
        // `path` is preferred; `name` is used only when `path` is absent or not a primitive.
        val sourcePath = source?.let { str(it, "path") } ?: source?.let { str(it, "name") }
        join(
          sourcePath?.let { "source=\"${fileName(it)}\"" },
          "${breakpointsCount ?: args.getAsJsonArray("lines")?.size() ?: 0} breakpoints",
        )
      }
      "setDataBreakpoints" -> "${breakpointsCount ?: 0} watchpoints"
      "setFunctionBreakpoints" -> "${breakpointsCount ?: 0} breakpoints"
      "setInstructionBreakpoints" -> "${breakpointsCount ?: 0} instruction breakpoints"
      else -> null
    }
  }

  private fun formatStateRequest(command: String, args: JsonObject): String? = when (command) {
    "stackTrace" -> join(
      str(args, "threadId")?.let { "threadId=$it" },
      str(args, "levels")?.let { "levels=$it" },
    )
    "scopes" -> str(args, "frameId")?.let { "frameId=$it" }.orEmpty()
    "variables" -> str(args, "variablesReference")?.let { "varRef=$it" }.orEmpty()
    "evaluate" -> join(
      str(args, "expression")?.let { "expr=\"${it.take(EXPRESSION_PREVIEW)}\"" },
      str(args, "frameId")?.let { "frameId=$it" },
    )
    "next", "continue", "stepIn", "stepOut", "pause" -> str(args, "threadId")?.let { "threadId=$it" }.orEmpty()
    "readMemory", "writeMemory" -> join(
      str(args, "memoryReference")?.let { "address=$it" },
      str(args, "count")?.let { "count=$it" },
    )
    "disassemble" -> join(
      str(args, "memoryReference")?.let { "address=$it" },
      str(args, "instructionCount")?.let { "$it instructions" },
    )
    else -> null
  }

  private fun formatResponseBody(command: String, body: JsonObject?): String {
    if (body == null || body.size() == 0) return ""

    return when (command) {
      "stackTrace" -> "${body.getAsJsonArray("stackFrames")?.size() ?: 0} frames"
      "variables" -> "${body.getAsJsonArray("variables")?.size() ?: 0} vars"
      "threads" -> "${body.getAsJsonArray("threads")?.size() ?: 0} threads"
      "setBreakpoints" -> "${body.getAsJsonArray("breakpoints")?.size() ?: 0} breakpoints"
      "scopes" -> {
        val scopesArray = body.getAsJsonArray("scopes")
        val scopeNames = scopesArray?.mapNotNull { str(it.asJsonObject, "name") }?.joinToString(", ")
        // When no scope has a name, only the count is shown, e.g. `2 scopes`.
        if (scopesArray != null && !scopeNames.isNullOrBlank()) "${scopesArray.size()} scopes: $scopeNames"
        else "${scopesArray?.size() ?: 0} scopes"
      }
      "evaluate" -> str(body, "result")?.let { "result=\"${it.take(RESULT_PREVIEW)}\"" }.orEmpty()
      "runInTerminal" -> str(body, "processId")?.let { "processId=$it" }.orEmpty()
      "modules" -> "${body.getAsJsonArray("modules")?.size() ?: 0} modules"
      "readMemory" -> str(body, "data")?.let { "${it.length} base64 chars" }.orEmpty()
      "disassemble" -> "${body.getAsJsonArray("instructions")?.size() ?: 0} instructions"
      else -> ""
    }
  }

  private fun formatEventBody(event: String, body: JsonObject?, elapsedMs: Long?, updateCount: Int): String {
    // With no body but a known elapsed time, progressEnd still renders its `(took …)` part.
    if (body == null && elapsedMs == null) return ""

    // Progress events share one rendering; every other event falls through to its own.
    formatProgressEvent(event, body, elapsedMs, updateCount)?.let { return it }

    return when (event) {
      "stopped" -> join(
        body?.let { str(it, "reason") },
        body?.let { str(it, "threadId") }?.let { "thread $it" },
        body?.let { str(it, "text") } ?: body?.let { str(it, "description") },
      )
      "continued" -> join(
        body?.let { str(it, "threadId") }?.let { "thread $it" },
        body?.let { bool(it, "allThreadsContinued") }?.let { "allThreadsContinued=$it" },
      )
      "exited" -> body?.let { str(it, "exitCode") }?.let { "exitCode=$it" }.orEmpty()
      "output" -> join(
        body?.let { str(it, "category") },
        body?.let { str(it, "output") }?.trim()?.take(OUTPUT_PREVIEW)?.let { "\"$it\"" },
        separator = " ",
      )
      "module" -> join(
        body?.let { str(it, "reason") },
        body?.getAsJsonObject("module")?.let { str(it, "name") },
      )
      "thread" -> join(
        body?.let { str(it, "reason") }?.let { "reason=$it" },
        body?.let { str(it, "threadId") }?.let { "thread $it" },
      )
      "breakpoint" -> {
        val bp = body?.getAsJsonObject("breakpoint")
        join(
          body?.let { str(it, "reason") },
          bp?.let { str(it, "id") }?.let { "id=$it" },
          bp?.let { bool(it, "verified") }?.let { "verified=$it" },
        )
      }
      // `loadedSource` renders as `<reason>, <name>`; unlisted events fall back to
      // the compact key=value form of their leading primitive body fields.
      "loadedSource" -> join(
        body?.let { str(it, "reason") },
        body?.getAsJsonObject("source")?.let { str(it, "name") },
      )
      "process" -> join(
        body?.let { str(it, "name") }?.let { "name=\"$it\"" },
        body?.let { str(it, "systemProcessId") }?.let { "pid=$it" },
      )
      else -> if (body != null && body.size() > 0) primitiveFields(body, FALLBACK_BODY_FIELDS) else ""
    }
  }

  /**
   * Renders the DAP progress lifecycle (`progressStart` / `progressUpdate` / `progressEnd`)
   * uniformly: a leading `[id=<progressId>]` correlator followed by the event's title or
   * quoted message and optional percentage. Returns null for any non-progress event so the
   * caller falls through to its own per-event rendering. The `(took Xs)` elapsed segment
   * rides on `progressEnd` only, and the `[N updates]` count on `progressUpdate` only.
   */
  private fun formatProgressEvent(
    event: String,
    body: JsonObject?,
    elapsedMs: Long?,
    updateCount: Int,
  ): String? {
    // str renders a numeric percentage as its text, so 50 becomes `50%` and 12.5 becomes `12.5%`.
    val percentage = body?.let { str(it, "percentage") }?.let { "$it%" }
    val message = body?.let { str(it, "message") }?.let { "\"$it\"" }
    val detail = when (event) {
      "progressStart" -> join(body?.let { str(it, "title") }?.let { "\"$it\"" }, percentage, separator = " ")
      "progressUpdate" -> join(
        message,
        percentage,
        updateCount.takeIf { it > 1 }?.let { "[$it updates]" },
        separator = " ",
      )
      "progressEnd" -> join(message, elapsedMs?.let { "(took ${formatDuration(it)})" }, separator = " ")
      else -> return null
    }
    val correlator = body?.let { str(it, "progressId") }?.let { "[id=$it]" }
    // Example: `[id=7] "Indexing" 40% [3 updates]`. Without a progressId only the detail is shown,
    // and with nothing at all the line is the bare event name.
    return join(correlator, detail.takeIf { it.isNotBlank() }, separator = " ")
  }

  /** First [limit] primitive object keys as `key=value`, comma-separated (non-primitives skipped). */
  private fun primitiveFields(obj: JsonObject, limit: Int): String =
    obj.keySet().take(limit).mapNotNull { key ->
      val element = obj.get(key)
      // The limit applies before non-primitives are skipped, so fewer than `limit` fields may
      // appear. JSON nulls are not primitives, so they are skipped as well.
      if (element.isJsonPrimitive) "$key=${element.asString}" else null
    }.joinToString(", ")

  /** [separator]-join the non-null parts (default `, `). */
  private fun join(vararg parts: String?, separator: String = ", "): String = parts.filterNotNull().joinToString(separator)

  /** Basename of [path] (handles both `/` and `\` separators). */
  private fun fileName(path: String): String =
    path.substringAfterLast(if (path.contains('/')) '/' else '\\')

  /** The string value of [key] in [obj], or null if absent or non-primitive. */
  private fun str(obj: JsonObject, key: String): String? {
    val element = obj.get(key) ?: return null
    // Numbers and booleans come back in text form, e.g. 3 as "3".
    return if (element.isJsonPrimitive) element.asString else null
  }

  /** The boolean value of [key] in [obj], or null if absent or non-boolean. */
  private fun bool(obj: JsonObject, key: String): Boolean? {
    val element = obj.get(key) ?: return null
    // A string "true" is not a boolean here and yields null.
    return if (element.isJsonPrimitive && element.asJsonPrimitive.isBoolean) element.asBoolean else null
  }

  /** The element as a [JsonObject], or null if it is null or not an object. */
  internal fun JsonElement?.asObjectOrNull(): JsonObject? =
    if (this != null && this.isJsonObject) this.asJsonObject else null
}
