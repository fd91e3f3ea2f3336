/*
 * Ties BaseClinicWidgetProvider to PREGNANCY, so "pregnancy" updates reach these widgets.
 */
package az.sferamedia.ovladpayi.widgets

class PregnancyProcessWidgetProvider : BaseClinicWidgetProvider(ClinicWidgetKind.PREGNANCY)
