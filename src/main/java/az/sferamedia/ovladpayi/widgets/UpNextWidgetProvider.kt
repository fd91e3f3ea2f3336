/*
 * Ties BaseClinicWidgetProvider to UP_NEXT, so "appointments" updates redraw these widgets.
 */
package az.sferamedia.ovladpayi.widgets

class UpNextWidgetProvider : BaseClinicWidgetProvider(ClinicWidgetKind.UP_NEXT)
