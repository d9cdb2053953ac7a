package com.google.aiplugin.agents.permissions

/**
 * A parser utility for shell commands that respects shell syntax and quoting rules.
 *
 * This class provides methods for:
 * 1. Splitting complex shell strings into individual commands.
 * 2. Tokenizing individual commands while respecting escapes and quotes.
 * 3. Unwrapping subshells and blocks.
 */
object ShellCommandParser {

    /**
     * Splits a shell command string into a list of top-level command strings.
     * Unwraps subshells and blocks if present.
     *
     * @param command The full shell command string.
     * @param shellDialect The dialect of the shell.
     * @return A list of top-level command strings.
     */
    fun parse(command: String, shellDialect: ShellDialect): List<String> {
        // Splitting comes before unwrapping: "(a && b); c" first yields "(a && b)" and "c", and
        // the recursion then splits the block into "a" and "b".
        val topLevelCommands = parseDelimited(command, shellDialect)
        val result = mutableListOf<String>()

        for (cmd in topLevelCommands) {
            val unwrappedBlock = getUnwrappedCommand(cmd, shellDialect)
            if (unwrappedBlock != null) {
                // Recursion ends because each unwrap drops the outer pair, so the string always
                // gets shorter; "((a))" unwraps twice.
                result.addAll(parse(unwrappedBlock, shellDialect))
            } else {
                result.add(cmd)
            }
        }

        return result
    }

    /**
     * Splits a shell command string into top-level command strings based on common delimiters
     * (&&, ||, ;, &, |, \n), respecting quotes and blocks/subshells.
     *
     * @param command The full shell command string.
     * @param shellDialect The dialect of the shell.
     * @return A list of top-level command strings.
     */
    private fun parseDelimited(command: String, shellDialect: ShellDialect): List<String> {
        val commands = mutableListOf<String>()
        val currentCommandStr = StringBuilder()
        val state = ShellState(shellDialect)

        var i = 0
        while (i < command.length) {
            val c = command[i]
            // Top-level state is read before this character is consumed, so delimiters inside
            // quotes, backticks, parentheses or sh braces stay part of the current command.
            val isAtTopLevel = state.isAtTopLevel()

            if (isAtTopLevel) {
                when (c) {
                    '\n' -> {
                        addCommand(commands, currentCommandStr)
                        i++
                        continue
                    }
                    '&' -> {
                        // Redirection detection to avoid treating 1>&2 or >& as delimiter
                        val isRedirection = (i > 0 && (command[i-1] == '>' || command[i-1] == '<')) ||
                                            (i + 1 < command.length && command[i+1] == '>')
                        // A redirection '&' falls through to the append below, so "cmd 2>&1" and
                        // "cmd &>log" stay one command.
                        if (!isRedirection) {
                            addCommand(commands, currentCommandStr)
                            if (i + 1 < command.length && command[i+1] == c) {
                                i++ // Skip double &&
                            }
                            i++
                            continue
                        }
                    }
                    '|' -> {
                        // A single '|' pipe splits as well as '||', so "a | b" yields "a" and "b".
                        addCommand(commands, currentCommandStr)
                        if (i + 1 < command.length && command[i+1] == c) {
                            i++ // Skip double ||
                        }
                        i++
                        continue
                    }
                    ';' -> {
                        // In CMD ';' is not a separator; it falls through and stays in the command
                        // text.
                        if (shellDialect != ShellDialect.CMD) {
                            addCommand(commands, currentCommandStr)
                            i++
                            continue
                        }
                    }
                }
            }

            // Advance state and append to current command
            val consumed = state.advance(command, i)
            // An escape sequence can span several characters. It is copied raw, not unescaped, so
            // an escaped delimiter never splits and the command keeps its original quoting.
            for (j in 0 until consumed) {
                currentCommandStr.append(command[i + j])
            }
            i += consumed
        }
        // Flushes the last command. An unterminated quote or unclosed block keeps everything after
        // it in this final piece.
        addCommand(commands, currentCommandStr)
        return commands
    }

    private fun addCommand(commands: MutableList<String>, currentCommandStr: StringBuilder) {
        // Trimming and dropping empty pieces means ";;", a leading "&&" or a trailing newline adds
        // no empty command.
        val cmd = currentCommandStr.toString().trim()
        if (cmd.isNotEmpty()) {
            commands.add(cmd)
        }
        currentCommandStr.setLength(0)
    }

    /**
     * Extracts the command inside a command block or subshell.
     *
     * @param command The shell command string.
     * @param shellDialect The dialect of the shell.
     * @return The extracted command, or null if not a wrapped command.
     */
    fun getUnwrappedCommand(command: String, shellDialect: ShellDialect): String? {
        val trimmed = command.trim()
        if (trimmed.isEmpty()) return null

        val beginChar = trimmed.first()
        val endChar = when (beginChar) {
            '(' -> ')'
            '{' -> {
                // Braces never form a block in cmd; in sh the opening brace must be followed by whitespace.
                if (shellDialect == ShellDialect.CMD) return null
                // In sh "{a,b}" is brace expansion rather than a block, so it is not unwrapped.
                if (shellDialect == ShellDialect.SH && trimmed.length > 1 && !trimmed[1].isWhitespace()) {
                    return null
                }
                '}'
            }
            else -> return null
        }

        if (trimmed.last() != endChar) return null

        val state = ShellState(shellDialect)
        var i = 0
        while (i < trimmed.length) {
            val c = trimmed[i]
            // Captured before advancing so that a closing quote is not taken as an unquoted
            // character. The consumed == 1 check below also rules out an escaped ')' or '}'.
            val wasInQuotes = state.isInQuotes()

            // Using ShellState to track depth and quotes
            val consumed = state.advance(trimmed, i)

            // If we matched our target block at the toplevel
            if (!wasInQuotes && consumed == 1) {
                // Depth is read after advance, so 0 means this closer balanced the opener at index
                // 0. Brace depth only moves in SH.
                val isMatch = when (beginChar) {
                    '(' -> c == ')' && state.parenDepth == 0
                    '{' -> c == '}' && state.braceDepth == 0
                    else -> false
                }
                if (isMatch) {
                    // If this is the last matching character, return the content.
                    // Otherwise, we've closed a block before the end of the command string,
                    // so it's not a wrapped command (e.g. (cmd1) | (cmd2))
                    if (i == trimmed.length - 1) {
                        return trimmed.substring(1, trimmed.length - 1).trim()
                    } else {
                        // For example, in "(a) | (b)" the ')' at index 2 balances the first '('
                        // before the end of the string.
                        return null
                    }
                }
            }
            i += consumed
        }

        // Reached when the opener is never balanced, e.g. "(a ')", where the last ')' sits inside
        // an open quote.
        return null
    }

    /**
     * Parses the full command name from the beginning of a command string.
     *
     * Splits at standard terminators but respects quotes and escapes.
     *
     * @param command The shell command.
     * @param shellDialect The dialect of the shell.
     * @return The parsed unquoted full command name.
     */
    fun parseCommandName(command: String, shellDialect: ShellDialect): String {
        return parseCommandNameWithIndex(command, shellDialect).first
    }

    /**
     * Parses the full command name and its end index from the beginning of a command string.
     *
     * @param command The shell command.
     * @param shellDialect The dialect of the shell.
     * @return A pair of (unquoted full command name, index where it ends).
     */
    fun parseCommandNameWithIndex(command: String, shellDialect: ShellDialect): Pair<String, Int> {
        // With SH, "FOO=bar make" gives ("FOO=", 4): the '=' is kept and the index points just
        // past it. Otherwise the index is where reading stopped, at whitespace, a terminator or
        // the end.
        val (token, nextI, _) = readToken(command, 0, shellDialect, stopAtEquals = shellDialect == ShellDialect.SH)
        return token to nextI
    }

    /**
     * Splits a shell command string into a list of tokens, respecting shell escaping and quoting rules.
     *
     * @param command The command string to split.
     * @param shellDialect The dialect of the shell.
     * @return A list of unescaped tokens.
     */
    fun tokenize(command: String, shellDialect: ShellDialect): List<String> {
        val tokens = mutableListOf<String>()
        var i = 0
        val terminators = shellDialect.tokenTerminators()

        while (i < command.length) {
            // Skip whitespace
            while (i < command.length && command[i].isWhitespace()) {
                i++
            }
            if (i >= command.length) break

            // readToken returns without consuming only when it starts on a top-level terminator.
            // The terminator skip below then advances past it, so this loop always makes progress.
            val (token, nextI, hasContent) = readToken(command, i, shellDialect)
            if (hasContent) {
                tokens.add(token)
            }
            i = nextI

            // Skip any terminator at the end of the token
            if (i < command.length && terminators.contains(command[i])) {
                val terminator = command[i]
                i++
                // Consume doubled delimiters like && or ||
                if (i < command.length && command[i] == terminator && "&|>".contains(terminator)) {
                    i++
                }
            }
        }

        return tokens
    }

    /**
     * Reads a single shell token as a continuous token.
     *
     * @param command The command string.
     * @param startIndex The index to start reading from.
     * @param shellDialect The dialect of the shell.
     * @param stopAtEquals If true, stops at the first top-level '=' sign (including it in the token).
     * @return A triple of (unquoted token, next index to read from, whether any actual token content was read).
     */
    private fun readToken(
        command: String,
        startIndex: Int,
        shellDialect: ShellDialect,
        stopAtEquals: Boolean = false
    ): Triple<String, Int, Boolean> {
        var i = startIndex
        val tokenStr = StringBuilder()
        // State is fresh per token, so quoting never carries over between tokens. Whitespace
        // inside "$(a b)" or 'a b' does not end the token.
        val state = ShellState(shellDialect)
        val terminators = shellDialect.tokenTerminators()
        var hasContent = false

        while (i < command.length) {
            val c = command[i]
            val isAtTopLevel = state.isAtTopLevel()

            if (isAtTopLevel) {
                if (c.isWhitespace()) {
                    break
                }
                if (stopAtEquals && c == '=') {
                    tokenStr.append(c)
                    i++
                    hasContent = true
                    break
                }
                // Check for terminator
                if (terminators.contains(c)) {
                    break
                }
            }

            val wasInQuotes = state.isInQuotes()
            val (uc, consumed) = state.nextUnescaped(command, i)

            // Opening and closing quotes return null but still mark content, which is how ''
            // yields one empty token rather than none.
            if (uc != null || wasInQuotes || state.isInQuotes()) {
                hasContent = true
            }

            if (uc != null) {
                tokenStr.append(uc)
            }
            i += consumed
        }

        return Triple(tokenStr.toString(), i, hasContent)
    }

    /**
     * Checks if a string contains the dialect's special shell characters outside of quotes,
     * or inside double quotes where the dialect treats them as special.
     *
     * @param s The string to check.
     * @param shellDialect The dialect of the shell.
     * @return True if it contains special characters.
     */
    fun containsSpecialShellCharacters(s: String, shellDialect: ShellDialect): Boolean {
        val special = shellDialect.specialCharacters()
        val state = ShellState(shellDialect)
        var i = 0

        while (i < s.length) {
            val c = s[i]
            // Checked before advance, so an opening quote or '(' is itself tested at top level.
            // Text inside single quotes, backticks or nested blocks is never tested.
            if (state.isAtTopLevel()) {
                if (special.contains(c)) {
                    return true
                }
            } else if (state.inDoubleQuote && shellDialect.isSpecialInsideDoubleQuotes(c)) {
                if (special.contains(c)) {
                    return true
                }
            }
            i += state.advance(s, i)
        }

        return false
    }

    /**
     * Skips standard environment variable assignments (e.g., VAR=value) at the start of a command.
     *
     * This is only applicable for Bash/sh dialects.
     *
     * @param tokens The list of tokens representing the command.
     * @param shellDialect The dialect of the shell.
     * @return The index of the command name after skipping assignments.
     */
    fun skipAssignments(tokens: List<String>, shellDialect: ShellDialect): Int {
        if (shellDialect != ShellDialect.SH) return 0

        var i = 0
        // Returns tokens.size when every token holds '='. Only leading tokens are skipped, so
        // "make X=1" returns 0.
        while (i < tokens.size) {
            val token = tokens[i]

            // Every leading token containing '=' is treated as an assignment
            if (!token.contains("=")) break
            i++
        }
        return i
    }

    /**
     * Checks if a command contains assignments of sensitive environment variables.
     *
     * For Bash/sh dialects, it recognizes assignment placements like `VAR=val`, `export VAR=val`,
     * `env VAR=val`, and `env -u VAR`.
     * For PowerShell, it recognizes `$env:VAR = "val"` assignments.
     *
     * @param tokens The list of tokens representing the command.
     * @param shellDialect The dialect of the shell.
     * @return True if a sensitive environment variable assignment is detected.
     */
    fun isSensitiveEnvVarAssignment(tokens: List<String>, shellDialect: ShellDialect): Boolean {
        val commandIdx = skipAssignments(tokens, shellDialect)

        val exportCommands = shellDialect.exportCommands()
        val envCommands = shellDialect.envCommands()

        // Standard sh-style assignments / exports before the command name
        for (i in 0 until commandIdx) {
            val token = tokens[i]
            if (exportCommands.contains(token)) {
                continue
            }
            val varName = token.substringBefore('=')
            if (ShellUtils.isSensitiveEnvVar(varName, shellDialect)) {
                return true
            }
        }

        // If there's a command, check for exports, env commands, or PowerShell assignments
        if (commandIdx < tokens.size) {
            var j = commandIdx
            // The command name is compared in lower case.
            val cmd = tokens[j].lowercase()
            val isEnv = envCommands.contains(cmd)
            val isExportLike = exportCommands.contains(cmd)

            if (isEnv || isExportLike) {
                j++
                while (j < tokens.size) {
                    val token = tokens[j]

                    // Handle env (which takes flags/options before assignments)
                    if (isEnv && token.startsWith("-")) {
                        // "-u" takes the next token as a bare variable name. Other flags are
                        // assumed to take no argument, so "env -i A=1" still checks A.
                        if (token == "-u") {
                            j++
                            if (j < tokens.size && ShellUtils.isSensitiveEnvVar(tokens[j], shellDialect)) {
                                return true
                            }
                        } else if (token == "-S") {
                            // The argument of -S is split into words and checked like the env line
                            j++
                            if (j < tokens.size &&
                                isSensitiveEnvVarAssignment(listOf(tokens[commandIdx]) + tokenize(tokens[j], shellDialect), shellDialect)
                            ) {
                                return true
                            }
                        }
                        // Other flags are ignored
                        j++
                        continue
                    }

                    if (token.contains("=")) {
                        val varName = token.substringBefore('=')
                        if (ShellUtils.isSensitiveEnvVar(varName, shellDialect)) {
                            return true
                        }
                        // For env, a word without '=' is the command it runs and ends the scan.
                        // For export, every remaining word is a name.
                        j++
                    } else if (isExportLike) {
                        // For export VAR (without =)
                        if (ShellUtils.isSensitiveEnvVar(token, shellDialect)) {
                            return true
                        }
                        j++
                    } else {
                        // End of variable assignments for 'env'
                        break
                    }
                }
            }

            // PowerShell: check for $env:VAR = ...
            if (shellDialect == ShellDialect.POWER_SHELL) {
                // For PowerShell commandIdx is always 0, so every token is scanned. Tokenizing
                // splits "$env:VAR = 'x'" at whitespace; with no '=' in the token, substringBefore
                // returns it whole, prefix included. The prefix test ignores case, but the
                // original token is passed on.
                for (k in commandIdx until tokens.size) {
                    val token = tokens[k]
                    val lower = token.lowercase()
                    if (lower.startsWith("\$env:")) {
                        val varName = token.substringBefore('=')
                        if (ShellUtils.isSensitiveEnvVar(varName, shellDialect)) {
                            return true
                        }
                    }
                }
            }
        } else if (tokens.isNotEmpty() && shellDialect == ShellDialect.POWER_SHELL) {
            // PowerShell assignments without a command (e.g., $env:VAR = "val")
            for (token in tokens) {
                val lower = token.lowercase()
                if (lower.startsWith("\$env:")) {
                    val varName = token.substringBefore('=')
                    if (ShellUtils.isSensitiveEnvVar(varName, shellDialect)) {
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Convenience overload that parses [command] into tokens using [shellDialect] before calling
     * [isSensitiveEnvVarAssignment].
     */
    fun isSensitiveEnvVarAssignment(command: String, shellDialect: ShellDialect): Boolean =
        isSensitiveEnvVarAssignment(tokenize(command, shellDialect), shellDialect)

    /**
     * A state machine to track shell quoting and nesting depth.
     *
     * @property shellDialect The dialect of the shell.
     */
    private class ShellState(val shellDialect: ShellDialect) {
        var inSingleQuote = false
        var inDoubleQuote = false
        var inBackTick = false
        var parenDepth = 0
        var braceDepth = 0

        fun isAtTopLevel(): Boolean =
            !inSingleQuote && !inDoubleQuote && !inBackTick && parenDepth == 0 && braceDepth == 0

        fun isInQuotes(): Boolean = inSingleQuote || inDoubleQuote || inBackTick

        /**
         * Advances the state machine by one character or one escaped sequence.
         *
         * @return The number of characters consumed.
         */
        fun advance(command: String, i: Int): Int {
            val (_, consumed) = nextUnescaped(command, i)
            return consumed
        }

        /**
         * Reads the next unescaped sequence and updates the state.
         *
         * @return A pair of (unescaped character if any, number of characters consumed).
         */
        fun nextUnescaped(command: String, i: Int): Pair<Char?, Int> {
            // The caller must pass i < command.length.
            val c = command[i]

            // Single quotes allow no escapes: everything up to the next quote is literal, and the
            // closing quote yields null so it is dropped from tokens.
            if (inSingleQuote) {
                if (c == '\'') {
                    inSingleQuote = false
                    return null to 1
                }
                return c to 1
            }

            if (inDoubleQuote) {
                val (uc, consumed) = shellDialect.unescapeInDoubleQuotes(command, i)
                // Only an unescaped quote closes the string, because an escaped quote consumes
                // more than one character.
                if (consumed == 1 && uc == '"') {
                    inDoubleQuote = false
                    return null to 1
                }
                return uc to consumed
            }

            if (inBackTick && shellDialect == ShellDialect.SH) {
                // Inside backticks an escape yields the next character and consumes 2, so an
                // escaped backtick does not end the substitution.
                if (shellDialect.isEscape(c) && i + 1 < command.length) {
                    return command[i + 1] to 2
                }
                if (c == '`') {
                    inBackTick = false
                    return null to 1
                }
                return c to 1
            }

            // Escapes are resolved before the quote and depth checks, so an escaped quote, paren
            // or brace changes no state.
            val (uc, consumed) = shellDialect.unescape(command, i)
            if (consumed > 1) {
                // Escape sequence recognized by the dialect
                return uc to consumed
            }

            when (c) {
                '"' -> {
                    inDoubleQuote = true
                    return null to 1
                }
                '\'' -> if (shellDialect.supportsSingleQuotes()) {
                    // Without single-quote support, '\'' falls through to the end and is returned
                    // as a literal.
                    inSingleQuote = true
                    return null to 1
                }
                '(' -> parenDepth++
                ')' -> {
                    // A stray ')' is clamped at zero. A negative depth would keep isAtTopLevel
                    // false for the rest of the string.
                    if (parenDepth > 0) parenDepth--
                }
                '{' -> if (shellDialect == ShellDialect.SH && isBlockOpenPosition(command, i)) {
                    braceDepth++
                }
                '}' -> if (shellDialect == ShellDialect.SH && braceDepth > 0) {
                    braceDepth--
                }
                '`' -> if (shellDialect == ShellDialect.SH) {
                    inBackTick = true
                    return null to 1
                }
            }

            // Parentheses and braces are returned as text, so they stay in tokens and commands
            // while only changing depth.
            return c to 1
        }

        /** A '{' opens a block only where a command may start: at the beginning or after a delimiter. */
        private fun isBlockOpenPosition(command: String, i: Int): Boolean {
            var k = i - 1
            while (k >= 0 && (command[k] == ' ' || command[k] == '\t')) k--
            return k < 0 || command[k] in ";&|({\n"
        }
    }
}
