// Stand-in for the IntelliJ Platform's com.intellij.lang.ParserDefinition: how a language's files are parsed into PSI
// (this host parses no language; the type is named by callers that ask whether a language has one).
package com.intellij.lang

interface ParserDefinition
