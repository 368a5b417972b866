/*
 * Shows the details of one tourist site. onCreate wires the views, builds a MediaPlayer, loads the
 * language list and sends a Volley GET for the site. The response fills the text cards and an
 * auto-advancing image pager, and starts audio narration when the screen was opened in route mode.
 * Playback state lives in EstadoReproduccion (true means idle), which the sound, pause and stop
 * handlers and the MediaPlayer listeners flip together with the menu items; a background thread
 * moves the seek bar. A language popup requests translated text, and a connectivity receiver
 * toggles estaConectado and the offline banner.
 */
package cdi.jlge.com.circuitosturisticos;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cdi.jlge.com.circuitosturisticos.Adapters.ImageAdapter;
import cdi.jlge.com.circuitosturisticos.Modelos.Lenguages;
import cdi.jlge.com.circuitosturisticos.Modelos.Sitios;
import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import cdi.jlge.com.circuitosturisticos.Services.VolleyRP;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Runnable lets the activity pass itself to new Thread(this), which runs the seek-bar
 * polling loop in run().
 */
public class InfoSitioActivity extends AppCompatActivity implements Runnable {
    private ViewPager viewPager;
    private TextView
            nombre_sitio, descripcion_corta, duracion, like, dislike,
            recomendaciones, equipamento, descripcion, horario,
            direccion, telefono,
            titulo_duracion,titulo_recomendaciones,titulo_equipamento,titulo_descripcion,
            titulo_horario, titulo_direccion, titulo_telefono;
    private CardView cardview_duracion, cardview_recomendaciones, cardview_equipamento,
            cardview_descripcion, cardview_horario, cardview_direccion, cardview_telefono;
    /**
     * i is the next page index for the slideshow timer. compra is set from the site rows: 0 hides
     * the description, equipment and recommendation cards and picks the short-description audio, 1
     * picks the full-description audio.
     */
    private int i = 0, compra=0;
    private Timer timer;

    /**
     * Only element 0 is ever read, so the list must be non-empty before CargarContenido,
     * MyTimerTask, setupPlayButton or TraducirSitio use it.
     */
    private ArrayList<Sitios> ObjetoSitioInfo;
    private LinearLayout LinearH;
    LinearLayout conexion;
    /**
     * Language code sent with every site, audio and translation request; it starts as the device
     * locale's language and the language popup replaces it.
     */
    private String Lang;
    private ArrayList<Lenguages> Listlenguaje;
    /**
     * Set when the intent extra tipo equals "Recorrido"; it starts narration automatically and
     * makes leaving the screen return RESULT_OK.
     */
    private boolean recorrido = false;
    private MenuItem lenguaje;
    private View AudioLayout;
    private SeekBar audiobar;
    private TextView audiobarhint;
    private FloatingActionButton seekbarPlay, seekbarStop,Lg;
    /**
     * EstadoReproduccion is false only while a prepared track is loaded, estaConectado is driven
     * by the network receiver, mCancel marks that the screen is closing, and toch is false while a
     * finger is down on the image pager.
     */
    private boolean EstadoReproduccion = true,estaConectado=true, mCancel = false, toch = true;
    private MediaPlayer mediaPlayer;
    private ProgressBar progress_control;
    ProgressBar progress_net;
    private RequestQueue mRequest;
    private MenuItem sound;
    private VolleyRP vollet;
    private LogicaWS ws;
    private TextView reintentar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sitio_info);

        // Views are bound first so the listeners set up here and in setupNewMediaPlayer have
        // non-null fields to work with.
        Inicializar();
        setupNewMediaPlayer();
        Intent intent = getIntent();
        ws = new LogicaWS(this);
        // ws and Lang must be set before Consultar_SitioInfo below, which builds its URL from
        // both.
        Lang = Locale.getDefault().getLanguage();
        Lenguages idoma = new Lenguages(this);
        idoma.Obtener();
        Listlenguaje = idoma.getListaLenguajes();

        vollet = VolleyRP.getInstance(this);
        mRequest = vollet.getRequestQueue();
        // Any exception here skips registering the connectivity receiver, so estaConectado keeps
        // its initial true.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkStateReceiver, filter);
        } catch (Exception e) {
        }
        // Volley delivers the response on the main thread after onCreate returns, so recorrido,
        // set just below, is already known when CargarContenido's delayed task reads it.
        Consultar_SitioInfo(intent.getStringExtra("id"));
        try {
            // When the extra is missing, getStringExtra gives null and equals throws; the empty
            // catch leaves recorrido false.
            String tipoC = intent.getStringExtra("tipo");
            if (tipoC.equals("Recorrido")) {
                recorrido = true;
            }
        } catch (Exception e) {
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void Inicializar() {
        titulo_duracion = findViewById(R.id.titulo_duracion);
        titulo_recomendaciones = findViewById(R.id.titulo_recomendaciones);
        titulo_equipamento = findViewById(R.id.titulo_equipamento);
        titulo_horario = findViewById(R.id.titulo_horario);
        titulo_direccion = findViewById(R.id.titulo_direccion);
        titulo_telefono = findViewById(R.id.titulo_telefono);
        titulo_descripcion = findViewById(R.id.titulo_descripcion);

        cardview_duracion = findViewById(R.id.card_duracion);
        cardview_recomendaciones = findViewById(R.id.card_recomendaciones);
        cardview_equipamento = findViewById(R.id.card_equipamento);
        cardview_horario = findViewById(R.id.card_horario);
        cardview_direccion = findViewById(R.id.card_direccion);
        cardview_telefono = findViewById(R.id.card_telefono);
        cardview_descripcion = findViewById(R.id.card_descripcion);

        duracion = findViewById(R.id.duracion);
        recomendaciones = findViewById(R.id.recomendaciones);
        equipamento = findViewById(R.id.equipamento);
        horario = findViewById(R.id.horario);
        direccion = findViewById(R.id.direccion);
        telefono = findViewById(R.id.telefono);
        descripcion = findViewById(R.id.descripcion);
        nombre_sitio = findViewById(R.id.nombre_sitio);
        descripcion_corta = findViewById(R.id.descripcion_corta);
        viewPager = findViewById(R.id.viewpaper_imagen);
        conexion = findViewById(R.id.conexion);
        timer = new Timer();
        LinearH = findViewById(R.id.LinearH);

        AudioLayout = findViewById(R.id.control_audio);
        audiobar = findViewById(R.id.seek_bar);
        seekbarPlay = findViewById(R.id.btnplay_seekbar);
        seekbarStop = findViewById(R.id.btnstop_seekbar);
        audiobarhint = findViewById(R.id.audio_text);
        progress_control = findViewById(R.id.progress_control);

        like = findViewById(R.id.likes_site);
        dislike = findViewById(R.id.dislikes_site);

        // ACTION_DOWN clears toch so MyTimerTask stops changing pages under the user's finger, and
        // ACTION_UP turns it back on. Returning false leaves the swipe itself to the pager.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        toch = false;
                        return false;
                    case MotionEvent.ACTION_UP:
                        toch = true;
                        return false;
                }
                return false;
            }
        });
        seekbarPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FuncionPause();
            }
        });

        seekbarStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FuncionStop();
            }
        });

        seekbar();
        conexion = findViewById(R.id.conexion);
        progress_net = findViewById(R.id.progress_net);
        reintentar = findViewById(R.id.reintentar);
        // Retry shows the spinner and checks again after 3 s; if still offline it restores the
        // button and shows a toast. If the network comes back, onConnectionFound resets both views
        // instead.
        reintentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reintentar.setVisibility(View.INVISIBLE);
                progress_net.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!estaConectado) {
                            reintentar.setVisibility(View.VISIBLE);
                            progress_net.setVisibility(View.INVISIBLE);
                            Toast.makeText(InfoSitioActivity.this, R.string.Conexion, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 3000);
            }
        });
    }

    private void seekbar() {
        audiobar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @SuppressLint("SetTextI18n")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Progress is in milliseconds because the bar's max is the track duration.
                // Example: 75500 → ceil(75.5) = 76 s → 1 minute and 16 seconds → "1:16"; 65000 →
                // 65 s → "1:05" through the zero-padding branch.
                int timeInSeconds = (int) Math.ceil(progress / 1000F);
                int minutes = (int) Math.floor(timeInSeconds / 60);
                int seconds = timeInSeconds - minutes * 60;
                if (seconds < 10) {
                    audiobarhint.setText(minutes + ":0" + seconds);
                } else {
                    audiobarhint.setText(minutes + ":" + seconds);
                }

                // The label follows the thumb. Example: max 100000, progress 50000 gives percent
                // 0.5; with width 500 and thumb offset 20, val = round(0.5·460) = 230, x = 20 +
                // barX + 230 − 10. Then, for a label 80 wide, a further round(0.5·80/2) = 20 is
                // taken off, giving barX + 220.
                double percent = progress / (double) seekBar.getMax();
                int offset = seekBar.getThumbOffset();
                int seekWidth = seekBar.getWidth();
                int val = (int) Math.round(percent * (seekWidth - 2 * offset));
                int labelWidth = audiobarhint.getWidth();


                audiobarhint.setX(offset + seekBar.getX() + val - Math.round(percent * offset));
                audiobarhint.setX(audiobarhint.getX() - Math.round(percent * labelWidth / 2));

                // While idle, FuncionPause does nothing, so a drag before playback just snaps back
                // to 0. The setProgress(0) call re-enters this listener with progress 0, which
                // fails the test and ends the recursion.
                if (progress > 0 && mediaPlayer != null && EstadoReproduccion) {
                    FuncionPause();
                    audiobar.setProgress(0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                audiobarhint.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The seek is applied only after preparation has set EstadoReproduccion to false.
                // It takes the bar value directly as milliseconds.
                if (mediaPlayer != null && !EstadoReproduccion) {
                    mediaPlayer.seekTo(seekBar.getProgress());
                }
            }
        });
    }

    /**
     * Runs on a worker thread started by onPrepared or by resuming in FuncionPause. It samples the
     * position once a second and copies it to the bar. It ends when the player stops playing,
     * reaches the duration, is interrupted, or throws (for example after reset).
     */
    @Override
    public void run() {
        int currentPosition = mediaPlayer.getCurrentPosition();
        int total = mediaPlayer.getDuration();

        while (mediaPlayer != null && mediaPlayer.isPlaying() && currentPosition < total) {
            try {
                Thread.sleep(1000);
                currentPosition = mediaPlayer.getCurrentPosition();
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                return;
            }

            audiobar.setProgress(currentPosition);
        }
    }

    private void Consultar_SitioInfo(String id_sitio) {
        // id_sitio comes from the intent extra "id"; the URL is whatever ws builds from it and
        // Lang.
        final String URL = ws.Movile_Consulta_Sitio_Info(id_sitio, Lang);

        StringRequest SitioInfo = new StringRequest(com.android.volley.Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!response.equals("")) {
                    try {

                        // The body arrives as a quoted string with escaped inner quotes.
                        // Unescaping and dropping the first and last characters turns
                        // "{\"Table\":…}" into {"Table":…}, which JSONObject can parse.
                        response = response.replace("\\\"", "\"");
                        response = response.substring(1, response.length() - 1);

                        JSONObject json = new JSONObject(response);

                        // Table carries the site rows and Table1 the image rows. Every Sitios
                        // built below shares the same ruta_imagen list.
                        JSONArray infositio = json.getJSONArray("Table");
                        JSONArray arrayimages = json.getJSONArray("Table1");

                        ObjetoSitioInfo = new ArrayList<>();
                        ArrayList<String> ruta_imagen = new ArrayList<>();

                        for (int i = 0; i < arrayimages.length(); i++) {
                            ruta_imagen.add(arrayimages.getJSONObject(i).get("imagen").toString());
                        }

                        for (int f = 0; f < infositio.length(); f++) {

                            // Line breaks in descripcion_sitio become <br /> here. CargarContenido
                            // later replaces only the four-character text \r\n with a space. Likes
                            // and dislikes are rounded to whole numbers, a missing one counts as 0.
                            ObjetoSitioInfo.add(new Sitios(infositio.getJSONObject(f).get("id_sitio").toString(),
                                    infositio.getJSONObject(f).get("nombre_sitio").toString(),
                                    infositio.getJSONObject(f).get("descripcion_sitio").toString().replaceAll("(\r\n|\n)", "<br />"),
                                    infositio.getJSONObject(f).get("descripcion_corta_sitio").toString(),
                                    infositio.getJSONObject(f).get("recomendacion").toString(),
                                    infositio.getJSONObject(f).get("equipamento").toString(),
                                    infositio.getJSONObject(f).get("horario").toString(),
                                    infositio.getJSONObject(f).get("tiempo_estimado").toString(),
                                    infositio.getJSONObject(f).get("direccion").toString(),
                                    infositio.getJSONObject(f).get("telefono").toString(),
                                    infositio.getJSONObject(f).get("costo").toString(),
                                    infositio.getJSONObject(f).get("codigo_idioma").toString(),
                                    ruta_imagen,
                                    infositio.getJSONObject(f).get("orden").toString(),
                                    Math.round((float) infositio.getJSONObject(f).optDouble("promedio", 0)),
                                    Math.round((float) infositio.getJSONObject(f).optDouble("dislike", 0))
                            ));
                            // compra is overwritten on every row, so with several rows the last
                            // one decides which cards and audio are used.
                            compra = Integer.parseInt(infositio.getJSONObject(f).get("compra").toString());
                        }
                        // Reached only after parsing succeeds. An empty body, a JSONException, a
                        // site table with no rows or a network error leave the screen unfilled and
                        // start neither the slideshow nor the audio.
                        if (!ObjetoSitioInfo.isEmpty())
                            CargarContenido();
                    } catch (JSONException e) {
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        VolleyRP.addToQueue(SitioInfo, mRequest, InfoSitioActivity.this, vollet);
    }

    /**
     * Copies row 0 into the views, hides sections with nothing to show, and then starts the image
     * slideshow and the optional narration.
     */
    private void CargarContenido() {
        duracion.setText(ObjetoSitioInfo.get(0).getTiempo_estimado());
        recomendaciones.setText(ObjetoSitioInfo.get(0).getRecomendacion().replace("\\r\\n", " "));
        equipamento.setText(ObjetoSitioInfo.get(0).getEquipamento().replace("\\r\\n", " "));
        horario.setText(ObjetoSitioInfo.get(0).getHorario());
        direccion.setText(ObjetoSitioInfo.get(0).getDireccion());
        telefono.setText(ObjetoSitioInfo.get(0).getTelefono_sitio());
        descripcion.setText(ObjetoSitioInfo.get(0).getDescripcion_Sitio().replace("\\r\\n", " "));
        nombre_sitio.setText(ObjetoSitioInfo.get(0).getNombre_Sitio());

        descripcion_corta.setText(ObjetoSitioInfo.get(0).getDescripcion_Corta_Sitio());
        dislike.setText(String.valueOf(ObjetoSitioInfo.get(0).getDislike()));
        like.setText(String.valueOf(ObjetoSitioInfo.get(0).getLike()));
        // With compra 0 these three cards are hidden even if they have text. The checks below can
        // only hide more.
        if(compra==0){
            cardview_descripcion.setVisibility(View.GONE);
            cardview_equipamento.setVisibility(View.GONE);
            cardview_recomendaciones.setVisibility(View.GONE);
        }
        // Each empty field hides its text, title and card together. The language popup later uses
        // the same empty-text test to choose which titles to translate.
        if (duracion.getText().toString().equals("")) {
            duracion.setVisibility(View.GONE);
            titulo_duracion.setVisibility(View.GONE);
            cardview_duracion.setVisibility(View.GONE);
        }
        if (recomendaciones.getText().toString().equals("")) {
            recomendaciones.setVisibility(View.GONE);
            titulo_recomendaciones.setVisibility(View.GONE);
            cardview_recomendaciones.setVisibility(View.GONE);
        }
        if (equipamento.getText().toString().equals("")) {
            equipamento.setVisibility(View.GONE);
            titulo_equipamento.setVisibility(View.GONE);
            cardview_equipamento.setVisibility(View.GONE);
        }
        if (horario.getText().toString().equals("")) {
            horario.setVisibility(View.GONE);
            titulo_horario.setVisibility(View.GONE);
            cardview_horario.setVisibility(View.GONE);
        }
        if (direccion.getText().toString().equals("")) {
            direccion.setVisibility(View.GONE);
            titulo_direccion.setVisibility(View.GONE);
            cardview_direccion.setVisibility(View.GONE);
        }
        if (telefono.getText().toString().equals("")) {
            telefono.setVisibility(View.GONE);
            titulo_telefono.setVisibility(View.GONE);
            cardview_telefono.setVisibility(View.GONE);
        }
        if (descripcion.getText().toString().equals("")) {
            descripcion.setVisibility(View.GONE);
            titulo_descripcion.setVisibility(View.GONE);
            cardview_descripcion.setVisibility(View.GONE);
        }

        ImageAdapter imageAdapter = new ImageAdapter(InfoSitioActivity.this, ObjetoSitioInfo.get(0).getImagenes_Circuito());
        // The true argument makes the pager draw pages in reverse order while
        // ZoomOutPageTransformer scales and fades them.
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.setAdapter(imageAdapter);

        // The first slide change comes after 2 s and then every 4 s on the Timer thread.
        // MyTimerTask moves each change onto the UI thread. A load that arrives after onDestroy,
        // which cancels the timer, starts none.
        if (!isDestroyed())
            timer.scheduleAtFixedRate(new InfoSitioActivity.MyTimerTask(), 2000, 4000);
        // FuncionSound uses the sound and lenguaje menu items, which are assigned only in
        // onCreateOptionsMenu, so they must exist by the time this delayed task runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recorrido) {
                    FuncionSound();
                }
            }
        }, 500);
    }

    /**
     * Auto-advance step. With 3 images the ticks go: current 0 → i = 1, show 1; current 1 → i = 2,
     * show 2; current 2 is the last page → i = 0, show 0.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                public void run() {
                    if (toch) {
                        int cantidad = ObjetoSitioInfo.get(0).getImagenes_Circuito().size();
                        if (viewPager.getCurrentItem() < cantidad - 1) {
                            i++;
                            viewPager.setCurrentItem(i);
                        } else {
                            i = 0;
                            viewPager.setCurrentItem(i);
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The method returns false for every key, so no key is marked as consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (recorrido) {
                Intent i = new Intent();
                setResult(RESULT_OK, i);
            }
            // ValidacionSonido resets the player now and again 1.5 s later. cancel makes a prepare
            // that finishes after exit release the player. Errors from either are ignored, so
            // finish always runs.
            try {
                ValidacionSonido();
                cancel();
            } catch (Exception e) {
            }
            finish();
        }
        return false;
    }

    /**
     * Both branches reset the player, mark it idle, restore the sound and language menu entries
     * and hide the audio panel. The active branch also puts back the play icon, shows the spinner
     * again for the next load, hides the buttons and zeroes the bar.
     */
    private void FuncionStop() {
        if (!EstadoReproduccion) {
            seekbarPlay.setIcon(R.drawable.ic_play);
            mediaPlayer.reset();
            EstadoReproduccion = true;
            sound.setVisible(true);
            lenguaje.setVisible(true);
            sound.setCheckable(true);
            AudioLayout.setVisibility(View.GONE);
            progress_control.setVisibility(View.VISIBLE);
            seekbarPlay.setVisibility(View.GONE);
            seekbarStop.setVisibility(View.GONE);
            LinearH.setVisibility(View.GONE);
            audiobar.setProgress(0);
        } else {
            EstadoReproduccion = true;
            mediaPlayer.reset();
            sound.setVisible(true);
            lenguaje.setVisible(true);
            sound.setCheckable(true);
            LinearH.setVisibility(View.GONE);
            AudioLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles pause and resume, and does nothing while idle. Each resume starts a new polling
     * thread, because the earlier one exits once isPlaying turns false.
     */
    private void FuncionPause() {
        if (!EstadoReproduccion) {
            if (mediaPlayer.isPlaying()) {
                seekbarPlay.setIcon(R.drawable.ic_play);
                mediaPlayer.pause();
            } else {
                seekbarPlay.setIcon(R.drawable.ic_pause);
                mediaPlayer.start();
                new Thread(this).start();
            }
        }
    }

    /**
     * Starts narration only when online and idle. The sound and language entries stay hidden until
     * stop, error, exit or an IOException puts them back, so the language can't be changed while
     * audio is loaded.
     */
    private void FuncionSound() {
        if (estaConectado) {
            if (EstadoReproduccion) {
                sound.setVisible(false);
                sound.setCheckable(false);
                lenguaje.setVisible(false);
                LinearH.setVisibility(View.VISIBLE);
                AudioLayout.setVisibility(View.VISIBLE);
                try {
                    if(compra==1){
                        setupPlayButton("descripcion_sitio");
                    }else{
                        setupPlayButton("descripcion_corta_sitio");
                    }

                } catch (Exception e) {
                    LinearH.setVisibility(View.GONE);
                    AudioLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Replaces the mediaPlayer field with a fresh player. All three listeners use the activity's
     * views and flags, so they affect whichever screen state is current when they fire.
     */
    private void setupNewMediaPlayer() {
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                seekbarPlay.setIcon(R.drawable.ic_play);
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mp) {
                mp.getAudioSessionId();
                audiobar.setProgress(0);
                // The bar's max is set to the duration in milliseconds, so bar values,
                // getCurrentPosition and seekTo all share one unit.
                audiobar.setMax(mp.getDuration());
                mp.start();
                progress_control.setVisibility(View.GONE);
                seekbarPlay.setVisibility(View.VISIBLE);
                seekbarStop.setVisibility(View.VISIBLE);
                new Thread(InfoSitioActivity.this).start();
                seekbarPlay.setIcon(R.drawable.ic_pause);
                // This is the only place playback is marked active, so seeking, pausing and the
                // active stop branch work only after preparation has finished.
                EstadoReproduccion = false;

                // If the user left while the track was still preparing, the player is released
                // right after starting and the field is nulled.
                if (mCancel) {
                    mp.release();
                    mediaPlayer = null;
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false makes MediaPlayer also call the completion listener, which
                // restores the play icon. The code here restores the idle UI and menu entries.
                EstadoReproduccion = true;
                LinearH.setVisibility(View.GONE);
                AudioLayout.setVisibility(View.GONE);
                sound.setVisible(true);
                sound.setCheckable(true);
                lenguaje.setVisible(true);
                return false;
            }
        });

    }

    /**
     * sonido names which narration the URL asks for. The app cache directory is emptied before
     * every load.
     */
    private void setupPlayButton(String sonido) {
        deleteCache(this);
        try {
            // A playing player is swapped for a fresh one before setDataSource is called.
            // prepareAsync then leads to onPrepared, which starts playback.
            if (mediaPlayer.isPlaying()) {
                setupNewMediaPlayer();
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            String url = ws.Movile_Audio("sitio", ObjetoSitioInfo.get(0).getId_Sitio(), sonido, Lang);
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            AudioLayout.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            EstadoReproduccion = true;
            LinearH.setVisibility(View.GONE);
            AudioLayout.setVisibility(View.GONE);
            sound.setVisible(true);
            sound.setCheckable(true);
            lenguaje.setVisible(true);
        }
    }

    /**
     * The up arrow follows the same exit path as the back key.
     */
    @Override
    public boolean onSupportNavigateUp() {

        if (recorrido) {
            Intent i = new Intent();
            setResult(RESULT_OK, i);
        }
        try {
            ValidacionSonido();
            cancel();
        } catch (Exception e) {
        }
        finish();
        return false;
    }

    /**
     * Keeps the menu items for the playback handlers and sets the language button's flag. The
     * match here uses exact, case-sensitive equals, so a locale code that differs from
     * getId_Lenguaje only in case gets no flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        lenguaje = menu.findItem(R.id.Lenguaje);
        sound = menu.findItem(R.id.sound);
        Lg = (FloatingActionButton) menu.findItem(R.id.Lenguaje).getActionView();
        Lg.setSize(FloatingActionButton.SIZE_MINI);
        Lg.setColorNormal(getResources().getColor(R.color.colorTextWhite));
        Lg.setColorPressed(getResources().getColor(R.color.blanco_semitransparente));
        Lg.setTitle(Lang);
        for (int a = 0; a < Listlenguaje.size(); a++) {
            if (Lg.getTitle().equals(Listlenguaje.get(a).getId_Lenguaje())) {
                Lg.setIcon(Listlenguaje.get(a).getBandera());
            }
        }
        Lg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(estaConectado){
                // The button is disabled while the popup is built. showPopupWindow enables it
                // again right after show().
                Lg.setClickable(false);
                showPopupWindow(view);
                }else{
                    Toast.makeText(InfoSitioActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sound:
                if (estaConectado) {
                    FuncionSound();
                }else{
                    Toast.makeText(this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.pause:
                if (!EstadoReproduccion) {
                    FuncionPause();
                }
                break;
            case R.id.stop:
                FuncionStop();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds one entry for each language other than the one shown. The group, id and order are all
     * the list index a, so findItem(a) finds the entry just added.
     */
    private void showPopupWindow(View view) {

        PopupMenu popup = new PopupMenu(this, view);

        for (int a = 0; a < Listlenguaje.size(); a++) {

            if (!Lg.getTitle().equals(Listlenguaje.get(a).getId_Lenguaje())) {

                popup.getMenu().add(a, a, a, Listlenguaje.get(a).getId_Lenguaje());

                Drawable drawable = getResources().getDrawable(Listlenguaje.get(a).getBandera());
                int ICON_SIZE = getResources().getDimensionPixelSize(R.dimen.menu_item_icon_size);
                drawable.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
                popup.getMenu().findItem(a).setIcon(drawable);

                // The entry's title is replaced by the gray language name. The click handler below
                // compares against this name, not the language id.
                SpannableString s = new SpannableString(Listlenguaje.get(a).getLenguaje());
                s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), 0);

                MenuItem menuItem = popup.getMenu().findItem(a);
                menuItem.setTitle(s);
            }
        }
        // Forces the popup to show the flag icons next to each language
        try {
            // If the reflective lookup fails, the empty catch lets the popup open without forcing
            // icons.
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
        }
        // Entries from menu_idiomas are added after the generated language entries in the same
        // menu.
        popup.getMenuInflater().inflate(R.menu.menu_idiomas, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {


            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // When the chosen code differs from Lang (ignoring case), Lang is switched, the
                // site text is requested again and visible section titles are translated. The
                // button's flag and title are updated in either case.
                for (int a = 0; a < Listlenguaje.size(); a++) {

                    if (item.getTitle().toString().equals(Listlenguaje.get(a).getLenguaje())) {
                        if (!Lang.toUpperCase().equals(Listlenguaje.get(a).getId_Lenguaje().toUpperCase())) {

                            Lang = Listlenguaje.get(a).getId_Lenguaje();

                            try {

                                TraducirSitio();

                            } catch (Exception e) {
                                Log.v("Traduccion fail", e.getMessage());
                            }
                            // Titles are translated only for sections whose text is non-empty,
                            // matching the sections CargarContenido left visible. Duration also
                            // has its value translated, not only its title.
                            if (!recomendaciones.getText().toString().equals("")) {
                                Traducir(ws.Movile_Traducir(getString(R.string.Recomendaciones), "%20", Lang),
                                        titulo_recomendaciones);
                            }
                            if (!duracion.getText().toString().equals("")) {
                                Traducir(ws.Movile_Traducir(getString(R.string.duracion), "%20", Lang),
                                        titulo_duracion);

                                Traducir(ws.Movile_Traducir(ObjetoSitioInfo.get(0).getTiempo_estimado(), "%20", Lang),
                                        duracion);
                            }
                            if (!equipamento.getText().toString().equals("")) {
                                Traducir(ws.Movile_Traducir(getString(R.string.Equipamento), "%20", Lang),
                                        titulo_equipamento);
                            }
                            if (!descripcion.getText().toString().equals("")) {
                                Traducir(ws.Movile_Traducir(getString(R.string.Descripcion), "%20", Lang),
                                        titulo_descripcion);
                            }
                            if (!horario.getText().toString().equals("")) {
                                Traducir(ws.Movile_Traducir(getString(R.string.Horario), "%20", Lang),
                                        titulo_horario);
                            }
                            if (!direccion.getText().toString().equals("")) {
                                Traducir(ws.Movile_Traducir(getString(R.string.Direccion), "%20", Lang),
                                        titulo_direccion);
                            }
                            if (!telefono.getText().toString().equals("")) {
                                Traducir(ws.Movile_Traducir(getString(R.string.Telefono), "%20", Lang),
                                        titulo_telefono);
                            }
                        }
                        Lg.setTitle(Listlenguaje.get(a).getId_Lenguaje());
                        Lg.setIcon(Listlenguaje.get(a).getBandera());
                    }
                }
                return false;
            }
        });

        popup.show();
        Lg.setClickable(true);
    }

    /**
     * Requests the site's text in the new Lang and writes it straight into the views.
     * ObjetoSitioInfo keeps the first-loaded values, but later audio requests send the new Lang.
     */
    private void TraducirSitio() {
        try {
            final String URL = ws.Movile_Traduccion_Sitios(ObjetoSitioInfo.get(0).getId_Sitio(), Lang);

            StringRequest TraduccionSitio = new StringRequest(com.android.volley.Request.Method.GET, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (!response.equals("")) {
                        try {
                            response = response.replace("\\\"", "\"");
                            // Two characters come off each end, so the body must wrap the object
                            // one more level than in Consultar_SitioInfo for JSONObject to parse.
                            // For example, "[{…}]" becomes {…}.
                            response = response.substring(2, response.length() - 2);
                            JSONObject json = new JSONObject(response);

                            nombre_sitio.setText(json.get("nombre_sitio").toString());
                            descripcion_corta.setText(json.get("descripcion_corta_sitio").toString());
                            descripcion.setText(json.get("descripcion_sitio").toString().replace("\\r\\n", " ")
                            );

                            equipamento.setText(json.get("equipamento").toString().replace("\\r\\n", " "));
                            recomendaciones.setText(json.get("recomendacion").toString().replace("\\r\\n", " "));
                            horario.setText(json.get("horario").toString());

                        } catch (JSONException e) {
                        }
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            VolleyRP.addToQueue(TraduccionSitio, mRequest, InfoSitioActivity.this, vollet);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.mantenimiento), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills one TextView with the raw body of the given translation URL. A body equal to the
     * authentication-error text is skipped and the view keeps its old text.
     */
    private void Traducir(String url, final TextView titulo) {
        StringRequest Traduccion = new StringRequest(com.android.volley.Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if (!response.equals("Error Autenticacion Cliente")) {
                    // Each double quote is replaced by the character U+0000, not removed, so
                    // "Horario" in quotes keeps its length with NUL characters at both ends.
                    titulo.setText(response.replace('"', Character.MIN_VALUE));
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        VolleyRP.addToQueue(Traduccion, mRequest, InfoSitioActivity.this, vollet);
    }

    private void cancel() {
        // Read only in onPrepared, so it matters only for a track that finishes preparing after
        // the user leaves.
        mCancel = true;
    }

    /**
     * Puts the player and menu back to idle now, and again 1.5 s later to cover a prepare still
     * under way. Each pass has its own try, so a null player or menu item is ignored.
     */
    private void ValidacionSonido() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    EstadoReproduccion = true;
                    sound.setVisible(true);
                    sound.setCheckable(true);
                    lenguaje.setVisible(true);
                    mediaPlayer.reset();
                } catch (Exception e) {
                }
            }
        }, 1500);

        try {
            EstadoReproduccion = true;
            sound.setVisible(true);
            sound.setCheckable(true);
            lenguaje.setVisible(true);
            mediaPlayer.reset();
        } catch (Exception e) {
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver is not registered, for example when
            // registration in onCreate failed; the empty catch absorbs that.
            if (networkStateReceiver != null)
                unregisterReceiver(networkStateReceiver);
        } catch (Exception e) {
        }
        // The slideshow stops and the player, only reset on the way out, is freed.
        timer.cancel();
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    /**
     * Offline state blocks FuncionSound, the sound menu entry and the language button, and shows
     * the banner.
     */
    private void onConnectionLost() {
        estaConectado = false;
        conexion.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the banner and restores the retry button and spinner, ending any retry that is still
     * showing progress.
     */
    private void onConnectionFound() {
        estaConectado = true;
        conexion.setVisibility(View.GONE);
        reintentar.setVisibility(View.VISIBLE);
        progress_net.setVisibility(View.INVISIBLE);
    }

    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing EXTRA_NO_CONNECTIVITY defaults to false and is treated as connected.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (!noConnectivity) {
                onConnectionFound();

            } else {
                onConnectionLost();
            }
        }
    };
    /**
     * Deletes the cache directory recursively, including the directory itself. Any exception is
     * only printed.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first and stops at the first child that can't be removed. It returns false for
     * null or for a path that is neither a file nor a directory.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                boolean success = deleteDir(new File(dir, aChildren));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }
    /**
     * Pages within one width of center shrink toward 85% and fade toward 50% opacity; pages
     * further out are fully transparent.
     */
    class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(@NonNull View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();
            if (position < -1) {
                view.setAlpha(0f);

            } else if (position <= 1) {
                // Example: position 0.1 gives scale max(0.85, 0.9) = 0.9, margins 5% of height and
                // width, and alpha 0.5 + (0.05/0.15)·0.5 ≈ 0.67. At position 0.5 the scale is
                // clamped to 0.85 and the alpha is 0.5.
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // The horizontal shift moves a scaled page back toward the center on its side,
                // less half the vertical margin.
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
                view.setAlpha(MIN_ALPHA + (((scaleFactor - MIN_SCALE) / (1 - MIN_SCALE)) * (1 - MIN_ALPHA)));
            } else {
                view.setAlpha(0f);
            }
        }
    }
}
