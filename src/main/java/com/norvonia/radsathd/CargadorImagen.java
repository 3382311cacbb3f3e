/*
 * Fetches one radar image for one widget and then redraws that widget. doInBackground opens the
 * URL and decodes the stream off the main thread. onPostExecute then runs on the main thread and
 * builds a fresh RemoteViews that swaps the progress indicator back for the refresh button. Each
 * instance keeps the widget id it was made for, so both the result and the button's broadcast go
 * to that widget alone.
 */
package com.norvonia.radsathd;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.net.URL;

// Descarga la imagen del radar en segundo plano y la muestra en el widget
public class CargadorImagen extends AsyncTask<Void, Void, Bitmap> {
    private final String url;
    private final Context context;
    private final AppWidgetManager appWidgetManager;
    private final int appWidgetId;

    public CargadorImagen(String url, Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        this.url = url;
        this.context = context;
        this.appWidgetManager = appWidgetManager;
        this.appWidgetId = appWidgetId;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // Any failure, from a malformed URL to an unreachable server, is caught and logged and
        // gives null; decodeStream also returns null for bytes that are not an image.
        try (InputStream entrada = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(entrada);
        } catch (Exception e) {
            Log.d("com.norvonia.radar", "No se pudo descargar " + url);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap imagen) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
        if (imagen != null)
            rv.setImageViewBitmap(R.id.widgetImagen, imagen);

        // Sin imagen el botón vuelve igual, para poder reintentar
        rv.setViewVisibility(R.id.widgetActualizando, View.GONE);
        rv.setViewVisibility(R.id.widgetActualizar, View.VISIBLE);

        Intent i = new Intent(context, SimpleWidgetProvider.class);
        i.putExtra("ActualizarID", appWidgetId);
        // The widget id as request code gives each widget its own PendingIntent; with one shared
        // code, FLAG_UPDATE_CURRENT would overwrite the ActualizarID extra, and every button would
        // refresh the last widget drawn.
        rv.setOnClickPendingIntent(R.id.widgetActualizar,
                PendingIntent.getBroadcast(context, appWidgetId, i, PendingIntent.FLAG_UPDATE_CURRENT));

        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }
}
