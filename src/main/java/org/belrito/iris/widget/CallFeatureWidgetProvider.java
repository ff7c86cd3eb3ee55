/*
 * Draws the call control widget from a state chosen anew for each broadcast. onReceive records the
 * state before the base class dispatches, so onUpdate, reached through super.onReceive for update
 * broadcasts, draws with that state. Every widget id gets the same text and the same tap intent.
 */
package org.belrito.iris.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.bt.btcloudvoice.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.AppUtils;

/**
 * The call control widget: it shows whether the user is signed in for calls (update state 1) or
 * signed out (state 2), and opens the app's call settings when tapped. An update without a state
 * (such as the system's) shows the current sign-in.
 */
public class CallFeatureWidgetProvider extends AppWidgetProvider {

    /**
     * Set in onReceive before dispatch; 1 means signed in and any other value means signed out.
     */
    private int state;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without a state extra, such as the system's own update, falls back to the
        // current sign-in: signed in gives 1, otherwise 2.
        state = intent.getIntExtra("state", AppUtils.isSignedIn() ? 1 : 2);
        // Must come after the state is set, since this call is what runs onUpdate for update
        // broadcasts.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent settings = new Intent(context, HomeScreenActivity.class);
        settings.setAction("widget_settings");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across updates, and
        // FLAG_IMMUTABLE stops whoever fires it from changing its intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settings,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_call_feature);
            // Example: state 2, or any value other than 1, shows widget_signed_out.
            views.setTextViewText(R.id.widget_state,
                    context.getString(state == 1 ? R.string.widget_signed_in : R.string.widget_signed_out));
            views.setOnClickPendingIntent(R.id.widget_state, pendingIntent);
            // Replaces the whole widget layout for that id, not just the text that changed.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
