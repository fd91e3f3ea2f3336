/*
 * Exposes "ClinicWidgets" to JavaScript through Expo. updateWidget saves the payload under its
 * kind, then redraws that kind's widgets, in that order so the redraw reads the new data. It
 * throws if the React context is gone.
 */
package az.sferamedia.ovladpayi.widgets

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ClinicWidgetsModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("ClinicWidgets")
        AsyncFunction("updateWidget") { kind: String, payload: String ->
            val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
            ClinicWidgetStore.save(context, kind, payload)
            ClinicWidgetUpdater.updateKind(context, kind)
        }
    }
}
