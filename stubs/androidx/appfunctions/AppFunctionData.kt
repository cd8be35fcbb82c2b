// Stand-in for androidx.appfunctions (no registry reached here serves it): the data that carries
// arguments and results, keyed by property name, as the generated factories write and read it.
package androidx.appfunctions

/** Marks a class whose values cross the app-function boundary through a generated factory. */
annotation class AppFunctionSerializable

/** Values of one type (its qualified name), keyed by property name. */
class AppFunctionData private constructor(
    internal val qualifiedName: String,
    private val values: Map<String, Any?>
) {
    /** The string under key, or null when absent or not a string. */
    fun getStringOrNull(key: String): String? = values[key] as? String

    /** The boolean under key, or null when absent or not a boolean. */
    fun getBooleanOrNull(key: String): Boolean? = values[key] as? Boolean

    /** The nested data list under key, or null when absent. */
    fun getAppFunctionDataList(key: String): List<AppFunctionData>? =
        (values[key] as? List<*>)?.filterIsInstance<AppFunctionData>()

    /** The raw value under key, whatever its type; null when absent. */
    internal fun valueOf(key: String): Any? = values[key]

    /** Collects the values of one data object of the named type. */
    class Builder(private val qualifiedName: String) {
        private val values = LinkedHashMap<String, Any?>()

        fun setString(key: String, value: String): Builder = apply { values[key] = value }

        fun setBoolean(key: String, value: Boolean): Builder = apply { values[key] = value }

        fun setAppFunctionDataList(key: String, value: List<AppFunctionData>): Builder =
            apply { values[key] = value.toList() }

        fun build(): AppFunctionData = AppFunctionData(qualifiedName, LinkedHashMap(values))
    }
}

/**
 * The description data is written against. The dispatcher here writes results without one (the
 * factories take null), so no spec is ever built and no property has one to look up.
 */
class AppFunctionDataSpec private constructor() {
    /** The spec of an object property; there is none while no spec exists. */
    fun getPropertyObjectSpec(propertyName: String, qualifiedName: String): AppFunctionDataSpec? =
        null
}
