package com.google.gct.wizard

/** One part of a wizard's state, kept by [WizardState] under its class. */
interface WizardStateElement
