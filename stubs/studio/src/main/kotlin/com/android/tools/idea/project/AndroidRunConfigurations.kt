// Stand-in for the IDE's com.android.tools.idea.project.AndroidRunConfigurations: makes an Android project's default
// run configurations (this host makes none).
package com.android.tools.idea.project

class AndroidRunConfigurations
