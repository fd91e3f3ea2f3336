package az.sferamedia.ovladpayi.widgets

/**
 * The four widget types. storageKey names the payload a kind reads; UP_NEXT and CALENDAR share
 * "appointments".
 */
enum class ClinicWidgetKind(val storageKey: String) {
    PREGNANCY("pregnancy"),
    UP_NEXT("appointments"),
    CALENDAR("appointments"),
    CLINIC_CARD("clinic_card"),
}
