package com.android.studio.ml.aida

/** Tidies a completion the model generated before it is offered: trailing blanks and line ends are dropped. */
object CompletionPostProcessor {
  fun process(completion: String): String = completion.trimEnd()
}
