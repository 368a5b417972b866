/*
 * Exercises MainActivity's browsing jobs under Robolectric against the service ConServicio serves:
 * map and location, nearby circuits, search filters, macro circuits, a circuit's sites, info
 * screens, audio, the drawer menu, lost connection and start-up notices. Each test first calls
 * abrir, which writes the signed-in preferences, feeds a fix and a geocoder answer, starts the
 * activity and waits until the map and, if asked, the city, macro and category lists are loaded.
 * The Lugares shadow makes every Geocoder return one shared static list, so a test changes the
 * device's address by editing that list. Helpers then read cards from the RecyclerViews, marker
 * tags from the map and intents from the activity's shadow, pumping the main looper with pasar and
 * hasta so posted and delayed work runs.
 */
package cdi.jlge.com.circuitosturisticos;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import cdi.jlge.com.circuitosturisticos.Services.VolleyRP;
import toursservice.ToursService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's browsing jobs (issue 7), each from the screen as the app opens it after sign-in. */
@Config(shadows = MainActivityBuscarTest.Lugares.class)
public class MainActivityBuscarTest extends ConServicio {
    /**
     * Latitude-longitude pairs fed to the location manager by fijar; from BOGOTA the nearby search
     * finds two circuits.
     */
    static final double[] BOGOTA = {4.5981, -74.076}, QUITO = {-0.2199, -78.5123};
    /**
     * The activity under test, replaced on each abrir.
     */
    MainActivity a;
    /**
     * Set by getMapAsync's callback; null until the map is ready, which abrir waits for.
     */
    GoogleMap mapa;

    /** The device's geocoder: every Geocoder the app makes answers these addresses (ShadowGeocoder's are per instance). */
    @Implements(Geocoder.class)
    public static class Lugares {
        /**
         * Static, so every Geocoder instance shares it; abrir replaces the list and Inicio clears
         * and refills it.
         */
        static List<Address> direcciones = new ArrayList<>();
        /**
         * The coordinates and max are ignored, so the address never depends on the fix; an empty
         * list is the geocoder finding nothing.
         */
        @Implementation protected List<Address> getFromLocation(double lat, double lon, int max) { return direcciones; }
    }

    /**
     * The screen shows this address as "Bogotá, Colombia" in ubicado.
     */
    static Address bogota() {
        Address d = new Address(new Locale("es"));
        d.setLocality("Bogotá");
        d.setCountryName("Colombia");
        return d;
    }

    void fijar(double[] p) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(p[0]);
        l.setLongitude(p[1]);
        l.setTime(System.currentTimeMillis());
        // The fix carries the current time; idle() then delivers it to listeners on the main
        // thread before the method returns.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signed in as LoginActivity leaves it, MainActivity started as LoginActivity starts it; waits for the map and the lists. */
    void abrir(double[] lugar, boolean direccion, boolean listas) throws Exception {
        // Back_Button is static, so whatever an earlier test left in it is reset to 0 before the
        // screen opens.
        MainActivity.Back_Button = 0;
        // A fresh list on every opening; with direccion false it stays empty, so the geocoder
        // finds no address.
        Lugares.direcciones = new ArrayList<>();
        if (direccion) Lugares.direcciones.add(bogota());
        // The same values LoginActivity stores on a successful sign-in: name, e-mail and Estado 1.
        app.getSharedPreferences("PreferenciasUsuario", Context.MODE_PRIVATE).edit().putString("Nombre", "Ana Viajera")
                .putString("Correo", "ana@example.com").putInt("Estado", 1).commit();
        // With lugar null the screen opens with no fix yet, so ubicado still shows the loading
        // text.
        if (lugar != null) fijar(lugar);
        a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
        a.mapFragment.getMapAsync(m -> mapa = m);
        // ListaCategoria needs more than one entry because its first one is the categoria prompt;
        // with listas false only the map is awaited.
        assertTrue(esperar(() -> mapa != null && (!listas || a.ListaCiudad != null && a.ListaMacro != null && a.ListaCategoria.length > 1)));
    }

    void abrir() throws Exception {
        // Default opening: Bogotá fix, a known address, and all lists loaded.
        abrir(BOGOTA, true, true);
    }

    /** Frames pass (layout, scrolls). */
    static void pasar(long ms) {
        // idleFor advances the looper's clock by ms, running every message due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static boolean hasta(Callable<Boolean> c) throws Exception {
        // Up to 300 rounds of 20 ms of looper time plus 20 ms of real sleep, so about 6 s of each;
        // the sleep lets work on other threads finish, and one last check decides the result.
        for (int i = 0; i < 300 && !c.call(); i++) { pasar(20); Thread.sleep(20); }
        return c.call();
    }

    RecyclerView rv(int id) {
        return a.findViewById(id);
    }

    View tarjeta(int rv, int pos) {
        // The pause lets a pending scroll or adapter change lay out so the holder exists; a
        // position still off screen has no holder, and .itemView then throws.
        pasar(50);
        return rv(rv).findViewHolderForAdapterPosition(pos).itemView;
    }

    String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    int primeraVisible() {
        pasar(50);
        // The first card fully in view shows where the arrows or a marker tap scrolled the list.
        return ((LinearLayoutManager) rv(R.id.tarjetas_circuitos).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    List<String> marcas() {
        List<String> t = new ArrayList<>();
        // Tags are turned into strings such as "Circuitos,0" or "Sitios,2", the form the
        // assertions compare.
        for (Marker m : mapa.getMarkers()) t.add(String.valueOf(m.getTag()));
        return t;
    }

    Marker marca(String tag) {
        for (Marker m : mapa.getMarkers()) if (tag.equals(m.getTag())) return m;
        // The error lists the tags present, so a failure shows what the map held.
        throw new AssertionError(tag + " not in " + marcas());
    }

    void cercanos() throws Exception {
        a.cerca_src.performClick();
        // The nearby search is done once the counter reads "1 de 2": two circuits near Bogotá, the
        // first in view.
        assertTrue(esperar(() -> "1 de 2".contentEquals(a.cantidad_tarjeta.getText())));
    }

    void menu(int id) {
        // The drawer's handler is called directly with the menu item, as a tap in the navigation
        // view would call it, then the looper is idled.
        a.onNavigationItemSelected(a.navigation.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> items(ListAdapter ad) {
        List<String> r = new ArrayList<>();
        // String.valueOf prints a null entry as "null" instead of failing.
        for (int i = 0; i < ad.getCount(); i++) r.add(String.valueOf(ad.getItem(i)));
        return r;
    }

    /** A tap on the field opens its list; a tap on entry pos picks it. */
    static void elegir(AutoCompleteTextView campo, int pos) {
        campo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest popup is the dropdown the click just opened; in ciudad, position 0 is the
        // ciudades prompt.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void abre(Class<?> pantalla, int codigo, String... extras) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(pantalla.getName(), r.intent.getComponent().getClassName());
        assertEquals(codigo, r.requestCode);
        // extras alternates keys and expected values, so its length must be even; an odd one runs
        // past the end of the array.
        for (int i = 0; i < extras.length; i += 2) assertEquals(extras[i + 1], r.intent.getStringExtra(extras[i]));
    }

    static void reproducible(String url) {
        // ShadowMediaPlayer only prepares sources registered with it; this one gets a 60000 ms
        // duration and no preparation delay so playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String s(int id) {
        return a.getString(id);
    }

    @Test
    public void abreConSusVistasYElMapa() throws Exception {
        // No fix: every view field must be bound, and the drawer header shows the stored name and
        // e-mail.
        abrir(null, true, false);
        for (Object v : new Object[]{a.navigation, a.cerca_src, a.buscar, a.categoria, a.btn_search, a.loder, a.LinearH, a.reintentar,
                a.cantidad_tarjeta, a.titulo_circuito, a.right_scroll, a.left_scroll, a.play_circuito_sitio, a.Menu, a.MyUbicacion,
                a.filters, a.ubicado, a.ciudad, a.macro, a.mostrar_macro, a.filters_cancel, a.Back, a.mapFragment, a.username, a.email})
            assertNotNull(v);
        // The my-location layer is on because location permission is granted unless a test denies
        // it.
        assertTrue(mapa.isMyLocationEnabled());
        assertEquals("Ana Viajera", a.username.getText().toString());
        assertEquals("ana@example.com", a.email.getText().toString());
    }

    @Test
    public void alConcederLaUbicacionElMapaMuestraDondeEstoy() throws Exception {
        // With both location permissions denied, the screen asks for them with request code 1 and
        // leaves the layer off.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        abrir(null, true, false);
        assertFalse(mapa.isMyLocationEnabled());
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission result is delivered by hand, as the system would after the user allows
        // it; the layer then switches on.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(mapa.isMyLocationEnabled());
    }

    @Test
    public void girarAntesDeTenerElMapaGuardaLasVistas() {
        // The map comes in a posted callback: a turn of the phone before it still keeps the screen's views.
        Bundle estado = new Bundle();
        // Only create() runs, with no start or resume, so the map callback has not come when the
        // state is saved.
        Robolectric.buildActivity(MainActivity.class).create().saveInstanceState(estado);
        // The view hierarchy's saved state sits under this key; its presence shows the views were
        // saved.
        assertNotNull(estado.getBundle("android:viewHierarchyState"));
    }

    @Test
    public void dondeEstoy_direccionCamaraYMiUbicacion() throws Exception {
        abrir(null, true, true);
        // Before any fix the address line shows cargando.
        assertEquals(s(R.string.cargando), a.ubicado.getText().toString());
        fijar(BOGOTA);
        // Once geocoded, the address shows as city, country, the nearby and filter controls become
        // visible, and the finish-circuit menu item stays hidden.
        assertEquals("Bogotá, Colombia", a.ubicado.getText().toString());
        assertEquals(View.VISIBLE, a.cerca_src.getVisibility());
        assertEquals(View.VISIBLE, a.filters.getVisibility());
        assertFalse(a.navigation.getMenu().findItem(R.id.finalizar_circuito).isVisible());

        // Tapping MyUbicacion and then getting a new fix moves the camera to that fix at zoom 15.
        a.MyUbicacion.performClick();
        fijar(QUITO);
        CameraPosition c = mapa.getCameraPosition();
        assertEquals(QUITO[0], c.target.latitude, 1e-9);
        assertEquals(QUITO[1], c.target.longitude, 1e-9);
        assertEquals(15, c.zoom, 0);

        // With the GPS provider off, the same tap only brings a toast asking for location to be
        // turned on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        a.MyUbicacion.performClick();
        assertEquals(s(R.string.activarpermisolocation), toast());
    }

    @Test
    public void sinDireccionMuestraElProblemaYReintentaAlCambiarElGps() throws Exception {
        abrir(BOGOTA, false, true);
        // Without an address the camera still centres on the fix at zoom 17, and after a second
        // ubicado reports problema_ubicacion.
        CameraPosition c = mapa.getCameraPosition();
        assertEquals(BOGOTA[0], c.target.latitude, 1e-9);
        assertEquals(17, c.zoom, 0);
        pasar(1000);
        assertEquals(s(R.string.problema_ubicacion), a.ubicado.getText().toString());

        // The address is added and a provider change announced; the activity geocodes again within
        // the five seconds pumped.
        Lugares.direcciones.add(bogota());
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        pasar(5000);
        assertTrue(esperar(() -> "Bogotá, Colombia".contentEquals(a.ubicado.getText())));
        assertEquals(View.VISIBLE, a.cerca_src.getVisibility());
    }

    @Test
    public void cercanos_tarjetasMarcadoresFlechasYToqueDeMarcador() throws Exception {
        abrir();
        cercanos();
        // Two nearby circuits give two cards and two markers, and the camera stays on the fix.
        assertEquals(2, rv(R.id.tarjetas_circuitos).getAdapter().getItemCount());
        View t = tarjeta(R.id.tarjetas_circuitos, 0);
        assertEquals("Historic Centre", texto(t, R.id.texto_title));
        assertEquals("[Circuitos,0, Circuitos,1]", marcas().toString());
        assertEquals(BOGOTA[0], mapa.getCameraPosition().target.latitude, 1e-9);
        // On the first card only the right arrow shows.
        assertEquals(View.VISIBLE, a.right_scroll.getVisibility());
        assertEquals(View.GONE, a.left_scroll.getVisibility());
        ImageView img = t.findViewById(R.id.imagen);
        // The card image ends as Picasso's drawable once loaded; hasta both pumps and sleeps
        // because the download runs on another thread.
        assertTrue(hasta(() -> img.getDrawable() != null && img.getDrawable().getClass().getSimpleName().equals("PicassoDrawable")));

        // The right arrow moves to card 2 of 2 and hides itself on the last card; the left arrow
        // moves back.
        a.right_scroll.performClick();
        assertEquals("2 de 2", a.cantidad_tarjeta.getText().toString());
        assertEquals(View.GONE, a.right_scroll.getVisibility());
        assertEquals(1, primeraVisible());
        a.left_scroll.performClick();
        assertEquals("1 de 2", a.cantidad_tarjeta.getText().toString());
        assertEquals(0, primeraVisible());

        // Tapping marker Circuitos,1 selects card position 1, so marker index and card position
        // match.
        mapa.clickMarker(marca("Circuitos,1"));
        assertEquals("2 de 2", a.cantidad_tarjeta.getText().toString());
        assertEquals(1, primeraVisible());
        assertEquals("Sabores de Bogotá", texto(tarjeta(R.id.tarjetas_circuitos, 1), R.id.texto_title));
    }

    @Test
    public void buscar_listasVaciaCiudadYCategoriaYCerrar() throws Exception {
        // Before the screen opens, a rating call goes straight to the service; the Quito card
        // later shows a rating of 4.
        new URL(System.getProperty("tours.ws.url") + "/Movile_Calificacion_Circuito/otro/7/4/%20/x").openStream().close();
        abrir();
        a.btn_search.performClick();
        assertEquals(View.VISIBLE, a.filters.getVisibility());
        // Each list starts with its prompt entry (ciudades, categoria), and cities read "City -
        // Country".
        assertEquals("[" + s(R.string.ciudades) + ", Bogotá - Colombia, Quito - Ecuador]", items(a.ciudad.getAdapter()).toString());
        assertEquals("[" + s(R.string.categoria) + ", Cultural, Food, Nature]", items((ListAdapter) a.categoria.getAdapter()).toString());
        assertEquals("[Ruta Andina]", items(a.macro.getAdapter()).toString());

        // Searching with the city prompt picked is refused with conconsulta, and the panel stays
        // open.
        elegir(a.ciudad, 0);
        a.buscar.performClick();
        assertEquals(s(R.string.conconsulta), toast());
        assertEquals(View.VISIBLE, a.filters.getVisibility());

        // Quito with the first real category closes the panel and loads Quito's circuits.
        elegir(a.ciudad, 2);
        a.categoria.setSelection(1);
        a.buscar.performClick();
        assertEquals(View.GONE, a.filters.getVisibility());
        // ObjetoCircuitos holds two Quito circuits, yet after five seconds the category leaves one
        // card and one marker.
        assertTrue(esperar(() -> a.ObjetoCircuitos != null && a.ObjetoCircuitos.size() == 2 && a.ObjetoCircuitos.get(0).getCiudad().equals("Quito")));
        pasar(5000);
        assertEquals("1 de 1", a.cantidad_tarjeta.getText().toString());
        View t = tarjeta(R.id.tarjetas_circuitos, 0);
        assertEquals("Quito Colonial", texto(t, R.id.texto_title));
        assertEquals(4, ((RatingBar) t.findViewById(R.id.ranking)).getRating(), 0);
        assertEquals("[Circuitos,0]", marcas().toString());

        // The drawer's search item reopens the panel, and filters_cancel closes it again.
        menu(R.id.nav_search);
        assertEquals(View.VISIBLE, a.filters.getVisibility());
        a.filters_cancel.performClick();
        assertEquals(View.GONE, a.filters.getVisibility());
    }

    @Test
    public void buscar_categoriaConRespuestaLentaFiltraLaCiudadNueva() throws Exception {
        abrir();
        cercanos();
        a.btn_search.performClick();
        // VolleyRP's shared queue; stopping it holds back the category's request.
        RequestQueue cola = VolleyRP.getInstance(app).getRequestQueue();
        cola.stop(); // the answer comes after the filter's five seconds
        elegir(a.ciudad, 2);
        a.categoria.setSelection(3);
        a.buscar.performClick();
        // The filter's five seconds pass while the answer is held, and start() then releases it.
        pasar(5000);
        cola.start();
        // The late answer must still be filtered for Quito, the city chosen, not for the nearby
        // Bogotá list already shown.
        assertTrue(esperar(() -> a.ObjetoCircuitos.get(0).getCiudad().equals("Quito")));
        assertEquals("1 de 1", a.cantidad_tarjeta.getText().toString());
        assertEquals("Miradores de Quito", texto(tarjeta(R.id.tarjetas_circuitos, 0), R.id.texto_title));
    }

    @Test
    public void macro_antesDeTenerLaListaLaPideOtraVez() throws Exception {
        // A service that takes the requests and has answered none yet.
        try (ServerSocket sinRespuesta = new ServerSocket(0)) {
            System.setProperty("tours.ws.url", "http://127.0.0.1:" + sinRespuesta.getLocalPort() + "/ToursMovile/ToursMovile.svc");
            abrir(null, true, false);
            // Asking for macros before their list arrives gives No_Disponible and keeps the macro
            // field hidden.
            a.mostrar_macro.performClick();
            assertEquals(s(R.string.No_Disponible), toast());
            assertEquals(View.GONE, a.macro.getVisibility());
        }
    }

    @Test
    public void macro_ciudadesYSusCircuitos() throws Exception {
        abrir();
        a.btn_search.performClick();
        // mostrar_macro swaps the city field for the macro field.
        a.mostrar_macro.performClick();
        assertEquals(View.VISIBLE, a.macro.getVisibility());
        assertEquals(View.GONE, a.ciudad.getVisibility());
        // Picking the only macro closes the panel and draws markers tagged Macro,0 and Macro,2
        // with a two-point line.
        elegir(a.macro, 0);
        assertTrue(esperar(() -> marcas().contains("Macro,0")));
        assertEquals(View.GONE, a.filters.getVisibility());
        assertEquals("Andean Route", texto(tarjeta(R.id.tarjetas_circuitos, 0), R.id.texto_title));
        assertEquals("[Macro,0, Macro,2]", marcas().toString());
        assertEquals(2, mapa.getPolylines().get(0).getPoints().size());
        tarjeta(R.id.tarjetas_circuitos, 0).findViewById(R.id.info_circuito).performClick();
        // Info on the macro card opens InfoCircuitoActivity with request 101, id "100" and macro
        // "macro".
        abre(InfoCircuitoActivity.class, 101, "id", "100", "macro", "macro");

        // Tapping a macro marker shows its three circuits with their markers and a three-point
        // line.
        mapa.clickMarker(marca("Macro,0"));
        assertTrue(esperar(() -> "1 de 3".contentEquals(a.cantidad_tarjeta.getText())));
        assertEquals("[Circuitos,0, Circuitos,1, Circuitos,2]", marcas().toString());
        assertEquals(3, mapa.getPolylines().get(0).getPoints().size());
        assertEquals("Historic Centre", texto(tarjeta(R.id.tarjetas_circuitos, 0), R.id.texto_title));

        // Back returns to the macro layer with its single card.
        a.Back.performClick();
        assertEquals("[Macro,0, Macro,2]", marcas().toString());
        assertEquals(1, rv(R.id.tarjetas_circuitos).getAdapter().getItemCount());
    }

    @Test
    public void recorrido_sitiosMarcadoresLineaYAtras() throws Exception {
        abrir();
        cercanos();
        // The recorrido button shows the circuit's sites: a second RecyclerView whose titles start
        // with "1 de 3", Sitios markers and two polylines.
        tarjeta(R.id.tarjetas_circuitos, 0).findViewById(R.id.recorrido).performClick();
        assertTrue(esperar(() -> marcas().contains("Sitios,0")));
        assertEquals(View.VISIBLE, rv(R.id.tarjetas_sitio).getVisibility());
        assertEquals(3, rv(R.id.tarjetas_sitio).getAdapter().getItemCount());
        assertEquals("1 de 3 Bolivar Square", texto(tarjeta(R.id.tarjetas_sitio, 0), R.id.texto_title));
        assertEquals("Historic Centre", a.titulo_circuito.getText().toString());
        assertEquals("[Sitios,0, Sitios,1, Sitios,2]", marcas().toString());
        assertEquals(2, mapa.getPolylines().size());

        // The back key from the sites restores the circuit cards, the counter and their markers.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, rv(R.id.tarjetas_sitio).getVisibility());
        assertEquals(View.VISIBLE, rv(R.id.tarjetas_circuitos).getVisibility());
        assertEquals("1 de 2", a.cantidad_tarjeta.getText().toString());
        assertEquals("[Circuitos,0, Circuitos,1]", marcas().toString());
    }

    @Test
    public void info_deCircuitoYDeSitio() throws Exception {
        abrir();
        cercanos();
        tarjeta(R.id.tarjetas_circuitos, 0).findViewById(R.id.info_circuito).performClick();
        // Info from a card or from a marker's info window both open InfoCircuitoActivity with
        // request 101, the circuit's id and an empty macro.
        abre(InfoCircuitoActivity.class, 101, "id", "5", "macro", "");
        mapa.clickMarker(marca("Circuitos,1"));
        mapa.clickInfoWindow();
        abre(InfoCircuitoActivity.class, 101, "id", "6", "macro", "");

        tarjeta(R.id.tarjetas_circuitos, 1).findViewById(R.id.recorrido).performClick();
        assertTrue(esperar(() -> marcas().contains("Sitios,0")));
        // A site card's image and a site marker's info window both open InfoSitioActivity with
        // request 101 and the site's id.
        tarjeta(R.id.tarjetas_sitio, 0).findViewById(R.id.imagen).performClick();
        abre(InfoSitioActivity.class, 101, "id", "61");
        mapa.clickMarker(marca("Sitios,2"));
        mapa.clickInfoWindow();
        abre(InfoSitioActivity.class, 101, "id", "63");
    }

    @Test
    public void escuchar_audioConSuDialogoYSonidoDeFondo() throws Exception {
        // The circuit's description audio and the bundled trailer are both registered, so
        // mediaPlayer and trailer can play.
        reproducible(System.getProperty("tours.audio.url") + "circuito_5_descripcion_circuito_en.mp3");
        reproducible("android.resource://" + app.getPackageName() + "/" + R.raw.trailer);
        abrir();
        cercanos();
        View trailer = tarjeta(R.id.tarjetas_circuitos, 0).findViewById(R.id.trailer);
        // The trailer button starts both players and opens a dialog with the circuit's title and
        // description; cancel closes it and stops both.
        trailer.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.mediaPlayer.isPlaying());
        assertTrue(a.trailer.isPlaying());
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Historic Centre", ((TextView) d.findViewById(R.id.titulo)).getText().toString());
        assertEquals("Squares, museums and colonial streets of central Bogotá.", ((TextView) d.findViewById(R.id.contenido)).getText().toString());
        d.findViewById(R.id.cancelar).performClick();
        assertFalse(d.isShowing());
        assertFalse(a.mediaPlayer.isPlaying());
        assertFalse(a.trailer.isPlaying());

        // sonido_fondo toggles background sound: after one selection only the description plays,
        // and after a second the trailer plays again.
        menu(R.id.sonido_fondo);
        trailer.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.mediaPlayer.isPlaying());
        assertFalse(a.trailer.isPlaying());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelar).performClick();
        menu(R.id.sonido_fondo);
        trailer.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.trailer.isPlaying());
    }

    @Test
    public void menu_descargadosTraductorTerminosYSalir() throws Exception {
        abrir();
        DrawerLayout dl = a.findViewById(R.id.drawer_layout);
        a.Menu.performClick(); // refused while the filter panel shows
        pasar(300);
        dl.computeScroll(); // frames are not drawn here: the drawer's slide runs through computeScroll
        assertFalse(dl.isDrawerVisible(Gravity.START));
        a.filters_cancel.performClick();
        a.Menu.performClick();
        // The drawer opens only once the panel is cancelled; hasta drives computeScroll until it
        // is fully open.
        assertTrue(hasta(() -> { dl.computeScroll(); return dl.isDrawerOpen(Gravity.START); }));
        // With nothing downloaded, mapbox only toasts; after AppToTrip.InsertCircuitos stores one,
        // it opens SimpleMapViewActivity with code 70 and Descarga "0".
        menu(R.id.mapbox);
        assertEquals("no has descargado ningun circuito", toast());
        a.AppToTrip.InsertCircuitos("5", "Historic Centre", "ctx");
        menu(R.id.mapbox);
        abre(SimpleMapViewActivity.class, 70, "Descarga", "0");
        menu(R.id.nav_bappbel);
        abre(cdi.jlge.com.circuitosturisticos.Bappbel.Bappbel.class, 100);
        // terminos opens the privacy page through an ACTION_VIEW intent.
        menu(R.id.terminos);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.viajes.example/politica-de-privacidad", web.getDataString());

        // nav_salir asks through a dialog; cancel keeps the activity, and the back key then opens
        // a new exit dialog.
        menu(R.id.nav_salir);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(s(R.string.salir_App), ((TextView) d.findViewById(R.id.contenido)).getText().toString());
        d.findViewById(R.id.cancelar).performClick();
        assertFalse(d.isShowing());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotSame(d, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void conexion_perdidaRechazaYAlVolverRecarga() throws Exception {
        // The service's port is kept so a new service can start on the same address.
        int puerto = new URL(System.getProperty("tours.ws.url")).getPort();
        // With the service stopped before opening, list requests fail: categoria hides,
        // ListaCiudad stays null and the nearby button stays hidden.
        servicio.stop();
        abrir(BOGOTA, true, false);
        assertTrue(esperar(() -> a.categoria.getVisibility() == View.GONE));
        assertNull(a.ListaCiudad);
        assertEquals(View.GONE, a.cerca_src.getVisibility());

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.conexion).getVisibility());
        a.btn_search.performClick();
        assertEquals(s(R.string.Conexion), toast());
        // Retry hides its button for three seconds while it tries.
        a.reintentar.performClick();
        assertEquals(View.INVISIBLE, a.reintentar.getVisibility());
        pasar(3000);
        assertEquals(View.VISIBLE, a.reintentar.getVisibility());

        // A new service on the same port plus a connected broadcast removes the banner and reloads
        // the lists, so the nearby search works again.
        servicio = new ToursService();
        servicio.start(puerto);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.conexion).getVisibility());
        assertTrue(esperar(() -> a.ListaCiudad != null && a.ListaCategoria.length > 1 && a.cerca_src.getVisibility() == View.VISIBLE));
        a.cerca_src.performClick();
        assertTrue(esperar(() -> "1 de 2".contentEquals(a.cantidad_tarjeta.getText())));
    }

    @Test
    public void alIniciar_tokenAvisoUnaVezYVoces() throws Exception {
        String aviso = System.getProperty("tours.audio.url") + "circuito_5_descripcion_corta_circuito_en.mp3";
        reproducible(aviso);
        List<String> hechas = new CopyOnWriteArrayList<>();
        // The listener records the URL of every finished Volley request, so the notification call
        // can be awaited.
        RequestQueue.RequestFinishedListener<Object> oyente = r -> hechas.add(r.getUrl());
        RequestQueue cola = VolleyRP.getInstance(app).getRequestQueue();
        cola.addRequestFinishedListener(oyente);
        abrir();
        assertTrue(esperar(() -> hechas.toString().contains("Movile_Notificacion")));
        // The notice's circuit title is stored under noty in the default preferences, and after
        // five seconds its short audio plays on noty.
        assertEquals("Historic Centre", PreferenceManager.getDefaultSharedPreferences(app).getString("noty", ""));
        pasar(5000);
        assertTrue(a.noty.isPlaying());
        assertEquals(DataSource.toDataSource(aviso), shadowOf(a.noty).getDataSource());
        // The FCM token saved in firebase_iid must reach the service, which keeps it for
        // DISPOSITIVO.
        String token = app.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE).getString("token", null);
        assertNotNull(token);
        assertTrue(esperar(() -> token.equals(servicio.tokenFcm(DISPOSITIVO))));
        // voices is private, so reflection reads it; once loaded it holds 18 entries.
        Field voces = MainActivity.class.getDeclaredField("voices");
        voces.setAccessible(true);
        assertTrue(esperar(() -> voces.get(a) != null));
        assertEquals(18, ((List<?>) voces.get(a)).size());

        hechas.clear();
        // Reopening with noty already stored still makes the notification call, but the noty
        // player stays IDLE, so the notice plays once.
        abrir();
        assertTrue(esperar(() -> hechas.toString().contains("Movile_Notificacion")));
        pasar(5000);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(a.noty).getState());

        // A notice whose audio can't be read is not played, and is offered again on the next start.
        ShadowMediaPlayer.addException(DataSource.toDataSource(aviso), new IOException("sin audio"));
        // Clearing the default preferences removes noty; with the audio failing, the player stays
        // idle and noty stays empty, so the notice can come again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        hechas.clear();
        abrir();
        assertTrue(esperar(() -> hechas.toString().contains("Movile_Notificacion")));
        pasar(5000);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(a.noty).getState());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("noty", ""));
        // The listener is removed from the shared queue so it does not outlive this test.
        cola.removeRequestFinishedListener(oyente);
    }
}
