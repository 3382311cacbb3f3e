/*
 * Drives Servicio through its periodic cycle against stub data. iniciar() puts Reloj in place of
 * the service's timer, and Reloj only records the scheduled task; ciclo() then runs that task on
 * the test thread, so each call is one cycle whose notifications can be checked right after.
 * Notifications are read by id: 0 rayos, 1 alerts, 2 short-term avisos, 3 granizo, 4 destacados.
 * Preferences written through ajustes between cycles change what the next cycle does.
 */
package com.norvonia.radsathd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ServicioTest extends PruebaBase {
    // Registra las tareas que programa el servicio, para correr cada ciclo a mano
    static class Reloj extends Timer {
        /**
         * Every task passed to scheduleAtFixedRate, in order; periodo keeps the last period asked
         * for.
         */
        final List<TimerTask> tareas = new ArrayList<>();
        long periodo;
        boolean cancelado;

        Reloj() {
            // A daemon timer thread does not keep the test JVM running.
            super(true);
        }

        @Override
        public void scheduleAtFixedRate(TimerTask tarea, long demora, long periodo) {
            tareas.add(tarea);
            this.periodo = periodo;
        }

        @Override
        public void cancel() {
            cancelado = true;
        }
    }

    private final Reloj reloj = new Reloj();
    private ServiceController<Servicio> servicio;

    private void iniciar() throws Exception {
        // Scheduling happens in startCommand, after create(), so swapping the private timer field
        // between the two puts the task into Reloj instead of a real Timer.
        servicio = Robolectric.buildService(Servicio.class).create();
        Field timer = Servicio.class.getDeclaredField("timer");
        timer.setAccessible(true);
        timer.set(servicio.get(), reloj);
        servicio.startCommand(0, 1);
    }

    private void ciclo() {
        // Runs the first recorded task synchronously, one full cycle.
        reloj.tareas.get(0).run();
    }

    private void posicion() {
        // Stores the position the service saves after a fix, as strings, so later cycles act as if
        // a fix exists.
        ajustes.edit().putString("lat_0", "-34.6").putString("lon_0", "-58.45").commit();
    }

    private String texto(int id) {
        Notification n = notificacion(id);
        // Null when nothing with that id has been posted.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private String titulo(int id) {
        return notificacion(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private void borrarNotificaciones() {
        app.getSystemService(NotificationManager.class).cancelAll();
    }

    private static Location fijo(String proveedor, double lat, double lon, float precision) {
        Location l = new Location(proveedor);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(precision);
        return l;
    }

    @Test
    public void mainActivityArrancaElServicioYElPrimerCicloCorreSolo() throws Exception {
        // The item's area, latitudes -38 to -28 and longitudes -66 to -57, contains the fix at
        // -31.4, -64.2, so the stub returns it once the position is saved.
        datos("destacado.tsv", "id encabezado titulo latSur latNorte lonOeste lonEste", "8 Especial Calor -38 -28 -66 -57");
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fijo(LocationManager.GPS_PROVIDER, -31.4, -64.2, 20));

        Robolectric.setupActivity(MainActivity.class);
        Intent pedido = shadowOf(app).getNextStartedService();
        assertEquals(Servicio.class.getName(), pedido.getComponent().getClassName());
        // This runs on the real timer rather than Reloj, so waiting for lon_0 shows the first
        // cycle runs without ciclo().
        ServiceController<Servicio> real = Robolectric.buildService(Servicio.class, pedido).create().startCommand(0, 1);
        esperar(() -> ajustes.contains("lon_0"));
        real.destroy();
        assertEquals("Calor", texto(4));
    }

    @Test
    public void programaUnaSolaVezYCancelaAlDestruir() throws Exception {
        iniciar();
        // A second startCommand must not add a task; the period is 15 × 60 × 1000 = 900000 ms.
        servicio.startCommand(0, 2);
        assertEquals(1, reloj.tareas.size());
        assertEquals(15 * 60 * 1000, reloj.periodo);
        servicio.destroy();
        assertTrue(reloj.cancelado);
    }

    @Test
    public void conAppEnConflictoNoProgramaNada() throws Exception {
        // Each package is installed alone and removed before the next, so both are checked
        // separately; reloj is shared, so the empty list shows that neither start scheduled
        // anything.
        for (String paquete : new String[] {"com.norvonia.pronosticoext", "com.norvonia.radar"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = paquete;
            shadowOf(app.getPackageManager()).installPackage(info);
            iniciar();
            assertTrue(reloj.tareas.isEmpty());
            shadowOf(app.getPackageManager()).deletePackage(paquete);
        }
    }

    @Test
    public void modoSilencioSaltaElCicloSoloDentroDelRango() throws Exception {
        // Una zona en la que ahora son las 2:00, dentro del rango predeterminado (1h a 9h)
        TimeZone zona = TimeZone.getDefault();
        // The offset is 2 h minus the current UTC time of day, so local time is 2:00; at 10:00
        // UTC, 7200000 − 36000000 gives −28800000, that is UTC−8.
        TimeZone.setDefault(new SimpleTimeZone((int) (7200000 - System.currentTimeMillis() % 86400000), "prueba"));
        try {
            datos("destacado.tsv", "id encabezado titulo", "8 Especial Calor");
            ajustes.edit().putBoolean("notif_silenciar", true).commit();
            iniciar();
            ciclo();
            assertNull(notificacion(4));
            // Un rango nocturno que cruza la medianoche
            ajustes.edit().putLong("notif_rango_1", 22 * 3600000L).putLong("notif_rango_2", 7 * 3600000L).commit();
            // A range from 22:00 to 7:00 starts after it ends, yet 2:00 still counts as inside it.
            ciclo();
            assertNull(notificacion(4));
            ajustes.edit().putLong("notif_rango_1", 3 * 3600000L).putLong("notif_rango_2", 9 * 3600000L).commit();
            // 3:00 to 9:00 leaves 2:00 outside, so the item held back by the two silent cycles is
            // posted now.
            ciclo();
            assertEquals("Calor", texto(4));
        } finally {
            // Restoring the zone in finally keeps the shifted clock out of other tests.
            TimeZone.setDefault(zona);
        }
    }

    @Test
    public void rayosYGranizoCercanosAvisanYEsperanTresCiclos() throws Exception {
        posicion();
        datos("rayo.tsv", "lat lon", "-34.9 -58.45");
        datos("granizo.tsv", "lat lon", "-34.61 -58.45");
        iniciar();
        // Two rounds show that the wait starts again after each notice: a notice on the first
        // cycle, nothing on the next three although the stub still returns the same points, then a
        // notice again.
        for (int vuelta = 0; vuelta < 2; vuelta++) {
            ciclo();
            assertEquals("RadSat detectó rayos a menos de 30 km de tu ubicación.", texto(0));
            assertEquals("RadSat detectó posible granizo a menos de 1 km de tu ubicación.", texto(3));
            // Cleared so the null checks only see what later cycles post.
            borrarNotificaciones();
            for (int espera = 0; espera < 3; espera++) {
                ciclo();
                assertNull(notificacion(0));
                assertNull(notificacion(3));
            }
        }
    }

    @Test
    public void laCajaDeBusquedaCreceConElRadio() throws Exception {
        posicion();
        // A point 0.6 degrees south of the saved position gives no notice by default; with
        // rayos_max_dist at 200 the same point is found and the text reports 70 km.
        datos("rayo.tsv", "lat lon", "-35.2 -58.45");
        iniciar();
        ciclo();
        assertNull(notificacion(0));
        ajustes.edit().putString("rayos_max_dist", "200").commit();
        ciclo();
        assertEquals("RadSat detectó rayos a menos de 70 km de tu ubicación.", texto(0));
    }

    @Test
    public void sinPosicionODesactivadosNoHayRayosNiGranizo() throws Exception {
        datos("rayo.tsv", "lat lon", "-34.6 -58.45");
        datos("granizo.tsv", "lat lon", "-34.6 -58.45");
        datos("alerta.tsv", "id tipo hora latSur latNorte lonOeste lonEste", "21-1 Zonda 18 -33 -32 -69 -68");
        // No position is saved, so there is no rayos or granizo notice; the alert still appears
        // although its area is far from anywhere, because the stub filters only requests that
        // carry lat.
        iniciar();
        ciclo();
        assertNull(notificacion(0));
        assertNull(notificacion(3));
        assertEquals("Alerta por zonda (18 horas).", texto(1));

        posicion();
        // With a position but both switches off, the cycle still posts neither.
        ajustes.edit().putBoolean("rayos_notif", false).putBoolean("granizo_notif", false).commit();
        ciclo();
        assertNull(notificacion(0));
        assertNull(notificacion(3));
    }

    @Test
    public void alertasSegunAlertasNotif() throws Exception {
        posicion();
        datos("alerta.tsv", "id tipo hora latSur latNorte lonOeste lonEste",
                "17-1 Tormentas 15 -35 -34 -59 -58", "21-1 Zonda 18 -33 -32 -69 -68");
        ajustes.edit().putString("alertas_notif", "0").commit();
        iniciar();
        ciclo();
        assertNull(notificacion(1));

        // With "2" only Tormentas is reported: its area, -35 to -34 and -59 to -58, holds the
        // saved -34.6, -58.45, and Zonda's area does not.
        ajustes.edit().putString("alertas_notif", "2").commit();
        ciclo();
        assertEquals("Alerta por tormentas (15 horas).", texto(1));
        assertEquals("Nueva alerta meteorológica para tu ubicación", notificacion(1).tickerText);

        // Nacional: solo la que no se notificó antes
        ajustes.edit().putString("alertas_notif", "1").commit();
        ciclo();
        assertEquals("Alerta por zonda (18 horas).", texto(1));
        assertEquals("Nueva alerta meteorológica vigente", notificacion(1).tickerText);
    }

    @Test
    public void alertasPorVersionYCantidad() throws Exception {
        // Ids are number, dash, version; with alertas_actual off, the first cycle reports
        // Tormentas as "Alerta vigente" although two alerts are listed.
        datos("alerta.tsv", "id tipo hora", "17-1 Tormentas 15", "18-2 Lluvias 20");
        ajustes.edit().putBoolean("alertas_actual", false).commit();
        iniciar();
        ciclo();
        assertEquals("Alerta vigente", titulo(1));
        assertEquals("Alerta por tormentas (15 horas).", texto(1));

        // With the same data, turning alertas_actual on makes the next cycle report Lluvias as
        // "Alerta actualizado".
        ajustes.edit().putBoolean("alertas_actual", true).commit();
        ciclo();
        assertEquals("Alerta actualizado", titulo(1));
        assertEquals("Alerta por lluvias (20 horas).", texto(1));

        // Two ids not seen before are reported as a count.
        datos("alerta.tsv", "id tipo hora", "30-1 Viento 9", "31-3 Nieve 10");
        ciclo();
        assertEquals("Hay 2 alertas meteorológicas vigentes para tu ubicación.", texto(1));

        // Un id sin versión corta ese ciclo, no los siguientes
        datos("alerta.tsv", "id tipo hora", "40 Niebla 7");
        // This cycle's result is not checked; only that the next one still notifies.
        ciclo();
        datos("alerta.tsv", "id tipo hora", "41-1 Niebla 7");
        ciclo();
        assertEquals("Alerta por niebla (7 horas).", texto(1));
    }

    @Test
    public void avisosUnoOVarios() throws Exception {
        datos("aviso.tsv", "id tipo", "305 Granizo");
        ajustes.edit().putString("alertas_notif", "1").commit();
        iniciar();
        ciclo();
        assertEquals("Aviso por granizo.", texto(2));
        // 305 was already reported, so only 306 and 307 count as new.
        datos("aviso.tsv", "id tipo", "305 Granizo", "306 Viento", "307 Lluvia");
        ciclo();
        assertEquals("Hay 2 nuevos avisos a corto plazo.", texto(2));
    }

    @Test
    public void destacadosMarcaTodosYMuestraElUltimo() throws Exception {
        datos("destacado.tsv", "id encabezado titulo", "8 Especial Calor", "9 Informe Frio");
        iniciar();
        ciclo();
        assertEquals("Informe", titulo(4));
        assertEquals("Frio", texto(4));
        // The flag defaults to true, so false shows that item 8 was marked as notified even though
        // only item 9 is displayed; with both marked, the next cycle posts nothing.
        assertFalse(ajustes.getBoolean("destacado_notif_8", true));
        borrarNotificaciones();
        ciclo();
        assertNull(notificacion(4));
    }

    @Test
    public void guardaLaUbicacionMasPrecisa() throws Exception {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fijo(LocationManager.GPS_PROVIDER, -34.6, -58.4, 50));
        // The network fix reports 10 m accuracy against GPS's 50; the smaller value wins, so
        // -31.4, -64.2 is stored.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fijo(LocationManager.NETWORK_PROVIDER, -31.4, -64.2, 10));
        iniciar();
        ciclo();
        assertEquals("-31.4", ajustes.getString("lat_0", ""));
        assertEquals("-64.2", ajustes.getString("lon_0", ""));
    }

    @Test
    public void abrirXMLRemotoRechazaDoctype() throws Exception {
        // A separate server returns a document whose DOCTYPE declares an entity, and
        // abrirXMLRemoto gives null for it; iniciar() is only needed for a Servicio instance to
        // call.
        HttpServer otro = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        otro.createContext("/", t -> {
            byte[] cuerpo = "<!DOCTYPE d [<!ENTITY e \"x\">]><d>&e;</d>".getBytes();
            t.sendResponseHeaders(200, cuerpo.length);
            t.getResponseBody().write(cuerpo);
            t.close();
        });
        otro.start();
        iniciar();
        assertNull(servicio.get().abrirXMLRemoto("http://127.0.0.1:" + otro.getAddress().getPort() + "/"));
        otro.stop(0);
    }

    @Test
    public void tocarLaNotificacionAbreMainActivityConVer() throws Exception {
        posicion();
        datos("rayo.tsv", "lat lon", "-34.6 -58.45");
        datos("alerta.tsv", "id tipo hora latSur latNorte lonOeste lonEste", "17-1 Tormentas 15 -35 -34 -59 -58");
        datos("destacado.tsv", "id encabezado titulo latSur latNorte lonOeste lonEste", "8 Especial Calor -35 -34 -59 -58");
        iniciar();
        ciclo();
        // Indexed by notification id; ids 2 and 3 are not posted with this data, so their entries
        // stay null.
        String[] ver = {"radsat", "alertas", null, null, "destacado"};
        for (int id : new int[] {0, 1, 4}) {
            Intent abre = shadowOf(notificacion(id).contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), abre.getComponent().getClassName());
            assertEquals(ver[id], abre.getStringExtra("ver"));
        }
    }
}
