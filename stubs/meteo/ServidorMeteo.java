package meteo;

// Stub: servidor de reemplazo de los servicios meteorológicos (feeds XML de rayos, granizo, alertas,
// avisos y destacados) y de las imágenes de radar que lee la app. Responde desde archivos de datos:
// <elemento>.tsv (encabezado con los atributos; latSur/latNorte/lonOeste/lonEste marcan el área de
// cada entrada) y radares/<modo>/<radar>-max.png. Uso: java stubs/meteo/ServidorMeteo.java [puerto] [carpeta]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorMeteo {
    private static final Map<String, String> FEEDS = Map.of(
            "/servicios/obtener-rayos-app.php", "rayo",
            "/servicios/obtener-granizo.php", "granizo",
            "/servicios/obtener-alertas.php", "alerta",
            "/servicios/obtener-avisos.php", "aviso",
            "/servicios/obtener-destacados.php", "destacado");
    private static final List<String> AREA = Arrays.asList("latSur", "latNorte", "lonOeste", "lonEste");
    private static final Pattern RADAR = Pattern.compile("/api/datos/radares/nivel2/(modo[01])/comp/([a-z0-9_]+-max\\.png)");

    public static void main(String[] args) throws IOException {
        HttpServer servidor = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                Paths.get(args.length > 1 ? args[1] : "stubs/datos"));
        System.out.println("Stub en http://127.0.0.1:" + servidor.getAddress().getPort());
    }

    public static HttpServer iniciar(int puerto, Path datos) throws IOException {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/", t -> {
            try {
                responder(t, datos);
            } catch (Exception e) {
                t.sendResponseHeaders(500, -1);
            } finally {
                t.close();
            }
        });
        servidor.start();
        return servidor;
    }

    private static void responder(HttpExchange t, Path datos) throws IOException {
        String ruta = t.getRequestURI().getPath();
        Matcher radar = RADAR.matcher(ruta);
        Path imagen = radar.matches() ? datos.resolve("radares").resolve(radar.group(1)).resolve(radar.group(2)) : null;
        String elemento = FEEDS.get(ruta);
        if (imagen != null && Files.isRegularFile(imagen)) {
            enviar(t, "image/png", Files.readAllBytes(imagen));
        } else if (elemento != null) {
            enviar(t, "text/xml; charset=UTF-8", feed(elemento, consulta(t.getRequestURI().getRawQuery()), datos).getBytes(StandardCharsets.UTF_8));
        } else {
            t.sendResponseHeaders(404, -1);
        }
    }

    // Las entradas del archivo que caen en la caja pedida (rayos, granizo) o cuya área contiene el punto
    private static String feed(String elemento, Map<String, String> q, Path datos) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<datos>\n");
        Path archivo = datos.resolve(elemento + ".tsv");
        List<String> lineas = Files.exists(archivo) ? Files.readAllLines(archivo) : List.of();
        String[] columnas = lineas.isEmpty() ? new String[0] : lineas.get(0).split("\t");
        for (int i = 1; i < lineas.size(); i++) {
            if (lineas.get(i).isBlank()) continue;
            String[] valores = lineas.get(i).split("\t");
            Map<String, String> e = new HashMap<>();
            for (int c = 0; c < columnas.length; c++) e.put(columnas[c], valores[c]);

            if (q.containsKey("latMin") && !(entre(e.get("lat"), q.get("latMin"), q.get("latMax"))
                    && entre(e.get("lon"), q.get("lonMin"), q.get("lonMax")))) continue;
            if (q.containsKey("lat") && !(entre(q.get("lat"), e.get("latSur"), e.get("latNorte"))
                    && entre(q.get("lon"), e.get("lonOeste"), e.get("lonEste")))) continue;

            xml.append("  <").append(elemento);
            for (String c : columnas) {
                if (AREA.contains(c)) continue;
                xml.append(' ').append(c).append("=\"").append(e.get(c).replace("&", "&amp;")
                        .replace("<", "&lt;").replace("\"", "&quot;")).append('"');
            }
            xml.append("/>\n");
        }
        return xml.append("</datos>\n").toString();
    }

    // El valor entre el mínimo y el máximo; con el mínimo mayor que el máximo no hay ninguno
    private static boolean entre(String valor, String minimo, String maximo) {
        double v = Double.parseDouble(valor);
        return v >= Double.parseDouble(minimo) && v <= Double.parseDouble(maximo);
    }

    private static Map<String, String> consulta(String query) {
        Map<String, String> q = new HashMap<>();
        if (query != null)
            for (String par : query.split("&")) {
                String[] kv = par.split("=", 2);
                q.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        return q;
    }

    private static void enviar(HttpExchange t, String tipo, byte[] cuerpo) throws IOException {
        t.getResponseHeaders().set("Content-Type", tipo);
        t.sendResponseHeaders(200, cuerpo.length);
        t.getResponseBody().write(cuerpo);
    }
}
