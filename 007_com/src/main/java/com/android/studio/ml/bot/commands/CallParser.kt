/*
 * Turns a one-line tool call such as `name(a="x", 2, ["p", "q"])` into a tool from the tools
 * provider plus an ordered argument map, and can then run it. A hand-written tokenizer advances
 * the shared offset field. peek saves and restores that offset, and expect consumes one token and
 * fails on a mismatch. parse resets the offset to zero and reads the tool name. Only when more
 * input follows does it read the parenthesised arguments, using the constructor parameters of the
 * tool's argument class to name positional values and pick numeric types. execute parses, builds
 * the context, creates the argument object by reflection and passes the handler to handle, which
 * blocks until it finishes.
 */
package com.android.studio.ml.bot.commands

import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ReflectionUtil
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.argKlass
import com.intellij.openapi.project.Project
import kotlin.reflect.KParameter
import kotlin.reflect.full.primaryConstructor
import kotlinx.coroutines.runBlocking

/**
 * A parser for a string such as `tool(arg1="value1", arg2="value2")`.
 * There is <b>not</b> a full formal grammar here. This is a best effort parser.
 */
open class CallParser constructor(
  private val string: String,
) {
  /**
   * Index of the next unread character. Every tokenizer call moves it, so parse must reset it
   * before the parser is reused.
   */
  private var offset: Int = 0

  /**
   * Always throws. The message holds the whole input and either the given offset or the current
   * one, so callers can point at the start of a token they have already consumed.
   */
  private fun error(message: String, offset: Int? = null): Nothing {
    throw IllegalStateException("Couldn't parse $string; around offset ${offset ?: this.offset}: $message")
  }

  private enum class TokenType {
    EOF,
    IDENTIFIER,
    NUMBER,
    STRING_LITERAL,
    LPAREN,
    RPAREN,
    LBRACKET,
    RBRACKET,
    ASSIGN,
    COMMA,
  }

  /**
   * Reads one token and leaves offset just past it. Strings accept either quote kind and drop the
   * quotes. Backslash-n becomes a newline, and any other escaped character is kept as it is. An
   * unterminated string runs to the end of input without an error. A number is any run of digits
   * and dots, so `1.2.3` is one NUMBER token that fails later, on conversion.
   */
  private fun nextToken(): Pair<TokenType, String> {
    // Skip whitespace
    while (offset < string.length && string[offset].isWhitespace()) {
      offset++
    }
    if (offset == string.length) {
      return Pair(TokenType.EOF, "")
    }

    val c = string[offset++]
    if (c == '\'' || c == '"') {
      val quote = c
      var end = offset
      val builder = StringBuilder()
      while (end < string.length) {
        val e = string[end]
        if (e == '\\') {
          end++
          if (end < string.length) {
            val next = string[end]
            val append = if (next == 'n') '\n' else next
            builder.append(append)
          }
        } else if (e == quote) {
          end++ // consume closing quote
          break
        } else {
          builder.append(e)
        }
        end++
      }
      offset = end
      return Pair(TokenType.STRING_LITERAL, builder.toString())
    } else if (c == '=') {
      return Pair(TokenType.ASSIGN, "")
    } else if (c == '(') {
      return Pair(TokenType.LPAREN, "")
    } else if (c == ')') {
      return Pair(TokenType.RPAREN, "")
    } else if (c == '[') {
      return Pair(TokenType.LBRACKET, "")
    } else if (c == ']') {
      return Pair(TokenType.RBRACKET, "")
    } else if (c == ',') {
      return Pair(TokenType.COMMA, "")
    } else if (Character.isJavaIdentifierStart(c)) {
      val start = offset
      var end = offset
      while (end < string.length && Character.isJavaIdentifierPart(string[end])) {
        end++
      }
      // start is already one past the first character, so start - 1 includes it. For `abc=` read
      // from 0, start is 1, end stops at 3 and the identifier is `abc`.
      val identifier = string.substring(start - 1, end)
      offset = end
      return Pair(TokenType.IDENTIFIER, identifier)
    } else if (Character.isDigit(c)) {
      val start = offset
      var end = offset
      while (end < string.length && (Character.isDigit(string[end]) || string[end] == '.')) {
        end++
      }
      val numberString = string.substring(start - 1, end)
      offset = end
      return Pair(TokenType.NUMBER, numberString)
    } else {
      error("Unexpected token $c", offset - 1)
    }
  }

  /**
   * Looks ahead without consuming. The offset is restored even though nextToken also skips
   * whitespace.
   */
  private fun peek(): Pair<TokenType, String> {
    val start = offset
    val result = nextToken()
    offset = start
    return result
  }

  private fun expect(tokenType: TokenType) {
    // Captured before reading, so the error points at where the unexpected token begins rather
    // than after it.
    val offset = this.offset
    val actual = nextToken().first
    if (tokenType != actual) {
      error("Expected $tokenType, was $actual", offset)
    }
  }

  /**
   * A subclass can override this to supply other tools. Returns the first tool whose name matches
   * exactly, or null.
   */
  open fun findTool(toolName: String): Tool<*>? {
    return ToolsProvider.tools
      .filter { tool -> tool.name == toolName }
      .firstOrNull()
  }

  /**
   * Parses the string and returns the discovered tool and the set of parameters.
   */
  fun parse(): Pair<Tool<*>, Map<String, Any>> {
    offset = 0
    val firstToken = nextToken()
    if (firstToken.first != TokenType.IDENTIFIER) {
      error("Expected tool name, was ${firstToken.second}")
    }
    val toolName = firstToken.second
    val tool = findTool(toolName) ?: error("Couldn't find a tool named `${toolName}` - check /tools")

    // A bare name such as `tool` gives no arguments. Anything else must start with a parenthesis,
    // which parseArguments enforces.
    val arguments = if (peek().first != TokenType.EOF) {
      // Without a primary constructor, every positional argument gets a generated `argN` key and
      // numbers are converted without a target type.
      val params = tool.argKlass.primaryConstructor?.parameters ?: emptyList()
      parseArguments(params)
    } else {
      emptyMap()
    }
    return Pair(tool, arguments)
  }

  fun execute(project: Project): Response {
    val (tool, args) = parse()
    val invocationContext = InvocationContext(project = project)
    val context = ToolContext.create(project, invocationContext)
    @Suppress("UNCHECKED_CAST")
    val handler = createHandler(tool as Tool<Any>, context, args)
    return handle(handler)
  }

  /**
   * Blocks the calling thread until the suspending handler returns. A subclass can override this.
   */
  open fun handle(handler: ToolHandler): Response {
    return runBlocking {
      handler.handle()
    }
  }

  private fun <Args : Any> createHandler(tool: Tool<Args>, context: ToolContext, argMap: Map<String, Any>): ToolHandler {
    val args = ReflectionUtil.instantiateArgs(tool.argKlass, argMap)
    return tool.createHandler(context, args)
  }

  /**
   * Reads `( ... )` into a map in source order. A value is either named (`name=value`, where the
   * parameter is looked up by name) or positional. A positional value takes the parameter at the
   * current index or, past the end of the list, a key like `arg2`. Commas between values are
   * optional, and a trailing comma is accepted.
   */
  internal fun parseArguments(parameters: List<KParameter> = emptyList()): Map<String, Any> {
    expect(TokenType.LPAREN)
    val result = LinkedHashMap<String, Any>()
    var index = 0
    while (true) {
      val firstToken = nextToken()
      if (firstToken.first == TokenType.RPAREN) {
        break
      }

      var param = parameters.getOrNull(index)

      // Named parameter?
      var argName = if (firstToken.first == TokenType.IDENTIFIER) {
        val name = firstToken.second
        // A name that matches no parameter still becomes the key. param becomes null, though, so a
        // number falls back to untyped conversion.
        param = parameters.firstOrNull { it.name == name }
        name
      } else {
        param?.name
      }
      if (argName == null) {
        argName = "arg${index}"
      }

      val argTokenType = if (firstToken.first == TokenType.IDENTIFIER) {
        expect(TokenType.ASSIGN)
        // Value for this parameter
        nextToken()
      } else {
        firstToken
      }

      val argValue: Any = when (argTokenType.first) {
        TokenType.STRING_LITERAL -> {
          argTokenType.second
        }
        TokenType.NUMBER -> {
          val numberString = argTokenType.second
          if (param != null) {
            // Matches on the type's printed name. A nullable type prints with a trailing question
            // mark, so it falls to the Int branch, as does any non-numeric type.
            when (param.type.toString()) {
              "kotlin.Int" -> numberString.toInt()
              "kotlin.Long" -> numberString.toLong()
              "kotlin.Float" -> numberString.toFloat()
              "kotlin.Double" -> numberString.toDouble()
              else -> numberString.toInt()
            }
          } else {
            // Without a known parameter, `3` becomes a Long and `3.5` a Double.
            if (numberString.contains(".")) numberString.toDouble()
            else numberString.toLong()
          }
        }
        TokenType.LBRACKET -> {
          parseStringList()
        }
        else -> {
          error("Unexpected argument ${argTokenType.second}")
        }
      }

      // A repeated name overwrites the earlier value but keeps its first position in the map.
      result[argName] = argValue
      // Counts every argument, named or not. A named argument therefore shifts the slot that the
      // next positional value maps to.
      index++

      if (peek().first == TokenType.COMMA) {
        // Consume it
        expect(TokenType.COMMA)
      }
    }

    return result
  }

  /**
   * Called after the opening bracket has been consumed. Only string literals are accepted, so `[]`
   * and `["a", "b"]` work while a number in the list throws. A comma just before the closing
   * bracket is accepted because the next loop pass reads RBRACKET.
   */
  private fun parseStringList(): List<String> {
    val result = ArrayList<String>()
    while (true) {
      val token = nextToken()
      when (token.first) {
        TokenType.RBRACKET -> break
        TokenType.STRING_LITERAL -> result.add(token.second)
        else -> error("Unexpected token type ${token.first} in [] list")
      }

      // Consume comma, or end of ]
      val next = nextToken()
      if (next.first == TokenType.RBRACKET) {
        break
      } else if (next.first != TokenType.COMMA) {
        error("Expected comma after argument")
      }
    }

    return result
  }
}
