// Stand-in for adblib's RootResult: what asking adbd to restart as root answered: whether it restarts, and its status text.
package com.android.adblib

class RootResult(val restarting: Boolean, val status: String)
