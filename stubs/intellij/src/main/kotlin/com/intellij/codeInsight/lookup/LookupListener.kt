// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.lookup.LookupListener: hears a completion list change.
package com.intellij.codeInsight.lookup

interface LookupListener : java.util.EventListener {
  fun currentItemChanged(event: LookupEvent) {}
}
