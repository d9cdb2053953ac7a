/*
 * Implements PayloadController with an empty body, adding no members.
 */
package com.android.tools.asfp.external.gemini.agent.tools

import com.google.studiobot.ui.api.PayloadController

class SoongTaskController : PayloadController
