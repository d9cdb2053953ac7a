package com.android.tools.asfp.run.nativebinary

import androidx.compose.runtime.internal.StabilityInferred
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.getValueExpr
import com.android.altlang.soong.psi.ext.list
import com.android.altlang.soong.psi.ext.string
import com.google.common.annotations.VisibleForTesting
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

/**
 * Parses Android init `.rc` scripts for `service` declarations, so we can map a native binary's
 * output name to its `executable` and the *arguments* it is launched with.
 *
 * Only a subset of the init grammar is handled: lines whose first token is
 * `service <name> <executable> [args…]`, continuation lines (trailing `\`) and `#` comments.
 * Other statements (`on property:…`, `setenv`, `class_start`, …) are ignored.
 */
@StabilityInferred(parameters = 1)
internal object InitRcServices {

    /**
     * - [name] is the init service name.
     * - [executable] is the command (`cmd[0]` of the `service` line) — the path init `exec`s.
     * - [args] is the remaining command words (`cmd[1..]`): the argv passed to the service.
     */
    data class Service(
        val name: String,
        val executable: String,
        val args: List<String>,
    )

    private const val SERVICE = "service"
    private const val INIT_RC = "init_rc"

    /**
     * Parses the text of one or more init `.rc` files and returns the `service` declarations found.
     * Blank lines and `#` comments outside quotes are skipped; backslash-continued lines are joined
     * before parsing; other init statements (`on property:…`, `setenv`, `class_start`, …) are
     * ignored.
     */
    fun parse(rcText: String): List<Service> =
        foldLogicalLines(rcText).mapNotNull { line ->
            val words = tokenize(line)
            // A service line without an executable is dropped. Quotes are already stripped here,
            // so a quoted "service" also matches.
            if (words.size >= 3 && words[0] == SERVICE) {
                Service(name = words[1], executable = words[2], args = words.drop(3))
            } else null
        }

    /**
     * Returns the first of [services] whose executable base name equals [binaryName].
     */
    fun serviceFor(services: List<Service>, binaryName: String): Service? =
        services.firstOrNull { it.executable.substringAfterLast('/') == binaryName }

    /**
     * Reads the `.rc` scripts listed in the `init_rc` property of [moduleDef] and returns the init
     * service whose executable matches [binaryName], or null if none is found.
     */
    fun of(moduleDef: BlueprintModuleDef, binaryName: String): Service? {
        // A module whose file has no backing virtual file yields null.
        val dir = moduleDef.containingFile?.virtualFile?.parent ?: return null
        val services =
          moduleDef.map.getValueExpr(INIT_RC)?.list?.exprList
            .orEmpty()
            .mapNotNull { it.string?.unquotedText?.takeIf(String::isNotBlank) }
            .flatMap { rcScript -> dir.findFileByRelativePath(rcScript)?.let { parse(it) }.orEmpty() }
        // Scripts are read in init_rc order, so the first match wins across files.
        return serviceFor(services, binaryName)
    }

    /**
     * Loads [file] and parses its services; a file that cannot be read yields no services.
     */
    @VisibleForTesting
    internal fun parse(file: VirtualFile): List<Service> {
        // A read failure yields no services instead of propagating.
        val text = runCatching { VfsUtilCore.loadText(file) }.getOrNull() ?: return emptyList()
        return parse(text)
    }

    private fun foldLogicalLines(rcText: String): List<String> {
        var lines = ArrayList<String>()
        var sb = StringBuilder()
        for (rawLine in rcText.lineSequence()) {
            // Strip #-comments outside quotes (a "#" inside a quoted string is not a comment).
            val trimmed = stripUnquotedComment(rawLine).trimEnd()
            // Blank lines are skipped only between logical lines. Inside a continuation, an empty
            // line fails the backslash check and ends the pending logical line.
            if (sb.isEmpty() && trimmed.trimStart().isEmpty()) {
                continue
            }
            // The backslash is dropped and a space put in its place, so "service foo /bin/foo \"
            // followed by "--flag" joins to "service foo /bin/foo --flag" rather than fusing
            // "foo--flag".
            if (trimmed.endsWithUnescapedBackslash()) {
                // A trailing unescaped "\" continues the logical line on the next raw line.
                sb.append(trimmed, 0, trimmed.length - 1)
                    .append(' ')
            } else {
                sb.append(trimmed)
                lines.add(sb.toString())
                sb.clear()
            }
        }
        // A file whose last line ends in a backslash still yields that partial logical line.
        if (sb.isNotEmpty()) {
            lines.add(sb.toString())
        }
        return lines
    }

    /**
     * Splits a logical (already-joined) init line into its whitespace-separated words, honoring
     * double quotes: an arg may be a quoted chunk containing spaces. Quotes are delimiters and are
     * stripped from the resulting word. Within quotes only a `\"` or `\\` escape is honored.
     */
    private fun tokenize(line: String): List<String> {
        var next = ArrayList<String>()
        // text of the word being built
        var cur = StringBuilder()
        // active token flag so that bare `""` is retained
        var started = false

        var inQ = false
        var i = 0
        while (i < line.length) {
            var c = line[i]
            // With an unclosed quote, the rest of the line, whitespace included, goes into the
            // last word.
            if (inQ) {
                // only `\"` and `\\` are escapes; any other backslash is literal
                if (c == '\\' && i + 1 < line.length && (line[i + 1] == '"' || line[i + 1] == '\\')) {
                    // Escaped
                    cur.append(line[i + 1])
                    i += 2
                } else if (c == '"') {
                    // quote delimiter in source, and end the quoted chunk, not the token.
                    inQ = false
                    i++
                } else {
                    // literal character, including any whitespace
                    cur.append(c)
                    i++
                }
            } else {
                when {
                    c == '"' -> {
                        inQ = true
                        // Setting started at the opening quote lets a bare "" produce an empty
                        // word. It also makes a"b c"d one word, "ab cd", since closing the quote
                        // does not end the token.
                        started = true
                        i++
                        continue
                    }
                    c.isWhitespace() -> {
                        // whitespace ends the current word
                        if (started) {
                            next.add(cur.toString())
                            cur.clear()
                            started = false
                        }
                        i++
                        continue
                    }
                    else -> {
                        cur.append(c);
                        started = true
                        i++
                        continue
                    }
                }
            }
        }
        // Trailing token.
        if (started) {
            next.add(cur.toString())
        }
        return next
    }

    /**
     * Returns [line] with any `#`-comment removed, ignoring `#` inside quotes.
     */
    private fun stripUnquotedComment(line: String): String {
        var inQ = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            // Skipping the escaped character keeps a \" inside quotes from toggling inQ. If a
            // quote is never closed, the rest of the line counts as quoted and no # is stripped.
            if (c == '\\' && inQ && i + 1 < line.length) {
                // skip the escaped character inside quotes
                i += 2
                continue
            }
            if (c == '"') {
                inQ = inQ.not()
                i++
                continue
            }
            if (!inQ && c == '#') {
                return line.substring(0, i)
            }
            i++
        }
        // No unquoted comment found
        return line
    }


    /**
     * Returns whether this string ends with a line-continuation marker: the run of backslashes at
     * its end has an *odd* length, so an escaped `\\` is not mistaken for a continuation.
     */
    private fun String.endsWithUnescapedBackslash(): Boolean {
        // For example, a line ending in two backslashes gives num = 2 and is not continued, while
        // three give num = 3 and are. An empty string gives num = 0 and false.
        val onceRemoved = this.length - 1
        var num = 0
        for (x in onceRemoved downTo 0) {
            if (this[x] == '\\') {
                num++
                continue
            }
            break
        }
        // An odd run ends in an unescaped backslash; an even run is only escaped backslashes (`\\`)
        return num % 2 == 1
    }
}
