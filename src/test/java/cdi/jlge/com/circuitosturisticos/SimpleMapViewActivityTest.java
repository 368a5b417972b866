/*
 * Exercises the offline map screen in its two modes, chosen by the "Descarga" extra. "0" lists the
 * stored downloads, and a circuit name saves a Mapbox offline region and finishes. guardar seeds
 * SQLite rows, images and empty audio files under external storage, with each file registered with
 * Robolectric's media player. The helpers then drive cards, dialogs, key presses, touches and
 * simulated GPS fixes. Every step that posts work is followed by idle(), which moves the main
 * looper's clock far enough for the screen's delayed actions to run. suena inspects the players
 * collected by the create listener.
 */
package cdi.jlge.com.circuitosturisticos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import cdi.jlge.com.circuitosturisticos.Modelos.AdminSqlLiteOpenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline map as the app opens it: "Descarga" = "0" (SplashActivity1's downloads button, the drawer) lists the
 * downloads kept in SQLite and runs their tours; "Descarga" = a circuit's name with its bounds (MainActivity's
 * download) saves the map region. Circuits are stored as MainActivity's download stores them.
 */
public class SimpleMapViewActivityTest extends ConServicio {
    /**
     * C is the circuit every tour test starts, and LANG is the suffix in the audio file names the
     * screen plays, such as "ira_es.mp3" on a Spanish locale.
     */
    private static final String C = "Centro Historico", LANG = Locale.getDefault().getLanguage();
    /** id (after the circuit's id), name, short description, lat, lng, order: 1 and 2 are 20 m apart, 3 is 100 m on. */
    private static final String[][] SITIOS = {{"1", "Plaza Bolivar", "Corazon de la ciudad", "4.5981", "-74.076", "1"},
            {"2", "Museo del Oro", "Orfebreria", "4.59828", "-74.076", "2"}, {"3", "Chorro", "Plazoleta", "4.5990", "-74.076", "3"}};
    /**
     * Filled by the create listener in preparar with every MediaPlayer the app builds, so suena
     * can check which file is playing.
     */
    private final List<MediaPlayer> reproductores = new ArrayList<>();
    /**
     * Holds the controller of the last opened screen, so a test can recreate or destroy it after
     * the helpers return.
     */
    private ActivityController<SimpleMapViewActivity> control;
    private AdminSqlLiteOpenHelper db;
    /**
     * Root folder of the circuit media. guardar writes one subfolder per circuit here, and the
     * delete test checks that the subfolder is removed.
     */
    private String media;

    @Before
    public void preparar() {
        db = new AdminSqlLiteOpenHelper(app);
        media = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/ApptoTrip/circuitos/";
        ShadowMediaPlayer.setCreateListener((p, s) -> reproductores.add(p));
        // Robolectric's media player rejects a data source it has no info for, so the app's
        // trailer resource is registered up front.
        sonido("android.resource://" + app.getPackageName() + "/" + R.raw.trailer);
    }

    @Test
    public void descargaGuardaLaRegionConSuNombreYDevuelveOk() throws Exception {
        SimpleMapViewActivity a = descargar(C);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The region's metadata is JSON holding only the circuit name under FIELD_REGION_NAME,
        // which is how the delete test later tells regions apart.
        assertEquals(Collections.singletonList("{\"FIELD_REGION_NAME\":\"" + C + "\"}"), regiones());
    }

    @Test
    public void descargaSinRedLoAvisaYCierraSinOk() throws Exception {
        // With no active network the screen reports the service as unavailable, returns without
        // RESULT_OK and hides its loader.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SimpleMapViewActivity a = descargar(C);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals("Servicio no disponible", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.loder).getVisibility());
    }

    @Test
    public void listaLasDescargasConSusImagenesOCierraSiNoHay() throws Exception {
        SimpleMapViewActivity a = abrir();
        // With no stored rows the screen finishes at once, still with RESULT_OK, and shows the
        // empty-list toast.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("no has descargado ningun circuito", ShadowToast.getTextOfLatestToast());

        guardar("5", C);
        guardar("6", "La Candelaria");
        a = abrir();
        RecyclerView rv = tarjetas(a, 2);
        for (int i = 0; i < 2; i++) {
            View t = tarjeta(rv, i);
            ImageView img = t.findViewById(R.id.imagen);
            // Picasso hands its results over after a short delay: the looper's clock has to move on.
            assertTrue(esperar(() -> { idle(); return img.getDrawable() instanceof BitmapDrawable; }));
            Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
            assertEquals(4 * b.getHeight(), b.getWidth()); // the stored 40x10 image, not the square placeholder
            assertEquals("Contexto de " + texto(t, R.id.texto_title), texto(t, R.id.descripcion_corta));
            assertEquals(View.VISIBLE, t.findViewById(R.id.play_circuito).getVisibility());
        }
        assertEquals(C, texto(tarjeta(rv, 0), R.id.texto_title));
        assertEquals("La Candelaria", texto(tarjeta(rv, 1), R.id.texto_title));
    }

    @Test
    public void sinEstadoGuardadoAtrasYElBotonVolverPreguntanSalir() throws Exception {
        guardar("5", C);
        SimpleMapViewActivity a = abrir(); // the drawer's "Circuitos descargados" on a fresh install
        tarjetas(a, 1);
        // Both halves of the key press are dispatched, as a real back key sends them.
        for (int accion : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) a.dispatchKeyEvent(new KeyEvent(accion, KeyEvent.KEYCODE_BACK));
        assertEquals("¿Deseas salir?", texto(dialogo()));
        pulsar(dialogo(), R.id.cancelar);
        assertFalse(a.isFinishing());
        a.findViewById(R.id.BackButon).performClick();
        assertTrue(dialogo().isShowing()); // a new dialog, not the one just cancelled
        assertEquals("¿Deseas salir?", texto(dialogo()));
        pulsar(dialogo(), R.id.aceptar);
        assertTrue(a.isFinishing());
    }

    @Test
    public void borrarUnaDescargaPreguntaYQuitaSusFilasSuCarpetaYSuRegion() throws Exception {
        guardar("5", C);
        guardar("6", "La Candelaria");
        descargar(C);
        descargar("La Candelaria");
        SimpleMapViewActivity a = abrir();
        tarjeta(tarjetas(a, 2), 0).findViewById(R.id.drop_circuito).performClick();
        assertEquals("Seguro desea borrar el circuito " + C + " ?", texto(dialogo()));
        pulsar(dialogo(), R.id.aceptar);
        // The region is deleted asynchronously, so the test polls until one region is left.
        assertTrue(esperar(() -> regiones().size() == 1));
        assertEquals("{\"FIELD_REGION_NAME\":\"La Candelaria\"}", regiones().get(0));
        // Deleting circuit 5 removes its circuit row and its three site rows, while circuit 6
        // keeps its three sites and its "La_Candelaria" folder.
        assertEquals(0, db.ConsultaCircuitoMarcador(C).getCount());
        assertEquals(0, db.ConsultaSitio("5").getCount());
        assertEquals(3, db.ConsultaSitio("6").getCount());
        assertFalse(new File(media + "Centro_Historico").exists());
        assertTrue(new File(media + "La_Candelaria").exists());
        assertEquals("Circuito borrado", ShadowToast.getTextOfLatestToast());
        assertEquals("La Candelaria", texto(tarjeta(tarjetas(a, 1), 0), R.id.texto_title));
    }

    @Test
    public void iniciarUnRecorridoDibujaLaRutaCuentaElContextoYLlevaAlPrimerSitio() throws Exception {
        guardar("5", C);
        SimpleMapViewActivity a = iniciar();
        MapboxMap m = mapa(a);
        List<String> titulos = new ArrayList<>();
        for (Marker k : m.getMarkers()) titulos.add(k.getTitle());
        Collections.sort(titulos);
        assertEquals(Arrays.asList("1-Plaza Bolivar", "2-Museo del Oro", "3-Chorro"), titulos);
        // Three sites in order are expected to give two route lines.
        assertEquals(2, m.getPolylines().size());
        // 4.59855 is the midpoint of the route's latitudes, (4.5981 + 4.5990) / 2, because the
        // camera frames the whole route.
        assertEquals(4.59855, m.getCameraPosition().target.getLatitude(), 1e-6); // fitted to the route
        assertEquals(View.GONE, a.findViewById(R.id.LinearH).getVisibility());

        assertEquals("Contexto de " + C, texto(dialogo()));
        assertTrue(suena("contexto.mp3"));
        pulsar(dialogo(), R.id.aceptar);
        assertEquals("¿Ir a Plaza Bolivar", texto(dialogo()));
        assertTrue(suena("ira_" + LANG + ".mp3"));
        pulsar(dialogo(), R.id.aceptar);
        assertTrue(suena("51_indicaciones_" + LANG + ".mp3"));
        // Accepting "Ir a" centres the camera exactly on site 1 at zoom 19 and plays site 51's
        // directions audio after the screen's 500 ms delay.
        assertEquals(4.5981, m.getCameraPosition().target.getLatitude(), 1e-9);
        assertEquals(19, m.getCameraPosition().zoom, 0);

        // The back key during a tour asks to end it: the sites go back to pending and the list shows again.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("¿Deseas finalizar el circuito?", texto(dialogo()));
        pulsar(dialogo(), R.id.aceptar);
        assertEquals("Circuito finalizado", ShadowToast.getTextOfLatestToast());
        // The offline preferences are expected to hold Estado 1 once a tour has ended, and 2 when
        // a tour was left running (see the last test).
        assertEquals(1, app.getSharedPreferences("Preferencias_Usuario_Offline", Context.MODE_PRIVATE).getInt("Estado", 0));
        assertEquals(0, m.getMarkers().size());
        tarjetas(a, 1);
    }

    @Test
    public void duranteElRecorridoLlegarOTerminarUnSitioLlevaAlSiguienteHastaElFinal() throws Exception {
        guardar("5", C);
        SimpleMapViewActivity a = iniciar();
        pulsar(dialogo(), R.id.aceptar);
        pulsar(dialogo(), R.id.aceptar);
        Vibrator v = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);

        ubicar(a, 4.5981);
        // Arriving within reach of site 1 vibrates for 500 ms before its description dialog opens.
        assertEquals(500, shadowOf(v).getMilliseconds());
        assertEquals("Corazon de la ciudad", texto(dialogo()));
        assertTrue(suena("51_descripcion_sitio_" + LANG + ".mp3"));
        pulsar(dialogo(), R.id.aceptar);
        // Accepting the description marks site 51's estado column "1". Ending the tour later
        // resets all three sites to "0".
        assertEquals("1", estado("51"));
        assertEquals("Museo del Oro\nes tu siguiente sitio", texto(dialogo()));
        assertTrue(suena("siguientesitio_" + LANG + ".mp3"));
        pulsar(dialogo(), R.id.aceptar);
        assertTrue(suena("52_indicaciones_" + LANG + ".mp3"));

        // The info window's button of a pending site finishes it by hand.
        MapboxMap m = mapa(a);
        // Selecting the marker opens its info window, and the "more" button is then found inside
        // the map view.
        for (Marker k : m.getMarkers()) if (k.getTitle().equals("2-Museo del Oro")) m.selectMarker(k);
        View mas = a.findViewById(R.id.mapView).findViewById(R.id.more);
        tocar(mas);
        assertEquals("Finalizar sitio Museo del Oro", texto(dialogo()));
        pulsar(dialogo(), R.id.aceptar);
        assertEquals("1", estado("52"));
        assertEquals("Chorro\nes tu siguiente sitio", texto(dialogo()));
        pulsar(dialogo(), R.id.aceptar);

        // A later arrival is heard too; reaching the last site ends the tour: all sites pending again, the list back, and back leaves.
        ubicar(a, 4.5990);
        assertEquals("Plazoleta", texto(dialogo()));
        pulsar(dialogo(), R.id.aceptar);
        assertEquals("Circuito finalizado", ShadowToast.getTextOfLatestToast());
        assertEquals("000", estado("51") + estado("52") + estado("53"));
        tarjetas(a, 1);
        a.findViewById(R.id.BackButon).performClick();
        assertEquals("¿Deseas salir?", texto(dialogo()));
        pulsar(dialogo(), R.id.aceptar);
        assertTrue(a.isFinishing());
    }

    @Test
    public void dosSitiosAlAlcanceAbrenUnaSolaDescripcion() throws Exception {
        guardar("5", C);
        SimpleMapViewActivity a = iniciar();
        pulsar(dialogo(), R.id.aceptar);
        pulsar(dialogo(), R.id.aceptar);
        int antes = ShadowDialog.getShownDialogs().size();
        // 4.59819 is 0.00009 degrees, about 10 m, from both 4.5981 and 4.59828, so both sites are
        // in reach at once.
        ubicar(a, 4.59819); // 10 m from sites 1 and 2
        // Exactly one new dialog opens, and the toast names only Museo del Oro.
        assertEquals(antes + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("Llegaste al sitio Museo del Oro", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trasRecrearLaPantallaSoloLaNuevaAtiendeLaUbicacion() throws Exception {
        guardar("5", C);
        iniciar();
        pulsar(dialogo(), R.id.aceptar);
        pulsar(dialogo(), R.id.aceptar);
        control.recreate(); // e.g. turning the phone: the old screen's location updates must end with it
        idle();
        // The recreated screen replays the context and the first "Ir a" dialog, which need
        // accepting again before any fix.
        pulsar(dialogo(), R.id.aceptar);
        pulsar(dialogo(), R.id.aceptar);
        int antes = ShadowDialog.getShownDialogs().size();
        ubicar(control.get(), 4.5981);
        // A single fix must add exactly one dialog. A second dialog would mean the destroyed
        // screen still reacted to the location.
        assertEquals(antes + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void miUbicacionCentraElMapaEnElDispositivo() throws Exception {
        guardar("5", C);
        SimpleMapViewActivity a = abrir();
        ubicar(a, 4.6);
        a.findViewById(R.id.MyUbicacion).performClick();
        assertEquals(4.6, mapa(a).getCameraPosition().target.getLatitude(), 1e-9);
    }

    @Test
    public void unRecorridoDejadoEnCursoNoImpideDescargarOtroCircuitoYSigueGuardado() throws Exception {
        guardar("5", C);
        iniciar();
        // Destroying without the end-tour dialog leaves the tour saved as in progress.
        control.pause().stop().destroy(); // closed from recents without ending the tour
        guardar("6", "La Candelaria");
        // MainActivity's download of the other circuit, with a fix coming once the screen listens and before the region is done.
        control = Robolectric.buildActivity(SimpleMapViewActivity.class, descarga("La Candelaria")).create().start().resume();
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        while (shadowOf(gps).getLocationUpdateListeners().isEmpty()) shadowOf(Looper.getMainLooper()).runOneTask();
        SimpleMapViewActivity a = control.get();
        ubicar(a, 4.5981);
        assertTrue(esperar(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Back while downloading acts as with no tour saved: it asks to leave, and leaving closes the screen.
        a = Robolectric.buildActivity(SimpleMapViewActivity.class, descarga("Otro")).create().get();
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("¿Deseas salir?", texto(dialogo()));
        pulsar(dialogo(), R.id.aceptar);
        assertTrue(a.isFinishing());
        a = abrir();
        assertEquals(2, app.getSharedPreferences("Preferencias_Usuario_Offline", Context.MODE_PRIVATE).getInt("Estado", 0));
        // The list opened afterwards still sees the interrupted tour: Estado is 2, and its three
        // site markers are drawn.
        assertEquals(3, mapa(a).getMarkers().size());
    }

    // --- helpers ---

    /** MainActivity's download intent for this circuit, with the bounds of its sites. */
    private Intent descarga(String nombre) {
        // The bounds span the sites' latitudes, 4.5981 south to 4.599 north, on their single
        // meridian -74.076. Coordinates are passed as strings.
        return new Intent(app, SimpleMapViewActivity.class).putExtra("Descarga", nombre)
                .putExtra("Nort1", "4.599").putExtra("Nort2", "-74.076").putExtra("South1", "4.5981").putExtra("South2", "-74.076");
    }

    /** Stores a circuit, its sites and its media as MainActivity's download does. */
    private void guardar(String id, String nombre) throws Exception {
        // The circuit's context text is "Contexto de " plus its name, which the card and the first
        // tour dialog show.
        db.InsertCircuitos(id, nombre, "Contexto de " + nombre);
        // Folder and file names replace spaces with underscores, so "Centro Historico" becomes
        // "Centro_Historico".
        String carpeta = nombre.replace(" ", "_");
        List<String> audios = new ArrayList<>(Arrays.asList("contexto.mp3", "ira_" + LANG + ".mp3", "siguientesitio_" + LANG + ".mp3"));
        // The circuit image is written first because imagen creates the folder, and createNewFile
        // below needs the folder to exist.
        imagen(carpeta + "/" + carpeta + ".jpg");
        for (String[] s : SITIOS) {
            // Site ids join the circuit id and the site number, so circuit 5 stores sites 51, 52
            // and 53, each with estado "0". Those ids also prefix the audio names.
            db.InsertSitio(id + s[0], id, s[1], s[2], s[3], s[4], "Siga recto", s[5], "0");
            audios.addAll(Arrays.asList(s[1].replace(" ", "_") + ".mp3", id + s[0] + "_indicaciones_" + LANG + ".mp3", id + s[0] + "_descripcion_sitio_" + LANG + ".mp3"));
            imagen(carpeta + "/" + s[1].replace(" ", "_") + ".jpg");
        }
        for (String f : audios) {
            // The circuit gets 3 + 3 × 3 = 12 empty audio files. createNewFile must return true,
            // so saving the same circuit name twice fails here.
            assertTrue(new File(media + carpeta, f).createNewFile());
            sonido(media + "/" + carpeta + "/" + f);
            // Both path spellings, with and without a doubled slash, get media info, matching the
            // two forms suena accepts.
            sonido(media + carpeta + "/" + f);
        }
    }

    private void imagen(String ruta) throws Exception {
        File f = new File(media + ruta);
        f.getParentFile().mkdirs();
        // The 40x10 bitmap gives a 4:1 image that the list test can tell from a square
        // placeholder, whatever the file's extension.
        Bitmap b = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sonido(String ruta) {
        // Registers a 60000 ms duration with no preparation delay, so a player on this path
        // prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ruta), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** True when a player made by the app plays this file of the circuit's folder. */
    private boolean suena(String archivo) {
        String carpeta = C.replace(" ", "_");
        for (MediaPlayer p : reproductores) {
            ShadowMediaPlayer s = shadowOf(p);
            // Only players in the STARTED state count, so a file that was only prepared or already
            // stopped does not match.
            if (s.getState() == ShadowMediaPlayer.State.STARTED && (DataSource.toDataSource(media + "/" + carpeta + "/" + archivo).equals(s.getDataSource())
                    || DataSource.toDataSource(media + carpeta + "/" + archivo).equals(s.getDataSource()))) return true;
        }
        return false;
    }

    /** The list of downloads, as the drawer and the splash open it. */
    private SimpleMapViewActivity abrir() {
        return abrir(new Intent(app, SimpleMapViewActivity.class).putExtra("Descarga", "0"));
    }

    private SimpleMapViewActivity abrir(Intent i) {
        // setup() runs create through resume, and idle() then lets the screen's posted work and
        // short delays run.
        control = Robolectric.buildActivity(SimpleMapViewActivity.class, i).setup();
        idle();
        return control.get();
    }

    /** MainActivity's download, run until the region is saved. */
    private SimpleMapViewActivity descargar(String nombre) throws Exception {
        SimpleMapViewActivity a = abrir(descarga(nombre));
        // A download finishes the screen once its region is saved, so the helper waits for
        // isFinishing.
        assertTrue(esperar(a::isFinishing));
        return a;
    }

    /** Opens the list and starts the first circuit's tour by its card's play button. */
    private SimpleMapViewActivity iniciar() throws Exception {
        SimpleMapViewActivity a = abrir();
        tarjeta(tarjetas(a, 1), 0).findViewById(R.id.play_circuito).performClick();
        // The play button asks for confirmation first. Accepting it opens the context dialog that
        // each tour test handles next.
        assertEquals("Quieres iniciar el circuito " + C + " ?", texto(dialogo()));
        pulsar(dialogo(), R.id.aceptar);
        return a;
    }

    private RecyclerView tarjetas(Activity a, int n) throws Exception {
        RecyclerView rv = a.findViewById(R.id.tarjetas_circuitos);
        // The wait needs exactly n adapter items and at least one laid-out child, so a list still
        // loading or still showing an old count keeps waiting.
        assertTrue(esperar(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == n && rv.getChildCount() > 0));
        // LinearH is the list container, which is hidden during a tour, so this also checks that
        // no tour is running.
        assertEquals(View.VISIBLE, a.findViewById(R.id.LinearH).getVisibility());
        return rv;
    }

    /** The card at this position, scrolled into view (one card fills the screen's width). */
    private static View tarjeta(RecyclerView rv, int pos) throws Exception {
        // scrollToPosition only requests a scroll, and the holder exists after the next layout, so
        // it is waited for.
        rv.scrollToPosition(pos);
        assertTrue(esperar(() -> rv.findViewHolderForAdapterPosition(pos) != null));
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private List<String> regiones() throws Exception {
        List<String> r = new ArrayList<>();
        boolean[] listo = {false};
        OfflineManager.getInstance(app).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            public void onList(OfflineRegion[] regiones) {
                // Each region's metadata bytes are decoded as UTF-8 JSON strings, in the order the
                // manager lists them.
                for (OfflineRegion o : regiones) r.add(new String(o.getMetadata(), StandardCharsets.UTF_8));
                listo[0] = true;
            }

            public void onError(String error) {
            }
        });
        // The list is returned with whatever was collected once esperar returns. onError leaves
        // listo false.
        esperar(() -> listo[0]);
        return r;
    }

    private String estado(String idSitio) {
        // Reads a site's estado column as text, for example "1" for site 51 once its description
        // was accepted.
        Cursor c = db.getReadableDatabase().rawQuery("select estado from sitio where id_sitio = ?", new String[]{idSitio});
        c.moveToFirst();
        return c.getString(0);
    }

    private static MapboxMap mapa(Activity a) {
        MapboxMap[] m = new MapboxMap[1];
        ((MapView) a.findViewById(R.id.mapView)).getMapAsync(x -> m[0] = x);
        // getMapAsync hands the map over through the main looper, so idle() runs before m[0] is
        // read.
        idle();
        return m[0];
    }

    /** A device location (GPS) at this latitude on the sites' meridian. */
    private static void ubicar(Activity a, double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(-74.076);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix
        // carries current timestamps.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the listeners registered with the shadow
        // LocationManager, and idle() lets the dialogs and audio that follow run.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    /** A tap: down and up inside the view, as the info window's touch listener expects. */
    private static void tocar(View v) throws Exception {
        // The touch lands at (1, 1), so the view must be laid out with a width before it can fall
        // inside.
        assertTrue(esperar(() -> v.getWidth() > 0));
        for (int accion : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, 1, 1, 0));
        idle();
    }

    private static Dialog dialogo() {
        return ShadowDialog.getLatestDialog();
    }

    private static String texto(Dialog d) {
        return ((TextView) d.findViewById(R.id.contenido)).getText().toString();
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void pulsar(Dialog d, int boton) {
        d.findViewById(boton).performClick();
        // Clicks in the dialogs post further steps, such as the next dialog or delayed audio, so
        // the looper is run after each one.
        idle();
    }

    /** Runs the main looper, moving its clock past the app's short delays (500 ms before directions audio). */
    private static void idle() {
        // 600 ms is longer than the screen's 500 ms delay, so one call is enough for the delayed
        // directions audio to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
