/*
 * Robolectric tests that open InfoCircuitoActivity against the local ToursService started by
 * ConServicio and check what the screen shows and does: texts and ratings, the slideshow's timing,
 * buying and starting a circuit, the audio bar, switching language and losing the network. abrir
 * stores the controller and the screen in the two fields, and texto, visible and menu read them,
 * so abrir must run before those helpers. Later abrir calls repoint both fields to the new screen.
 * Tests that build an activity by hand update only one field: either a, or control.
 */
package cdi.jlge.com.circuitosturisticos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import cdi.jlge.com.circuitosturisticos.Services.VolleyRP;
import com.android.volley.RequestQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The circuit's detail screen, opened as MainActivity.Circuito_Info opens it (extras "id" and "macro", request 101). */
public class InfoCircuitoActivityTest extends ConServicio {
    /**
     * Controller of the screen last built, used to push it through pause, stop and destroy; the
     * hand-built screen in promedioConDecimales... leaves it pointing at the earlier one.
     */
    private ActivityController<InfoCircuitoActivity> control;
    /**
     * The screen that texto, visible and menu look into.
     */
    private InfoCircuitoActivity a;

    /**
     * setup() runs create, start and resume, but the circuit's info comes back on another thread,
     * so this polls the main looper for up to 10 s until the name has text and fails the test
     * otherwise; ordinary circuits pass an empty macro.
     */
    private void abrir(String id, String macro) throws Exception {
        Intent i = new Intent(app, InfoCircuitoActivity.class).putExtra("id", id).putExtra("macro", macro);
        control = Robolectric.buildActivity(InfoCircuitoActivity.class, i).setup();
        a = control.get();
        assertTrue(esperar(() -> texto(R.id.nombre_circuito).length() > 0));
    }

    /**
     * Casts to TextView, so the id must name a TextView or this throws.
     */
    private String texto(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as false.
     */
    private boolean visible(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Accepts the screen's latest confirmation dialog (activity_mensajes) and returns its text. */
    private static String aceptar() {
        // The latest dialog Robolectric saw in the whole test, not just from this screen; with
        // none shown this is null and the next line throws.
        Dialog d = ShadowDialog.getLatestDialog();
        String t = ((TextView) d.findViewById(R.id.contenido)).getText().toString();
        d.findViewById(R.id.aceptar).performClick();
        return t;
    }

    /**
     * Calls the screen's handler directly with the item from the options menu Robolectric built,
     * so it works even when that item is hidden.
     */
    private void menu(int id) {
        a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(id));
    }

    @Test
    public void muestraCircuitoNoComprado() throws Exception {
        abrir("6", "");
        // Time once the info has arrived, the start point for timing the slideshow's first page
        // change.
        long cargado = System.currentTimeMillis();
        assertEquals("Sabores de Bogotá", texto(R.id.nombre_circuito));
        assertEquals("Mercados y cocina local", texto(R.id.descripcion_corta));
        assertEquals("Bogotá-Colombia", texto(R.id.ubicacion));
        assertEquals("Adultos", texto(R.id.edad));
        assertEquals("3 horas", texto(R.id.duracion));
        assertEquals("Ana Ruiz", texto(R.id.autor));
        // The author's average is 5 and nobody rated the circuit yet.
        assertEquals(5f, ((RatingBar) a.findViewById(R.id.ranking_autor)).getRating(), 0);
        assertEquals(0f, ((RatingBar) a.findViewById(R.id.ranking_circuito)).getRating(), 0);
        // A circuit not yet bought shows only the buy button; the detail cards and the start
        // button stay hidden.
        assertFalse(visible(R.id.card_descripcion) || visible(R.id.card_recomendaciones) || visible(R.id.card_equipamento) || visible(R.id.iniciar_circuito));
        assertTrue(visible(R.id.comprar_circuito));
        ImageView foto = a.findViewById(R.id.imaAutor);
        // Picasso delivers the author photo through delayed messages, hence conReloj; a
        // RoundedBitmapDrawable shows the photo was loaded and rounded.
        assertTrue(conReloj(() -> foto.getDrawable() instanceof RoundedBitmapDrawable));
        ViewPager pager = a.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(conReloj(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null));
        // The slideshow's first change comes 2 s after loading, not 6 s.
        assertTrue(esperar(() -> pager.getCurrentItem() == 1));
        assertTrue(System.currentTimeMillis() - cargado < 5000);

        // A macro circuit ("100" with macro "macro") offers neither buying nor starting, and
        // compras is hidden.
        abrir("100", "macro");
        assertEquals("Andean Route", texto(R.id.nombre_circuito));
        assertFalse(visible(R.id.comprar_circuito) || visible(R.id.iniciar_circuito) || visible(R.id.compras));
    }

    @Test
    public void comprarEsperaElPagoYLuegoOfreceIniciar() throws Exception {
        abrir("6", "");
        a.findViewById(R.id.comprar_circuito).performClick();
        // Kept so that after the pending payment the test can show that no newer dialog was
        // opened.
        Dialog pregunta = ShadowDialog.getLatestDialog();
        assertEquals("Comprar el circuito: Sabores de Bogotá", aceptar());
        // Billing answers "pago pendiente": the screen stays as it was, with no start dialog.
        int[] hechas = {0};
        // Counts finished requests on the app's shared Volley queue; once one has finished, the
        // billing answer has been handled and the screen can be checked.
        VolleyRP.getInstance(a).getRequestQueue().addRequestEventListener((r, e) -> hechas[0] += e == RequestQueue.RequestEvent.REQUEST_FINISHED ? 1 : 0);
        assertTrue(esperar(() -> hechas[0] > 0));
        assertTrue(visible(R.id.comprar_circuito));
        assertFalse(visible(R.id.iniciar_circuito));
        assertSame(pregunta, ShadowDialog.getLatestDialog());

        // The replacement service now records device DISPOSITIVO as having paid for circuit 6, so
        // the second purchase goes through.
        servicio.marcarPagado(DISPOSITIVO, "6");
        a.findViewById(R.id.comprar_circuito).performClick();
        aceptar();
        // A successful purchase reloads the screen: start replaces buy, the long description and
        // all three cards appear, and a start confirmation dialog opens.
        assertTrue(esperar(() -> visible(R.id.iniciar_circuito)));
        assertFalse(visible(R.id.comprar_circuito));
        assertEquals("Ajiaco, tamales y frutas exóticas en tres paradas.", texto(R.id.descripcion));
        assertTrue(visible(R.id.card_descripcion) && visible(R.id.card_equipamento) && visible(R.id.card_recomendaciones));
        assertEquals("Iniciar circuito Sabores de Bogotá", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.contenido)).getText().toString());
        // The reload keeps one slideshow: three changes take two 4 s periods.
        List<Long> cambios = new ArrayList<>();
        ((ViewPager) a.findViewById(R.id.view_pager)).addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int p) {
                cambios.add(System.currentTimeMillis());
            }
        });
        // Three chained waits, each up to 10 s, collect the times of three page changes.
        assertTrue(esperar(() -> cambios.size() > 0) && esperar(() -> cambios.size() > 1) && esperar(() -> cambios.size() > 2));
        // A gap above 6000 ms between the first and third change passes the expected 8000 ms with
        // some slack, but fails if changes come at a faster pace.
        assertTrue(cambios.get(2) - cambios.get(0) > 6000);
    }

    @Test
    public void promedioConDecimalesYCircuitoSinFilasEnElIdioma() throws Exception {
        // A server whose author average has decimals and that gives no info row for a circuit without English texts.
        respuestasCambiadas("\\\"promedio\\\":4}", "\\\"promedio\\\":4.5}",
                "\\\"Table\\\":[{\\\"codigo_idioma\\\":\\\"es\\\"", "\\\"Table\\\":[],\\\"Otra\\\":[{\\\"codigo_idioma\\\":\\\"es\\\"");
        // The patterns carry backslash-escaped quotes because that is how the service's answers
        // hold their JSON; with circuit 5's author average turned into 4.5, the author bar is
        // expected at 5.
        abrir("5", "");
        assertEquals("Historic Centre", texto(R.id.nombre_circuito));
        assertEquals(5f, ((RatingBar) a.findViewById(R.id.ranking_autor)).getRating(), 0);

        // Built by hand because abrir would wait in vain for a name: circuit 7's info rows are
        // moved under "Otra", so the screen is expected to toast and show neither button.
        a = Robolectric.buildActivity(InfoCircuitoActivity.class, new Intent(app, InfoCircuitoActivity.class).putExtra("id", "7").putExtra("macro", "")).setup().get();
        assertTrue(esperar(() -> "Servicio no disponible".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(visible(R.id.comprar_circuito) || visible(R.id.iniciar_circuito));
    }

    @Test
    public void salirDetieneLaPresentacionYLiberaElReproductor() throws Exception {
        // Collects every player made from here on; they throw on a call in the wrong state, as on
        // a device.
        List<MediaPlayer> reproductores = reproductoresComoEnUnDispositivo();
        // Registers a 60 s duration under the URL of circuit 5's long English description, so
        // ShadowMediaPlayer can prepare it.
        audio(new LogicaWS(app).Movile_Audio("circuito", "5", "descripcion_circuito", "en"), 60000);
        abrir("5", "");
        // Back before the half-second delayed prepare runs.
        menu(R.id.sound);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Two seconds of looper time let the delayed prepare and any slideshow message run after
        // back was pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(a.isFinishing());
        ViewPager pager = a.findViewById(R.id.view_pager);
        // The first screen is destroyed here; its pager is kept to check later that it never turns
        // a page.
        control.pause().stop().destroy();
        // Left before its info arrived (the service holds its answer till then): the late answer starts no slideshow either.
        synchronized (servicio) {
            control = Robolectric.buildActivity(InfoCircuitoActivity.class, new Intent(app, InfoCircuitoActivity.class).putExtra("id", "7").putExtra("macro", "")).setup();
            control.pause().stop().destroy();
        }
        ViewPager tarde = control.get().findViewById(R.id.view_pager);
        // An adapter on the destroyed screen shows that the late answer was applied after all.
        assertTrue(esperar(() -> tarde.getAdapter() != null));
        // By now the two screens have made two players between them.
        assertEquals(2, reproductores.size());
        // Five seconds later neither pager has changed page and both players are in END.
        sinPasarPaginaYLiberados(reproductores, pager, tarde);
    }

    @Test
    public void iniciarGuardaElCircuitoYRechazaOtro() throws Exception {
        // Circuit 5 counts as owned, so start and its description card are shown at once.
        abrir("5", "");
        assertTrue(visible(R.id.iniciar_circuito) && visible(R.id.card_descripcion));
        assertFalse(visible(R.id.comprar_circuito));
        a.findViewById(R.id.iniciar_circuito).performClick();
        assertEquals("Iniciar circuito Historic Centre", aceptar());
        assertTrue(esperar(() -> a.isFinishing()));
        // Accepting the start dialog closes the screen with RESULT_OK and stores Estado 2 and
        // Id_Circuito "5" in PreferenciasUsuario; the default 0 makes a missing key fail.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        SharedPreferences p = app.getSharedPreferences("PreferenciasUsuario", Context.MODE_PRIVATE);
        assertEquals(2, p.getInt("Estado", 0));
        assertEquals("5", p.getString("Id_Circuito", ""));

        // The preferences outlive the first screen, so starting circuit 7 is refused with a toast
        // and the screen stays open.
        abrir("7", "");
        a.findViewById(R.id.iniciar_circuito).performClick();
        aceptar();
        assertEquals("Ya estás realizando un circuito", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void sonidoDescripcionSegunCompraConPausaBarraYParar() throws Exception {
        LogicaWS ws = new LogicaWS(app);
        // Three distinct durations, 60 s, 20 s and 30 s, so the bar's maximum tells which
        // recording the screen chose.
        audio(ws.Movile_Audio("circuito", "5", "descripcion_circuito", "en"), 60000);
        audio(ws.Movile_Audio("circuito", "5", "descripcion_corta_circuito", "en"), 20000);
        audio(ws.Movile_Audio("circuito", "6", "descripcion_corta_circuito", "en"), 30000);
        abrir("5", "");
        menu(R.id.sound);
        assertTrue(visible(R.id.control_audio));
        assertFalse(visible(R.id.iniciar_circuito) || visible(R.id.comprar_circuito));
        SeekBar barra = a.findViewById(R.id.seek_bar);
        // A free circuit is owned: its long description plays.
        assertTrue(conReloj(() -> visible(R.id.btnstop_seekbar)));
        // 60000 rather than 20000: for an owned circuit the long description plays, not the short
        // one.
        assertEquals(60000, barra.getMax());
        // Pauses after 5 s, resumes, then drags to 0:30 and checks that the time shown and the
        // sound both move.
        pausaYBarra(a, barra, 30);
        // Stop hides the controls and brings back the start button and the sound menu item.
        a.findViewById(R.id.btnstop_seekbar).performClick();
        assertFalse(visible(R.id.control_audio) || visible(R.id.comprar_circuito));
        assertTrue(visible(R.id.iniciar_circuito));
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.sound).isVisible());

        abrir("6", "");
        menu(R.id.sound);
        assertTrue(conReloj(() -> visible(R.id.btnstop_seekbar)));
        // Circuit 6 is not bought, so its 30 s short description plays and stopping brings back
        // buy.
        assertEquals(30000, ((SeekBar) a.findViewById(R.id.seek_bar)).getMax());
        a.findViewById(R.id.btnstop_seekbar).performClick();
        assertTrue(visible(R.id.comprar_circuito));
    }

    private static void audio(String url, int duracion) {
        // MediaInfo takes the duration and a preparation delay, here 0, so prepare completes at
        // once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duracion, 0));
    }

    @Test
    @Config(qualifiers = "es")
    public void idiomaTraduceTextosYAudio() throws Exception {
        // Under the "es" qualifier the screen starts with the Spanish texts.
        abrir("5", "");
        assertEquals("Centro Histórico", texto(R.id.nombre_circuito));
        FloatingActionButton bandera = (FloatingActionButton) shadowOf(a).getOptionsMenu().findItem(R.id.Lenguaje).getActionView();
        bandera.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(8, popup.getMenu().size());
        // The item with id 1 is the one the test expects to switch the screen to English.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
        assertTrue(esperar(() -> texto(R.id.nombre_circuito).equals("Historic Centre") && texto(R.id.titulo_duracion).equals("Duration")
                && texto(R.id.edad).equals("All ages") && texto(R.id.titulo_recomendaciones).equals("Recommendations")));
        // Texts from the service change to their English rows along with the resource labels.
        assertEquals("La Candelaria on foot", texto(R.id.descripcion_corta));
        assertEquals("Squares, museums and colonial streets of central Bogotá.", texto(R.id.descripcion));
        assertEquals("Bring a jacket", texto(R.id.recomendaciones));
        assertEquals("Location", texto(R.id.titulo_ubicacion));
        // The flag's title becomes the chosen language code.
        assertEquals("en", bandera.getTitle());
        // Registered after the switch under the "en" URL, so a 45000 maximum shows the audio
        // follows the chosen language.
        audio(new LogicaWS(app).Movile_Audio("circuito", "5", "descripcion_circuito", "en"), 45000);
        menu(R.id.sound);
        assertTrue(conReloj(() -> visible(R.id.btnstop_seekbar)));
        assertEquals(45000, ((SeekBar) a.findViewById(R.id.seek_bar)).getMax());
    }

    @Test
    public void sinConexionAvisaYReintenta() throws Exception {
        abrir("5", "");
        assertFalse(visible(R.id.conexion));
        // A broadcast with EXTRA_NO_CONNECTIVITY true stands for losing the network; the conexion
        // banner must appear.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertTrue(esperar(() -> visible(R.id.conexion)));
        menu(R.id.sound);
        assertEquals("Sin conexión a internet", ShadowToast.getTextOfLatestToast());
        assertFalse(visible(R.id.control_audio));
        ShadowToast.reset();
        a.findViewById(R.id.iniciar_circuito).performClick();
        assertEquals("Sin conexión a internet", ShadowToast.getTextOfLatestToast());
        // Start is refused by a toast before any dialog; no dialog has appeared in this test at
        // all.
        assertEquals(null, ShadowDialog.getLatestDialog());
        ShadowToast.reset();
        // Retry shows a spinner and, still offline after 3 s of looper time, returns to the retry
        // button with the same toast.
        a.findViewById(R.id.reintentar).performClick();
        assertTrue(visible(R.id.progress_net) && !visible(R.id.reintentar));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(visible(R.id.reintentar) && !visible(R.id.progress_net));
        assertEquals("Sin conexión a internet", ShadowToast.getTextOfLatestToast());
        // A connectivity broadcast without the extra means the network is back, and the banner
        // goes away.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(esperar(() -> !visible(R.id.conexion)));
    }
}
