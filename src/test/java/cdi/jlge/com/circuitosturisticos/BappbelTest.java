/*
 * Robolectric tests that drive the Bappbel translator screen through microphone, keyboard, photo
 * and hands-free use. They check the conversation rows, the recognizer language for each side,
 * what the media player plays, sharing, toolbar actions and reactions to broadcasts. Before each
 * test a local HTTP server records every query and answers a fixed four-byte body, and the
 * polly.url property points at it. ShadowMediaPlayer's create listener collects every player, so
 * suena() can tell which URL reached STARTED. The fields app and esperar come from the base class
 * ConServicio.
 */
package cdi.jlge.com.circuitosturisticos;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import cdi.jlge.com.circuitosturisticos.Bappbel.Bappbel;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The translator (Bappbel) as MainActivity's drawer starts it, with Robolectric's recognizer and media player. */
public class BappbelTest extends ConServicio {
    /**
     * The activity under test; every abrir() replaces it, and v(), filas() and the other helpers
     * read from it.
     */
    private Bappbel a;
    /**
     * Every MediaPlayer the activity creates, in creation order, added by the create listener set
     * in preparar.
     */
    private final List<MediaPlayer> reproductores = new ArrayList<>();
    /**
     * Query strings seen by the local server; copy-on-write because the server's thread adds to it
     * while the test thread reads it.
     */
    private final List<String> pedidosPolly = new CopyOnWriteArrayList<>();
    private HttpServer polly;

    @Before
    public void preparar() throws Exception {
        // Stands for Polly's speech endpoint: notes each query and answers four mp3 bytes.
        polly = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 above lets the system pick a free port. The handler records the query and then
        // sends status 200, declaring the same length of 4 as the body it writes.
        polly.createContext("/", ex -> {
            pedidosPolly.add(ex.getRequestURI().getQuery());
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write(new byte[]{-1, -5, -112, -60});
            ex.close();
        });
        polly.start();
        // voz() builds its URLs from this same property, so the sources it registers match the
        // URLs built from it.
        System.setProperty("polly.url", "http://127.0.0.1:" + polly.getAddress().getPort() + "/v1/speech");
        // Records every player the activity creates; suena() searches this list.
        ShadowMediaPlayer.setCreateListener((m, s) -> reproductores.add(m));
    }

    @After
    public void pararPolly() {
        // stop(0) closes the server at once, and clearing the property keeps this port out of
        // later tests.
        polly.stop(0);
        System.clearProperty("polly.url");
    }

    private void servicioVoz() {
        // Makes RecognitionService.SERVICE_INTERFACE resolve to a service. Without it, hands-free
        // mode shows servicenodis, as manosLibres checks before calling this.
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "com.google.android.googlequicksearchbox";
        ri.serviceInfo.name = "com.google.android.voicesearch.serviceapi.GoogleRecognitionService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
    }

    /** Started as MainActivity starts it (startActivityForResult, no extras); the voice list loads before going on. */
    private Bappbel abrir() {
        // With AsyncTasks run inline during setup(), the voice list is loaded before the test goes
        // on. The default executor is restored afterwards; sinListaDeVoces instead holds these
        // tasks back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        a = Robolectric.buildActivity(Bappbel.class, new Intent(app, Bappbel.class)).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        shadowOf(a).clearNextStartedActivities(); // the TTS data check
        return a;
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    private void tocar(int id) {
        // A DOWN then an UP at (0,0) with time 0 gives the button a full press through its touch
        // handling.
        v(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private void avanzar(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due in that span; the
        // tests wait 800 ms after a row appears before checking playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ShadowSpeechRecognizer reconocedor() {
        // Always the recognizer created last; hands-free mode makes a new one per turn, so a saved
        // reference can be compared with it.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private String idioma() {
        // For example "en" for the left side and "es" for the right one at the start.
        return reconocedor().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
    }

    private Bundle palabras(String p) {
        Bundle b = new Bundle();
        // A single recognized phrase under RESULTS_RECOGNITION is enough for the activity to take
        // it as the result.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(p)));
        return b;
    }

    /** The Polly URL of a text in a voice, known to the media player. */
    private String voz(String texto, String voz) throws Exception {
        // Example: texto "Thank you" with voz "en-US-Mujer" gives
        // <polly.url>?Text=Thank+you&VoiceId=en-US-Mujer&OutputFormat=mp3, because URLEncoder
        // turns the space into +.
        String url = System.getProperty("polly.url") + "?Text=" + URLEncoder.encode(texto, "UTF-8") + "&VoiceId=" + voz + "&OutputFormat=mp3";
        // ShadowMediaPlayer needs media info for a source before it can play it; a 1000 ms
        // duration and no preparation delay let playback start and finish within the tests' clock
        // advances.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return url;
    }

    /**
     * True only for a player with exactly this source that is STARTED right now. A finished player
     * does not count, which is how assertFalse(suena(hola)) after 2000 ms shows that playback
     * ended.
     */
    private boolean suena(String url) {
        for (MediaPlayer m : reproductores)
            if (DataSource.toDataSource(url).equals(shadowOf(m).getDataSource()) && shadowOf(m).getState() == ShadowMediaPlayer.State.STARTED) return true;
        return false;
    }

    /** The conversation rows as "interpretation>translation|...". */
    private String filas() {
        RecyclerView rv = (RecyclerView) v(R.id.conversacion);
        StringBuilder s = new StringBuilder();
        // Only children that are laid out are read, so rows scrolled off screen are not listed;
        // two rows read e.g. "Hello>Hola|Gracias>Thank you".
        for (int i = 0; i < rv.getChildCount(); i++)
            s.append(i > 0 ? "|" : "").append(((TextView) rv.getChildAt(i).findViewById(R.id.interpretacion)).getText())
                    .append('>').append(((TextView) rv.getChildAt(i).findViewById(R.id.traduccion)).getText());
        return s.toString();
    }

    private View fila(int i) {
        // An index among the laid-out children, not an adapter position.
        return ((RecyclerView) v(R.id.conversacion)).getChildAt(i);
    }

    /** Keyboard mode: the side's button, the text, enviar_texto; waits for the row. */
    private void escribir(int boton, String texto, String fila) throws Exception {
        // The side's button picks the language of the typed text; in escribirTraduce, touching
        // BtnHablar2 makes Panel2 visible.
        tocar(boton);
        ((EditText) v(R.id.texto_entrada)).setText(texto);
        v(R.id.enviar_texto).performClick();
        // Polls until the last row reads fila; the assertion fails if that never happens.
        assertTrue(esperar(() -> filas().endsWith(fila)));
    }

    /**
     * Fires a bottom-toolbar item as if it had been tapped, with no flags.
     */
    private void menu(int id) {
        ((Toolbar) v(R.id.toolbar_bottom)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * Clicks entry item of the latest AlertDialog's list, then idles the main looper so work
     * posted by the choice runs.
     */
    private void elegir(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog dialogo() {
        return ShadowDialog.getLatestDialog();
    }

    /** Delivers a broadcast as the device does to a receiver an activity registered: with the activity as context. */
    private void difundir(Intent i) {
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(i)) r.onReceive(a, i);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Microphone use: a server error shows noresult and leaves the mode options visible. Then
     * "Hello" on the left becomes the row Hello>Hola, spoken in the Spanish female voice. After
     * male is chosen under genero, "Gracias" on the right is spoken in en-US-Hombre.
     */
    @Test
    public void hablarTraduceYDiceLaTraduccionEnLaVozElegida() throws Exception {
        servicioVoz();
        abrir();
        assertEquals(a.getString(R.string.ingles), ((TextView) v(R.id.NombreIdioma1)).getText()); // device language left, Spanish right
        tocar(R.id.BtnHablar1);
        assertEquals("en", idioma());
        reconocedor().triggerOnError(SpeechRecognizer.ERROR_SERVER);
        assertEquals(a.getString(R.string.noresult), toast());
        assertEquals(VISIBLE, v(R.id.opcionesO).getVisibility());

        tocar(R.id.BtnHablar1);
        reconocedor().triggerOnReadyForSpeech(new Bundle());
        reconocedor().triggerOnEndOfSpeech();
        reconocedor().triggerOnResults(palabras("Hello"));
        String hola = voz("Hola", "es-ES-Mujer");
        avanzar(2000);
        assertTrue(esperar(() -> filas().equals("Hello>Hola")));
        avanzar(800);
        assertTrue(suena(hola));

        menu(R.id.genero);
        elegir(0); // male
        tocar(R.id.BtnHablar2);
        assertEquals("es", idioma());
        reconocedor().triggerOnResults(palabras("Gracias"));
        // Hombre follows from the gender choice; without it the same text uses en-US-Mujer, as
        // escribirTraduce shows.
        String gracias = voz("Thank you", "en-US-Hombre");
        avanzar(2000);
        assertTrue(esperar(() -> filas().equals("Hello>Hola|Gracias>Thank you")));
        avanzar(800);
        assertTrue(suena(gracias));
    }

    @Test
    public void escribirTraduceYRechazaElTextoVacio() throws Exception {
        abrir();
        v(R.id.opcion1).performClick(); // keyboard mode
        tocar(R.id.BtnHablar2);
        assertEquals(VISIBLE, v(R.id.Panel2).getVisibility());
        // Nothing has been typed yet, so this send is the empty case.
        v(R.id.enviar_texto).performClick();
        assertEquals(a.getString(R.string.No_hay_texto), toast());
        String gracias = voz("Thank you", "en-US-Mujer");
        escribir(R.id.BtnHablar2, "Gracias", "Gracias>Thank you");
        assertEquals(VISIBLE, v(R.id.Panel1).getVisibility());
        avanzar(800);
        assertTrue(suena(gracias));
    }

    /**
     * Hands-free use: refused while no recognition service resolves. Once one does, it listens on
     * the left, translates and speaks, and after playback it hands over to the right side. On
     * ERROR_NO_MATCH it goes back to the left, and each finished recognizer is destroyed. The
     * spoken words Detener and limpiar stop the loop or clear the rows.
     */
    @Test
    public void manosLibresEscuchaCadaLadoYParaOLimpiaPorVoz() throws Exception {
        abrir();
        v(R.id.opcion3).performClick();
        assertEquals(a.getString(R.string.servicenodis), toast());
        // stopAutomatico still brings the buttons back after the refusal.
        v(R.id.stopAutomatico).performClick();
        assertEquals(VISIBLE, v(R.id.BtnHablar1).getVisibility());

        servicioVoz();
        v(R.id.opcion3).performClick();
        assertEquals(INVISIBLE, v(R.id.BtnHablar1).getVisibility());
        assertEquals(VISIBLE, v(R.id.stopAutomatico).getVisibility());
        assertEquals("en", idioma());
        reconocedor().triggerOnReadyForSpeech(new Bundle());
        assertEquals(VISIBLE, v(R.id.efect1).getVisibility());
        String hola = voz("Hola", "es-ES-Mujer");
        ShadowSpeechRecognizer primero = reconocedor();
        primero.triggerOnResults(palabras("Hello"));
        assertTrue(esperar(() -> filas().equals("Hello>Hola")));
        avanzar(800);
        assertTrue(suena(hola));
        avanzar(1000); // played: the right side listens next
        // The hand-over comes some time after playback, so the condition itself moves the clock
        // 100 ms per check until a new recognizer exists.
        assertTrue(esperar(() -> { avanzar(100); return reconocedor() != primero; }));
        assertTrue(primero.isDestroyed());
        assertEquals("es", idioma());
        ShadowSpeechRecognizer segundo = reconocedor();
        segundo.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH); // nothing heard: the left side again
        avanzar(1000);
        assertTrue(reconocedor() != segundo && segundo.isDestroyed());
        assertEquals("en", idioma());
        // A partial result is enough to stop; no final result is needed.
        reconocedor().triggerOnPartialResults(palabras("Detener"));
        assertEquals(VISIBLE, v(R.id.BtnHablar1).getVisibility());
        assertEquals(INVISIBLE, v(R.id.stopAutomatico).getVisibility());

        v(R.id.opcion3).performClick();
        // The word comes from the limpiar string resource; clearing the rows also hides the
        // limpiar toolbar item.
        reconocedor().triggerOnPartialResults(palabras(a.getString(R.string.limpiar)));
        assertEquals("", filas());
        assertFalse(((Toolbar) v(R.id.toolbar_bottom)).getMenu().findItem(R.id.limpiar).isVisible());

        v(R.id.opcion3).performClick();
        // Stopping destroys the recognizer that was listening and shows the speak buttons again.
        v(R.id.stopAutomatico).performClick();
        assertTrue(reconocedor().isDestroyed());
        assertEquals(VISIBLE, v(R.id.BtnHablar2).getVisibility());
    }

    /**
     * Each side's language is chosen from a popup opened from its name or flag. A second abrir()
     * builds a new activity that shows the same languages, flags and recognizer language, so the
     * choice is kept across instances. Seven items plus the two in use gives nine languages.
     */
    @Test
    public void idiomasDeCadaLadoSeEligenYQuedanParaLaProximaVez() throws Exception {
        servicioVoz();
        abrir();
        v(R.id.NombreIdioma1).performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(7, p.getMenu().size()); // both languages in use left out
        // findItem looks up by item id, not by position.
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(3)); // French
        v(R.id.Bandera2).performClick();
        p = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(4)); // Italian

        abrir();
        assertEquals(a.getString(R.string.frances), ((TextView) v(R.id.NombreIdioma1)).getText());
        assertEquals(a.getString(R.string.italiano), ((TextView) v(R.id.NombreIdioma2)).getText());
        assertEquals(R.drawable.b_french, shadowOf(((ImageView) v(R.id.Bandera1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.b_italia, shadowOf(((ImageView) v(R.id.Bandera2)).getDrawable()).getCreatedFromResId());
        tocar(R.id.BtnHablar2);
        // "it" shows that the right side's recognizer follows the saved choice, not only the label
        // and flag.
        assertEquals("it", idioma());
    }

    /**
     * Keyboard rows can be replayed. After a long-press selection they can be shared as text, each
     * row as interpretation, translation and a blank line, or as an audio file downloaded from the
     * speech URL. Back, or the toolbar arrow, lets a selection go.
     */
    @Test
    public void repetirYCompartirFilasComoTextoOAudio() throws Exception {
        abrir();
        v(R.id.opcion1).performClick();
        String hola = voz("Hola", "es-ES-Mujer");
        voz("Thank you", "en-US-Mujer");
        escribir(R.id.BtnHablar1, "Hello", "Hello>Hola");
        avanzar(2000); // spoken
        escribir(R.id.BtnHablar2, "Gracias", "Gracias>Thank you");
        avanzar(2000);
        // hola started with its row and has run its 1000 ms by now, so only the replay below can
        // make it STARTED again.
        assertFalse(suena(hola));
        fila(0).findViewById(R.id.Reproducir).performClick();
        avanzar(800);
        assertTrue(suena(hola));

        fila(0).performLongClick();
        fila(1).performLongClick();
        assertTrue(((Toolbar) v(R.id.toolbar_bottom)).getMenu().findItem(R.id.compartir).isVisible());
        assertEquals(INVISIBLE, v(R.id.BtnHablar1).getVisibility());
        menu(R.id.compartir);
        Intent texto = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, texto.getAction());
        assertEquals("Hello\nHola\n\nGracias\nThank you\n\n", texto.getStringExtra(Intent.EXTRA_TEXT));
        // Coming back from the share sheet ends selection mode, so the speak buttons show again.
        shadowOf(a).receiveResult(texto, Activity.RESULT_OK, null);
        assertEquals(VISIBLE, v(R.id.BtnHablar1).getVisibility());

        // A row selected and let go with back (key or toolbar arrow) is no longer shared.
        shadowOf(Looper.getMainLooper()).idle();
        fila(1).performLongClick();
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        fila(1).performLongClick();
        Toolbar t = (Toolbar) v(R.id.toolbar_bottom);
        // The arrow is found by type, as an ImageButton child of the toolbar, and clicked.
        for (int i = 0; i < t.getChildCount(); i++) if (t.getChildAt(i) instanceof ImageButton) t.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 was let go both times, so only row 0 is shared and the audio covers Hola alone.
        fila(0).performLongClick();
        menu(R.id.compartir);
        elegir(0); // audio
        // The chooser does not start at once, so the test polls for it.
        assertTrue(esperar(() -> shadowOf(a).peekNextStartedActivity() != null));
        Intent elegido = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, elegido.getAction());
        Intent audio = elegido.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", audio.getType());
        File mp3 = new File(((Uri) audio.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        System.gc(); // the file outlives the finished download task: the receiving app reads it later
        System.runFinalization();
        // A length of 4 equals the body the local server sends, so the file holds the downloaded
        // reply.
        assertTrue(mp3.getName().startsWith("apptotraslate_") && mp3.length() == 4);
        // The failure message lists every query received.
        assertTrue(pedidosPolly.toString(), pedidosPolly.contains("Text=Hola&VoiceId=es-ES-Mujer&OutputFormat=mp3"));
    }

    /** A holder that showed a selected row, reused as the list scrolls after the selection was let go, shows its new row unmarked. */
    @Test
    @SuppressWarnings("unchecked")
    public void filaRecicladaTrasUnaSeleccionNoQuedaMarcada() throws Exception {
        abrir();
        v(R.id.opcion1).performClick();
        escribir(R.id.BtnHablar1, "Hello", "Hello>Hola");
        escribir(R.id.BtnHablar1, "Thank you", "Thank you>Gracias");
        RecyclerView rv = (RecyclerView) v(R.id.conversacion);
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = rv.getAdapter();
        fila(0).performLongClick();
        RecyclerView.ViewHolder marcada = rv.getChildViewHolder(fila(0));
        // scrolled away and back, the row is shown by another holder, where it is let go
        RecyclerView.ViewHolder otra = ad.createViewHolder(rv, ad.getItemViewType(0));
        ad.bindViewHolder(otra, 0);
        // With the selection let go through the other holder, the toolbar shows its normal items
        // again, limpiar among them.
        otra.itemView.performClick();
        assertTrue(((Toolbar) v(R.id.toolbar_bottom)).getMenu().findItem(R.id.limpiar).isVisible());
        // the first holder comes back from the pool for the other row
        ad.bindViewHolder(marcada, 1);
        // The reused holder shows its new row with the play button visible.
        assertEquals(VISIBLE, marcada.itemView.findViewById(R.id.Reproducir).getVisibility());
    }

    /** The voice list still loading: replies show unspoken, and once it has loaded a row's play speaks. */
    @Test
    public void sinListaDeVocesLaRespuestaSeMuestraSinVoz() throws Exception {
        servicioVoz();
        List<Runnable> voces = new ArrayList<>();
        // AsyncTasks started during setup are stored in voces instead of running, so the voice
        // list stays unloaded until the test runs them further down.
        ShadowPausedAsyncTask.overrideExecutor(voces::add);
        a = Robolectric.buildActivity(Bappbel.class, new Intent(app, Bappbel.class)).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        v(R.id.opcion1).performClick();
        String hola = voz("Hola", "es-ES-Mujer");
        escribir(R.id.BtnHablar1, "Hello", "Hello>Hola");
        avanzar(800);
        assertFalse(suena(hola));
        v(R.id.opcion3).performClick(); // hands-free
        reconocedor().triggerOnResults(palabras("Thank you"));
        assertTrue(esperar(() -> filas().equals("Hello>Hola|Thank you>Gracias")));
        avanzar(800);
        v(R.id.stopAutomatico).performClick();
        fila(0).findViewById(R.id.Reproducir).performClick(); // a replay with no voice yet: nothing plays
        avanzar(800);
        assertFalse(suena(hola));

        // Running the held tasks loads the voice list, and idling delivers their main-thread
        // results.
        voces.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        fila(0).findViewById(R.id.Reproducir).performClick();
        avanzar(800);
        assertTrue(suena(hola));
    }

    /**
     * Toolbar actions: a font choice resizes the row text, and about shows desarrollado followed
     * by 1.0. Clear asks first and empties the rows only on aceptar. Back asks before finishing
     * with RESULT_OK.
     */
    @Test
    public void barraLimpiaFuenteAcercaDeYAtrasDevuelveOk() throws Exception {
        abrir();
        v(R.id.opcion1).performClick();
        escribir(R.id.BtnHablar1, "Hello", "Hello>Hola");
        menu(R.id.fuente);
        // Entry 0 of the font list is expected to give the grande dimension, compared within 0.1
        // because sizes are floats.
        elegir(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getResources().getDimension(R.dimen.grande), ((TextView) fila(0).findViewById(R.id.traduccion)).getTextSize(), 0.1);
        menu(R.id.acercade);
        assertEquals(a.getString(R.string.desarrollado) + "1.0", ((TextView) dialogo().findViewById(R.id.contenido)).getText().toString());
        dialogo().findViewById(R.id.cancelar).performClick();

        menu(R.id.limpiar);
        // Cancel leaves the rows as they were.
        dialogo().findViewById(R.id.cancelar).performClick();
        assertEquals("Hello>Hola", filas());
        menu(R.id.limpiar);
        dialogo().findViewById(R.id.aceptar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", filas());

        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(a.getString(R.string.salir_traductor), ((TextView) dialogo().findViewById(R.id.contenido)).getText().toString());
        dialogo().findViewById(R.id.aceptar).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    /**
     * Photo mode offers gallery or camera in a dialog. Gallery starts GET_CONTENT for images and
     * shows Progress until a cancel hides it, and camera starts IMAGE_CAPTURE. After a headset
     * plug broadcast, speaking in microphone mode leaves audio in communication mode with the
     * speakerphone on, and an unplug shows the noauricular dialog. An offline device makes the
     * conexion view visible.
     */
    @Test
    public void fotoAuricularesYConexion() throws Exception {
        servicioVoz();
        abrir();
        v(R.id.opcion2).performClick(); // photo mode
        tocar(R.id.BtnHablar1);
        elegir(0);
        Intent galeria = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, galeria.getAction());
        assertEquals("image/*", galeria.getType());
        assertEquals(VISIBLE, v(R.id.Progress).getVisibility());
        shadowOf(a).receiveResult(galeria, Activity.RESULT_CANCELED, null);
        assertEquals(INVISIBLE, v(R.id.Progress).getVisibility());
        tocar(R.id.BtnHablar2);
        elegir(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).getNextStartedActivity().getAction());

        difundir(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(a.getString(R.string.siauricular), toast());
        v(R.id.opcion2).performClick(); // microphone mode
        tocar(R.id.BtnHablar1);
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());
        difundir(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals(a.getString(R.string.noauricular), ((TextView) dialogo().findViewById(android.R.id.message)).getText().toString());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // No active network plus a disconnected mobile network describe a device with no
        // connection before the broadcast is sent.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        difundir(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(VISIBLE, v(R.id.conexion).getVisibility());
    }

    @Test
    public void fotoDeLaGaleriaTraduceSuTexto() throws Exception {
        // Draws "Thank you" in 64-pt bold black at baseline 120 on a white 600x200 image, which
        // leaves the glyphs well inside the picture.
        BufferedImage imagen = new BufferedImage(600, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = imagen.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 200);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
        g.drawString("Thank you", 40, 120);
        File foto = File.createTempFile("foto", ".png");
        ImageIO.write(imagen, "png", foto);

        abrir();
        v(R.id.opcion2).performClick(); // photo mode
        tocar(R.id.BtnHablar1);
        elegir(0);
        String gracias = voz("Gracias", "es-ES-Mujer");
        // The gallery result carries the temp file as a file: URI.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
        assertTrue(esperar(() -> filas().equals("Thank you>Gracias")));
        assertEquals(INVISIBLE, v(R.id.Progress).getVisibility());
        avanzar(800);
        assertTrue(suena(gracias));
    }

    @Test
    public void microfonoNegadoCierraLaPantalla() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        abrir();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by hand with request code 124 and one PERMISSION_DENIED result.
        a.onRequestPermissionsResult(124, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.permisos), toast());
        assertTrue(a.isFinishing());
    }
}
