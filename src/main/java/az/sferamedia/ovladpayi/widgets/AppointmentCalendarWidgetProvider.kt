package az.sferamedia.ovladpayi.widgets

/**
 * Shares the "appointments" payload with the up next widget; both redraw together.
 */
class AppointmentCalendarWidgetProvider : BaseClinicWidgetProvider(ClinicWidgetKind.CALENDAR)
