// Stand-in for the Expo modules runtime (expo-modules-core): the error a module throws when its
// React context is gone.
package expo.modules.kotlin.exception

class Exceptions {
    class ReactContextLost : IllegalStateException("The React context is lost")
}
