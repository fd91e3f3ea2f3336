package az.sferamedia.ovladpayi.widgets

/**
 * Draws the CLINIC_CARD kind; a tap on a ready card flips it between front and back.
 */
class ClinicCardWidgetProvider : BaseClinicWidgetProvider(ClinicWidgetKind.CLINIC_CARD)
