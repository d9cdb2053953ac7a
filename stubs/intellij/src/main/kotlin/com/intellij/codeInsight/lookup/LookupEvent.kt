// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.lookup.LookupEvent: a change of a completion list.
package com.intellij.codeInsight.lookup

class LookupEvent(val lookup: Lookup)
