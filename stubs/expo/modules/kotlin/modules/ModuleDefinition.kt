// Stand-in for the Expo modules runtime (expo-modules-core): a module's definition DSL. It keeps the
// module's name and its async functions by name, so that a host can call one with its arguments.
// Functions run at once on the caller's thread; there is no JavaScript promise here.
package expo.modules.kotlin.modules

class ModuleDefinitionData(
    val name: String,
    val asyncFunctions: Map<String, (List<Any?>) -> Any?>,
)

class ModuleDefinitionBuilder {
    private var name = ""
    private val asyncFunctions = mutableMapOf<String, (List<Any?>) -> Any?>()

    fun Name(name: String) {
        this.name = name
    }

    @Suppress("UNCHECKED_CAST")
    fun <P0, P1, R> AsyncFunction(name: String, body: (P0, P1) -> R) {
        asyncFunctions[name] = { args -> body(args[0] as P0, args[1] as P1) }
    }

    fun build() = ModuleDefinitionData(name, asyncFunctions.toMap())
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
