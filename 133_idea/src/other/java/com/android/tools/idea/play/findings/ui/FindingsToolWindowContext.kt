/*
 * Declares an empty class with no members in the findings UI package.
 */
package com.android.tools.idea.play.findings.ui

class FindingsToolWindowContext
