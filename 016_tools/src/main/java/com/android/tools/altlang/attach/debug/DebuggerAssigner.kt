/*
 * Picks a debugger id from the registered AndroidDebugger extensions, given whether Java and
 * native debugging are wanted. A fixed set of Java-capable ids is combined with the ids whose
 * extensions report native support, and the result is ordered by a preference list. assignDebugger
 * takes the first id, or "Java" when nothing matches.
 */
package com.android.tools.altlang.attach.debug

import com.android.tools.idea.execution.common.debug.AndroidDebugger
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

object DebuggerAssigner {
    fun assignDebugger(
        project: Project,
        wantJava: Boolean,
        wantNative: Boolean,
    ): String {
        val candidates = debuggerCandidates(project, wantJava, wantNative)
        if (candidates.isEmpty()) {
            Logger.getInstance(DebuggerAssigner::class.java).warn("No debugger type matched. Falling back to 'Java'.")
            return "Java"
        }
        return candidates.first()
    }

    // Return the list of debugger that matches both criteria
    internal fun debuggerCandidates(project: Project, wantJava: Boolean, wantNative: Boolean): List<String> {
        val extensions = AndroidDebugger.EP_NAME.extensions

        // Debugger ids that support Java
        val javaCandidates = setOf("Java", "Auto", "Hybrid")

        // Ids of all registered debuggers that report native support
        val nativeCandidates = extensions
            .filter { it.isNative(project) }
            .map { it.id }
            .toSet()

        // Example: if Native and Hybrid report native support, both flags give {Hybrid}, native
        // alone gives {Native}, Java alone gives {Java, Auto}, and neither flag gives an empty
        // set.
        val candidates = when {
            wantJava && wantNative -> javaCandidates.intersect(nativeCandidates)
            !wantJava && wantNative -> nativeCandidates - javaCandidates
            wantJava && !wantNative -> javaCandidates - nativeCandidates
            else -> emptySet()
        }

        return sortCandidates(candidates)
    }

    internal fun sortCandidates(candidates: Set<String>): List<String> {
        // Prefer Java-first, then Native, lastly "Auto", "Hybrid"
        val preferenceOrder = listOf("Java", "Native", "Auto", "Hybrid")
        // Ids outside the preference list go after the listed ones, in alphabetical order.
        val (prioritized, others) = candidates.partition { it in preferenceOrder }
        val sorted = prioritized.sortedBy { preferenceOrder.indexOf(it) }
        return sorted + others.sorted()
    }
}
