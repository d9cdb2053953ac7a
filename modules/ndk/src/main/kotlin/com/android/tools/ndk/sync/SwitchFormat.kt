package com.android.tools.ndk.sync

import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches

/** compile_commands.json `command` strings are shell command lines. */
val SWITCH_FORMAT: CidrCompilerSwitches.Format = CidrCompilerSwitches.Format.BASH_SHELL
