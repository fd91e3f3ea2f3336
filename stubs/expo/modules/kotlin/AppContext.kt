// Stand-in for the Expo modules runtime (expo-modules-core), which lives in the app's React Native
// host and cannot run here. Only what ClinicWidgetsModule uses.
package expo.modules.kotlin

import android.content.Context

/** What the host hands a module: the Android context of its React runtime, or null once it is lost. */
class AppContext(val reactContext: Context?)
