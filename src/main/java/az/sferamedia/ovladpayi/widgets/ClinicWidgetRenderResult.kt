package az.sferamedia.ovladpayi.widgets

import android.graphics.Bitmap

/**
 * One drawn widget. canFlip is set only for a ready clinic card, whose tap flips it instead of
 * opening deepLink.
 */
data class ClinicWidgetRenderResult(
    val bitmap: Bitmap,
    val deepLink: String,
    val contentDescription: String,
    val canFlip: Boolean = false,
)
