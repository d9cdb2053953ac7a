package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.android.tools.adtui.actions.DropDownAction
import icons.SmlIcons

/** Dropdown action group displaying Compose Preview Agents. */
internal class ComposePreviewAgentsDropdownAction :
  DropDownAction(
    null,
    StudioGeminiBundle.message("designer.action.gemini.actions.dropdown"),
    SmlIcons.Logo,
  )
