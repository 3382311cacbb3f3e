/*
 * Sets up each Robolectric test: before the test it starts the stub server on a free local port
 * with a fresh data folder and points both server preferences at it, and after the test it stops
 * the server. Subclasses write the stub's files with datos(), read posted notifications with
 * notificacion(), and call esperar() to let background work and its main-thread callbacks finish.
 */
package com.norvonia.radsathd;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import meteo.ServidorMeteo;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// La app apuntada al servidor de stubs/ en 127.0.0.1, con los datos de cada prueba
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {
    protected Application app;
    protected SharedPreferences ajustes;
    protected Path datos;
    private HttpServer servidor;

    /**
     * Empty by default, so each feed returns an empty list until the test writes its file.
     */
    protected Path carpetaDatos() throws IOException {
        return Files.createTempDirectory("datos");
    }

    @Before
    public void iniciarStub() throws IOException {
        app = RuntimeEnvironment.getApplication();
        datos = carpetaDatos();
        // Port 0 lets the system pick a free port, which the next line reads back.
        servidor = ServidorMeteo.iniciar(0, datos);
        String direccion = "http://127.0.0.1:" + servidor.getAddress().getPort();
        ajustes = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the values are in place before any service or widget
        // reads them.
        ajustes.edit().putString("servidor_servicios", direccion).putString("servidor_radares", direccion).commit();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    @After
    public void detenerStub() {
        servidor.stop(0);
    }

    // Un archivo de datos del stub: encabezado y filas, columnas separadas por espacios
    protected void datos(String archivo, String... lineas) throws IOException {
        // The stub splits columns on tabs, so a value written here cannot contain a space.
        Files.write(datos.resolve(archivo), Arrays.asList(lineas).stream().map(l -> l.replace(' ', '\t')).toList());
    }

    protected Notification notificacion(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    // Espera acotada: procesa el hilo principal hasta que se cumpla la condición
    protected static void esperar(BooleanSupplier condicion) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds; idling the main looper runs posted
        // callbacks such as AsyncTask.onPostExecute.
        for (int i = 0; i < 200 && !condicion.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condicion.getAsBoolean());
    }
}
