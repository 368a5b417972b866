package cdi.jlge.com.circuitosturisticos;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;

import toursservice.ToursService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the screen tests: the replacement service on a local port, the app pointed at it, a device that allows. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConServicio {
    protected ToursService servicio;
    protected Application app;
    protected static final String DISPOSITIVO = "dispositivo-prueba";
    private String servicioUrl;
    private HttpServer relevo;

    @Before
    public void iniciarServicio() throws Exception {
        servicio = new ToursService();
        int port = servicio.start(0);
        servicioUrl = "http://127.0.0.1:" + port + "/ToursMovile/ToursMovile.svc";
        System.setProperty("tours.ws.url", servicioUrl);
        System.setProperty("tours.audio.url", "http://127.0.0.1:" + port + "/produccion_audios/");
        System.setProperty("tours.audio.descarga.url", "http://127.0.0.1:" + port + "/produccion_audios/");
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DISPOSITIVO);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void pararServicio() {
        servicio.stop();
        if (relevo != null) relevo.stop(0);
    }

    /** A server that answers otherwise: a relay to the service that changes, in every answer, cambios[0] into cambios[1], and so on. */
    protected void respuestasCambiadas(String... cambios) throws Exception {
        relevo((ruta, r) -> {
            for (int i = 0; i < cambios.length; i += 2) r = r.replace(cambios[i], cambios[i + 1]);
            return r;
        });
    }

    /** The app calls a relay to the service instead, whose answer to a request (path and query) is cambio(request, the service's answer). */
    protected void relevo(BiFunction<String, String, String> cambio) throws Exception {
        if (relevo != null) relevo.stop(0);
        URI ws = URI.create(servicioUrl);
        relevo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relevo.createContext("/", ex -> {
            String ruta = ex.getRequestURI().toString(), r;
            try (InputStream in = new URL("http://127.0.0.1:" + ws.getPort() + ruta).openStream()) {
                r = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            byte[] b = cambio.apply(ruta, r).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        relevo.start();
        System.setProperty("tours.ws.url", "http://127.0.0.1:" + relevo.getAddress().getPort() + ws.getPath());
    }

    /** The players made from now on, collected; like a device's, they throw on a call in the wrong state. */
    protected List<MediaPlayer> reproductoresComoEnUnDispositivo() {
        List<MediaPlayer> reproductores = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mp, s) -> {
            s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            reproductores.add(mp);
        });
        return reproductores;
    }

    /** Five seconds on, no slideshow turns a page and every player is released. */
    protected void sinPasarPaginaYLiberados(List<MediaPlayer> reproductores, ViewPager... slideshows) throws InterruptedException {
        int[] cambios = {0};
        for (ViewPager p : slideshows)
            p.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                public void onPageSelected(int n) {
                    cambios[0]++;
                }
            });
        Thread.sleep(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, cambios[0]);
        for (MediaPlayer mp : reproductores)
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }

    /** Runs the main looper until the condition holds (answers from the service arrive on other threads). */
    protected static boolean esperar(Callable<Boolean> condicion) throws Exception {
        for (long fin = System.currentTimeMillis() + 10000; System.currentTimeMillis() < fin; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.call()) return true;
        }
        return false;
    }

    /** Waits while moving the clock: Picasso and the screens' own delays answer through delayed messages. */
    protected static boolean conReloj(Callable<Boolean> c) throws Exception {
        return esperar(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return c.call();
        });
    }

    /** The info screens' audio bar: play pauses 5 s in and resumes; a drag to seg seconds moves the time shown and the sound. */
    protected static void pausaYBarra(Activity a, SeekBar barra, int seg) throws Exception {
        View play = a.findViewById(R.id.btnplay_seekbar);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(esperar(() -> barra.getProgress() >= 1000));
        assertTrue(barra.getProgress() < 3000);
        SeekBar.OnSeekBarChangeListener l = shadowOf(barra).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(barra);
        barra.setProgress(seg * 1000);
        l.onStopTrackingTouch(barra);
        assertEquals("0:" + seg, ((TextView) a.findViewById(R.id.audio_text)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(esperar(() -> barra.getProgress() >= (seg + 1) * 1000));
    }
}
