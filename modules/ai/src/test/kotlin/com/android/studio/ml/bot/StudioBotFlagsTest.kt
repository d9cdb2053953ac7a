/*
 * Checks that StudioBotFlags gives its default answers when no implementation is registered, and
 * that each access path reaches them: the instance property, getInstance(), the Companion forms
 * and current. The last assertion shows that getInstance() and Companion.getInstance() return one
 * object.
 */
package com.android.studio.ml.bot

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class StudioBotFlagsTest {
  @Test
  fun `without a registered implementation the flags answer their defaults, through every form callers use`() {
    // The chat and the model providers page are on; agent mode (a later part) is off.
    assertTrue(StudioBotFlags.instance.isLocalModelsEnabled)
    assertTrue(StudioBotFlags.getInstance().isRemoteModelsEnabled())
    assertTrue(StudioBotFlags.Companion.instance.isQueryStateInTimelineEnabled(true))
    assertFalse(StudioBotFlags.current.isAgentModeEnabled)
    // The Dasher support mode is not a boolean; its default is the enum value Never.
    assertEquals(StudioBotFlags.Companion.DasherAccountSupportMode.Never, StudioBotFlags.getInstance().supportGiasDasherAccounts())
    assertSame(StudioBotFlags.getInstance(), StudioBotFlags.Companion.getInstance())
  }
}
