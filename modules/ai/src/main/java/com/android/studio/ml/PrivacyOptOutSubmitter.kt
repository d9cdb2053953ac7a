package com.android.studio.ml

/** Tells a model provider's service that the user opted out of having their data used. */
interface PrivacyOptOutSubmitter
