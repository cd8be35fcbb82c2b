// Stand-in for androidx.appfunctions (no registry reached here serves it): the metadata the
// generated inventory builds, taken with the constructors it calls. Only function ids and
// parameter names are read here (to find a call's arguments), so only those are kept.
package androidx.appfunctions.metadata

/** The function being called: its id and declared parameters. */
class AppFunctionMetadata(val id: String, val parameters: List<AppFunctionParameterMetadata>)

/** A function as declared at build time. */
class CompileTimeAppFunctionMetadata(
    val id: String,
    isEnabledByDefault: Boolean,
    schema: AppFunctionSchemaMetadata?,
    val parameters: List<AppFunctionParameterMetadata>,
    response: AppFunctionResponseMetadata
)

/** A declared parameter of a function. */
class AppFunctionParameterMetadata(
    val name: String,
    isRequired: Boolean,
    dataType: AppFunctionDataTypeMetadata,
    description: String
)

/** What a function returns. */
class AppFunctionResponseMetadata(valueType: AppFunctionDataTypeMetadata, description: String)

/** A predefined schema a function implements (none here). */
class AppFunctionSchemaMetadata

/** The data types the functions use, by qualified name. */
class AppFunctionComponentsMetadata(dataTypes: Map<String, AppFunctionDataTypeMetadata>)

/** The type of a parameter, result or property. */
abstract class AppFunctionDataTypeMetadata

/** A string; the three optional facets the inventory passes (all null) are not kept. */
class AppFunctionStringTypeMetadata(
    isNullable: Boolean,
    description: String,
    enumValues: Set<String>?,
    defaultValue: String?,
    format: String?
) : AppFunctionDataTypeMetadata()

/** A boolean. */
class AppFunctionBooleanTypeMetadata(isNullable: Boolean, description: String) :
    AppFunctionDataTypeMetadata()

/** A type named in AppFunctionComponentsMetadata. */
class AppFunctionReferenceTypeMetadata(
    referenceDataType: String,
    isNullable: Boolean,
    description: String
) : AppFunctionDataTypeMetadata()

/** A list of items of one type. */
class AppFunctionArrayTypeMetadata(
    itemType: AppFunctionDataTypeMetadata,
    isNullable: Boolean,
    description: String
) : AppFunctionDataTypeMetadata()

/** An object with named properties. */
class AppFunctionObjectTypeMetadata(
    properties: Map<String, AppFunctionDataTypeMetadata>,
    required: List<String>,
    qualifiedName: String,
    isNullable: Boolean,
    description: String
) : AppFunctionDataTypeMetadata()
