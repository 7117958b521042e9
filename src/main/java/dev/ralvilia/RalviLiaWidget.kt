/*
 * Gives every placed home screen widget the same layout, whose quick_open view launches the
 * pending intent from quickPending when tapped.
 */
package dev.ralvilia

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews

class RalviLiaWidget : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
    ) {
        // Each widget id gets its own RemoteViews instance.
        ids.forEach { id ->
            val views = RemoteViews(context.packageName, R.layout.quick_widget)
            views.setOnClickPendingIntent(R.id.quick_open, quickPending(context))
            manager.updateAppWidget(id, views)
        }
    }
}
