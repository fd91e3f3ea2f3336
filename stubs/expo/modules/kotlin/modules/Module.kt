// Stand-in for the Expo modules runtime (expo-modules-core): the base class of a native module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    /** Given by the host that creates the module, before any of its functions is called. */
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData
}
