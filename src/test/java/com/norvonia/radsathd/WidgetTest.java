/*
 * Checks the widget flow against stub images whose width in pixels shows which one was loaded.
 * Creating or updating a widget shows the progress indicator; CargadorImagen then downloads the
 * image for that widget's modo and radar settings, and the refresh button comes back when it
 * finishes. The tests call SimpleWidgetProvider.onReceive directly with the broadcasts the system
 * or the button would send.
 */
package com.norvonia.radsathd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends PruebaBase {
    private AppWidgetManager manager;
    private ShadowAppWidgetManager widgets;
    private final SimpleWidgetProvider proveedor = new SimpleWidgetProvider();

    @Before
    public void imagenes() throws IOException {
        manager = AppWidgetManager.getInstance(app);
        widgets = shadowOf(manager);
        imagen("modo0", "ezeiza", 10);
        imagen("modo1", "cordoba", 20);
    }

    // Imagen de radar del stub, de lado en píxeles
    private void imagen(String modo, String radar, int lado) throws IOException {
        Path carpeta = Files.createDirectories(datos.resolve("radares").resolve(modo));
        // A black square lado by lado; only its width is checked.
        ImageIO.write(new BufferedImage(lado, lado, BufferedImage.TYPE_INT_RGB), "png", carpeta.resolve(radar + "-max.png").toFile());
    }

    private boolean visible(int widget, int vista) {
        return widgets.getViewFor(widget).findViewById(vista).getVisibility() == View.VISIBLE;
    }

    private int ancho(int widget) {
        BitmapDrawable imagen = (BitmapDrawable) ((ImageView) widgets.getViewFor(widget).findViewById(R.id.widgetImagen)).getDrawable();
        // 0 when the image view has no drawable, as after a failed download or an empty layout.
        return imagen == null ? 0 : imagen.getBitmap().getWidth();
    }

    private int crear() throws Exception {
        int widget = widgets.createWidget(SimpleWidgetProvider.class, R.layout.widget);
        // The button comes back only after the download, so the widget is settled when this
        // returns.
        esperar(() -> visible(widget, R.id.widgetActualizar));
        return widget;
    }

    private void actualizar(int... ids) {
        proveedor.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
    }

    @Test
    public void actualizarMuestraElIndicadorYCargaLaImagenDelModoYRadar() throws Exception {
        int widget = widgets.createWidget(SimpleWidgetProvider.class, R.layout.widget);
        assertTrue(visible(widget, R.id.widgetActualizando));
        assertFalse(visible(widget, R.id.widgetActualizar));
        esperar(() -> visible(widget, R.id.widgetActualizar));
        assertFalse(visible(widget, R.id.widgetActualizando));
        assertEquals(10, ancho(widget));

        // "Cordoba" is stored, but the stub's pattern accepts only lowercase names, and
        // cordoba-max.png is what loads, so the name is lowercased before the request.
        ajustes.edit().putString("widget" + widget + "_modo", "1").putString("widget" + widget + "_radar", "Cordoba").commit();
        actualizar(widget);
        esperar(() -> visible(widget, R.id.widgetActualizar));
        assertEquals(20, ancho(widget));
    }

    @Test
    public void elBotonActualizaSoloSuWidget() throws Exception {
        int a = crear(), b = crear();
        // Rewritten at 30 px, so only a widget that downloads again shows 30; the click sends
        // CargadorImagen's broadcast carrying ActualizarID for a.
        imagen("modo0", "ezeiza", 30);
        widgets.getViewFor(a).findViewById(R.id.widgetActualizar).performClick();
        esperar(() -> ancho(a) == 30);
        assertEquals(10, ancho(b));

        // Sin ActualizarID no se actualiza nada
        proveedor.onReceive(app, new Intent(app, SimpleWidgetProvider.class).putExtra("otro", a));
        // Had an update started, the indicator would hide the button.
        assertTrue(visible(a, R.id.widgetActualizar));
    }

    @Test
    public void losWidgetsBorradosNoSeActualizan() throws Exception {
        int a = crear(), b = crear();
        proveedor.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, a));
        actualizar(a, b);
        // a, deleted, keeps its finished state; b is updated without waiting, so it still shows
        // the indicator.
        assertTrue(visible(a, R.id.widgetActualizar));
        assertFalse(visible(b, R.id.widgetActualizar));
    }

    @Test
    public void updateWidgetServicePoneElLayoutVacio() throws Exception {
        int widget = crear();
        // Each updateAppWidget then rebuilds the view from its RemoteViews alone; without a widget
        // id the image stays, and with one the empty layout removes it.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        Robolectric.buildIntentService(SimpleWidgetProvider.UpdateWidgetService.class, new Intent()).create().handleIntent();
        assertEquals(10, ancho(widget));
        Robolectric.buildIntentService(SimpleWidgetProvider.UpdateWidgetService.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).create().handleIntent();
        assertEquals(0, ancho(widget));
    }

    @Test
    public void sinImagenVuelveElBoton() throws Exception {
        // The stub answers 404 and decoding gives null, but the button still returns, with no
        // image.
        Files.delete(datos.resolve("radares/modo0/ezeiza-max.png"));
        int widget = crear();
        assertEquals(0, ancho(widget));
        assertFalse(visible(widget, R.id.widgetActualizando));
    }
}
