/*
 * Runs the app once from start to end for a person to read: it fakes a GPS fix, starts
 * MainActivity, runs the service that MainActivity asked for, and adds a widget. It then prints
 * the stored position, any notifications and the widget state, and asserts none of them.
 */
package com.norvonia.radsathd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

// El arranque del README: Robolectric hace de dispositivo y lanzador, con los datos de muestra de stubs/
public class Arranque extends PruebaBase {
    @Override
    protected Path carpetaDatos() {
        return Paths.get("stubs/datos");
    }

    @Test
    public void arrancar() throws Exception {
        Location ubicacion = new Location(LocationManager.GPS_PROVIDER);
        ubicacion.setLatitude(-34.6);
        ubicacion.setLongitude(-58.45);
        ubicacion.setAccuracy(20);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, ubicacion);

        Robolectric.setupActivity(MainActivity.class);
        // setupActivity only records the startService call, so the service is built and started
        // from that recorded intent.
        Intent pedido = shadowOf(app).getNextStartedService();
        ServiceController<Servicio> servicio = Robolectric.buildService(Servicio.class, pedido).create().startCommand(0, 1);
        // lon_0 appears once the service's first cycle has saved the position, so everything
        // printed below comes after that cycle.
        esperar(() -> ajustes.contains("lon_0"));
        System.out.println("Ubicación guardada: " + ajustes.getString("lat_0", "") + ", " + ajustes.getString("lon_0", ""));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(SimpleWidgetProvider.class, R.layout.widget);
        View widget = widgets.getViewFor(id);
        // The refresh button becomes visible again only when CargadorImagen has finished the
        // download.
        esperar(() -> widget.findViewById(R.id.widgetActualizar).getVisibility() == View.VISIBLE);

        // Ids 0 to 4 are the ones the service's notifications use; an id with nothing posted gives
        // null and is skipped.
        for (int n = 0; n <= 4; n++) {
            Notification notif = notificacion(n);
            if (notif != null)
                System.out.println("Notificación " + n + ": " + notif.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notif.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("Widget " + id + ": actualizar " + visible(widget, R.id.widgetActualizar)
                + ", actualizando " + visible(widget, R.id.widgetActualizando)
                + ", imagen " + (((ImageView) widget.findViewById(R.id.widgetImagen)).getDrawable() != null ? "cargada" : "vacía"));
        // Destroying the service cancels its timer, so no cycle keeps running after the test.
        servicio.destroy();
    }

    private static String visible(View widget, int id) {
        return widget.findViewById(id).getVisibility() == View.VISIBLE ? "visible" : "oculto";
    }
}
