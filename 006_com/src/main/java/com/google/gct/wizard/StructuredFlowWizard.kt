package com.google.gct.wizard

/** A wizard whose pages follow one another; its errors are logged under its name. */
abstract class StructuredFlowWizard : WizardDialogController
