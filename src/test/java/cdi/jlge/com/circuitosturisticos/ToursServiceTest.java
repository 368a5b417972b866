/*
 * Calls the web service through the app's own URL builder LogicaWS and its VolleyRP queue, then
 * parses each answer the way the app's callers unwrap it, so URLs and response shapes are checked
 * together. get sends one GET and returns its body; un and resultado strip the escaping and outer
 * characters around the JSON, and persona reads a person record. lecturas covers the read calls,
 * including media URLs; the translation tests compare plain text. The other tests chain writes and
 * read their effects back: registering a person, buying and assigning a circuit, finishing its
 * sites, rating, and a purchase refused until payment is marked.
 */
package cdi.jlge.com.circuitosturisticos;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import cdi.jlge.com.circuitosturisticos.Services.VolleyRP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

/** The app's own requests (LogicaWS URLs through VolleyRP) against the stand-in service, parsed as their callers do. */
public class ToursServiceTest extends ConServicio {

    private Context ctx;
    private LogicaWS ws;
    /**
     * The device token from LogicaWS, passed to the calls that take a token and to marcarPagado.
     */
    private String T;

    @Before
    public void setUp() {
        ctx = app;
        ws = new LogicaWS(ctx);
        T = ws.Token_id();
    }

    private String get(String url) throws Exception {
        // A one-element array lets the response lambdas store the body; an error is stored as text
        // starting with "error ", so a failed call shows up as a failed assertion on that text,
        // not as an exception.
        final String[] r = {null};
        VolleyRP vollet = VolleyRP.getInstance(ctx);
        // Sent through VolleyRP.addToQueue, as the app sends its calls, on the queue from
        // getInstance.
        VolleyRP.addToQueue(new StringRequest(Request.Method.GET, url, s -> r[0] = s, e -> r[0] = "error " + e), vollet.getRequestQueue(), ctx, vollet);
        esperar(() -> r[0] != null);
        return r[0];
    }

    /** The callers' unwrapping: escaped quotes become q (a quote, or ' in some callers), the outer characters go. */
    private String un(String url, String q) throws Exception {
        // For a quoted body "[{\"a\":1}]" with q = "'", the replace gives "[{'a':1}]" and the
        // substring drops the outer quotes, leaving [{'a':1}]; Android's org.json accepts
        // single-quoted strings, so either q parses.
        String s = get(url).replace("\\\"", q);
        return s.substring(1, s.length() - 1);
    }

    private String resultado(String url) throws Exception {
        // Write calls answer with one row in Table whose resultado field holds the outcome text.
        return new JSONObject(un(url, "'")).getJSONArray("Table").getJSONObject(0).getString("resultado");
    }

    /** As SplashActivity1 and LoginActivity read Movile_Consulta_Personas. */
    private JSONObject persona(String correo) throws Exception {
        // Spaces in the URL become %20, escaped quotes in the body become plain ones, and parsing
        // starts at the first brace to skip the leading quote.
        String s = get(ws.Movile_Consulta_Personas(correo, T).replaceAll(" ", "%20")).replaceAll("[\\\\][\"]", "\"");
        return new JSONObject(s.substring(s.indexOf("{")));
    }

    @Test
    public void lecturas() throws Exception {
        assertEquals("Bogotá", new JSONArray(un(ws.Movile_Consulta_Ciudades(), "'")).getJSONObject(0).get("nombre_ciudad"));
        assertEquals("Ruta Andina", new JSONArray(un(ws.Movile_Consulta_Macros(), "'")).getJSONObject(0).get("nombre_macro"));
        assertEquals("Food", new JSONArray(un(ws.Movile_Consulta_Categoria("en"), "'")).getJSONObject(1).get("nombre_categoria"));
        assertEquals("5", new JSONArray(un(ws.Movile_Notificacion("es"), "'")).getJSONObject(0).get("id_circuito"));

        JSONArray cs = new JSONArray(un(ws.Movile_Consulta_Circuitos("Bogotá", "es", "Colombia").replaceAll(" ", "%20"), "\""));
        assertEquals(2, cs.length());
        assertEquals("Free", cs.getJSONObject(0).get("valor"));
        assertEquals(0, Integer.parseInt(cs.getJSONObject(1).get("compra").toString()));
        // A city without circuits gives one row carrying a resultado message, not an empty array.
        assertEquals("No se encontro en base de datos", new JSONArray(un(ws.Movile_Consulta_Circuitos("Lima", "es", "Peru"), "\"")).getJSONObject(0).get("resultado"));

        JSONObject macro = new JSONObject(un(ws.Movile_Consulta_Macro_Detalle("Ruta%20Andina", "es"), "\""));
        assertEquals(2, macro.getJSONArray("Table2").length());
        // For the member list "5,6,7,5" after the prefix, three rows come back with 7 third, so
        // the repeated 5 adds no fourth row.
        JSONArray miembros = new JSONArray(un(ws.Movile_Consulta_Circuitos_Macro("es", "100-5,6,7,5,"), "\""));
        assertEquals("7", miembros.getJSONObject(2).get("id_circuito"));
        assertEquals(3, miembros.length());

        JSONArray ruta = new JSONArray(un(ws.Movile_Consulta_Recorrido_Circuito("5", "es"), "\""));
        assertEquals("1", ruta.getJSONObject(0).get("orden"));
        assertEquals(0, Integer.parseInt(ruta.getJSONObject(2).get("dislike").toString()));

        JSONObject info = new JSONObject(un(ws.Movile_Consulta_Circuito_Info("5", "es"), "\""));
        assertEquals("Luis", info.getJSONArray("Table").getJSONObject(0).get("nombres_usuario"));
        assertEquals(4, Integer.parseInt(info.getJSONArray("Table2").getJSONObject(0).get("promedio").toString()));
        JSONObject sitio = new JSONObject(un(ws.Movile_Consulta_Sitio_Info("52", "es"), "\""));
        assertEquals("Museo del Oro", sitio.getJSONArray("Table").getJSONObject(0).get("nombre_sitio"));

        // The image URL is taken from the circuit info itself and opened directly; only its
        // content type is checked.
        HttpURLConnection imagen = (HttpURLConnection) new URL(info.getJSONArray("Table1").getJSONObject(0).getString("imagen")).openConnection();
        assertEquals("image/png", imagen.getContentType());
        // The audio URL is opened outside Volley; only the reported length is checked.
        HttpURLConnection audio = (HttpURLConnection) new URL(ws.Movile_Audio("sitio", "52", "nombre_sitio", "es")).openConnection();
        assertEquals(3336, audio.getContentLength());
    }

    @Test
    public void traducciones() throws Exception {
        assertEquals("Where is the bathroom?", get(ws.Movile_Traducir("¿Dónde está el baño?", "es", "en")));
        // A blank "%20" source language still gets an answer; here the text comes back unchanged.
        assertEquals("Texto sin traducir", get(ws.Movile_Traducir("Texto sin traducir", "%20", "fr")));
        String c = get(ws.Movile_Traduccion_Circuitos("5", "en")).replace("\\\"", "\"");
        // substring(2, length - 2) drops two characters at each end, so a quoted body shaped
        // "[{...}]" leaves only the object.
        assertEquals("Historic Centre", new JSONObject(c.substring(2, c.length() - 2)).get("nombre_circuito"));
        String s = get(ws.Movile_Traduccion_Sitios("61", "de")).replace("\\\"", "\"");
        assertEquals("Plaza de Paloquemao", new JSONObject(s.substring(2, s.length() - 2)).get("nombre_sitio"));
    }

    @Test
    public void traduccionPalabraPorPalabra() throws Exception {
        // Punctuation and the name Pedro must come through the translation in place.
        assertEquals("Hola amigo, dónde está el museo? Gracias, Pedro.", get(ws.Movile_Traducir("Hello friend, where is the museum? Thank you, Pedro.", "en", "es")));
        assertEquals("2 Stunden", get(ws.Movile_Traducir("2 horas", "%20", "de")));
    }

    @Test
    public void personas() throws Exception {
        // A blank email gives one row whose resultado is "no se hizo", not a person.
        assertEquals("no se hizo", persona("%20").getJSONArray("Table").getJSONObject(0).get("resultado"));
        // Registering the same address twice is answered as a success both times.
        for (int i = 0; i < 2; i++) {
            String s = get(ws.Movile_Insert_Persona("Ana María", "%20", "ana@correo.co", "%20", T, "04/15/1990")).replaceAll("[\\\\][\"]", "\"");
            // The object is cut from the first { to the last } so the wrapping characters at both
            // ends are dropped.
            assertEquals("Usuario registrado exitosamente", new JSONObject(s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1)).get("resultado"));
        }
        JSONObject p = persona("ana@correo.co").getJSONArray("Table").getJSONObject(0);
        assertEquals("Ana María", p.get("nombres_persona"));
        assertEquals(1, p.getInt("estado"));
        // A found person has no resultado key, which tells it apart from the blank-email answer.
        assertFalse(p.has("resultado"));
        assertFalse(get(ws.Movile_Registro_FCM("fcm:tok-1_x")).isEmpty());
    }

    @Test
    public void recorridoYCalificaciones() throws Exception {
        get(ws.Movile_Insert_Persona("Ana", "%20", "ana@correo.co", "%20", T, "%20"));
        assertEquals("compra realizada", resultado(ws.Movile_Comprar_Circuito("5")));
        assertEquals("Circuito Asignado", resultado(ws.Movile_Asignar_Circuito("5")));
        JSONObject p = persona("ana@correo.co");
        // After assignment the person reads estado 2, with the circuit in Table1.
        assertEquals(2, p.getJSONArray("Table").getJSONObject(0).getInt("estado"));
        assertEquals("5", p.getJSONArray("Table1").getJSONObject(0).get("fk_circuito"));

        assertEquals("Sitio Finalizado", resultado(ws.Movile_Finalizar_Sitio("51", "1")));
        // Finishing the same site twice is accepted both times.
        assertEquals("Sitio Finalizado", resultado(ws.Movile_Finalizar_Sitio("51", "1")));
        JSONArray sitios = new JSONObject(un(ws.Movile_Consulta_Circuitos_Persona(T, "5", "es"), "\"")).getJSONArray("Table1");
        // Only site 51 reads finished (estado 1); the next site stays at 0.
        assertEquals(1, Integer.parseInt(sitios.getJSONObject(0).get("estado").toString()));
        assertEquals(0, Integer.parseInt(sitios.getJSONObject(1).get("estado").toString()));
        assertEquals("Sitio Finalizado", resultado(ws.Movile_Finalizar_Sitio("52", "2")));
        // Finishing site 53 reports the whole circuit finished; the person goes back to estado 1
        // and Table1 disappears.
        assertEquals("Circuito Finalizado", resultado(ws.Movile_Finalizar_Sitio("53", "1")));
        p = persona("ana@correo.co");
        assertEquals(1, p.getJSONArray("Table").getJSONObject(0).getInt("estado"));
        assertFalse(p.has("Table1"));

        assertEquals("Registro Exitoso", resultado(ws.Movile_Calificacion_Circuito(T, "5", "5", "Muy%20bueno")));
        // A second rating, under the token "otro", is stored as well.
        assertEquals("Registro Exitoso", resultado(ws.Movile_Calificacion_Circuito("otro", "5", "2", "%20")));
        JSONObject info = new JSONObject(un(ws.Movile_Consulta_Circuito_Info("5", "es"), "\""));
        assertEquals(4, Integer.parseInt(info.getJSONArray("Table4").getJSONObject(0).get("promedio").toString()));
        assertEquals("Registro Exitoso", resultado(ws.Movile_Calificacion_Sitio(T, "51", "1", "%20")));
        assertEquals("Registro Exitoso", resultado(ws.Movile_Calificacion_Sitio(T, "52", "2", "%20")));
        assertFalse(get(ws.Movile_Respuesta_Encuesta("9", "Muy bonita")).isEmpty());
        JSONObject tour = new JSONObject(un(ws.Movile_Consulta_Circuitos_Persona(T, "5", "es"), "\""));
        assertEquals(1, tour.getJSONArray("Table").getJSONObject(0).getInt("estado_calificacion"));
        assertEquals(0, tour.getJSONArray("Table1").getJSONObject(0).getInt("encuesta_sitio"));
        JSONArray ruta = new JSONArray(un(ws.Movile_Consulta_Recorrido_Circuito("5", "es"), "\""));
        assertEquals(1, Integer.parseInt(ruta.getJSONObject(0).get("promedio").toString()));
        // After site 51 was rated 1 and site 52 rated 2, the route's first stop reads promedio 1
        // and the second dislike 1.
        assertEquals(1, Integer.parseInt(ruta.getJSONObject(1).get("dislike").toString()));
    }

    @Test
    public void compraSinPagoRechazadaHastaPagar() throws Exception {
        // Circuit 6 is refused for both purchase and assignment until marcarPagado is called for
        // token T; after that the purchase succeeds and the info shows compra 1.
        assertNotEquals("compra realizada", resultado(ws.Movile_Comprar_Circuito("6")));
        assertNotEquals("Circuito Asignado", resultado(ws.Movile_Asignar_Circuito("6")));
        servicio.marcarPagado(T, "6");
        assertEquals("compra realizada", resultado(ws.Movile_Comprar_Circuito("6")));
        JSONObject info = new JSONObject(un(ws.Movile_Consulta_Circuito_Info("6", "es"), "\""));
        assertEquals(1, Integer.parseInt(info.getJSONArray("Table").getJSONObject(0).get("compra").toString()));
    }
}
