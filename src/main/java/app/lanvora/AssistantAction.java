package app.lanvora;

/**
 * Reads the assistant deep links that xml/shortcuts.xml sends to MainActivity: the custom scheme
 * with the "assistant" host, the path naming what was asked and the capability parameters as
 * extras.
 */
final class AssistantAction {
    /** The app's @string/custom_url_scheme, which shortcuts.xml writes into every link. */
    private static final String SCHEME = "app.lanvora";
    private static final String HOST = "assistant";
    /** OPEN_APP_FEATURE: the feature extra carries the inline shortcut's id. */
    private static final String PATH_FEATURE = "/open";
    /** The launcher shortcut "Add task": no title, so the compose screen opens. */
    private static final String PATH_COMPOSE = "/compose";
    /** UPDATE_ITEM_LIST: the task and list extras carry the spoken item and list name. */
    private static final String PATH_TASK = "/task";
    /** The id of the shortcut in shortcuts.xml whose names (assistant_today_names) mean today. */
    private static final String FEATURE_TODAY = "today";

    /** What the assistant asked for. */
    enum Kind { TODAY, COMPOSE, ADD_TASK }

    /** One assistant request; title and listName are set only for ADD_TASK, and may be null. */
    static final class Request {
        final Kind kind;
        final String title;
        final String listName;

        Request(Kind kind, String title, String listName) {
            this.kind = kind;
            this.title = title;
            this.listName = listName;
        }
    }

    private AssistantAction() {}

    /**
     * The request an assistant link carries, or null for any other link, an unknown feature and
     * a task with no usable title (so nothing empty is queued).
     */
    static Request read(String scheme, String host, String path, String task, String feature,
                        String list) {
        if (!SCHEME.equalsIgnoreCase(scheme) || !HOST.equalsIgnoreCase(host)) return null;
        if (PATH_FEATURE.equals(path)) {
            return feature != null && FEATURE_TODAY.equals(feature.trim())
                    ? new Request(Kind.TODAY, null, null) : null;
        }
        if (PATH_COMPOSE.equals(path)) return new Request(Kind.COMPOSE, null, null);
        if (!PATH_TASK.equals(path)) return null;
        String title = taskTitle(task);
        if (title == null) return null;
        String listName = list == null || list.trim().isEmpty() ? null : list.trim();
        return new Request(Kind.ADD_TASK, title, listName);
    }

    /**
     * The spoken request as a task title: whitespace collapsed and the closing sentence mark
     * dropped, as the title is spoken back inside a sentence. Null when nothing is left.
     */
    static String taskTitle(String request) {
        if (request == null) return null;
        String title = request.trim().replaceAll("\\s+", " ").replaceAll("[.!?]+$", "").trim();
        return title.isEmpty() ? null : title;
    }
}
