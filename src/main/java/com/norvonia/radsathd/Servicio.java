/*
 * Polls remote XML feeds for lightning, hail, weather alerts, short-term warnings and featured
 * items on a fixed timer, and posts Android notifications for new or nearby events. onStartCommand
 * schedules one repeating task per service instance. Each tick checks quiet hours and a busy flag,
 * runs notificarTodo, then refreshes the stored coordinates. All state lives in the default
 * SharedPreferences: lat_0/lon_0 hold the coordinates that the notifiers read and
 * actualizarGeoUbicacion writes, per-item booleans record what was already shown, and countdown
 * integers throttle lightning and hail. Every fetch goes through abrirXMLRemoto and every
 * notification through mostrarNotificacion.
 */
package com.norvonia.radsathd;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A started-only service: onBind returns null, so clients cannot bind to it, and all work happens
 * on the Timer's background thread.
 */
public class Servicio extends Service {
    private static final String TAG = "Servicio";

    /**
     * Period of the repeating task in milliseconds (900000); the first run has a delay of 0, so it
     * fires as soon as it is scheduled.
     */
    private final int INTERVAL = 15*60*1000; // 15 min

    /**
     * Keeps repeated onStartCommand calls from scheduling a second task on the same instance; only
     * onCreate resets it.
     */
    private boolean bRunning;
    /**
     * Read and written only inside the timer task and notificarTodo, which both run on the Timer's
     * thread.
     */
    private boolean bNotificando;
    /**
     * One Timer runs every tick on a single background thread; onDestroy cancels it.
     */
    private Timer timer = new Timer();

    @Override
    public void onCreate() {
        super.onCreate();
        this.bRunning = false;
        this.bNotificando = false;
    }

    /**
     * Only the first start of an instance does anything. If either listed package is installed, no
     * task is scheduled, but bRunning still becomes true, so later starts on this instance don't
     * retry.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (!this.bRunning) {
            this.bRunning = true;

            // Control de conflictos
            if (isAppInstalled(getBaseContext(), "com.norvonia.pronosticoext") || isAppInstalled(getBaseContext(), "com.norvonia.radar")) {

            } else {
                // Ejecutar cada X tiempo
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // Si notificando == false y  modo silencio == false
                        if (!bNotificando && !modoSilencio()) {
                            try {
                                Log.d(TAG, "El servicio arranca: actualizarGeoUbicacion()");
                                // The flag is raised before the work starts and cleared at the end
                                // of notificarTodo, or in the catch below when it throws. A tick
                                // that finds it set skips its cycle.
                                bNotificando = true;
                                // Runs before the location refresh, so each cycle uses the
                                // coordinates stored by the previous cycle; on the first tick
                                // lat_0/lon_0 may still be empty.
                                notificarTodo();
                                // Skipped for this tick whenever notificarTodo throws.
                                actualizarGeoUbicacion();
                            } catch (Exception e) {
                                // Without this reset, one failed cycle would leave the flag set
                                // and every later tick would skip its work.
                                bNotificando = false;
                            }
                        }
                    }

                }, 0, INTERVAL);
            }
        }

        // Returns the base Service's default restart mode.
        return super.onStartCommand(i, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onDestroy() {
        // Cancelling stops future ticks; a tick that is already running is allowed to finish.
        if (timer != null)
            timer.cancel();

        super.onDestroy();
    }
    /**
     * getApplicationInfo throws NameNotFoundException for a package that isn't installed, which
     * becomes false; any other exception propagates to the caller.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True only when the silence switch is on and the local time lies strictly inside the
     * configured window, so both ends count as outside. Example with the defaults: at 05:30,
     * tiempoActual = (5*60+30)*60*1000 = 19800000, which lies between 3600000 and 32400000, so the
     * result is true; at exactly 01:00:00 it is false.
     */
    private Boolean modoSilencio() {
        Boolean modo = false; // Modo silencio (Si / No)

        SharedPreferences ajustes = PreferenceManager.getDefaultSharedPreferences(this);

        // With the switch off, the clock is never read.
        if (!ajustes.getBoolean("notif_silenciar", false)) {
            return modo;
        }

        // Hora local del día en milisegundos desde la medianoche, como notif_rango_*
        Calendar ahora = Calendar.getInstance();
        // The 60L literal forces long arithmetic; the result lies between 0 and 86399000.
        long tiempoActual = ((ahora.get(Calendar.HOUR_OF_DAY) * 60L + ahora.get(Calendar.MINUTE)) * 60 + ahora.get(Calendar.SECOND)) * 1000;

        long tiempo1 = ajustes.getLong("notif_rango_1", 3600000); // 1h
        long tiempo2 = ajustes.getLong("notif_rango_2", 32400000); // 9h

        // Un rango nocturno (tiempo1 > tiempo2) cruza la medianoche
        if (tiempo1 <= tiempo2 ? tiempoActual > tiempo1 && tiempoActual < tiempo2 : tiempoActual > tiempo1 || tiempoActual < tiempo2) {
            modo = true;
        }

        return modo;
    }

    /**
     * Reads the coordinates once and hands the same strings to all five checks. A lightning or
     * hail check runs only when its countdown is below 1; otherwise the countdown is reduced by
     * one. Example: after a lightning notification the count is 3, the next three ticks lower it
     * to 2, 1 and 0 without fetching, and the fourth tick checks again, one hour after the
     * notification.
     */
    private void notificarTodo() {
        SharedPreferences ajustes = PreferenceManager.getDefaultSharedPreferences(this);

        String lat = ajustes.getString("lat_0", ""); // Predeterminadas
        String lon = ajustes.getString("lon_0", "");

        // Avisar rayos
        if (ajustes.getInt("notificar_rayos_cuenta", 0) < 1) {
            notificarRayos(lat, lon);
        } else {
            // Restar cuenta
            ajustes.edit().putInt("notificar_rayos_cuenta", ajustes.getInt("notificar_rayos_cuenta", 0) - 1).commit();
        }

        // Avisar granizo
        if (ajustes.getInt("notificar_granizo_cuenta", 0) < 1) {
            notificarGranizo(lat, lon);
        } else {
            // Restar cuenta
            ajustes.edit().putInt("notificar_granizo_cuenta", ajustes.getInt("notificar_granizo_cuenta", 0) - 1).commit();
        }

        // These three checks run on every cycle and ignore the countdowns; each reads
        // alertas_notif itself.
        notificarAlertas(lat, lon);
        notificarAvisos(lat, lon);
        notificarDestacados(lat, lon);

        // Reached only if none of the calls above threw; otherwise the timer task's catch clears
        // the flag.
        bNotificando = false;
    }

    /**
     * Picks the most accurate cached fix among enabled providers and requests no new fix. Any
     * exception, such as a SecurityException when location permission is missing, ends the method
     * silently and leaves the stored coordinates unchanged.
     */
    private void actualizarGeoUbicacion() {
        try {
            LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            Location ubicacionRecomendada = null;

            List<String> listaDeProviders = locationManager.getProviders(true); // Solo proveedores habilitados

            for (String provider : listaDeProviders) {
                Location ubicacion = locationManager.getLastKnownLocation(provider);

                if (ubicacion == null) continue;

                // getAccuracy is a radius in metres, so smaller is better; on a tie the provider
                // listed first is kept.
                if (ubicacionRecomendada == null || ubicacion.getAccuracy() < ubicacionRecomendada.getAccuracy()) {
                    ubicacionRecomendada = ubicacion;
                }
            }

            if (null != ubicacionRecomendada) {
                Log.d(TAG, "actualizarGeoUbicacion: Ubicación encontrada. Actualizando...");

                SharedPreferences ajustes = PreferenceManager.getDefaultSharedPreferences(this);

                // Stored as strings because every notifier reads them with getString and parses
                // them; the two keys are committed separately.
                ajustes.edit().putString("lat_0", Double.toString(ubicacionRecomendada.getLatitude())).commit();
                ajustes.edit().putString("lon_0", Double.toString(ubicacionRecomendada.getLongitude())).commit();
            } else {
                Log.d(TAG, "actualizarGeoUbicacion: No se encontraron ubicaciones");
            }
        } catch (Exception e) { }
    }

    /**
     * Sends a POST with no body and reads the whole response as a string. A network error is
     * printed and leaves str null, and new StringReader(null) then throws a NullPointerException
     * that is caught below. So the method returns null on a network failure, a parse failure or a
     * rejected document, and every caller checks for null. The connection manager is shut down
     * after each request, so every call uses a new client.
     */
    public Document abrirXMLRemoto(String url) {
        String str = null;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);

        try {
            HttpResponse resp = httpClient.execute(httpPost);
            str = EntityUtils.toString(resp.getEntity());

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        DocumentBuilderFactory documentBuilderFactory;
        DocumentBuilder documentBuilder;
        InputSource inStream;

        documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // Rechazar DOCTYPE para evitar entidades externas
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // El parser no soporta la opción
        }
        Document doc;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();

            inStream = new InputSource();
            inStream.setCharacterStream(new StringReader(str));
            doc = documentBuilder.parse(inStream);
        } catch (ParserConfigurationException e) {
            return null;
        } catch (SAXException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (NullPointerException e) {
            // Covers a null str after a failed request.
            return null;
        }

        if (doc != null)
            Log.d(TAG, "abrirXMLRemoto: Documento XML creado!");

        return doc;
    }

    /**
     * Shows a notification when any reported strike lies strictly within rayos_max_dist km of the
     * stored location. The query box has a half-width of radio/100*0.5 degrees; for radio = 50
     * that is 0.25, so a latitude of -34.6 gives a box from -34.85 to -34.35. The true distance of
     * each strike is then measured in km, and the smallest one is kept.
     */
    public void notificarRayos(String gLat, String gLon) {
        SharedPreferences ajustes = PreferenceManager.getDefaultSharedPreferences(this);

        if (!ajustes.getBoolean("rayos_notif", true)) {
            return;
        }

        // With no stored location there is nothing to measure against, so no request is made.
        if (gLat.equals("") || gLon.equals("")) return;

        double lat, lon;
        int radio;
        try {
            lat = Double.parseDouble(gLat);
            lon = Double.parseDouble(gLon);
            // A setting that is not numeric makes the check return silently; when the setting is
            // unset, the default comes from a string resource.
            radio = Integer.parseInt(ajustes.getString("rayos_max_dist", getString(R.string.rayos_def_max_dist)));
        } catch (Exception e) {
            return;
        }

        // Starting at the radius means only strikes strictly closer than the radius can lower it.
        float menor = radio;
        double margen = radio / 100.0f * 0.5;
        double latLow = lat - margen;
        double latHigh = lat + margen;
        double lonLow = lon - margen;
        double lonHigh = lon + margen;

        try {
            Document xmlRayo = abrirXMLRemoto(ajustes.getString("servidor_servicios", "https://www.meteo-servicios.example") + "/servicios/obtener-rayos-app.php?" +
                    "latMin=" + latLow + "&lonMin=" + lonLow +
                    "&latMax=" + latHigh + "&lonMax=" + lonHigh);

            if (xmlRayo == null) return;

            NodeList rayos = xmlRayo.getElementsByTagName("rayo");

            for (int i = 0; i < rayos.getLength(); i++) {
                // A strike without a lat or lon attribute, or with a value that can't be parsed,
                // throws here, and the outer catch abandons the whole check for this tick.
                String latR = rayos.item(i).getAttributes().getNamedItem("lat").getNodeValue();
                String lonR = rayos.item(i).getAttributes().getNamedItem("lon").getNodeValue();

                double rayoLat = Double.parseDouble(latR);
                double rayoLon = Double.parseDouble(lonR);

                float[] resultados = new float[1];
                // distanceBetween writes metres into resultados[0]; the next step converts them to
                // km.
                Location.distanceBetween(rayoLat, rayoLon, lat, lon, resultados);
                resultados[0] = resultados[0] / 1000.0f;

                if (resultados[0] < menor) {
                    menor = resultados[0];
                }
            }
            if (menor < radio) {
                // The distance is rounded to tens of km with a floor of 1. Example: menor = 23.4
                // gives round(2.34) = 2, so 20; menor = 4 gives round(0.4) = 0, so max(1, 0) = 1.
                // Notification id 0 belongs to lightning.
                mostrarNotificacion(getApplicationContext().getString(R.string.notif_rayos_tit1),
                        getApplicationContext().getString(R.string.notif_rayos_desc1) + " " +
                                Math.max(1, Math.round(menor / 10.0f) * 10) + " " +
                                getApplicationContext().getString(R.string.notif_rayos_desc2),
                        getApplicationContext().getString(R.string.notif_rayos_tit2),
                        R.mipmap.ic_rayo, 0, "radsat"
                );

                // Esperar 3 ciclos antes de volver a notificar
                ajustes.edit().putInt("notificar_rayos_cuenta", 3).commit();
            }
        } catch (Exception e) { }
    }

    /**
     * Uses the nationwide feed when tipo is "1" or no coordinates are stored, and the location
     * query otherwise. Every unseen destacado is marked as seen, but only the text of the last
     * unseen one is shown. Example: if A was already seen and B and C are new, both B and C are
     * marked and the notification shows C.
     */
    public void notificarDestacados(String lat, String lon) {
        SharedPreferences ajustes = PreferenceManager.getDefaultSharedPreferences(this);

        String tipo = ajustes.getString("alertas_notif", "2"); // Si = 1, No = 0 + Ubicación = 2

        if (tipo.equals("0"))
            return; // Desactivado

        Document xmlDestacado;

        // Destacados de todo el país
        if (tipo.equals("1") || lat.equals("") || lon.equals("")) {
            xmlDestacado = abrirXMLRemoto(ajustes.getString("servidor_servicios", "https://www.meteo-servicios.example") + "/servicios/obtener-destacados.php"); // Default URL
        } else { // Ubicación
            xmlDestacado = abrirXMLRemoto(ajustes.getString("servidor_servicios", "https://www.meteo-servicios.example") + "/servicios/obtener-destacados.php?lat=" + lat + "&lon=" + lon);
        }

        if (xmlDestacado == null) return;

        NodeList destacados = xmlDestacado.getElementsByTagName("destacado");

        String tituloDestacado = "";
        String subDestacado = "";
        int idN = -1;

        for (int i = 0; i < destacados.getLength(); i++) {
            String id = destacados.item(i).getAttributes().getNamedItem("id").getNodeValue();
            String idPref = "destacado_notif_" + id;
            // Because the default is true, an id that has never been seen counts as new; once it
            // is set to false, that id is never shown again.
            if (ajustes.getBoolean(idPref, true)) { // No fue notificado
                tituloDestacado = destacados.item(i).getAttributes().getNamedItem("encabezado").getNodeValue();
                subDestacado = destacados.item(i).getAttributes().getNamedItem("titulo").getNodeValue();

                // Marcar como notificado
                SharedPreferences.Editor editor = ajustes.edit();
                editor.putBoolean(idPref, false);
                editor.commit();

                idN = i;
            }
        }

        // idN serves only as a flag that something new was found.
        if (idN > -1) {
            mostrarNotificacion(tituloDestacado, subDestacado, subDestacado, R.mipmap.ic_launcher, 4, "destacado");
        }
    }

    /**
     * Expects ids of the form x-version and takes the part after the first dash. When
     * alertas_actual is off, unseen ids with a version above 1 are neither counted nor marked, so
     * they are checked again on every tick. Example: with "7-1" and "7-2" both unseen and the
     * setting off, only "7-1" is counted. An id without a dash, or a version that isn't numeric
     * while the setting is off, throws out of this method. The marks already committed stay, and
     * the rest of that cycle is skipped.
     */
    public void notificarAlertas(String lat, String lon) {
        SharedPreferences ajustes = PreferenceManager.getDefaultSharedPreferences(this);

        String tipo = ajustes.getString("alertas_notif", "2"); // Si = 1 + Actual = True, No = 0 + Ubicación = 2

        if (tipo.equals("0"))
            return; // Desactivado

        boolean soloActual = ajustes.getBoolean("alertas_actual", true);

        Document xmlAlerta;

        // Alertas de todo el país
        if (tipo.equals("1") || lat.equals("") || lon.equals("")) {
            xmlAlerta = abrirXMLRemoto(ajustes.getString("servidor_servicios", "https://www.meteo-servicios.example") + "/servicios/obtener-alertas.php"); // Default URL
        } else { // Ubicación
            xmlAlerta = abrirXMLRemoto(ajustes.getString("servidor_servicios", "https://www.meteo-servicios.example") + "/servicios/obtener-alertas.php?lat=" + lat + "&lon=" + lon);
        }

        if (xmlAlerta == null) return;

        NodeList alertas = xmlAlerta.getElementsByTagName("alerta");

        // Holds the version of the last counted alert; it only chooses between the new and the
        // updated wording when exactly one alert was counted.
        String version = "1";
        int cantAlertas = 0;
        int idN = -1;
        for (int i = 0; i < alertas.getLength(); i++) {
            String id = alertas.item(i).getAttributes().getNamedItem("id").getNodeValue();
            String idPref = "alerta_notif_" + id;
            if (ajustes.getBoolean(idPref, true)) { // No fue notificado
                String versionId = id.split("-")[1];

                // Contar todas las versiones, o solo la primera si "alertas_actual" está desactivado
                if (soloActual || Integer.parseInt(versionId) <= 1) {
                    version = versionId;
                    cantAlertas++;

                    // Marcar como notificado
                    SharedPreferences.Editor editor = ajustes.edit();
                    editor.putBoolean(idPref, false);
                    editor.commit();

                    idN = i;
                }
            }
        }

        // The wording branch depends only on tipo, not on which URL was fetched.
        if (tipo.equals("1")) { // Actual
            if (cantAlertas > 1) {
                // More than one new alert gives a summary. Exactly one shows its tipo and hora
                // attributes in lower case. Both share notification id 1.
                mostrarNotificacion("Alertas vigentes", "Hay " + cantAlertas + " alertas meteorológicas vigentes.",
                        cantAlertas + " alertas meteorológicas vigentes", R.mipmap.ic_alerta, 1, "alertas");
            } else if (idN > -1) {
                mostrarNotificacion(version.equals("1") ? "Alerta vigente" : "Alerta actualizado",
                        "Alerta por " + alertas.item(idN).getAttributes().getNamedItem("tipo").getNodeValue().toLowerCase() +
                        " (" + alertas.item(idN).getAttributes().getNamedItem("hora").getNodeValue().toLowerCase() + " horas).",
                        version.equals("1") ? "Nueva alerta meteorológica vigente" : "Actualización de alerta meteorológica", R.mipmap.ic_alerta, 1, "alertas");
            }

        } else { // Ubicación
            if (cantAlertas > 1) {
                mostrarNotificacion("Alertas vigentes", "Hay " + cantAlertas + " alertas meteorológicas vigentes para tu ubicación.",
                        cantAlertas + " alertas meteorológicas para tu ubicación", R.mipmap.ic_alerta, 1, "alertas");
            } else if (idN > -1) {
                mostrarNotificacion(version.equals("1") ? "Alerta vigente" : "Alerta actualizado",
                        "Alerta por " + alertas.item(idN).getAttributes().getNamedItem("tipo").getNodeValue().toLowerCase() +
                        " (" + alertas.item(idN).getAttributes().getNamedItem("hora").getNodeValue().toLowerCase() + " horas).",
                        version.equals("1") ? "Nueva alerta meteorológica para tu ubicación" : "Actualización de alerta meteorológica para tu ubicación", R.mipmap.ic_alerta, 1, "alertas");
            }
        }
    }

    /**
     * Follows the same flow as notificarAlertas but without versions: every unseen aviso is
     * counted and marked, and the result is posted under notification id 2.
     */
    public void notificarAvisos(String lat, String lon) {
        SharedPreferences ajustes = PreferenceManager.getDefaultSharedPreferences(this);

        String tipo = ajustes.getString("alertas_notif", "2"); // Si = 1, No = 0 + Ubicación = 2

        if (tipo.equals("0"))
            return; // Desactivado

        Document xmlAviso;

        // Avisos de todo el país
        if (tipo.equals("1") || lat.equals("") || lon.equals("")) {
            xmlAviso = abrirXMLRemoto(ajustes.getString("servidor_servicios", "https://www.meteo-servicios.example") + "/servicios/obtener-avisos.php"); // Default URL
        } else { // Ubicación
            xmlAviso = abrirXMLRemoto(ajustes.getString("servidor_servicios", "https://www.meteo-servicios.example") + "/servicios/obtener-avisos.php?lat=" + lat + "&lon=" + lon);
        }

        if (xmlAviso == null) return;

        NodeList avisos = xmlAviso.getElementsByTagName("aviso");

        int cantAvisos = 0;
        int idN = -1;
        // A missing id attribute throws out of this method and ends the cycle.
        for (int i = 0; i < avisos.getLength(); i++) {
            String id = avisos.item(i).getAttributes().getNamedItem("id").getNodeValue();
            String idPref = "aviso_notif_" + id;
            if (ajustes.getBoolean(idPref, true)) { // No fue notificado
                cantAvisos++;

                // Marcar como notificado
                SharedPreferences.Editor editor = ajustes.edit();
                editor.putBoolean(idPref, false);
                editor.commit();

                idN = i;
            }
        }

        if (tipo.equals("1")) { // Actual
            if (cantAvisos > 1) {
                mostrarNotificacion("Avisos a corto plazo", "Hay " + cantAvisos + " nuevos avisos a corto plazo.",
                        cantAvisos + " avisos a corto plazo", R.mipmap.ic_alerta, 2, "alertas");
            } else if (idN > -1) {
                mostrarNotificacion("Aviso a corto plazo",
                        "Aviso por " + avisos.item(idN).getAttributes().getNamedItem("tipo").getNodeValue().toLowerCase() + ".",
                        "Nuevo aviso a corto plazo", R.mipmap.ic_alerta, 2, "alertas");
            }

        } else { // Ubicación
            if (cantAvisos > 1) {
                mostrarNotificacion("Avisos a corto plazo", "Hay " + cantAvisos + " avisos a corto plazo para tu ubicación.",
                        cantAvisos + " avisos a corto plazo para tu ubicación", R.mipmap.ic_alerta, 2, "alertas");
            } else if (idN > -1) {
                mostrarNotificacion("Aviso a corto plazo",
                        "Aviso por " + avisos.item(idN).getAttributes().getNamedItem("tipo").getNodeValue().toLowerCase() + ".",
                        "Nuevo aviso a corto plazo para tu ubicación", R.mipmap.ic_alerta, 2, "alertas");
            }
        }
    }

    /**
     * Mirrors notificarRayos with the granizo settings and countdown, notification id 3, and fixed
     * text. Example: radio = 30 gives a margin of 0.15 degrees; a nearest report at 27.8 km rounds
     * to 30.
     */
    public void notificarGranizo(String gLat, String gLon) {
        SharedPreferences ajustes = PreferenceManager.getDefaultSharedPreferences(this);

        if (!ajustes.getBoolean("granizo_notif", true)) {
            return;
        }

        if (gLat.equals("") || gLon.equals("")) return;

        double lat, lon;
        int radio;
        try {
            lat = Double.parseDouble(gLat);
            lon = Double.parseDouble(gLon);
            radio = Integer.parseInt(ajustes.getString("granizo_max_dist", getString(R.string.granizo_def_max_dist)));
        } catch (Exception e) {
            return;
        }

        float menor = radio;
        // The half-width of the box in degrees is derived from the radius in km, as in
        // notificarRayos.
        double margen = radio / 100.0f * 0.5;
        double latLow = lat - margen;
        double latHigh = lat + margen;
        double lonLow = lon - margen;
        double lonHigh = lon + margen;

        try {
            Document xmlGranizo = abrirXMLRemoto(ajustes.getString("servidor_servicios", "https://www.meteo-servicios.example") + "/servicios/obtener-granizo.php?" +
                    "latMin=" + latLow + "&lonMin=" + lonLow +
                    "&latMax=" + latHigh + "&lonMax=" + lonHigh);

            if (xmlGranizo == null) return;

            NodeList granizos = xmlGranizo.getElementsByTagName("granizo");

            for (int i = 0; i < granizos.getLength(); i++) {
                String latR = granizos.item(i).getAttributes().getNamedItem("lat").getNodeValue();
                String lonR = granizos.item(i).getAttributes().getNamedItem("lon").getNodeValue();

                double granizoLat = Double.parseDouble(latR);
                double granizoLon = Double.parseDouble(lonR);

                float[] resultados = new float[1];
                Location.distanceBetween(granizoLat, granizoLon, lat, lon, resultados);
                resultados[0] = resultados[0] / 1000.0f;

                if (resultados[0] < menor) {
                    menor = resultados[0];
                }
            }

            // Only reports strictly inside the radius can lower menor below radio, so this also
            // covers an empty feed.
            if (menor < radio) {
                mostrarNotificacion("Posibilidad de granizo", "RadSat detectó posible granizo a menos de " +
                                Math.max(1, Math.round(menor / 10.0f) * 10) + " km de tu ubicación.",
                        "RadSat detectó posible granizo cerca tuyo",
                        R.mipmap.ic_granizo, 3, "radsat"
                );

                // Esperar 3 ciclos antes de volver a notificar granizo
                ajustes.edit().putInt("notificar_granizo_cuenta", 3).commit();
            }
        } catch (Exception e) { }
    }

    /**
     * Builds an auto-cancelling notification with the default sound and an expandable big-text
     * body; tapping it opens MainActivity with the ver extra. The id chooses which earlier
     * notification is replaced: 0 lightning, 1 alerts, 2 warnings, 3 hail, 4 featured.
     */
    public void mostrarNotificacion(String titulo, String texto, String aviso, int icono, int id, String ver) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setContentTitle(titulo);
        builder.setContentText(texto);
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        builder.setTicker(aviso);
        builder.setSmallIcon(icono);

        builder.setAutoCancel(true);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(texto));

        builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        Intent i = new Intent(this, MainActivity.class);
        // A unique action makes the Intent differ under Intent.filterEquals, so one notification's
        // PendingIntent is not matched and updated by a later one; extras alone don't count for
        // that match.
        i.setAction(Long.toString(System.currentTimeMillis()));
        i.putExtra("ver", ver);
        i.putExtra("random", Math.random());

        // FLAG_UPDATE_CURRENT matters only when an equal Intent with request code 0 already
        // exists, and the unique action above makes that unlikely.
        PendingIntent intent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(intent);

        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already on screen replaces that notification instead of adding a new
        // one.
        nm.notify(id, builder.build());
    }
}
