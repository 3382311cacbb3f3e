/*
 * Refreshes home-screen widgets that show a radar image. A broadcast carrying a nonzero
 * "ActualizarID" extra reruns the update for that one widget. onDeleted flags removed ids in
 * default shared preferences, and onUpdate skips flagged ids. For each other widget, onUpdate
 * shows the updating indicator, builds an image URL from the widget's stored mode, its radar and
 * the server preference, and passes that URL to CargadorImagen. The nested service only pushes the
 * base layout to one widget.
 */
package com.norvonia.radsathd;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class SimpleWidgetProvider extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Bundle extras = intent.getExtras();
        if (extras != null){
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // 0 counts as absent, so broadcasts without this extra trigger no update beyond what
            // super does.
            int id = extras.getInt("ActualizarID",0);
            if (id != 0){
                Log.d("com.norvonia.radar","Actualizando widget RadSat...");
                onUpdate(context,appWidgetManager,new int[]{id});
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for(int i=0; i < appWidgetIds.length; i++){
            // onUpdate reads this same per-id key and skips the widget while it is true.
            prefs.edit().putBoolean("widgetdeleted"+appWidgetIds[i],true).apply();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Computed once per call, so every widget in this batch shares it; e.g. 0.5364 gives
        // round(536.4)=536, plus 1 is 537, which appears as "537.0" because the value is a double
        // (range 1 to 1001).
        double aleatorio = Math.round(Math.random() * 1000) + 1L;
        for(int i=0; i < appWidgetIds.length; i++){
            if (!prefs.getBoolean("widgetdeleted"+appWidgetIds[i],false)){
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);

                rv.setViewVisibility(R.id.widgetActualizar, View.INVISIBLE);

                rv.setViewVisibility(R.id.widgetActualizando, View.VISIBLE);

                appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
                String modo = prefs.getString("widget"+appWidgetIds[i]+"_modo","2");
                // Stored mode "2" selects the modo0 path and any other value selects modo1; e.g.
                // mode "2" with radar "Ezeiza" gives .../nivel2/modo0/comp/ezeiza-max.png?r=537.0.
                String url = modo.equals("2") ? prefs.getString("servidor_radares", "https://www.pronosticoextendido.net") + "/api/datos/radares/nivel2/" + "modo0" : prefs.getString("servidor_radares", "https://www.pronosticoextendido.net") + "/api/datos/radares/nivel2/" + "modo1";
                url += "/comp/";
                String radar = prefs.getString("widget"+appWidgetIds[i]+"_radar","ezeiza");
                radar = radar.toLowerCase();
                url += radar + "-max.png?r=" + aleatorio;
                Log.d("com.norvonia.radar","La ruta del Widget " + appWidgetIds[i] + ": " + url);
                new CargadorImagen(url,context,appWidgetManager,appWidgetIds[i]).execute();
            }
        }
    }

    public static class  UpdateWidgetService extends IntentService {
        public UpdateWidgetService() {
            super("UpdateWidgetService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            int i = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
            // An id of 0 means the extra was missing, so nothing is updated.
            if (i != 0){
                try {
                    updateWidget(appWidgetManager, i, intent);
                } catch (NullPointerException e){

                }
            }
        }

        public void updateWidget(AppWidgetManager appWidgetManager, int id, Intent intent) {
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget);
            appWidgetManager.updateAppWidget(id, remoteViews);
        }
    }
}
