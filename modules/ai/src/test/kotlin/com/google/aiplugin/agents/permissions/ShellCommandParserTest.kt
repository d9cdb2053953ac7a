/*
 * Calls ShellCommandParser's helpers directly, with no project: splitting a command line into
 * commands, cutting one command into tokens, and spotting variable assignments and shell
 * expansions, each under the sh, cmd or PowerShell rules.
 */
package com.google.aiplugin.agents.permissions

import com.google.aiplugin.agents.permissions.ShellDialect.CMD
import com.google.aiplugin.agents.permissions.ShellDialect.POWER_SHELL
import com.google.aiplugin.agents.permissions.ShellDialect.SH
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ShellCommandParserTest {
  @Test
  fun `commands are split at top-level delimiters and blocks are unwrapped, quotes kept whole`() {
    // The line is split at &&, ; and | outside quotes, and the parentheses of a subshell are
    // dropped, so its inner commands are listed in order.
    assertEquals(listOf("ls -la", "echo 'a && b'", "cat x", "wc -l"), ShellCommandParser.parse("ls -la && echo 'a && b'; (cat x | wc -l)", SH))
    assertEquals(listOf("dir", "type \"a & b\""), ShellCommandParser.parse("dir & type \"a & b\"", CMD))
    // A lone brace stays text rather than opening a block, so the rm after it is still its own
    // command.
    assertEquals(listOf("echo {", "rm x"), ShellCommandParser.parse("echo { ; rm x", SH))
  }

  @Test
  fun `tokens lose their quotes and escapes by the dialect's rules`() {
    // In sh, single quotes keep their content as it is, while a backslash escapes the next
    // character both inside double quotes and outside quotes.
    assertEquals(listOf("echo", "a b", "c\"d", "e f"), ShellCommandParser.tokenize("echo 'a b' \"c\\\"d\" e\\ f", SH))
    // PowerShell keeps a backtick inside single quotes literal; in cmd the caret escapes the
    // ampersand.
    assertEquals(listOf("Write-Host", "a`tb", "x y"), ShellCommandParser.tokenize("Write-Host 'a`tb' \"x y\"", POWER_SHELL))
    assertEquals(listOf("echo", "a&b"), ShellCommandParser.tokenize("echo a^&b", CMD))
  }

  @Test
  fun `setting a variable that steers later programs is told apart from harmless ones`() {
    assertTrue(ShellCommandParser.isSensitiveEnvVarAssignment("PATH=/tmp/evil ls", SH))
    assertTrue(ShellCommandParser.isSensitiveEnvVarAssignment("export LD_PRELOAD=/tmp/x.so", SH))
    assertTrue(ShellCommandParser.isSensitiveEnvVarAssignment("env -i DYLD_INSERT_LIBRARIES=x make", SH))
    assertTrue(ShellCommandParser.isSensitiveEnvVarAssignment("env -S 'LD_PRELOAD=/tmp/x.so make'", SH))
    assertTrue(ShellCommandParser.isSensitiveEnvVarAssignment("\$env:Path = 'C:\\evil'", POWER_SHELL))
    assertFalse(ShellCommandParser.isSensitiveEnvVarAssignment("FOO=1 make test", SH))
    // Double quotes still expand $HOME in sh and single quotes don't, so only the first counts as
    // special.
    assertTrue(ShellCommandParser.containsSpecialShellCharacters("echo \"\$HOME\"", SH))
    assertFalse(ShellCommandParser.containsSpecialShellCharacters("echo '\$HOME'", SH))
  }
}
