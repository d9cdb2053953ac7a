package com.android.tools.asfp.run.nativetest

/**
 * The device commands that undo the work of a module's target preparers, and the preparers
 * whose work they cannot undo.
 */
internal data class NativeTestTeardown(
    val commands: List<String>,
    /** Simple names of preparers whose effects are not undone. */
    val unrestored: List<String>,
) {
    companion object {
        /** Preparers that leave nothing to undo. */
        private val NOTHING_TO_UNDO = setOf(
            "PushFilePreparer", "FilePusher", "DynamicConfigPusher", "MediaPreparer", "RootTargetPreparer",
        )

        /**
         * Undo order is the mirror: first to roll back is last to touch the device.
         *
         * @param seLinuxWasEnforcing whether SELinux was enforcing before DisableSELinuxTargetPreparer ran
         */
        fun of(preparers: List<TradefedObject>, seLinuxWasEnforcing: Boolean): NativeTestTeardown {
            val commands = mutableListOf<String>()
            val unrestored = mutableListOf<String>()
            for (preparer in preparers.asReversed()) {
                // Preparers are matched on simple class name, so the package is ignored.
                when (val name = preparer.className.substringAfterLast('.')) {
                    RUN_COMMAND_TARGET_PREPARER -> commands += preparer.values(TEARDOWN_COMMAND)
                    STOP_SERVICES_SETUP -> {
                        // Without a stop-framework option the framework counts as stopped, so a
                        // bare start runs before the per-service starts.
                        if (preparer.flag(STOP_FRAMEWORK, true)) commands += START
                        commands += preparer.values(SERVICE).map { "$START $it" }
                    }
                    // Enforcing is restored only if it was on before, so a permissive device stays
                    // permissive.
                    DISABLE_SELINUX_TARGET_PREPARER -> if (seLinuxWasEnforcing) commands += SETENFORCE_ENFORCING
                    in NOTHING_TO_UNDO -> {}
                    else -> unrestored += name
                }
            }
            // A preparer class listed twice is reported once, but its commands are not
            // deduplicated.
            return NativeTestTeardown(commands, unrestored.distinct())
        }

        private const val RUN_COMMAND_TARGET_PREPARER = "RunCommandTargetPreparer"
        private const val STOP_SERVICES_SETUP = "StopServicesSetup"
        private const val DISABLE_SELINUX_TARGET_PREPARER = "DisableSELinuxTargetPreparer"
        private const val TEARDOWN_COMMAND = "teardown-command"
        private const val STOP_FRAMEWORK = "stop-framework"
        private const val SERVICE = "service"
        private const val START = "start"
        private const val SETENFORCE_ENFORCING = "setenforce 1"
    }
}
