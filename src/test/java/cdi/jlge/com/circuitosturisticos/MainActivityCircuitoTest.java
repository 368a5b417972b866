/*
 * Robolectric tests that drive MainActivity through a traveller's circuit flows against the
 * running tour service: starting a circuit from the search cards, the guided tour as the position
 * changes, finishing and rating, offline download and photo memories. Each test prepares the
 * service with LogicaWS calls and the user's preferences, then builds the activity through abrir,
 * empezarCircuito5 or recorrido5SinSonidoDeFondo. It then acts through cards, dialogs, drawer
 * items and simulated locations, and checks the activity, the local store and the service's
 * records read back through leer. The helpers share the fields a, mapa, ws, T and audios, so a and
 * mapa must be set by one of those builders before any other helper runs. pasar advances the main
 * looper so posted work and delayed dialogs run, and esperar conditions wait on asynchronous
 * results.
 */
package cdi.jlge.com.circuitosturisticos;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's circuit jobs (start, guided tour, finish and ratings, offline download, photo memory) against the service. */
public class MainActivityCircuitoTest extends ConServicio {
    /**
     * Activity under test; null until abrir or recorrido5SinSonidoDeFondo builds it.
     */
    private MainActivity a;
    /**
     * Map handed over by getMapAsync; abrir waits until it is set before any test touches markers
     * or the camera.
     */
    private GoogleMap mapa;
    /**
     * Service client built on app for each test; T is the token it returns, passed to the service
     * queries that need it.
     */
    private LogicaWS ws;
    private String T;
    /**
     * Every data source handed to a MediaPlayer since preparar, in order; sono looks a URL up
     * here, and the tour test clears it to prove the context audio is played again.
     */
    private final List<DataSource> audios = new ArrayList<>();

    @Before
    public void preparar() {
        // Back_Button is static, so it is reset here rather than left at whatever the previous
        // test made it.
        MainActivity.Back_Button = 0;
        ws = new LogicaWS(app);
        T = ws.Token_id();
        // Every data source the app gives a MediaPlayer (service mp3s, the raw trailer) plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { audios.add(ds); return new ShadowMediaPlayer.MediaInfo(1000, 0); });
    }

    /** Signed in as SplashActivity1/LoginActivity leave it, at a spot away from every site, MainActivity started. */
    private void abrir(int estado, String circuito) throws Exception {
        // Estado 1 with an empty Id_Circuito is the state with no circuit running; Estado 2 with
        // an id is a circuit in progress, the states the finishing tests move between.
        prefs().edit().putString("Nombre", "Viajero").putString("Correo", "viajero@example.com").putInt("Estado", estado).putString("Id_Circuito", circuito).commit();
        // The last known position is set before the activity is built, so its first location read
        // already has a fix.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, lugar(4.61, -74.09));
        // setup() takes the activity through create, start and resume.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapa = m);
        // Besides the map, this waits for the category spinner to hold more than its first entry,
        // so buscar can select a real category such as position 3.
        assertTrue(esperar(() -> mapa != null && a.categoria.getAdapter() != null && a.categoria.getAdapter().getCount() > 1));
    }

    /**
     * Same preferences file the app reads, so values written here are what MainActivity sees on
     * creation.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("PreferenciasUsuario", Context.MODE_PRIVATE);
    }

    /**
     * Fix stamped with the current time.
     */
    private static Location lugar(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * simulateLocation delivers the fix to the registered listeners; pasar(0) then runs whatever
     * they posted, such as arrival dialogs or the site screen.
     */
    private void llegar(double lat, double lng) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(lugar(lat, lng));
        pasar(0);
    }

    /**
     * idleFor moves the main looper's clock forward by ms and runs each task due in that span;
     * with 0 only tasks already due run.
     */
    private static void pasar(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The filter panel's search: city, category (spinner position, 0 = none; applied 5 s later), then the cards. */
    private void buscar(String ciudad, int categoria) throws Exception {
        // The previous list is kept so the wait compares by identity and only passes once a new
        // search result has replaced it.
        Object antes = a.ObjetoCircuitos;
        a.ciudad.setText(ciudad);
        a.categoria.setSelection(categoria);
        a.buscar.performClick();
        assertTrue(esperar(() -> a.ObjetoCircuitos != antes && a.ObjetoCircuitos != null));
        // A chosen category is applied 5 s after the search, so the clock is moved past that; with
        // 0 the cards stay those of the city alone.
        pasar(categoria > 0 ? 5000 : 0);
        RecyclerView rv = a.findViewById(R.id.tarjetas_circuitos);
        // Waits until the first card is bound, so tarjeta can find its views.
        assertTrue(esperar(() -> rv.findViewHolderForAdapterPosition(0) != null));
    }

    /** View id of card i, scrolled to as a swipe does. */
    private View tarjeta(int i, int id) {
        // findViewHolderForAdapterPosition gives null for a card not laid out, so the list is
        // scrolled to it and given 50 ms of the looper first.
        RecyclerView rv = a.findViewById(R.id.tarjetas_circuitos);
        rv.scrollToPosition(i);
        pasar(50);
        return rv.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
    }

    /** The latest open dialog whose view id is visible and, for a text, holds the given text. */
    private Dialog dialogo(int id, String texto) throws Exception {
        // One-element array because the lambda needs an effectively final holder; the loop keeps
        // overwriting it, so the last matching dialog in shown order wins.
        Dialog[] d = {null};
        assertTrue(texto, esperar(() -> {
            for (Dialog x : ShadowDialog.getShownDialogs()) {
                View v = x.isShowing() ? x.findViewById(id) : null;
                // A non-text view matches on visibility alone, and an empty texto matches any text
                // because contains("") is true.
                if (v != null && v.getVisibility() == View.VISIBLE && (!(v instanceof TextView) || ((TextView) v).getText().toString().contains(texto))) d[0] = x;
            }
            return d[0] != null;
        }));
        return d[0];
    }

    /**
     * Clicks and then runs the work the click posted, so the next dialog or request is already in
     * place.
     */
    private void pulsar(Dialog d, int id) {
        d.findViewById(id).performClick();
        pasar(0);
    }

    private void menu(int id) {
        // Calls the drawer's listener directly with the menu item, without opening the drawer.
        a.onNavigationItemSelected(a.navigation.getMenu().findItem(id));
        pasar(0);
    }

    /** The next activity started for a result, past the permission requests. */
    private Intent abierta() {
        // Each call consumes started intents, so successive calls see successive activities;
        // permission requests are skipped, and null means nothing else was started, as after the
        // camera permission is first asked.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null; )
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.intent.getAction())) return i.intent;
        return null;
    }

    private boolean sono(String url) {
        // The URL is wrapped the same way the shadow records sources, so equality finds it.
        return audios.contains(DataSource.toDataSource(url));
    }

    /** A service answer unwrapped as the app's callers do. */
    private String leer(String url) throws Exception {
        // The "\\A" delimiter makes next() return the whole body as one token; an empty body makes
        // it throw.
        try (InputStream in = new URL(url).openStream()) {
            String s = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // The body is a quoted JSON string: the outer quotes are dropped and escaped quotes
            // restored, so "{\"a\":1}" becomes {"a":1}. A body shorter than two characters would
            // throw.
            return s.substring(1, s.length() - 1).replace("\\\"", "\"");
        }
    }

    /**
     * The user's record: Table holds the user's estado, and Table1 appears only while a circuit is
     * assigned, which the tests check with has("Table1").
     */
    private JSONObject persona() throws Exception {
        return new JSONObject(leer(ws.Movile_Consulta_Personas("viajero@example.com", T)));
    }

    /** Field f of site i (51, 52, 53) of circuit 5 as the service's tour read gives it. */
    private int sitio(int i, String f) throws Exception {
        // Index 0, 1 and 2 of Table1 are sites 51, 52 and 53, in the order the service returns
        // them.
        return new JSONObject(leer(ws.Movile_Consulta_Circuitos_Persona(T, "5", "en"))).getJSONArray("Table1").getJSONObject(i).getInt(f);
    }

    /**
     * Each given id is marked finished with "1" before the activity opens, so the tour resumes at
     * the first unfinished site; the wait for three markers means the route is drawn.
     */
    private void empezarCircuito5(String... hechos) throws Exception {
        leer(ws.Movile_Asignar_Circuito("5"));
        for (String s : hechos) leer(ws.Movile_Finalizar_Sitio(s, "1"));
        abrir(2, "5");
        assertTrue(esperar(() -> mapa.getMarkers().size() == 3));
    }

    /** Circuit 5's tour with its first site done, the background sound switched off at once, then the next site reached and its dialog put off. */
    private void recorrido5SinSonidoDeFondo() throws Exception {
        // Unlike abrir, no last known position is set and the map is not waited for, so the
        // background sound is switched off before the tour has any fix.
        leer(ws.Movile_Asignar_Circuito("5"));
        leer(ws.Movile_Finalizar_Sitio("51", "1"));
        prefs().edit().putString("Nombre", "Viajero").putString("Correo", "viajero@example.com").putInt("Estado", 2).putString("Id_Circuito", "5").commit();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapa = m);
        menu(R.id.sonido_fondo);
        // 4.61, -74.09 is away from every site; with site 51 done, the first fix brings the dialog
        // offering to continue to Gold Museum, which is then put off.
        llegar(4.61, -74.09);
        pulsar(dialogo(R.id.contenido, a.getString(R.string.continuaren) + "\nGold Museum"), R.id.cancelar);
    }

    private Marker marcador(String titulo) {
        // First marker with that title, or null if none has it.
        for (Marker m : mapa.getMarkers()) if (titulo.equals(m.getTitle())) return m;
        return null;
    }

    @Test
    public void comenzar_pagoPendienteNoEmpiezaCompradoEmpiezaYLuegoSeRechaza() throws Exception {
        abrir(1, "");
        buscar("Bogotá - Colombia", 0);
        tarjeta(1, R.id.play_circuito).performClick();
        pulsar(dialogo(R.id.contenido, "Iniciar circuito Sabores de Bogotá"), R.id.aceptar);
        assertEquals(1, prefs().getInt("Estado", 0));
        // Accepting does not start an unpaid circuit: the state stays 1 and the service assigns
        // nothing.
        assertFalse(persona().has("Table1"));

        // Paid and bought meanwhile (as on the circuit's info screen): its route view's play button starts it.
        servicio.marcarPagado(T, "6");
        // Once paid and bought, the route view's play button starts circuit 6; the card itself is
        // not used here.
        leer(ws.Movile_Comprar_Circuito("6"));
        buscar("Bogotá - Colombia", 0);
        tarjeta(1, R.id.recorrido).performClick();
        assertTrue(esperar(() -> a.play_circuito_sitio.getVisibility() == View.VISIBLE));
        a.play_circuito_sitio.performClick();
        pulsar(dialogo(R.id.contenido, "Iniciar circuito Sabores de Bogotá"), R.id.aceptar);
        assertTrue(esperar(() -> prefs().getInt("Estado", 0) == 2));
        assertEquals("6", prefs().getString("Id_Circuito", ""));
        assertEquals(2, persona().getJSONArray("Table").getJSONObject(0).getInt("estado"));
        assertEquals("6", persona().getJSONArray("Table1").getJSONObject(0).getString("fk_circuito"));
        assertTrue(esperar(() -> "Sabores de Bogotá".equals(a.titulo_circuito.getText().toString())));

        // A new search while circuit 6 runs: the card at position 0 is a different circuit, and
        // its play is refused without changing the assignment.
        buscar("Bogotá - Colombia", 0);
        tarjeta(0, R.id.play_circuito).performClick();
        assertEquals("Ya estás realizando un circuito", ShadowToast.getTextOfLatestToast());
        assertEquals("6", persona().getJSONArray("Table1").getJSONObject(0).getString("fk_circuito"));
    }

    @Test
    public void comenzar_gratisConFiltroDeCategoriaEmpiezaElElegido() throws Exception {
        abrir(1, "");
        // Category position 3 narrows Quito's cards so Miradores de Quito, circuit 8, is first.
        buscar("Quito - Ecuador", 3);
        tarjeta(0, R.id.play_circuito).performClick();
        pulsar(dialogo(R.id.contenido, "Iniciar circuito Miradores de Quito"), R.id.aceptar);
        assertTrue(esperar(() -> prefs().getInt("Estado", 0) == 2));
        assertEquals("8", prefs().getString("Id_Circuito", ""));
        assertEquals("8", persona().getJSONArray("Table1").getJSONObject(0).getString("fk_circuito"));
    }

    @Test
    public void recorrido_contextoLlegadaFinDeSitioYMenu() throws Exception {
        empezarCircuito5();
        assertEquals("Historic Centre", a.titulo_circuito.getText().toString());
        // The sites framed: the camera centres on the route's bounds.
        LatLng c = mapa.getCameraPosition().target;
        assertEquals((4.5973 + 4.6019) / 2, c.latitude, 1e-6);
        assertEquals((-74.076 - 74.0688) / 2, c.longitude, 1e-6);
        assertTrue(sono(ws.Movile_Audio("circuito", "5", "contexto", "en")));
        pulsar(dialogo(R.id.contenido, "Welcome to the historic centre of Bogotá."), R.id.aceptar);
        // The dialog asking to go to the first site comes after a delay, hence the 500 ms before
        // looking for it.
        pasar(500);
        pulsar(dialogo(R.id.contenido, "¿Ir a Bolivar Square?"), R.id.aceptar);
        // The directions audio for site 51 is only expected 2 s after accepting.
        pasar(2000);
        assertTrue(sono(ws.Movile_Audio("sitio", "51", "indicaciones", "en")));

        // Arriving at the first site: vibration and the site's screen.
        llegar(4.59812, -74.07601);
        // Reaching Bolivar Square vibrates once for 500 ms and opens the site screen for a result.
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Intent info = abierta();
        assertEquals(new ComponentName(app, InfoSitioActivity.class), info.getComponent());
        assertEquals("51", info.getStringExtra("id"));
        assertEquals("Recorrido", info.getStringExtra("tipo"));
        // A RESULT_OK from the site screen is what marks site 51 finished on the service (estado
        // 1) while site 52 stays 0, and brings the next-site dialog and its audio.
        shadowOf(a).receiveResult(info, Activity.RESULT_OK, null);
        dialogo(R.id.contenido, "Gold Museum\n" + a.getString(R.string.siguientesitio));
        assertEquals(1, sitio(0, "estado"));
        assertEquals(0, sitio(1, "estado"));
        assertTrue(sono(ws.getUrl_audio_de() + "siguientesitio_en.mp3"));
        // The site's survey and its like.
        Dialog encuesta = dialogo(R.id.titulo, "How did you like the square?");
        ((EditText) encuesta.findViewById(R.id.cmtrio_clfcion_crcto)).setText("Muy bonita");
        pulsar(encuesta, R.id.aceptar);
        // The survey answer is checked by the value the service then reports in encuesta_sitio.
        assertTrue(esperar(() -> sitio(0, "encuesta_sitio") == 0));
        // An empty text matches the like dialog by visibility alone; one like gives the site an
        // average of 1 and marks it rated.
        pulsar(dialogo(R.id.sitio_calificacion, ""), R.id.like);
        assertTrue(esperar(() -> sitio(0, "promedio") == 1 && sitio(0, "estado_calificacion_sitio") == 1));

        // A marker's info-window button finishes a site by hand, after asking.
        mapa.clickMarker(marcador("Gold Museum"));
        // The info window view is not attached to a window, so it is measured at 600 px wide and
        // laid out to give the button bounds before a touch is sent to it.
        View ventana = mapa.getInfoWindowView();
        ventana.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ventana.layout(0, 0, ventana.getMeasuredWidth(), ventana.getMeasuredHeight());
        TextView boton = ventana.findViewById(R.id.more);
        assertEquals(a.getString(R.string.finalizarsitio), boton.getText().toString());
        // A touch-up at (2, 2) in the button's own coordinates, inside its bounds, is the event
        // the window's button reacts to.
        boton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, 2, 0));
        pulsar(dialogo(R.id.contenido, a.getString(R.string.finalizarsitio) + " Gold Museum"), R.id.aceptar);
        // After confirming, site 52 is finished on the service even though the traveller never
        // reached it.
        assertTrue(esperar(() -> sitio(1, "estado") == 1));

        // The drawer: the next site, then the circuit's context read again.
        menu(R.id.siguiente_sitio);
        // With 51 and 52 done, the next site offered is Chorro de Quevedo.
        dialogo(R.id.contenido, a.getString(R.string.continuaren) + "\nChorro de Quevedo");
        // Cleared so the following check proves the context audio is played again, not left over
        // from the start.
        audios.clear();
        menu(R.id.contexto_leer);
        dialogo(R.id.contenido, "Welcome to the historic centre of Bogotá.");
        assertTrue(sono(ws.Movile_Audio("circuito", "5", "contexto", "en")));
    }

    @Test
    public void finalizar_atrasPreguntaYMenuTerminaYCalifica() throws Exception {
        empezarCircuito5("51");
        // The continue dialog is put off first so the back key reaches the finish question.
        pulsar(dialogo(R.id.contenido, a.getString(R.string.continuaren) + "\nGold Museum"), R.id.cancelar);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pulsar(dialogo(R.id.contenido, "¿Deseas finalizar el circuito?"), R.id.cancelar);
        // Cancelling the question leaves the circuit running.
        assertEquals(2, prefs().getInt("Estado", 0));

        menu(R.id.finalizar_circuito);
        pulsar(dialogo(R.id.contenido, "¿Deseas finalizar el circuito?"), R.id.aceptar);
        assertTrue(esperar(() -> prefs().getInt("Estado", 0) == 1));
        assertEquals(1, persona().getJSONArray("Table").getJSONObject(0).getInt("estado"));
        // Once no circuit runs, the drawer hides its finish item.
        assertFalse(a.navigation.getMenu().findItem(R.id.finalizar_circuito).isVisible());
        Dialog calificar = dialogo(R.id.id_circuito_calificacion, "");
        ((RatingBar) calificar.findViewById(R.id.ranking_calificacion)).setRating(4);
        ((EditText) calificar.findViewById(R.id.cmtrio_clfcion_crcto)).setText("Muy bueno");
        pulsar(calificar, R.id.aceptar);
        assertTrue(esperar(() -> a.getString(R.string.gracias).equals(ShadowToast.getTextOfLatestToast())));
        JSONObject info = new JSONObject(leer(ws.Movile_Consulta_Circuito_Info("5", "en")));
        // A single rating of 4 gives circuit 5 an average of 4 in the info's Table4.
        assertEquals(4, info.getJSONArray("Table4").getJSONObject(0).getInt("promedio"));
    }

    @Test
    public void finalizar_sinSonidoDeFondoAntesDelRecorrido() throws Exception {
        // Finishing still works when the background sound was switched off before the tour had a
        // position.
        recorrido5SinSonidoDeFondo();
        menu(R.id.finalizar_circuito);
        pulsar(dialogo(R.id.contenido, "¿Deseas finalizar el circuito?"), R.id.aceptar);
        assertTrue(esperar(() -> prefs().getInt("Estado", 0) == 1));
    }

    @Test
    public void sinSonidoDeFondo_cerrarElTrailerDeUnaBusquedaCallaLaVoz() throws Exception {
        recorrido5SinSonidoDeFondo();
        // As on a device, the player refuses a new source while it holds one.
        shadowOf(a.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // A circuit's description heard from a search (the tour's next site still to be named), its dialog closed: the voice stops.
        a.btn_search.performClick();
        buscar("Bogotá - Colombia", 0);
        tarjeta(0, R.id.trailer).performClick();
        pasar(0);
        // The trailer of the first Bogotá card plays even though the tour's next site has not been
        // named yet.
        assertTrue(a.mediaPlayer.isPlaying());
        pulsar(dialogo(R.id.cancelar, a.getString(R.string.cerrar)), R.id.cancelar);
        assertFalse(a.mediaPlayer.isPlaying());
    }

    @Test
    public void finalizar_trasBuscarTerminaYCalificaElCircuitoEnCurso() throws Exception {
        leer(ws.Movile_Asignar_Circuito("7"));
        leer(ws.Movile_Finalizar_Sitio("71", "1"));
        abrir(2, "7");
        // With site 71 done, circuit 7's tour offers its next site, which is put off.
        pulsar(dialogo(R.id.contenido, a.getString(R.string.continuaren) + "\nIglesia de La Compañía"), R.id.cancelar);
        a.btn_search.performClick();
        buscar("Bogotá - Colombia", 0);
        // While a search shows other circuits, the drawer does not offer finishing; back returns to the tour.
        assertFalse(a.navigation.getMenu().findItem(R.id.finalizar_circuito).isVisible());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back from the search brings the tour list back with circuit 7 first, and the finish item
        // returns.
        assertTrue(esperar(() -> a.navigation.getMenu().findItem(R.id.finalizar_circuito).isVisible() && "7".equals(a.ObjetoCircuitos.get(0).getId_Circuito())));
        menu(R.id.finalizar_circuito);
        pulsar(dialogo(R.id.contenido, "¿Deseas finalizar el circuito?"), R.id.aceptar);
        assertTrue(esperar(() -> prefs().getInt("Estado", 0) == 1));
        assertFalse(persona().has("Table1"));
        Dialog calificar = dialogo(R.id.id_circuito_calificacion, "");
        ((RatingBar) calificar.findViewById(R.id.ranking_calificacion)).setRating(4);
        pulsar(calificar, R.id.aceptar);
        assertTrue(esperar(() -> new JSONObject(leer(ws.Movile_Consulta_Circuito_Info("7", "en"))).getJSONArray("Table4").getJSONObject(0).getInt("promedio") == 4));
        // The rating lands on circuit 7, the one in progress, and circuit 5's average stays 0.
        assertEquals(0, new JSONObject(leer(ws.Movile_Consulta_Circuito_Info("5", "en"))).getJSONArray("Table4").getJSONObject(0).getInt("promedio"));
    }

    @Test
    public void finalizar_ultimoSitioTerminaElCircuitoYSeCalificaElSitio() throws Exception {
        empezarCircuito5("51", "52");
        pulsar(dialogo(R.id.contenido, a.getString(R.string.continuaren) + "\nChorro de Quevedo"), R.id.aceptar);
        pasar(2000);
        // 4.5973, -74.0688 is site 53's position, the last site of circuit 5.
        llegar(4.5973, -74.0688);
        Intent info = abierta();
        assertEquals("53", info.getStringExtra("id"));
        shadowOf(a).receiveResult(info, Activity.RESULT_OK, null);
        // A RESULT_OK from the last site's screen ends the circuit: state 1 and no assignment
        // left.
        assertTrue(esperar(() -> prefs().getInt("Estado", 0) == 1));
        assertFalse(persona().has("Table1"));
        // Both the circuit's rating dialog and the last site's rating dialog are shown; the unlike
        // lands on the third site of the route.
        dialogo(R.id.id_circuito_calificacion, "");
        pulsar(dialogo(R.id.sitio_calificacion, ""), R.id.unlike);
        assertTrue(esperar(() -> new JSONArray(leer(ws.Movile_Consulta_Recorrido_Circuito("5", "en"))).getJSONObject(2).getInt("dislike") == 1));
    }

    @Test
    public void descarga_guardaElCircuitoElegidoYCancelarLoBorra() throws Exception {
        abrir(1, "");
        buscar("Quito - Ecuador", 3);
        View descargar = tarjeta(0, R.id.download_circuito);
        assertEquals(View.VISIBLE, descargar.getVisibility());
        descargar.performClick();
        pulsar(dialogo(R.id.contenido, "Descargar Miradores de Quito"), R.id.aceptar);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 20 is the download's; its first action carries the intent that cancels
        // the download.
        Notification n = shadowOf(nm).getNotification(20);
        assertEquals("Circuito Miradores de Quito", shadowOf(n).getContentText().toString());
        Intent cancelar = shadowOf(n.actions[0].actionIntent).getSavedIntent();

        // The last file downloaded, the progress notification gives way to the finished one.
        assertTrue(esperar(() -> "Descarga finalizada".equals(shadowOf(shadowOf(nm).getNotification(20)).getContentTitle().toString())));
        // The local store holds the circuit once and its three sites.
        assertEquals(1, a.AppToTrip.ConsultaCircuitosId("8").getCount());
        assertEquals(3, a.AppToTrip.ConsultaSitio("8").getCount());
        // The folder and file names are the circuit and site names with spaces turned to
        // underscores, e.g. "Miradores de Quito" gives Miradores_de_Quito.
        File carpeta = new File(a.media_circuito, "Miradores_de_Quito");
        List<String> archivos = Arrays.asList(carpeta.list());
        for (String f : new String[]{"Miradores_de_Quito.jpg", "Miradores_de_Quito.mp3", "contexto.mp3", "El_Panecillo.jpg", "El_Panecillo.mp3", "83_indicaciones_en.mp3", "ira_en.mp3"})
            assertTrue(f, archivos.contains(f));
        // The exact length shows the context audio arrived whole, not cut off.
        assertEquals(3336, new File(carpeta, "contexto.mp3").length());
        // When the download is done the offline map is opened with the circuit's name and its
        // bounds as strings.
        Intent mapaOffline = abierta();
        assertEquals(new ComponentName(app, SimpleMapViewActivity.class), mapaOffline.getComponent());
        assertEquals("Miradores de Quito", mapaOffline.getStringExtra("Descarga"));
        assertEquals("-0.0022", mapaOffline.getStringExtra("Nort1"));
        assertEquals("-78.4558", mapaOffline.getStringExtra("Nort2"));
        assertEquals("-0.229", mapaOffline.getStringExtra("South1"));
        assertEquals("-78.519", mapaOffline.getStringExtra("South2"));
        // Back from the offline map, the cards are still those of the filter.
        shadowOf(a).receiveResult(mapaOffline, Activity.RESULT_OK, null);
        assertEquals("Miradores de Quito", ((TextView) tarjeta(0, R.id.texto_title)).getText().toString());

        // The notification's cancel opens MainActivity again, which deletes what was stored.
        MainActivity otra = Robolectric.buildActivity(MainActivity.class, cancelar).setup().get();
        assertEquals(0, otra.AppToTrip.ConsultaCircuitosId("8").getCount());
        assertEquals(0, otra.AppToTrip.ConsultaSitio("8").getCount());
        assertFalse(carpeta.exists());
    }

    @Test
    public void descarga_conUnAudioQueNoLlegaNoSeDaPorTerminada() throws Exception {
        int cerrado;
        // Port 0 gives a free port that is closed again at once, so connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) { cerrado = s.getLocalPort(); }
        // Set before the activity is built, so the download that follows uses that closed port and
        // its audio requests fail.
        System.setProperty("tours.audio.descarga.url", "http://127.0.0.1:" + cerrado + "/produccion_audios/");
        abrir(1, "");
        buscar("Quito - Ecuador", 3);
        tarjeta(0, R.id.download_circuito).performClick();
        pulsar(dialogo(R.id.contenido, "Descargar Miradores de Quito"), R.id.aceptar);
        // peek does not consume, so this only waits until the offline map has been asked for.
        assertTrue(esperar(() -> shadowOf(a).peekNextStartedActivityForResult() != null));
        // The circuit's fixed audios fail: the download ends there, still not finished.
        assertTrue(esperar(() -> a.loder.getVisibility() == View.GONE));
        // A further second shows that no late update turns the notification into the finished one.
        pasar(1000);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Circuito Miradores de Quito", shadowOf(shadowOf(nm).getNotification(20)).getContentText().toString());
        assertEquals("", a.ultima_imagen);
    }

    /** The device's geocoder for Bogotá (Robolectric's answers nothing for a Geocoder the app makes). */
    @Implements(Geocoder.class)
    public static class GeocoderBogota {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address d = new Address(Locale.getDefault());
            d.setLocality("Bogotá");
            d.setCountryName("Colombia");
            return Collections.singletonList(d);
        }
    }

    /** The device's MediaStore.Images.Media.getBitmap, which decodes the picture (Robolectric's gives a blank 100x100 one). */
    @Implements(MediaStore.Images.Media.class)
    public static class ImagenesDelDispositivo {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
            // The picture is decoded through the resolver, so the file the camera wrote is what
            // the app receives.
            try (InputStream in = cr.openInputStream(uri)) { return BitmapFactory.decodeStream(in); }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {GeocoderBogota.class, ImagenesDelDispositivo.class})
    public void recuerdo_permisosCamaraYFotoConLeyendaEnMediosYGaleria() throws Exception {
        // The host's media store would refuse the "_data" column this app (target SDK 28) writes: the resolver keeps the row instead.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // A camera activity with an image-capture filter is registered so the capture intent
        // resolves on this device.
        ComponentName camara = new ComponentName("camara", "camara.Camara");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camara);
        IntentFilter foto = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        foto.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camara, foto);
        // Both permissions start denied so each drawer item has to ask first.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        empezarCircuito5();

        menu(R.id.galeria);
        // The gallery asks for storage with request code 101; the callback is then called directly
        // with the grant.
        assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent galeria = abierta();
        assertEquals(Intent.ACTION_VIEW, galeria.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, galeria.getData());
        menu(R.id.galeria);
        // Once granted, the gallery opens straight away with the same URI.
        assertEquals(galeria.getData(), abierta().getData());
        menu(R.id.recuerdos);
        assertEquals(102, shadowOf(a).getLastRequestedPermission().requestCode);
        // The memories item asks for the camera with request code 102 and starts nothing until it
        // is granted.
        assertNull(abierta());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(102, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camaraIntent = abierta();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camaraIntent.getAction());
        Uri salida = camaraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("cdi.jlge.com.circuitosturisticos.provider", salida.getAuthority());
        // The capture's output is a FileProvider URI whose last segment is the file the app will
        // read back.
        assertTrue(a.currentPhotoPath.endsWith(salida.getLastPathSegment()));

        // At Bolivar Square the camera app writes a black picture.
        llegar(4.59812, -74.07601);
        // The capture is 1600 by 400; the stored memory comes out 800 wide.
        Bitmap negra = Bitmap.createBitmap(1600, 400, Bitmap.Config.ARGB_8888);
        negra.eraseColor(Color.BLACK);
        try (FileOutputStream o = new FileOutputStream(a.currentPhotoPath)) { negra.compress(Bitmap.CompressFormat.JPEG, 100, o); }
        shadowOf(a).receiveResult(camaraIntent, Activity.RESULT_OK, null);
        assertEquals(a.getString(R.string.recuerdo), ShadowToast.getTextOfLatestToast());
        // The stored picture is the first file in the media folder, and its path is the one
        // inserted into the media store.
        File guardada = new File(a.MEDIA_DIRECTORY).listFiles()[0];
        assertEquals(guardada.getAbsolutePath(), shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString("_data"));

        // The caption (date, nearby site, place) drawn in white: its width is that of the expected text.
        String leyenda = new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " Bolivar Square Bogotá Colombia";
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Measured with the same size (20 scaled by density) and font as the caption, so the width
        // can be compared in pixels.
        p.setTextSize(20 * app.getResources().getDisplayMetrics().density);
        p.setTypeface(ResourcesCompat.getFont(app, R.font.nunitoextralight));
        Rect r = new Rect();
        p.getTextBounds(leyenda, 0, leyenda.length(), r);
        Bitmap b;
        try (InputStream in = new FileInputStream(guardada)) { b = BitmapFactory.decodeStream(in); }
        assertEquals(800, b.getWidth());
        // Columns holding any pixel with red above 128 are the white caption on black; min and max
        // bound its ink.
        int min = b.getWidth(), max = -1;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (Color.red(b.getPixel(x, y)) > 128) { min = Math.min(min, x); max = Math.max(max, x); }
        // The text ends 50 px from the right edge, its ink starting r.left after the drawing
        // origin: with r.width() 300 and r.left 2, min is 800 - 300 - 50 + 2 = 452 and max about
        // 751; 3 px of tolerance covers anti-aliasing.
        assertEquals(800 - r.width() - 50 + r.left, min, 3);
        assertEquals(r.width(), max - min + 1, 3);
    }

    @Test
    public void tarjeta_reusadaParaUnCircuitoDescargadoNoOfreceDescargarlo() throws Exception {
        abrir(1, "");
        // Circuit 6 is stored on the device as if downloaded, while card 0 shows another circuit
        // with its download offered.
        a.AppToTrip.InsertCircuitos("6", "Sabores de Bogotá", "Contexto");
        buscar("Bogotá - Colombia", 0);
        assertEquals(View.VISIBLE, tarjeta(0, R.id.download_circuito).getVisibility());
        // The list reuses the first card's view for the second circuit, which is stored on the device.
        RecyclerView rv = a.findViewById(R.id.tarjetas_circuitos);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(0);
        // Binding the same holder to position 1 must hide the download button again, not keep card
        // 0's visible state.
        rv.getAdapter().bindViewHolder(h, 1);
        assertEquals("Sabores de Bogotá", ((TextView) h.itemView.findViewById(R.id.texto_title)).getText().toString());
        assertEquals(View.GONE, h.itemView.findViewById(R.id.download_circuito).getVisibility());
    }

    @Test
    public void tarjeta_playDuranteElTrailerSigueSirviendoAlCerrarlo() throws Exception {
        abrir(1, "");
        buscar("Bogotá - Colombia", 0);
        tarjeta(0, R.id.trailer).performClick();
        View play = tarjeta(0, R.id.play_circuito);
        // While the trailer plays, this click opens no dialog.
        play.performClick(); // while the trailer plays, play does nothing
        pulsar(dialogo(R.id.cancelar, a.getString(R.string.cerrar)), R.id.cancelar);
        // Closing the trailer dialog leaves play enabled, and the next click asks to start the
        // circuit.
        assertTrue(play.isEnabled());
        play.performClick();
        dialogo(R.id.contenido, "Iniciar circuito");
        // The same on the route view's play button.
        buscar("Bogotá - Colombia", 0);
        tarjeta(0, R.id.recorrido).performClick();
        assertTrue(esperar(() -> a.play_circuito_sitio.getVisibility() == View.VISIBLE));
        // The same check for the route view's play button while a card's trailer plays.
        tarjeta(0, R.id.trailer).performClick();
        a.play_circuito_sitio.performClick();
        pulsar(dialogo(R.id.cancelar, a.getString(R.string.cerrar)), R.id.cancelar);
        assertTrue(a.play_circuito_sitio.isEnabled());
    }
}
