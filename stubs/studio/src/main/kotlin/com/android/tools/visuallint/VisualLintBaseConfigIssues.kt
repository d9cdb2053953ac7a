// Stand-in for the host's com.android.tools.visuallint.VisualLintBaseConfigIssues: the issues found in a layout's base
// configuration, kept across the analyses of its other configurations. This host analyses one configuration.
package com.android.tools.visuallint

class VisualLintBaseConfigIssues
