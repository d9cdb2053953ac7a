/*
 * A private function object whose invocation always throws IllegalStateException.
 */
package com.android.studio.ml.bot.ui.compose.onboarding.gemini

private object GeminiLoginPageUnreachable : () -> Nothing {

    override fun invoke(): Nothing {
        error("Unreachable")
    }
}
