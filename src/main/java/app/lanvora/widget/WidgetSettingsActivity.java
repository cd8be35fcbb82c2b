package app.lanvora.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.lanvora.R;

/**
 * The shared dialog for per-widget settings.
 *
 * Subclasses supply the options and what a choice changes; this owns the
 * launch-intent validation, the dialog, and the redraw.
 */
abstract class WidgetSettingsActivity extends AppCompatActivity {

    /** What this dialog offers for the given widget: labels and the preselected index. */
    static final class Choices {
        /**
         * Indexes in checked and in pick() refer to this array.
         */
        final CharSequence[] labels;
        final int checked;

        Choices(CharSequence[] labels, int checked) {
            this.labels = labels;
            this.checked = checked;
        }
    }

    /** The provider whose widgets this dialog configures. */
    abstract PlannerWidgetProvider provider();

    /** The dialog title. */
    abstract int title();

    /** Labels plus which one is current, for this widget. */
    abstract Choices choices(int appWidgetId);

    /** Applies a choice. */
    abstract void pick(int appWidgetId, int index);

    /** Whether this activity reports the widget as configured to the host. */
    boolean configures() {
        return true;
    }

    /** Called during onCreate, before the dialog shows. */
    void opened(int appWidgetId) {}

    /** Called when the dialog dismisses — whatever the choice — by any path. */
    void closed(int appWidgetId) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // An id missing, or not one of this provider's widgets, ends the activity without setting
        // a result.
        if (!WidgetPicks.isOwnWidget(this, appWidgetId, provider().getClass())) {
            finish();
            return;
        }
        // The result is set before the dialog so dismissing without a choice still counts as
        // configured; when configures() is false none is set.
        if (configures()) setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        // Runs before choices() so subclasses can prepare state it reads.
        opened(appWidgetId);

        Choices choices = choices(appWidgetId);
        new AlertDialog.Builder(this)
                .setTitle(title())
                .setSingleChoiceItems(choices.labels, choices.checked, (dialog, which) -> {
                    pick(appWidgetId, which);
                    // Dismissing fires the dismiss listener, so pick() always runs before closed()
                    // and finish().
                    dialog.dismiss();
                })
                .setOnDismissListener(dialog -> {
                    closed(appWidgetId);
                    finish();
                })
                .show();
    }

    /** Redraws one widget from the cached snapshot and refreshes a list
     * widget's items. */
    final void redraw(int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        if (manager == null) return;
        PlannerWidgetProvider provider = provider();
        provider.draw(this, manager, appWidgetId, WidgetDataStore.getSnapshot(this));
        // Only list widgets need their items refreshed; the plain redraw covers the rest.
        if (provider.hasList()) {
            manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
        }
    }
}
