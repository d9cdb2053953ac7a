/*
 * Expands Ninja variable references in a string in one left-to-right pass, copying plain text and
 * handling escapes, line continuations and `${name}`/`$name` references. Each name is looked up
 * first in the caller's local bindings, then through `NinjaScope.resolve`, which can call back
 * into `expandInternal` for nested raw bindings. The per-thread `RESOLVING` set is what
 * `NinjaScope.evaluateRaw` uses to stop such self-references from recursing forever.
 */
package com.android.tools.asfp.ninja

import java.util.HashSet

object NinjaScopes {
    fun expand(raw: String, scope: NinjaScope, localBindings: Map<String, String>): String =
        expandInternal(raw, scope, localBindings)

    // Expands `raw` against `scope` with no local bindings.
    fun expand(raw: String, scope: NinjaScope): String = expandInternal(raw, scope, emptyMap())

    internal fun expandInternal(raw: String, definingScope: NinjaScope, localBindings: Map<String, String>): String {
        // Fast path: no '$' means nothing to substitute.
        if (raw.indexOf('$') < 0) return raw
        val n = raw.length
        val sb = StringBuilder(n * 2)
        var i = 0
        while (i < n) {
            val c = raw[i]
            // A lone '$' as the last character is copied unchanged.
            if (c != '$' || i + 1 >= n) {
                sb.append(c)
                i++
                continue
            }
            val d = raw[i + 1]
            when {
                // The escaped character is emitted literally, so "a$$b$ c" becomes "a$b c".
                d == '$' || d == ':' || d == ' ' -> { sb.append(d); i += 2 }
                d == '\n' -> {
                    // Line continuation: strip $\n plus leading whitespace.
                    i += 2
                    while (i < n && (raw[i] == ' ' || raw[i] == '\t')) i++
                }
                d == '\r' && i + 2 < n && raw[i + 2] == '\n' -> {
                    // CRLF line continuation.
                    i += 3
                    while (i < n && (raw[i] == ' ' || raw[i] == '\t')) i++
                }
                else -> {
                    val name: String
                    if (d == '{') {
                        val endBrace = raw.indexOf('}', i + 2)
                        // An unterminated "${" is kept as literal text, and scanning resumes right
                        // after the brace.
                        if (endBrace < 0) { sb.append('$').append('{'); i += 2; continue }
                        name = raw.substring(i + 2, endBrace)
                        i = endBrace + 1
                    } else {
                        // A '$' followed by a non-identifier character such as '.' keeps both
                        // characters unchanged.
                        if (!isIdentifierChar(d)) {
                            sb.append('$').append(d)
                            i += 2
                            continue
                        }
                        var j = i + 1
                        // The name ends at the first non-identifier character, so "$out.o" reads
                        // "out" and keeps ".o" as text.
                        while (j < n && isIdentifierChar(raw[j])) j++
                        name = raw.substring(i + 1, j)
                        i = j
                    }
                    // Local bindings win over scope bindings, but their rhs is expanded with no
                    // locals, so a local that references another local resolves it through the
                    // scope instead.
                    val local = localBindings[name]
                    if (local != null) {
                        // Expand the local rhs so any $var references inside
                        // it resolve against the defining scope.
                        sb.append(expandInternal(local, definingScope, emptyMap()))
                        continue
                    }
                    // An unbound name contributes an empty string.
                    sb.append(definingScope.resolve(name))
                }
            }
        }
        return sb.toString()
    }

    private fun isIdentifierChar(c: Char): Boolean =
        (c in 'a'..'z') || (c in 'A'..'Z') || (c in '0'..'9') || c == '_' || c == '-'
}

// Per-thread set of (scope, name) bindings currently being expanded.
@JvmField
internal val RESOLVING: ThreadLocal<HashSet<ResolvingKey>> = ThreadLocal.withInitial { HashSet<ResolvingKey>() }
