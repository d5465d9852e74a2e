package gr.gartevio.aioncharge;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home screen's part for the tests and Launch: it draws what AionWidget sends for its provider, as a launcher does. */
@Implements(AppWidgetManager.class)
public class Home extends ShadowAppWidgetManager {
    @Implementation protected void updateAppWidget(ComponentName provider, RemoteViews views) { updateAppWidget(getAppWidgetIds(provider), views); }

    /** Places the widget as a home screen does: a bound id, then the APPWIDGET_UPDATE broadcast. Returns the widget's view. */
    static View place(Context c) {
        ComponentName cn = new ComponentName(c, AionWidget.class);
        Home h = Shadow.extract(AppWidgetManager.getInstance(c)); h.bindAppWidgetId(1, cn);
        c.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));
        Rig.idle(); return h.getViewFor(1);
    }
}
