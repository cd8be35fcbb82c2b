/*
 * Describes to the AppFunctions library the two functions of BasePlannerAppFunctionService,
 * createTask and today, and the three object types their results use. Each object type is built
 * bottom-up from per-property metadata, a map keyed by property name, and a list of required
 * names. Function metadata lives in the two private objects and points at its result type only by
 * qualified name, through a reference. The init block collects the functions into
 * functionIdToMetadataMap by id and registers the three types in componentsMetadata under those
 * same names, which is where the references are resolved.
 */
package app.lanvora

import androidx.appfunctions.internal.AppFunctionInventory
import androidx.appfunctions.metadata.AppFunctionArrayTypeMetadata
import androidx.appfunctions.metadata.AppFunctionBooleanTypeMetadata
import androidx.appfunctions.metadata.AppFunctionComponentsMetadata
import androidx.appfunctions.metadata.AppFunctionDataTypeMetadata
import androidx.appfunctions.metadata.AppFunctionObjectTypeMetadata
import androidx.appfunctions.metadata.AppFunctionParameterMetadata
import androidx.appfunctions.metadata.AppFunctionReferenceTypeMetadata
import androidx.appfunctions.metadata.AppFunctionResponseMetadata
import androidx.appfunctions.metadata.AppFunctionSchemaMetadata
import androidx.appfunctions.metadata.AppFunctionStringTypeMetadata
import androidx.appfunctions.metadata.CompileTimeAppFunctionMetadata

/** Generated inventory of the app functions of BasePlannerAppFunctionService and the data types they use. */
class `$BasePlannerAppFunctionService_AppFunctionInventory` : AppFunctionInventory {
  /**
   * Keyed by function id, such as "app.lanvora.BasePlannerAppFunctionService#today". It is filled
   * in the init block below.
   */
  override val functionIdToMetadataMap: Map<String, CompileTimeAppFunctionMetadata>

  private val APP_LANVORA_QUEUEDTASK_OBJECT_DATA_TYPE_PROPERTIES_MAP_SPOKEN: AppFunctionStringTypeMetadata =
      AppFunctionStringTypeMetadata(false, "A sentence to say back.", null, null, null)

  private val APP_LANVORA_QUEUEDTASK_OBJECT_DATA_TYPE_PROPERTIES_MAP_TITLE: AppFunctionStringTypeMetadata =
      AppFunctionStringTypeMetadata(false, "The title that was queued.", null, null, null)

  /**
   * Keys are the names used in the data. QueuedTaskFactory reads and writes the same two keys,
   * "title" and "spoken". Renaming a key here alone leaves the metadata describing a field the
   * factory never sets.
   */
  private val APP_LANVORA_QUEUEDTASK_OBJECT_DATA_TYPE_PROPERTIES_MAP: Map<String, AppFunctionDataTypeMetadata> =
      mapOf(
          "spoken" to APP_LANVORA_QUEUEDTASK_OBJECT_DATA_TYPE_PROPERTIES_MAP_SPOKEN,
          "title" to APP_LANVORA_QUEUEDTASK_OBJECT_DATA_TYPE_PROPERTIES_MAP_TITLE,
      )

  /**
   * Both properties are required, matching the factory, whose checkNotNull throws
   * IllegalStateException when either string is absent.
   */
  private val APP_LANVORA_QUEUEDTASK_OBJECT_DATA_TYPE_REQUIRED_PROPERTIES_LIST: List<String> =
      listOf("title", "spoken")

  /**
   * "app.lanvora.QueuedTask" must equal the key in componentsMetadata, the factory's SCHEMA_TYPE
   * and the createTask response reference, or the reference cannot be matched.
   */
  private val APP_LANVORA_QUEUEDTASK_OBJECT_DATA_TYPE: AppFunctionObjectTypeMetadata =
      AppFunctionObjectTypeMetadata(
          APP_LANVORA_QUEUEDTASK_OBJECT_DATA_TYPE_PROPERTIES_MAP,
          APP_LANVORA_QUEUEDTASK_OBJECT_DATA_TYPE_REQUIRED_PROPERTIES_LIST,
          "app.lanvora.QueuedTask",
          true,
          "A task queued for LanvoRa to add.",
      )

  /**
   * Time is listed as required and TodayLineFactory rejects null, so a line with no time carries
   * an empty string rather than leaving the field out.
   */
  private val APP_LANVORA_TODAYLINE_OBJECT_DATA_TYPE_PROPERTIES_MAP_TIME: AppFunctionStringTypeMetadata =
      AppFunctionStringTypeMetadata(
          false,
          "The time shown for the line, such as \"9:00 AM\". Empty when the line has no time.",
          null,
          null,
          null,
      )

  private val APP_LANVORA_TODAYLINE_OBJECT_DATA_TYPE_PROPERTIES_MAP_TITLE: AppFunctionStringTypeMetadata =
      AppFunctionStringTypeMetadata(false, "What the line is, such as \"Dentist\".", null, null, null)

  /**
   * Keys match the TIME and TITLE constants in TodayLineFactory.
   */
  private val APP_LANVORA_TODAYLINE_OBJECT_DATA_TYPE_PROPERTIES_MAP: Map<String, AppFunctionDataTypeMetadata> =
      mapOf(
          "time" to APP_LANVORA_TODAYLINE_OBJECT_DATA_TYPE_PROPERTIES_MAP_TIME,
          "title" to APP_LANVORA_TODAYLINE_OBJECT_DATA_TYPE_PROPERTIES_MAP_TITLE,
      )

  private val APP_LANVORA_TODAYLINE_OBJECT_DATA_TYPE_REQUIRED_PROPERTIES_LIST: List<String> =
      listOf("time", "title")

  /**
   * Registered under "app.lanvora.TodayLine" in init, and used by TodayPlan's lines through a
   * reference rather than nested inline.
   */
  private val APP_LANVORA_TODAYLINE_OBJECT_DATA_TYPE: AppFunctionObjectTypeMetadata =
      AppFunctionObjectTypeMetadata(
          APP_LANVORA_TODAYLINE_OBJECT_DATA_TYPE_PROPERTIES_MAP,
          APP_LANVORA_TODAYLINE_OBJECT_DATA_TYPE_REQUIRED_PROPERTIES_LIST,
          "app.lanvora.TodayLine",
          true,
          "One line of the day's agenda.",
      )

  private val APP_LANVORA_TODAYPLAN_OBJECT_DATA_TYPE_PROPERTIES_MAP_DAYLABEL: AppFunctionStringTypeMetadata =
      AppFunctionStringTypeMetadata(
          false,
          "The day the lines belong to, such as \"Sun, Nov 22\". Empty when no day was published.",
          null,
          null,
          null,
      )

  /**
   * The item type is a name reference, so each element of lines resolves to the TodayLine object
   * type through componentsMetadata. This name must equal the key registered in init.
   */
  private val APP_LANVORA_TODAYPLAN_OBJECT_DATA_TYPE_PROPERTIES_MAP_LINES_REFERENCE_ITEM_TYPE:
      AppFunctionReferenceTypeMetadata =
      AppFunctionReferenceTypeMetadata("app.lanvora.TodayLine", false, "")

  /**
   * TodayPlanFactory fills this array with one AppFunctionData per line, in list order, and reads
   * it back with getAppFunctionDataList.
   */
  private val APP_LANVORA_TODAYPLAN_OBJECT_DATA_TYPE_PROPERTIES_MAP_LINES: AppFunctionArrayTypeMetadata =
      AppFunctionArrayTypeMetadata(
          APP_LANVORA_TODAYPLAN_OBJECT_DATA_TYPE_PROPERTIES_MAP_LINES_REFERENCE_ITEM_TYPE,
          false,
          "The day's lines, in the agenda's order. Empty when there is nothing to read.",
      )

  private val APP_LANVORA_TODAYPLAN_OBJECT_DATA_TYPE_PROPERTIES_MAP_SPOKEN: AppFunctionStringTypeMetadata =
      AppFunctionStringTypeMetadata(
          false,
          "The sentence to say. When the plan is unavailable, this says to open LanvoRa.",
          null,
          null,
          null,
      )

  /**
   * Lines are empty when this is true: GeminiPlan's unavailable answers carry none.
   */
  private val APP_LANVORA_TODAYPLAN_OBJECT_DATA_TYPE_PROPERTIES_MAP_UNAVAILABLE: AppFunctionBooleanTypeMetadata =
      AppFunctionBooleanTypeMetadata(
          false,
          "True when the phone has no plan for today, so lines are not today's plan.",
      )

  /**
   * Keys match the four constants in TodayPlanFactory. Unavailable is the only boolean property,
   * and the factory reads it with getBooleanOrNull.
   */
  private val APP_LANVORA_TODAYPLAN_OBJECT_DATA_TYPE_PROPERTIES_MAP: Map<String, AppFunctionDataTypeMetadata> =
      mapOf(
          "dayLabel" to APP_LANVORA_TODAYPLAN_OBJECT_DATA_TYPE_PROPERTIES_MAP_DAYLABEL,
          "lines" to APP_LANVORA_TODAYPLAN_OBJECT_DATA_TYPE_PROPERTIES_MAP_LINES,
          "spoken" to APP_LANVORA_TODAYPLAN_OBJECT_DATA_TYPE_PROPERTIES_MAP_SPOKEN,
          "unavailable" to APP_LANVORA_TODAYPLAN_OBJECT_DATA_TYPE_PROPERTIES_MAP_UNAVAILABLE,
      )

  /**
   * All four properties are required. A plan with nothing to read still sends an empty lines array
   * and an empty dayLabel rather than leaving them out, and the factory's checkNotNull throws on
   * any property that is missing.
   */
  private val APP_LANVORA_TODAYPLAN_OBJECT_DATA_TYPE_REQUIRED_PROPERTIES_LIST: List<String> =
      listOf("spoken", "lines", "dayLabel", "unavailable")

  private val APP_LANVORA_TODAYPLAN_OBJECT_DATA_TYPE: AppFunctionObjectTypeMetadata =
      AppFunctionObjectTypeMetadata(
          APP_LANVORA_TODAYPLAN_OBJECT_DATA_TYPE_PROPERTIES_MAP,
          APP_LANVORA_TODAYPLAN_OBJECT_DATA_TYPE_REQUIRED_PROPERTIES_LIST,
          "app.lanvora.TodayPlan",
          true,
          "Today's agenda, as of the last time LanvoRa published it on this phone.",
      )

  /**
   * Assigned once in init, after the object types above exist.
   */
  override val componentsMetadata: AppFunctionComponentsMetadata

  /**
   * Kotlin runs property initializers and init blocks in the order they are written. Every object
   * type val must therefore stay above this block; if moved below it, they would still be null
   * when put into the map.
   */
  init {
    val metadataList = mutableListOf<CompileTimeAppFunctionMetadata>()
    metadataList += AppLanvoraBasePlannerAppFunctionServiceCreateTaskMetadataObject.APP_FUNCTION_METADATA
    metadataList += AppLanvoraBasePlannerAppFunctionServiceTodayMetadataObject.APP_FUNCTION_METADATA
    // associateBy keeps the last entry for a repeated id. Here the two ids differ, so the map
    // holds exactly two entries, ending in "#createTask" and "#today".
    functionIdToMetadataMap = metadataList.associateBy { it.id }
    // Each key equals the qualified name inside the object metadata it maps to, and the name used
    // by references, for example "app.lanvora.TodayLine" for TodayPlan's lines items. Adding a map
    // with an existing key overwrites the earlier value.
    val componentsMetadataDataTypesMap = mutableMapOf<String, AppFunctionDataTypeMetadata>()
    componentsMetadataDataTypesMap +=
        mapOf(
            "app.lanvora.QueuedTask" to APP_LANVORA_QUEUEDTASK_OBJECT_DATA_TYPE,
        )
    componentsMetadataDataTypesMap +=
        mapOf(
            "app.lanvora.TodayLine" to APP_LANVORA_TODAYLINE_OBJECT_DATA_TYPE,
        )
    componentsMetadataDataTypesMap +=
        mapOf(
            "app.lanvora.TodayPlan" to APP_LANVORA_TODAYPLAN_OBJECT_DATA_TYPE,
        )
    componentsMetadata = AppFunctionComponentsMetadata(componentsMetadataDataTypesMap)
  }

  /**
   * Metadata for createTask: one string parameter named title, and a result that names QueuedTask
   * by reference.
   */
  private object AppLanvoraBasePlannerAppFunctionServiceCreateTaskMetadataObject {
    /**
     * Neither function carries schema metadata; both objects pass null.
     */
    private val SCHEMA_METADATA: AppFunctionSchemaMetadata? = null

    private val PARAMETER_METADATA_TITLE_PRIMITIVE_DATA_TYPE: AppFunctionStringTypeMetadata =
        AppFunctionStringTypeMetadata(false, "", null, null, null)

    private val TITLE_PARAMETER_METADATA: AppFunctionParameterMetadata =
        AppFunctionParameterMetadata(
            "title",
            true,
            PARAMETER_METADATA_TITLE_PRIMITIVE_DATA_TYPE,
            "The task, in the person's words.",
        )

    private val PARAMETER_METADATA_LIST: List<AppFunctionParameterMetadata> =
        listOf(TITLE_PARAMETER_METADATA)

    private val REFERENCE_RESPONSE_VALUE_TYPE: AppFunctionReferenceTypeMetadata =
        AppFunctionReferenceTypeMetadata("app.lanvora.QueuedTask", false, "")

    private val RESPONSE_METADATA: AppFunctionResponseMetadata =
        AppFunctionResponseMetadata(
            REFERENCE_RESPONSE_VALUE_TYPE,
            "The title that was queued, and a sentence to say back.",
        )

    /**
     * The id takes the form "class#function" and becomes this function's key in
     * functionIdToMetadataMap.
     */
    val APP_FUNCTION_METADATA: CompileTimeAppFunctionMetadata =
        CompileTimeAppFunctionMetadata(
            "app.lanvora.BasePlannerAppFunctionService#createTask",
            true,
            SCHEMA_METADATA,
            PARAMETER_METADATA_LIST,
            RESPONSE_METADATA,
        )
  }

  /**
   * Metadata for today: no parameters, and a result that names TodayPlan by reference, resolved
   * through componentsMetadata.
   */
  private object AppLanvoraBasePlannerAppFunctionServiceTodayMetadataObject {
    private val SCHEMA_METADATA: AppFunctionSchemaMetadata? = null

    /**
     * An empty list means callers pass no arguments to today.
     */
    private val PARAMETER_METADATA_LIST: List<AppFunctionParameterMetadata> = emptyList()

    private val REFERENCE_RESPONSE_VALUE_TYPE: AppFunctionReferenceTypeMetadata =
        AppFunctionReferenceTypeMetadata("app.lanvora.TodayPlan", false, "")

    private val RESPONSE_METADATA: AppFunctionResponseMetadata =
        AppFunctionResponseMetadata(
            REFERENCE_RESPONSE_VALUE_TYPE,
            "Today's lines, and a sentence to say.",
        )

    val APP_FUNCTION_METADATA: CompileTimeAppFunctionMetadata =
        CompileTimeAppFunctionMetadata(
            "app.lanvora.BasePlannerAppFunctionService#today",
            true,
            SCHEMA_METADATA,
            PARAMETER_METADATA_LIST,
            RESPONSE_METADATA,
        )
  }
}
