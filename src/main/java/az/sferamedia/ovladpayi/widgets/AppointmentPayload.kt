package az.sferamedia.ovladpayi.widgets

import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import org.json.JSONObject

/**
 * The parsed "appointments" payload, shared by Up next and the calendar. events are sorted by start.
 */
internal data class AppointmentPayload(
    val status: String,
    val accountType: String?,
    val locale: Locale,
    val zone: ZoneId,
    val copy: JSONObject,
    val events: List<AppointmentEvent>,
)

internal data class AppointmentEvent(
    val id: String,
    val title: String,
    val person: String?,
    val room: String?,
    val start: Instant,
    val deepLink: String,
)
