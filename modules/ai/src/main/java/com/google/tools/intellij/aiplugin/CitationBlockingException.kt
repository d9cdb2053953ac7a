package com.google.tools.intellij.aiplugin

/** An answer was withheld because it quotes sources and the administrator blocks cited answers. */
class CitationBlockingException : Exception("The answer cites sources, which the administrator blocks.")
