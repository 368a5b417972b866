// Stand-in for the app's tours web service (ToursMovile.svc, see LogicaWS): answers the operations the app calls
// from datos.json beside this class, in the doubly JSON-encoded shapes the callers parse, keeps writes (persons,
// push tokens, purchases, running circuits, ratings, survey answers) in memory, and serves placeholder images and mp3s.
package toursservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToursService {

    private static final String SVC = "/ToursMovile/ToursMovile.svc/", NO = "No se encontro en base de datos";
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    private static final byte[] MP3 = new byte[417 * 8]; // eight silent MPEG-1 layer III frames, 128 kbps, 44.1 kHz, mono
    static {
        for (int i = 0; i < MP3.length; i += 417) { MP3[i] = -1; MP3[i + 1] = -5; MP3[i + 2] = -112; MP3[i + 3] = -60; }
    }

    private final JSONObject datos;
    private final Map<String, JSONObject> circuitos = new LinkedHashMap<>(), sitios = new HashMap<>();
    private final Map<String, List<JSONObject>> sitiosDe = new HashMap<>();
    private final Map<String, String[]> personas = new HashMap<>();
    // Keys are "token|id" (purchases, progress) or "id|token" (ratings, answers).
    private final Map<String, String> fcm = new HashMap<>(), activo = new HashMap<>(), ultimo = new HashMap<>(),
            comentarios = new HashMap<>(), respuestas = new HashMap<>();
    private final Map<String, Integer> calCircuito = new HashMap<>(), calSitio = new HashMap<>();
    private final Set<String> compras = new HashSet<>(), pagados = new HashSet<>(), hechos = new HashSet<>();
    private HttpServer server;

    public ToursService() throws JSONException {
        datos = new JSONObject(new Scanner(ToursService.class.getResourceAsStream("datos.json"), "UTF-8").useDelimiter("\\A").next());
        for (Iterator<String> k = datos.getJSONObject("personas").keys(); k.hasNext(); ) {
            String correo = k.next();
            JSONArray p = datos.getJSONObject("personas").getJSONArray(correo);
            personas.put(correo, new String[]{p.getString(0), p.getString(1), p.getString(2)});
        }
        JSONArray cs = datos.getJSONArray("circuitos");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            String id = c.getString("id_circuito");
            circuitos.put(id, c);
            for (int j = 0; c.has("sitios") && j < c.getJSONArray("sitios").length(); j++) {
                JSONObject s = c.getJSONArray("sitios").getJSONObject(j).put("orden", String.valueOf(j + 1)).put("circuito", id);
                sitios.put(s.getString("id_sitio"), s);
                sitiosDe.computeIfAbsent(id, k -> new ArrayList<>()).add(s);
            }
        }
    }

    /** Starts on the given port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(SVC, this::servicio);
        server.createContext("/imagenes/", ex -> enviar(ex, "image/png", PNG));
        server.createContext("/produccion_audios/", ex -> enviar(ex, "audio/mpeg", MP3));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Stands for a payment made outside the app; only tests call it. */
    public synchronized void marcarPagado(String token, String idCircuito) {
        pagados.add(token + "|" + idCircuito);
    }

    /** The push token a device registered (Movile_Registro_FCM); only tests call it. */
    public synchronized String tokenFcm(String token) {
        return fcm.get(token);
    }

    public static void main(String[] args) throws Exception {
        int port = new ToursService().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("http://127.0.0.1:" + port + SVC);
    }

    private static void enviar(HttpExchange ex, String tipo, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private synchronized void servicio(HttpExchange ex) throws IOException {
        // A '?' inside an argument starts the query, so the query is part of the segments too.
        URI u = ex.getRequestURI();
        String[] s = (u.getRawPath() + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery())).substring(SVC.length()).split("/", -1);
        List<String> a = new ArrayList<>();
        for (int i = 1; i < s.length; i++) a.add(URLDecoder.decode(s[i].replace("+", "%2B"), "UTF-8"));
        Object r;
        try {
            r = responder(s[0], a, "http://" + ex.getRequestHeaders().getFirst("Host"));
        } catch (Exception e) {
            r = tabla(NO);
        }
        // The callers unwrap one layer of JSON string by hand; org.json's "\/" is undone first.
        String cuerpo = r instanceof String ? (String) r : "\"" + r.toString().replace("\\/", "/").replace("\"", "\\\"") + "\"";
        enviar(ex, "application/json; charset=utf-8", cuerpo.getBytes(StandardCharsets.UTF_8));
    }

    private Object responder(String op, List<String> a, String h) throws JSONException {
        int n = a.size();
        JSONArray r = new JSONArray();
        switch (op) {
            case "Movile_Consulta_Ciudades_Cp":
                for (Iterator<String> k = datos.getJSONObject("ciudades").keys(); k.hasNext(); ) r.put(datos.getJSONObject("ciudades").get(k.next()));
                return r;
            case "Movile_Consulta_Macros":
                for (JSONObject c : circuitos.values()) if (c.has("miembros")) r.put(new JSONObject().put("nombre_macro", tx(c, "es", "nombre_circuito")));
                return r;
            case "Movile_Consulta_Categoria":
                for (Iterator<String> k = datos.getJSONObject("categorias").keys(); k.hasNext(); ) r.put(new JSONObject().put("nombre_categoria", categoria(k.next(), arg(a, 0))));
                return r;
            case "Movile_Notificacion": {
                JSONObject c = circuitos.get(datos.getString("destacado"));
                return r.put(new JSONObject().put("id_circuito", c.get("id_circuito")).put("nombre_circuito", tx(c, arg(a, 0), "nombre_circuito")));
            }
            case "Movile_Registro_FCM":
                fcm.put(arg(a, 0), arg(a, 1));
                return tabla("Registro Exitoso");
            case "Movile_Consulta_Personas": {
                String[] p = personas.get(arg(a, 0).trim());
                if (p == null) return tabla("no se hizo");
                String c = activo.get(arg(a, 1));
                JSONObject o = new JSONObject().put("Table", new JSONArray().put(new JSONObject().put("nombres_persona", p[0]).put("estado", c == null ? 1 : 2)));
                return c == null ? o : o.put("Table1", new JSONArray().put(new JSONObject().put("fk_circuito", c)));
            }
            case "Movile_Insert_Persona": {
                // nombre/%20/correo/%20/token/birthday/pkg, where the name and the birthday may hold '/'
                int i = 0;
                while (i < n && !a.get(i).contains("@")) i++;
                String correo = arg(a, i), T = arg(a, i + 2);
                if (correo.isEmpty()) return new JSONObject().put("resultado", "Correo no valido");
                if (!personas.containsKey(correo)) personas.put(correo, new String[]{junta(a, 0, i - 1), T, junta(a, i + 3, n - 1)});
                return new JSONObject().put("resultado", personas.get(correo)[1].equals(T) ? "Usuario registrado exitosamente" : "Usuario ya existe");
            }
            case "Movile_Consulta_Circuitos":
                for (JSONObject c : circuitos.values()) {
                    JSONObject ci = datos.getJSONObject("ciudades").getJSONObject(c.getString("ciudad"));
                    if (!c.has("miembros") && norma(ci.getString("nombre_ciudad")).equals(norma(arg(a, 0))) && norma(ci.getString("nombre_pais")).equals(norma(arg(a, 2))))
                        r.put(circuito(c, arg(a, 1), arg(a, 3), h));
                }
                return r.length() > 0 ? r : filas(NO);
            case "Movile_Consulta_Macro_Detalle":
                for (JSONObject m : circuitos.values()) {
                    if (!m.has("miembros") || !norma(tx(m, "es", "nombre_circuito")).equals(norma(arg(a, 0)))) continue;
                    // Table1 grouped by city in the order of Table2: the app builds its id list that way.
                    Map<String, JSONArray> porCiudad = new LinkedHashMap<>();
                    for (int i = 0; i < m.getJSONArray("miembros").length(); i++) {
                        JSONObject c = circuitos.get(m.getJSONArray("miembros").getString(i));
                        porCiudad.computeIfAbsent(c.getString("ciudad"), k -> new JSONArray()).put(new JSONObject().put("fk_ciudad", c.get("ciudad"))
                                .put("id_circuito", c.get("id_circuito")).put("latitud", c.get("latitud")).put("longitud", c.get("longitud")).put("orden_macro", String.valueOf(i + 1)));
                    }
                    JSONArray t2 = new JSONArray();
                    for (Map.Entry<String, JSONArray> e : porCiudad.entrySet()) {
                        t2.put(new JSONObject().put("fk_ciudad", e.getKey()).put("cantidad", e.getValue().length()));
                        for (int i = 0; i < e.getValue().length(); i++) r.put(e.getValue().get(i));
                    }
                    return new JSONObject().put("Table", new JSONArray().put(circuito(m, arg(a, 1), "", h))).put("Table1", r).put("Table2", t2);
                }
                return tabla(NO);
            case "Movile_Consulta_Circuitos_Macro": {
                // lang/token/macroId-id,id,.../pkg
                String ids = arg(a, 2);
                for (String id : new LinkedHashSet<>(Arrays.asList(ids.substring(ids.indexOf('-') + 1).split(","))))
                    if (circuitos.containsKey(id)) r.put(circuito(circuitos.get(id), arg(a, 0), arg(a, 1), h));
                return r.length() > 0 ? r : filas(NO);
            }
            case "Movile_Consulta_Recorrido_Circuito":
                if (!sitiosDe.containsKey(arg(a, 0))) return filas(NO);
                for (JSONObject s : sitiosDe.get(arg(a, 0))) r.put(sitio(s, arg(a, 1), "", h));
                return r;
            case "Movile_Consulta_Circuitos_Persona": {
                // token (or "autorizado")/circuit (empty: the running one)/lang/pkg
                String T = arg(a, 0), id = arg(a, 1).isEmpty() ? activo.get(T) : arg(a, 1);
                if (!sitiosDe.containsKey(id)) return tabla(NO);
                for (JSONObject s : sitiosDe.get(id)) r.put(sitio(s, arg(a, 2), T, h));
                return new JSONObject().put("Table", new JSONArray().put(circuito(circuitos.get(id), arg(a, 2), T, h))).put("Table1", r);
            }
            case "Movile_Consulta_Circuito_Info": {
                JSONObject c = circuitos.get(arg(a, 0));
                if (c == null) return tabla(NO);
                JSONObject o = circuito(c, arg(a, 1), arg(a, 2), h);
                int p = o.getInt("promedio");
                return new JSONObject().put("Table", new JSONArray().put(o)).put("Table1", galeria(h, "circuito_" + arg(a, 0)))
                        .put("Table2", new JSONArray().put(new JSONObject().put("estado", 1).put("promedio", datos.getJSONObject("autores").getJSONObject(c.getString("autor")).getInt("promedio"))))
                        .put("Table4", new JSONArray().put(new JSONObject().put("estado", p > 0 ? 1 : 0).put("promedio", p)));
            }
            case "Movile_Consulta_Sitio_Info": {
                JSONObject s = sitios.get(arg(a, 0));
                if (s == null) return tabla(NO);
                return new JSONObject().put("Table", new JSONArray().put(sitio(s, arg(a, 1), arg(a, 2), h))).put("Table1", galeria(h, "sitio_" + arg(a, 0)));
            }
            case "Movile_Traducir": {
                // texto (may hold '/')/desde/hacia/pkg; answered as plain text: a known phrase whole, else word by word
                // (the info screens send desde " ": their labels are the app's Spanish)
                String texto = junta(a, 0, n - 3), desde = arg(a, n - 3).trim(), hacia = arg(a, n - 2);
                JSONArray t = datos.getJSONArray("traducciones");
                for (int i = 0; i < t.length(); i++)
                    for (Iterator<String> k = t.getJSONObject(i).keys(); k.hasNext(); )
                        if (t.getJSONObject(i).getString(k.next()).equalsIgnoreCase(texto)) return t.getJSONObject(i).optString(hacia, texto);
                return palabras(texto, desde.isEmpty() ? "es" : desde, hacia);
            }
            case "Movile_Traduccion_Circuitos":
                return circuitos.containsKey(arg(a, 0)) ? r.put(circuito(circuitos.get(arg(a, 0)), arg(a, 1), "", h)) : filas(NO);
            case "Movile_Traduccion_Sitios":
                return sitios.containsKey(arg(a, 0)) ? r.put(sitio(sitios.get(arg(a, 0)), arg(a, 1), "", h)) : filas(NO);
            case "Movile_Comprar_Circuito": {
                // Billing: a priced circuit is bought only once paid (marcarPagado).
                String k = arg(a, 0) + "|" + arg(a, 1);
                if (!circuitos.containsKey(arg(a, 1))) return tabla(NO);
                if (!gratis(arg(a, 1)) && !pagados.contains(k)) return tabla("pago pendiente");
                compras.add(k);
                return tabla("compra realizada");
            }
            case "Movile_Asignar_Circuito": {
                String T = arg(a, 0), id = arg(a, 1);
                if (!sitiosDe.containsKey(id)) return tabla(NO);
                if (gratis(id)) compras.add(T + "|" + id);
                if (!compras.contains(T + "|" + id)) return tabla("Circuito no comprado");
                if (!id.equals(activo.put(T, id))) hechos.removeIf(x -> x.startsWith(T + "|"));
                return tabla("Circuito Asignado");
            }
            case "Movile_Finalizar_Circuito":
                // token/circuit/pkg: only the running circuit named is closed
                if (!arg(a, 1).equals(activo.get(arg(a, 0)))) return tabla(NO);
                activo.remove(arg(a, 0));
                return tabla("Circuito Finalizado");
            case "Movile_Finalizar_Sitio": {
                // token|motivo/site/pkg; the last pending site ends the circuit; a repeat gets the same answer
                String T = arg(a, 0).split("\\|")[0], k = T + "|" + arg(a, 1), c = activo.get(T);
                if (sitios.containsKey(arg(a, 1)) && sitios.get(arg(a, 1)).getString("circuito").equals(c)) {
                    hechos.add(k);
                    boolean todos = true;
                    for (JSONObject s : sitiosDe.get(c)) todos &= hechos.contains(T + "|" + s.getString("id_sitio"));
                    if (todos) activo.remove(T);
                    ultimo.put(k, todos ? "Circuito Finalizado" : "Sitio Finalizado");
                }
                return tabla(ultimo.containsKey(k) ? ultimo.get(k) : "Sin circuito asignado");
            }
            case "Movile_Calificacion_Circuito":
                // token/circuit/stars/comment (may hold '/')/pkg
                calCircuito.put(arg(a, 1) + "|" + arg(a, 0), Integer.parseInt(arg(a, 2)));
                comentarios.put(arg(a, 1) + "|" + arg(a, 0), junta(a, 3, n - 1).trim());
                return tabla("Registro Exitoso");
            case "Movile_Calificacion_Sitio":
                // token/site/1 like or 2 dislike/blank/pkg
                calSitio.put(arg(a, 1) + "|" + arg(a, 0), Integer.parseInt(arg(a, 2)));
                return tabla("Registro Exitoso");
            case "Movile_Respuesta_Encuesta":
                // survey/token/answer (may hold '/')/pkg
                respuestas.put(arg(a, 0) + "|" + arg(a, 1), junta(a, 2, n - 1));
                return tabla("Registro Exitoso");
            default:
                return tabla(NO);
        }
    }

    /** texto from desde to hacia with the "palabras" rows, the longest run of words first (as "buenos días"); punctuation,
     *  numbers and unknown words stay, and so does a capital at the start of a sentence. */
    private String palabras(String texto, String desde, String hacia) throws JSONException {
        JSONArray p = datos.getJSONArray("palabras");
        List<int[]> w = new ArrayList<>();
        for (Matcher m = Pattern.compile("[\\p{L}\\p{M}]+").matcher(texto); m.find(); ) w.add(new int[]{m.start(), m.end()});
        StringBuilder b = new StringBuilder();
        int hecho = 0;
        for (int i = 0; i < w.size(); i++) {
            buscar:
            for (int k = Math.min(i + 5, w.size()) - 1; k >= i; k--) {
                String s = texto.substring(w.get(i)[0], w.get(k)[1]);
                for (int j = 0; j < p.length(); j++) {
                    JSONObject f = p.getJSONObject(j);
                    if (!f.has(hacia) || !norma(f.optString(desde)).equals(norma(s.replaceAll("\\s+", " ")))) continue;
                    String r = f.getString(hacia);
                    if (!r.isEmpty() && Character.isUpperCase(s.charAt(0)) && texto.substring(0, w.get(i)[0]).trim().matches("(?s)(.*[.!?¡¿])?"))
                        r = r.substring(0, 1).toUpperCase() + r.substring(1);
                    b.append(texto, hecho, w.get(i)[0]).append(r);
                    hecho = w.get(k)[1];
                    i = k;
                    break buscar;
                }
            }
        }
        String r = b.append(texto.substring(hecho)).toString();
        // Japanese words go without spaces.
        String cjk = "\\p{InHiragana}\\p{InKatakana}\\p{InCJKUnifiedIdeographs}";
        return "ja".equals(hacia) ? r.replaceAll("(?<=[" + cjk + "\\d])\\s+(?=[" + cjk + "])", "") : r;
    }

    /** A circuit or macro with every field any caller reads; extra keys are ignored by the app. */
    private JSONObject circuito(JSONObject c, String L, String T, String h) throws JSONException {
        String id = c.getString("id_circuito");
        JSONObject ci = datos.getJSONObject("ciudades").getJSONObject(c.getString("ciudad")), au = datos.getJSONObject("autores").getJSONObject(c.getString("autor"));
        JSONObject o = textos(c, L, "nombre_circuito", "descripcion_corta_circuito", "descripcion_circuito", "equipamento", "recomendacion", "contexto");
        int suma = 0, cuantas = 0;
        for (Map.Entry<String, Integer> e : calCircuito.entrySet()) if (e.getKey().startsWith(id + "|")) { suma += e.getValue(); cuantas++; }
        return o.put("id_circuito", id).put("latitud", c.get("latitud")).put("longitud", c.get("longitud"))
                .put("ciudad", ci.get("nombre_ciudad")).put("nombre_pais", ci.get("nombre_pais")).put("imagen", h + "/imagenes/circuito_" + id + ".png")
                .put("nombre_categoria", categoria(c.getString("categoria"), L)).put("tiempo_estimado", c.get("tiempo_estimado")).put("rango", c.get("rango"))
                .put("cantidad", c.has("miembros") ? c.getJSONArray("miembros").length() : c.getJSONArray("sitios").length())
                .put("promedio", cuantas == 0 ? 0 : Math.round((float) suma / cuantas)).put("valor", c.get("valor")).put("compra", compras.contains(T + "|" + id) ? 1 : 0)
                .put("estado_calificacion", calCircuito.containsKey(id + "|" + T) ? 1 : 0).put("nombres_usuario", au.get("nombres_usuario"))
                .put("apellidos_usuario", au.get("apellidos_usuario")).put("foto_cuenta", h + "/imagenes/autor_" + c.getString("autor") + ".png");
    }

    /** A site with every field any caller reads, with likes, dislikes and the progress of token T. */
    private JSONObject sitio(JSONObject s, String L, String T, String h) throws JSONException {
        String id = s.getString("id_sitio"), c = s.getString("circuito");
        JSONObject e = s.optJSONObject("encuesta");
        JSONObject o = textos(s, L, "nombre_sitio", "descripcion_corta_sitio", "descripcion_sitio", "indicaciones", "equipamento", "recomendacion", "horario");
        int likes = 0, dislikes = 0;
        for (Map.Entry<String, Integer> v : calSitio.entrySet()) if (v.getKey().startsWith(id + "|")) { if (v.getValue() == 1) likes++; else dislikes++; }
        return o.put("id_sitio", id).put("latitud", s.get("latitud")).put("longitud", s.get("longitud")).put("imagen", h + "/imagenes/sitio_" + id + ".png")
                .put("orden", s.get("orden")).put("tiempo_estimado", s.get("tiempo_estimado")).put("direccion", s.get("direccion"))
                .put("telefono", s.get("telefono")).put("costo", s.get("costo")).put("promedio", likes).put("dislike", dislikes)
                .put("compra", gratis(c) || compras.contains(T + "|" + c) ? 1 : 0).put("estado", c.equals(activo.get(T)) && hechos.contains(T + "|" + id) ? 1 : 0)
                .put("estado_calificacion_sitio", calSitio.containsKey(id + "|" + T) ? 1 : 0)
                .put("encuesta_sitio", e != null && !respuestas.containsKey(e.getString("id_encuesta") + "|" + T) ? 1 : 0)
                .put("id_encuesta", e == null ? "0" : e.get("id_encuesta")).put("tipo_encuesta", e == null ? "" : e.get("tipo_encuesta"))
                .put("enunciado", e == null ? "" : tx(e, L, "enunciado")).put("opciones", e == null ? "" : tx(e, L, "opciones"));
    }

    /** The texts of o in language L, each falling back to es; codigo_idioma tells which language came. */
    private static JSONObject textos(JSONObject o, String L, String... claves) throws JSONException {
        JSONObject r = new JSONObject().put("codigo_idioma", o.getJSONObject("textos").has(L) ? L : "es");
        for (String k : claves) r.put(k, tx(o, L, k));
        return r;
    }

    private static String tx(JSONObject o, String L, String k) throws JSONException {
        JSONObject t = o.getJSONObject("textos");
        return t.has(L) && t.getJSONObject(L).has(k) ? t.getJSONObject(L).getString(k) : t.getJSONObject("es").optString(k);
    }

    private String categoria(String id, String L) throws JSONException {
        JSONObject c = datos.getJSONObject("categorias").getJSONObject(id);
        return c.optString(L, c.getString("es"));
    }

    private boolean gratis(String id) throws JSONException {
        return "Free".equals(circuitos.get(id).getString("valor"));
    }

    private static JSONArray galeria(String h, String nombre) throws JSONException {
        return new JSONArray().put(new JSONObject().put("imagen", h + "/imagenes/" + nombre + "_1.png")).put(new JSONObject().put("imagen", h + "/imagenes/" + nombre + "_2.png"));
    }

    private static JSONObject tabla(String resultado) {
        return new JSONObject(Collections.singletonMap("Table", filas(resultado)));
    }

    private static JSONArray filas(String resultado) {
        return new JSONArray(Collections.singletonList(new JSONObject(Collections.singletonMap("resultado", resultado))));
    }

    /** Argument i, or "" when the segment is missing (a '#' in an argument cuts the rest of the URL). */
    private static String arg(List<String> a, int i) {
        return i >= 0 && i < a.size() ? a.get(i) : "";
    }

    /** Arguments from..to-1 joined with '/': free text split by a '/' it held. */
    private static String junta(List<String> a, int desde, int hasta) {
        return desde >= 0 && desde < hasta ? String.join("/", a.subList(desde, hasta)) : "";
    }

    /** Case- and accent-insensitive form, as the geocoder and the lists may spell names differently. */
    private static String norma(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }
}
