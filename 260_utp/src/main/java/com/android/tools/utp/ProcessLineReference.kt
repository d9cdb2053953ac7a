package com.android.tools.utp

/** This class allows to reference a [TaskOutputProcessor.processLine] method as a function. */
internal class ProcessLineReference(private val processor: TaskOutputProcessor) : Function1<String, Boolean> {
  /**
   * Forwards each line to the same processor and returns its result unchanged.
   */
  override fun invoke(line: String): Boolean {
    return processor.processLine(line)
  }
}
