/*
 * Robolectric tests that open InfoSitioActivity against the local ToursService and check the
 * site's texts, like and dislike counts, slideshow, narration, audio bar, language switch and
 * offline handling. abrir sets the shared controller and screen fields used by texto, visible and
 * menu, and passes "tipo" only when given. A "Recorrido" opening starts the description's
 * narration and returns RESULT_OK on back, while a plain opening returns RESULT_CANCELED.
 */
package cdi.jlge.com.circuitosturisticos;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.URL;
import java.time.Duration;
import java.util.List;

import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import cdi.jlge.com.circuitosturisticos.Services.VolleyRP;
import com.android.volley.RequestQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The site's detail screen, opened as MainActivity.Sitio_Info ("id") and Sitio_Info_Finalizado ("id", "tipo" Recorrido) open it. */
public class InfoSitioActivityTest extends ConServicio {
    private ActivityController<InfoSitioActivity> control;
    private InfoSitioActivity a;

    /**
     * A null tipo leaves the extra out entirely; the method then polls up to 10 s until the site's
     * name has text.
     */
    private void abrir(String id, String tipo) throws Exception {
        Intent i = new Intent(app, InfoSitioActivity.class).putExtra("id", id);
        if (tipo != null) i.putExtra("tipo", tipo);
        control = Robolectric.buildActivity(InfoSitioActivity.class, i).setup();
        a = control.get();
        assertTrue(esperar(() -> texto(R.id.nombre_sitio).length() > 0));
    }

    private String texto(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void menu(int id) {
        a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(id));
    }

    /**
     * Registers a duration under the site's English audio URL built by LogicaWS, so
     * ShadowMediaPlayer can prepare it.
     */
    private void audio(String id, String tipo, int duracion) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new LogicaWS(app).Movile_Audio("sitio", id, tipo, "en")), new ShadowMediaPlayer.MediaInfo(duracion, 0));
    }

    @Test
    public void muestraSitioNoCompradoConValoraciones() throws Exception {
        // Three ratings for site 61 are sent straight to the service before opening; two end in 1
        // and one in 2, and the screen is then expected to show 2 likes and 1 dislike.
        for (String r : new String[]{"t1/61/1", "t2/61/1", "t3/61/2"})
            new URL(System.getProperty("tours.ws.url") + "/Movile_Calificacion_Sitio/" + r + "/%20/pkg").openStream().close();
        abrir("61", null);
        // Start point for timing the slideshow's first page change, which must come within 5 s.
        long cargado = System.currentTimeMillis();
        assertEquals("Plaza de Paloquemao", texto(R.id.nombre_sitio));
        assertEquals("Mercado de flores y frutas", texto(R.id.descripcion_corta));
        assertEquals("1 hora", texto(R.id.duracion));
        assertEquals("5:00 a 16:00", texto(R.id.horario));
        assertEquals("Calle 19 con Carrera 22", texto(R.id.direccion));
        assertEquals("+57 1 555 0201", texto(R.id.telefono));
        assertEquals("2", texto(R.id.likes_site));
        assertEquals("1", texto(R.id.dislikes_site));
        // A site not bought shows no detail cards.
        assertFalse(visible(R.id.card_descripcion) || visible(R.id.card_equipamento) || visible(R.id.card_recomendaciones));
        ViewPager pager = a.findViewById(R.id.viewpaper_imagen);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(conReloj(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null));
        assertTrue(esperar(() -> pager.getCurrentItem() == 1));
        assertTrue(System.currentTimeMillis() - cargado < 5000);
        // Back from a plain opening closes the screen with RESULT_CANCELED.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void valoracionesConDecimalesOVaciasYSitioSinFilasEnElIdioma() throws Exception {
        // A server whose likes have decimals and dislikes no value, and that gives no row for a site without English texts.
        respuestasCambiadas("\\\"promedio\\\":0,\\\"dislike\\\":0", "\\\"promedio\\\":1.5,\\\"dislike\\\":null",
                "\\\"Table\\\":[{\\\"codigo_idioma\\\":\\\"es\\\"", "\\\"Table\\\":[],\\\"Otra\\\":[{\\\"codigo_idioma\\\":\\\"es\\\"");
        // Likes of 1.5 are expected as "2" and a null dislike count as "0".
        abrir("51", null);
        assertEquals("2", texto(R.id.likes_site));
        assertEquals("0", texto(R.id.dislikes_site));

        int[] hechas = {0};
        // Counts finished requests on the shared Volley queue; abrir can't be used because site
        // 61's rows are moved under "Otra" and its name never fills.
        VolleyRP.getInstance(app).getRequestQueue().addRequestEventListener((r, e) -> hechas[0] += e == RequestQueue.RequestEvent.REQUEST_FINISHED ? 1 : 0);
        a = Robolectric.buildActivity(InfoSitioActivity.class, new Intent(app, InfoSitioActivity.class).putExtra("id", "61")).setup().get();
        assertTrue(esperar(() -> hechas[0] > 0));
        shadowOf(Looper.getMainLooper()).idle();
        // After the answer is handled and the looper idles, the name is still empty.
        assertEquals("", texto(R.id.nombre_sitio));
    }

    @Test
    public void salirDetieneLaPresentacionYLiberaElReproductor() throws Exception {
        List<MediaPlayer> reproductores = reproductoresComoEnUnDispositivo();
        abrir("61", null);
        // Back right after opening, then the whole lifecycle down to destroy.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ViewPager pager = a.findViewById(R.id.viewpaper_imagen);
        control.pause().stop().destroy();
        // Left before its info arrived (the service holds its answer till then): the late answer starts no slideshow either.
        synchronized (servicio) {
            control = Robolectric.buildActivity(InfoSitioActivity.class, new Intent(app, InfoSitioActivity.class).putExtra("id", "62")).setup();
            control.pause().stop().destroy();
        }
        ViewPager tarde = control.get().findViewById(R.id.viewpaper_imagen);
        // The late answer still reaches the destroyed screen's pager.
        assertTrue(esperar(() -> tarde.getAdapter() != null));
        assertEquals(2, reproductores.size());
        // Five seconds later neither pager has turned a page and both players are in END.
        sinPasarPaginaYLiberados(reproductores, pager, tarde);
    }

    @Test
    public void enRecorridoNarraSoloYVuelveConOk() throws Exception {
        audio("51", "descripcion_sitio", 60000);
        // Opened as a finished route, the site shows its long description and its narration starts
        // without the sound menu.
        abrir("51", "Recorrido");
        assertTrue(visible(R.id.card_descripcion));
        assertEquals("Surrounded by the Capitol and the Cathedral.", texto(R.id.descripcion));
        assertTrue(conReloj(() -> visible(R.id.btnstop_seekbar)));
        assertTrue(visible(R.id.LinearH) && visible(R.id.control_audio));
        assertEquals(60000, ((SeekBar) a.findViewById(R.id.seek_bar)).getMax());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        // Back from a route opening closes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void sonidoCortoSinCompraConPausaBarraYParar() throws Exception {
        audio("61", "descripcion_corta_sitio", 30000);
        abrir("61", null);
        // The audio row stays hidden until sound is chosen.
        assertFalse(visible(R.id.LinearH));
        menu(R.id.sound);
        assertTrue(visible(R.id.LinearH) && visible(R.id.control_audio));
        // The sound item hides while audio plays and comes back once stopped.
        assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.sound).isVisible());
        SeekBar barra = a.findViewById(R.id.seek_bar);
        assertTrue(conReloj(() -> visible(R.id.btnstop_seekbar)));
        assertEquals(30000, barra.getMax());
        // Pauses, resumes, then drags to 0:20 and checks the time shown and the sound.
        pausaYBarra(a, barra, 20);
        a.findViewById(R.id.btnstop_seekbar).performClick();
        assertFalse(visible(R.id.LinearH) || visible(R.id.control_audio));
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.sound).isVisible());
    }

    @Test
    @Config(qualifiers = "es")
    public void idiomaTraduceTextos() throws Exception {
        abrir("51", null);
        assertEquals("Plaza de Bolívar", texto(R.id.nombre_sitio));
        FloatingActionButton bandera = (FloatingActionButton) shadowOf(a).getOptionsMenu().findItem(R.id.Lenguaje).getActionView();
        bandera.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item with id 1 is the one the test expects to switch to English.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
        assertTrue(esperar(() -> texto(R.id.nombre_sitio).equals("Bolivar Square") && texto(R.id.titulo_horario).equals("Opening hours")
                && texto(R.id.titulo_duracion).equals("Duration") && texto(R.id.titulo_recomendaciones).equals("Recommendations")));
        assertEquals("The main square", texto(R.id.descripcion_corta));
        assertEquals("All day", texto(R.id.horario));
        assertEquals("Watch your belongings", texto(R.id.recomendaciones));
        assertEquals("en", bandera.getTitle());
    }

    @Test
    public void sinConexionAvisaTambienTrasVolver() throws Exception {
        abrir("61", null);
        // Pause and resume first, so the network handling is checked after the screen has come
        // back to the foreground.
        control.pause().resume();
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertTrue(esperar(() -> visible(R.id.conexion)));
        menu(R.id.sound);
        assertEquals("Sin conexión a internet", ShadowToast.getTextOfLatestToast());
        assertFalse(visible(R.id.LinearH));
        ShadowToast.reset();
        a.findViewById(R.id.reintentar).performClick();
        assertTrue(visible(R.id.progress_net) && !visible(R.id.reintentar));
        // Still offline after 3 s of looper time, retry ends with the button back and the same
        // toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(visible(R.id.reintentar) && !visible(R.id.progress_net));
        assertEquals("Sin conexión a internet", ShadowToast.getTextOfLatestToast());
        // Without the extra the broadcast means the network is back, and the banner hides.
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(esperar(() -> !visible(R.id.conexion)));
    }
}
