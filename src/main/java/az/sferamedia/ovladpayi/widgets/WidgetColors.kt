/*
 * A fixed RGB palette for the widgets; WidgetCanvas reads teal, deepBlue, pink and white from it.
 */
package az.sferamedia.ovladpayi.widgets

import android.graphics.Color

internal object WidgetColors {

    val teal = Color.rgb(7, 156, 174)
    val deepBlue = Color.rgb(47, 116, 159)
    val pink = Color.rgb(228, 87, 120)
    val gold = Color.rgb(241, 182, 82)
    val ink = Color.rgb(14, 48, 53)
    val muted = Color.rgb(103, 132, 137)
    val mist = Color.rgb(238, 249, 248)
    val white = Color.WHITE
}
