package com.android.studio.ml.bot.commands

/**
 * What [CommandInterpreter.execute] made of a query: ask the model ([AskModel]), show an answer the chat computed itself
 * ([LocallyExecuted]), or nothing more to do ([NullOutput]). The base form carries a local answer's status and text.
 */
open class InterpreterResult(val status: Status = Status.OK, val stdout: String = "") {
  enum class Status { OK, ERROR }

  class AskModel(val processedQuery: String) : InterpreterResult()

  class LocallyExecuted(val processedQuery: String, status: Status, val response: String) :
    InterpreterResult(status, response)

  object NullOutput : InterpreterResult()
}
