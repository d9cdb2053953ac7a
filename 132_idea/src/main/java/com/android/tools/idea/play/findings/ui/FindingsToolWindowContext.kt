/*
 * Declares a class with no fields, constructor parameters or members.
 */
package com.android.tools.idea.play.findings.ui

class FindingsToolWindowContext {
}
