/*
 * Shows the details of one tourist circuit, plays its audio description, lets the user buy it,
 * switch its language or start it, and keeps everything in sync with the network state. onCreate
 * builds the views and a MediaPlayer, then queues a web request whose response fills
 * ObjetoCircuitoInfo and calls CargarContenido to populate the screen and start the image
 * slideshow. Every later action (audio, purchase, translation, start) reads the first entry of
 * ObjetoCircuitoInfo, so none of them work until that first response arrives. Playback state is
 * shared through EstadoReproduccion and mCancel, and connectivity through estaConectado, which the
 * broadcast receiver updates and every click handler checks.
 */
package cdi.jlge.com.circuitosturisticos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cdi.jlge.com.circuitosturisticos.Adapters.ImageAdapter;
import cdi.jlge.com.circuitosturisticos.Modelos.Circuitos;
import cdi.jlge.com.circuitosturisticos.Modelos.Lenguages;
import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import cdi.jlge.com.circuitosturisticos.Services.VolleyRP;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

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
 * Also runs as a Runnable: run() is handed to a new Thread each time playback starts or resumes,
 * and it moves the seek bar while the audio plays.
 */
public class InfoCircuitoActivity extends AppCompatActivity implements Runnable {

    private ImageView imaAutor;
    /**
     * Builds the URLs for every request made here; it is created in onCreate before the first
     * query, which depends on it.
     */
    private LogicaWS ws;
    private MediaPlayer mediaPlayer;
    /**
     * Container of the audio controls; it is shown while a track is loading or playing and hidden
     * when playback stops or fails.
     */
    private View AudioLayout;

    /**
     * Intent that opened this screen; its "id" extra selects the circuit and its "macro" extra
     * switches CargarContenido between the normal purchase layout and a layout with no action
     * buttons.
     */
    private  Intent datos;

    private FloatingActionButton seekbarPlay;
    private FloatingActionButton seekbarStop;
    /**
     * Flag button shown as the action view of the language menu item; its title holds the code of
     * the language on screen and the popup compares against it.
     */
    private FloatingActionButton Lg;

    private ProgressBar progress_control;
    ProgressBar progress_net;
    private SeekBar audiobar;

    private ArrayList<Lenguages> Listlenguaje;
    private RequestQueue mRequest;
    /**
     * Language code used in every content, audio and translation request; it starts as the device
     * locale's language and changes when the user picks another flag.
     */
    private String Lang;
    private CardView card_recomendaciones, card_ubicacion, card_edad, card_duracion, card_equipamento, card_descripcion, card_autor;
    private TextView nombre_circuito, descripcion_corta, autor, descripcion, ubicacion, edad, duracion, recomendaciones, equipamento, compras;
    private TextView titulo_ubicacion, titulo_edad, titulo_duracion, titulo_recomendaciones, titulo_equipamento, titulo_descripcion, titulo_compras,titulo_autor;
    private TextView audiobarhint,reintentar;
    private RatingBar ranking_circuito, ranking_autor;

    /**
     * Slideshow page counter advanced by MyTimerTask; it is separate from the ViewPager's own
     * current item.
     */
    private int i = 0;
    /**
     * True while no track is active (idle or stopped) and false once a track has been prepared and
     * started; most audio methods check it before touching the player.
     */
    private boolean EstadoReproduccion = true;
    /**
     * estaConectado follows the connectivity broadcasts and gates every network action; mCancel
     * asks onPrepared to release the player if the user left while it was preparing; toch is false
     * while a finger is down on the slideshow so the timer does not change pages under it.
     */
    private boolean estaConectado = true, mCancel = false, toch = true;


    private ViewPager viewPager;
    private Timer timer;

    /**
     * Circuits parsed from the info response; only index 0 is ever read, and the list is replaced
     * each time Consultar_CircuitoInfo succeeds.
     */
    private ArrayList<Circuitos> ObjetoCircuitoInfo;
    private VolleyRP vollet;
    private Button iniciar, btncomprar;
    private SharedPreferences Preferencias;
    /**
     * Saved user state; the value 2 is written by Iniciar_Circuito after a circuit is assigned and
     * blocks starting another one.
     */
    private int EstadoUsuario;
    private Dialog customDialog = null;
    /**
     * Menu items stay null until onCreateOptionsMenu runs, so code that touches them either runs
     * later or is wrapped in a try block.
     */
    private MenuItem lenguaje;
    private MenuItem sound;
    LinearLayout conexion;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inicializar must run before setupNewMediaPlayer because the player's listeners refer to
        // the views it looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuito_info);

        Inicializar();
        setupNewMediaPlayer();

        datos=getIntent();
        // ws and the request queue below must exist before Consultar_CircuitoInfo is called, since
        // it builds its URL and queues its request with them.
        ws = new LogicaWS(this);
        Lang = Locale.getDefault().getLanguage();


        Lenguages mgLenguaje = new Lenguages(this);
        mgLenguaje.Obtener();
        Listlenguaje = mgLenguaje.getListaLenguajes();

        vollet = VolleyRP.getInstance(this);
        mRequest = vollet.getRequestQueue();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The request completes later on the main thread, so the preferences read below are in
        // place before its response is handled.
        Consultar_CircuitoInfo(datos.getStringExtra("id"));

        Preferencias = getSharedPreferences("PreferenciasUsuario", Context.MODE_PRIVATE);
        EstadoUsuario = Preferencias.getInt("Estado", 0);


        conexion = (LinearLayout) findViewById(R.id.conexion);
        progress_net=(ProgressBar)findViewById(R.id.progress_net);
        reintentar=(TextView)findViewById(R.id.reintentar);
        // The retry link sends no request; it shows a spinner for three seconds and, if the
        // receiver has not reported a connection by then, restores the link and shows the
        // connection message. A restored connection is handled by onConnectionFound instead.
        reintentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reintentar.setVisibility(View.INVISIBLE);
                progress_net.setVisibility(View.VISIBLE);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (!estaConectado) {
                            reintentar.setVisibility(View.VISIBLE);
                            progress_net.setVisibility(View.INVISIBLE);
                            Toast.makeText(InfoCircuitoActivity.this, R.string.Conexion, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 3000);
            }
        });

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with unregisterReceiver in onDestroy; registering again without unregistering
        // would leak the receiver.
        registerReceiver(networkStateReceiver, intentFilter);



        Clicks();

    }

    /**
     * Translates connectivity broadcasts into the two connection handlers; a missing
     * EXTRA_NO_CONNECTIVITY defaults to false and counts as connected.
     */
    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                onConnectionFound();
            } else {
                onConnectionLost();
            }
        }
    };
    /**
     * Looks up every view, wires the audio buttons and the slideshow touch tracking, and installs
     * the seek bar listener. Clicks on the loaded-content buttons are wired separately in Clicks.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void Inicializar() {
        imaAutor=(ImageView)findViewById(R.id.imaAutor);
        compras=(TextView)findViewById(R.id.compras);

        iniciar = (Button) findViewById(R.id.iniciar_circuito);
        btncomprar = (Button) findViewById(R.id.comprar_circuito);

        ranking_autor = (RatingBar) findViewById(R.id.ranking_autor);
        ranking_circuito = (RatingBar) findViewById(R.id.ranking_circuito);

        viewPager = (ViewPager) findViewById(R.id.view_pager);

        timer = new Timer();
        audiobar = (SeekBar) findViewById(R.id.seek_bar);
        AudioLayout = findViewById(R.id.control_audio);
        seekbarPlay = (FloatingActionButton) findViewById(R.id.btnplay_seekbar);
        seekbarStop = (FloatingActionButton) findViewById(R.id.btnstop_seekbar);
        audiobarhint=(TextView)findViewById(R.id.audio_text);

        progress_control = (ProgressBar) findViewById(R.id.progress_control);


        titulo_ubicacion = (TextView) findViewById(R.id.titulo_ubicacion);
        titulo_edad = (TextView) findViewById(R.id.titulo_edad);
        titulo_duracion = (TextView) findViewById(R.id.titulo_duracion);
        titulo_recomendaciones = (TextView) findViewById(R.id.titulo_recomendaciones);
        titulo_equipamento = (TextView) findViewById(R.id.titulo_equipamento);
        titulo_descripcion = (TextView) findViewById(R.id.titulo_descripcion);
        titulo_compras = (TextView) findViewById(R.id.titulo_compras);
        titulo_autor=(TextView) findViewById(R.id.titulo_autor);


        card_ubicacion = (CardView) findViewById(R.id.card_ubicacion);
        card_edad = (CardView) findViewById(R.id.card_edad);
        card_duracion = (CardView) findViewById(R.id.card_duracion);
        card_recomendaciones = (CardView) findViewById(R.id.card_recomendaciones);
        card_equipamento = (CardView) findViewById(R.id.card_equipamento);
        card_descripcion = (CardView) findViewById(R.id.card_descripcion);
        card_autor = (CardView) findViewById(R.id.card_autor);

        ubicacion = (TextView) findViewById(R.id.ubicacion);
        edad = (TextView) findViewById(R.id.edad);
        duracion = (TextView) findViewById(R.id.duracion);
        recomendaciones = (TextView) findViewById(R.id.recomendaciones);
        equipamento = (TextView) findViewById(R.id.equipamento);
        descripcion = (TextView) findViewById(R.id.descripcion);
        compras = (TextView) findViewById(R.id.compras);
        autor = (TextView) findViewById(R.id.autor);

        nombre_circuito = (TextView) findViewById(R.id.nombre_circuito);
        descripcion_corta = (TextView) findViewById(R.id.descripcion_corta);



        seekbarPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FuncionPause();
            }
        });

        seekbarStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FuncionStop();
            }
        });

        // Returns false so the ViewPager still receives the touch and can be swiped; the listener
        // only records whether a finger is down so MyTimerTask pauses while the user interacts.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        toch = false;
                        break;

                    case MotionEvent.ACTION_UP:
                        toch = true;
                        break;
                }
                return false;
            }
        });

        seekbar();
    }

    /**
     * Wires the buy and start buttons; both read the first loaded circuit, so they depend on
     * Consultar_CircuitoInfo having filled ObjetoCircuitoInfo. Both refuse and show the connection
     * message when estaConectado is false.
     */
    private void Clicks() {
        btncomprar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (estaConectado) {
                    // The dialog is not cancelable, so it closes only through its accept or cancel
                    // button; accept dismisses it before sending the purchase request.
                    customDialog = new Dialog(InfoCircuitoActivity.this, R.style.Theme_Dialog_Translucent);
                    customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    customDialog.setCancelable(false);

                    customDialog.setContentView(R.layout.activity_mensajes);

                    TextView Contenido = (TextView) customDialog.findViewById(R.id.contenido);
                    Contenido.setText("".concat(getResources().getString(R.string.quieres_ir_al_circuito)).concat(ObjetoCircuitoInfo.get(0).getNombre_Circuito()));

                    customDialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            customDialog.dismiss();
                            Comprar_Circuito();

                        }
                    });

                    customDialog.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            customDialog.dismiss();
                        }
                    });

                    customDialog.show();
                } else {
                    Toast.makeText(InfoCircuitoActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                }
            }
        });

        iniciar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starting goes through the confirmation dialog in mg_Iniciar_Circuito, not
                // straight to the assignment request.
                if (estaConectado)
                    mg_Iniciar_Circuito();
                else
                    Toast.makeText(InfoCircuitoActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Installs the listener that formats the elapsed time, keeps the time label above the thumb
     * and seeks the player when the user releases the thumb.
     */
    private void seekbar(){
        audiobar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("SetTextI18n")

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in milliseconds (the max is the track duration). Example: progress
                // 75400 gives ceil(75.4) = 76 seconds, 1 minute and 16 seconds, shown as "1:16";
                // 65000 gives "1:05" because seconds under 10 get a leading zero.
                int seconds = (int) Math.ceil(progress / 1000f);
                int minutos = (int)Math.floor(seconds/60);
                seconds-=minutos*60;
                if(seconds<10) {
                    audiobarhint.setText(minutos + ":0" + seconds);
                }else {
                    audiobarhint.setText(minutos + ":" + seconds);
                }
                // Coloca el texto del tiempo sobre la posicion del indicador.
                double percent = progress / (double) seekBar.getMax();
                // Example: width 500, thumb offset 20, max 100000, progress 50000: percent 0.5,
                // track width 460, val 230, so the label's x is 20 + bar x + 230 - 10 - half the
                // label width, centering it over the thumb.
                int offset = seekBar.getThumbOffset();
                int seekWidth = seekBar.getWidth()-offset*2;
                int val = (int) Math.round(seekWidth*percent);
                int labelWidth = audiobarhint.getWidth();
                audiobarhint.setX(offset + seekBar.getX() + val - Math.round(percent * offset) - Math.round(percent * labelWidth / 2));
                // While no track is active the bar is snapped back to 0, so it cannot show a
                // position without audio.
                if ((progress > 0)&& mediaPlayer != null && EstadoReproduccion) {
                    FuncionPause();
                    audiobar.setProgress(0);
                }

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the bar shows the time label and the pause icon; the actual seek
                // happens only on release.
                audiobarhint.setVisibility(View.VISIBLE);
                seekbarPlay.setIcon(R.drawable.ic_pause);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //Mueve el audio a la posicion elegida.
                if(mediaPlayer!=null && !EstadoReproduccion) {
                    // Seeking is done only with an active track, since EstadoReproduccion is false
                    // only after onPrepared.
                    mediaPlayer.seekTo(seekBar.getProgress());
                }
            }
        });

    }

    // Codigo de actualizacion de SeekBar
    public void run() {
        // Polls once a second and ends when playback stops, pauses or reaches the duration, so
        // FuncionPause and onPrepared start a fresh thread each time playback resumes. Any
        // exception, such as the player being reset meanwhile, ends the loop.
        int currentPosition= mediaPlayer.getCurrentPosition();
        int total = mediaPlayer.getDuration();
        while (mediaPlayer!=null && mediaPlayer.isPlaying() && currentPosition<total) {
            try {
                Thread.sleep(1000);
                currentPosition= mediaPlayer.getCurrentPosition();
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                return;
            }
            audiobar.setProgress(currentPosition);
        }
    }

    /**
     * Fetches the circuit's info, images, author rating and circuit rating in one GET and stores
     * the result in ObjetoCircuitoInfo, then hands over to CargarContenido. An empty response is
     * ignored silently; a parse error, an info table with no rows or a network error shows the
     * unavailable message and leaves the screen as it was.
     */
    private void Consultar_CircuitoInfo(String idCircuito) {

        final String url = ws.Movile_Consulta_Circuito_Info(idCircuito, this.Lang);

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String datos) {

                if (!datos.equals("")) {
                    try {

                        // The body arrives as a JSON string wrapping the real object: escaped
                        // quotes are unescaped and the first and last characters, the outer
                        // quotes, are dropped before parsing.
                        String dato1 = datos.replace("\\\"", "\"");
                        String dato2 = dato1.substring(1, dato1.length() - 1);

                        JSONObject respuestaJSON = new JSONObject(dato2);

                        // Info, images, author average and circuit average come from "Table",
                        // "Table1", "Table2" and "Table4"; a missing key throws JSONException and
                        // ends in the unavailable message.
                        JSONArray TablaInfo = respuestaJSON.getJSONArray("Table");
                        JSONArray TablaImagenes = respuestaJSON.getJSONArray("Table1");
                        JSONArray TablaAutor = respuestaJSON.getJSONArray("Table2");
                        JSONArray TablaPromedioCircuito = respuestaJSON.getJSONArray("Table4");
                        int Rank_Autor = 0;
                        int Rank_Circuito = 0;

                        ObjetoCircuitoInfo = new ArrayList<>();
                        ArrayList<String> Array_Imagenes = new ArrayList<>();

                        // For each rating row a zero "estado" keeps the rating at 0 and any other
                        // value replaces it with "promedio", rounded to whole stars (a missing
                        // average counts as 0); with several rows the last one wins.
                        for (int i = 0; i < TablaAutor.length(); i++) {
                            Rank_Autor = Integer.parseInt(TablaAutor.getJSONObject(i).get("estado").toString());
                            if (Rank_Autor != 0)
                                Rank_Autor = Math.round((float) TablaAutor.getJSONObject(i).optDouble("promedio", 0));

                        }

                        for (int i = 0; i < TablaPromedioCircuito.length(); i++) {
                            Rank_Circuito = Integer.parseInt(TablaPromedioCircuito.getJSONObject(i).get("estado").toString());
                            if (Rank_Circuito != 0)
                                Rank_Circuito = Math.round((float) TablaPromedioCircuito.getJSONObject(i).optDouble("promedio", 0));
                        }

                        // All image URLs are collected first so every Circuitos built below shares
                        // the same list for the slideshow.
                        for (int i = 0; i < TablaImagenes.length(); i++) {
                            String img = TablaImagenes.getJSONObject(i).get("imagen").toString();
                            Array_Imagenes.add(img);
                        }
                        for (int i = 0; i < TablaInfo.length(); i++) {
                            // Literal backslash-r-backslash-n sequences left in the long texts
                            // become single spaces; the author name joins first and last names
                            // with a space.
                            ObjetoCircuitoInfo.add(new Circuitos(TablaInfo.getJSONObject(i).get("id_circuito").toString(), TablaInfo.getJSONObject(i).get("nombre_circuito").toString(),
                                    TablaInfo.getJSONObject(i).get("descripcion_corta_circuito").toString(),

                                    TablaInfo.getJSONObject(i).get("descripcion_circuito").toString().replace("\\r\\n", " "), TablaInfo.getJSONObject(i).get("ciudad").toString(),

                                    TablaInfo.getJSONObject(i).get("nombre_pais").toString(), Array_Imagenes, TablaInfo.getJSONObject(i).get("rango").toString(),
                                    TablaInfo.getJSONObject(i).get("tiempo_estimado").toString(),

                                    TablaInfo.getJSONObject(i).get("equipamento").toString().replace("\\r\\n", " "),
                                    TablaInfo.getJSONObject(i).get("recomendacion").toString().replace("\\r\\n", " "),

                                    TablaInfo.getJSONObject(i).get("codigo_idioma").toString(), Rank_Circuito,
                                    TablaInfo.getJSONObject(i).get("nombres_usuario").toString() + " " + TablaInfo.getJSONObject(i).get("apellidos_usuario").toString(),
                                    TablaInfo.getJSONObject(i).get("foto_cuenta").toString(), Rank_Autor,
                                    Integer.parseInt(TablaInfo.getJSONObject(i).get("compra").toString()), TablaInfo.getJSONObject(i).get("valor").toString()));
                        }

                        // Runs only after the whole response parsed, and only when the info table
                        // has at least one row, since CargarContenido reads index 0.
                        if (!ObjetoCircuitoInfo.isEmpty())
                            CargarContenido();
                        else
                            Toast.makeText(InfoCircuitoActivity.this, getString(R.string.No_Disponible), Toast.LENGTH_SHORT).show();

                    } catch (JSONException e) {

                        Toast.makeText(InfoCircuitoActivity.this, getString(R.string.No_Disponible), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(InfoCircuitoActivity.this, getString(R.string.No_Disponible), Toast.LENGTH_SHORT).show();

            }
        }) {
            // Every request sent here declares a JSON content type even though it is a GET without
            // a body.
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        // Queued through VolleyRP with the shared queue obtained in onCreate.
        VolleyRP.addToQueue(request, mRequest, this, vollet);
    }

    /**
     * Fills every field from the first circuit, then decides which cards and buttons show. Layout
     * rules run in order: purchase state first, then each section with empty text is hidden, which
     * overrides the earlier choice. Finally it loads the image pager and starts the slideshow
     * timer.
     */
    private void CargarContenido() {
        card_ubicacion.setVisibility(View.VISIBLE);
        card_edad.setVisibility(View.VISIBLE);
        card_duracion.setVisibility(View.VISIBLE);
        card_recomendaciones.setVisibility(View.VISIBLE);
        card_equipamento.setVisibility(View.VISIBLE);
        card_descripcion.setVisibility(View.VISIBLE);
        card_autor.setVisibility(View.VISIBLE);

        ubicacion.setVisibility(View.VISIBLE);
        edad.setVisibility(View.VISIBLE);
        duracion.setVisibility(View.VISIBLE);
        recomendaciones.setVisibility(View.VISIBLE);
        equipamento.setVisibility(View.VISIBLE);
        descripcion.setVisibility(View.VISIBLE);
        autor.setVisibility(View.VISIBLE);

        nombre_circuito.setVisibility(View.VISIBLE);
        descripcion_corta.setVisibility(View.VISIBLE);
        titulo_descripcion.setVisibility(View.VISIBLE);


        ranking_autor.setRating(ObjetoCircuitoInfo.get(0).getPromedio_Autor());
        ranking_circuito.setRating(ObjetoCircuitoInfo.get(0).getPromedio_Circuito());

        nombre_circuito.setText(ObjetoCircuitoInfo.get(0).getNombre_Circuito());
        descripcion_corta.setText(ObjetoCircuitoInfo.get(0).getDescripcion_Corta_Circuito());

        descripcion.setText(ObjetoCircuitoInfo.get(0).getDescripcion_Circuito());
        ubicacion.setText(ObjetoCircuitoInfo.get(0).getCiudad().concat("-").concat(ObjetoCircuitoInfo.get(0).getPais()));
        edad.setText(ObjetoCircuitoInfo.get(0).getEdad());
        duracion.setText(ObjetoCircuitoInfo.get(0).getTiempo_estimado());
        recomendaciones.setText(ObjetoCircuitoInfo.get(0).getRecomendacion());
        equipamento.setText(ObjetoCircuitoInfo.get(0).getEquipamento());
        autor.setText(ObjetoCircuitoInfo.get(0).getAutor());


        // The launching intent must carry a "macro" extra; an empty value means the normal
        // purchase layout, anything else hides buy, start and the purchase count entirely.
        if(datos.getStringExtra("macro").equals("")){
            // A circuit counts as owned when "compra" is 1 or its price text is exactly "Free";
            // otherwise the long description, recommendations and equipment stay hidden until
            // purchase.
            if (ObjetoCircuitoInfo.get(0).getCompra() == 0  &&  !ObjetoCircuitoInfo.get(0).getPrecio().equals("Free") ) {
                card_descripcion.setVisibility(View.GONE);
                card_recomendaciones.setVisibility(View.GONE);
                card_equipamento.setVisibility(View.GONE);
            } else {
                card_descripcion.setVisibility(View.VISIBLE);
                card_recomendaciones.setVisibility(View.VISIBLE);
                card_equipamento.setVisibility(View.VISIBLE);
            }

            // Only a non-empty author photo is loaded; the placeholder image is used on error.
            if(!ObjetoCircuitoInfo.get(0).getFoto_Autor().equals("")) {
                Picasso.with(this).load(ObjetoCircuitoInfo.get(0).getFoto_Autor())
                    .error(R.drawable.desierto)
                    .fit().centerInside()
                    .into(imaAutor, new Callback() {
                        @Override
                        public void onSuccess() {
                            // After Picasso has set the image, the bitmap is wrapped in a circular
                            // drawable; the corner radius is half the larger side, e.g. 120 for a
                            // 240 by 200 bitmap.
                            Bitmap imBitmap = ((BitmapDrawable) imaAutor.getDrawable()).getBitmap();
                            RoundedBitmapDrawable imagen = RoundedBitmapDrawableFactory.create(getResources(), imBitmap);
                            imagen.setCircular(true);
                            imagen.setCornerRadius(Math.max(imBitmap.getWidth(), imBitmap.getHeight()) / 2.0f);
                            imaAutor.setImageDrawable(imagen);
                        }

                        @Override
                        public void onError() {
                            imaAutor.setImageResource(R.drawable.desierto);
                        }
                    });
            }

            // Owned circuits offer Start and hide the purchase count; unowned ones offer Buy and
            // hide the description. The purchase count stays hidden if it still shows the loading
            // text.
            if(ObjetoCircuitoInfo.get(0).getCompra()==1  ||  ObjetoCircuitoInfo.get(0).getPrecio().equals("Free") ){
                btncomprar.setVisibility(View.GONE);
                compras.setVisibility(View.GONE);
                titulo_compras.setVisibility(View.GONE);
                iniciar.setVisibility(View.VISIBLE);
            }else{
                iniciar.setVisibility(View.GONE);
                if(compras.getText().toString().equals(getString(R.string.cargando))) {
                    compras.setVisibility(View.GONE);
                    titulo_compras.setVisibility(View.GONE);
                }
                btncomprar.setVisibility(View.VISIBLE);
                descripcion.setVisibility(View.GONE);
                titulo_descripcion.setVisibility(View.GONE);

            }
        }else{
            iniciar.setVisibility(View.GONE);
            compras.setVisibility(View.GONE);
            btncomprar.setVisibility(View.GONE);
            titulo_compras.setVisibility(View.GONE);
        }

        // Each section with empty text is hidden with its card, even if the purchase rules above
        // made it visible.
        if (recomendaciones.getText().toString().equals("")) {
            recomendaciones.setVisibility(View.GONE);
            card_recomendaciones.setVisibility(View.GONE);
        }

        if (ubicacion.getText().toString().equals("")) {
            ubicacion.setVisibility(View.GONE);
            card_ubicacion.setVisibility(View.GONE);
        }

        if (edad.getText().toString().equals("")) {
            edad.setVisibility(View.GONE);
            card_edad.setVisibility(View.GONE);
        }
        if (duracion.getText().toString().equals("")) {
            duracion.setVisibility(View.GONE);
            card_duracion.setVisibility(View.GONE);
        }

        if (equipamento.getText().toString().equals("")) {
            equipamento.setVisibility(View.GONE);
            card_equipamento.setVisibility(View.GONE);
        }
        if (descripcion.getText().toString().equals("")) {
            descripcion.setVisibility(View.GONE);
            card_descripcion.setVisibility(View.GONE);
        }


        // The page transformer is applied before the adapter so the first pages are drawn with the
        // zoom-out effect.
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        ImageAdapter adapterView = new ImageAdapter(this, ObjetoCircuitoInfo.get(0).getImagenes_Circuito());
        viewPager.setAdapter(adapterView);

        // First page change after 2 seconds, then every 4 seconds, on the Timer's background
        // thread; MyTimerTask moves the work to the UI thread. A reload replaces the earlier timer;
        // a load that arrives after onDestroy starts none.
        timer.cancel();
        timer = new Timer();
        if (!isDestroyed())
            timer.scheduleAtFixedRate(new MyTimerTask(), 2000, 4000);
    }

    /**
     * Stops the audio and restores the normal screen. With an active track it resets the player,
     * restores the menu and rating, and chooses Buy or Start as CargarContenido does. Without
     * an active track it only resets the player and hides the controls. reset() returns the player
     * to its idle state, which setupPlayButton needs before it can set a new data source.
     */
    private void FuncionStop() {
        if (!EstadoReproduccion) {
            seekbarPlay.setIcon(R.drawable.ic_play);
            mediaPlayer.reset();
            EstadoReproduccion = true;

            sound.setVisible(true);
            sound.setCheckable(true);
            lenguaje.setVisible(true);


            AudioLayout.setVisibility(View.GONE);
            progress_control.setVisibility(View.VISIBLE);
            seekbarPlay.setVisibility(View.GONE);
            seekbarStop.setVisibility(View.GONE);
            ranking_circuito.setVisibility(View.VISIBLE);
            titulo_compras.setVisibility(View.VISIBLE);
            compras.setVisibility(View.VISIBLE);
            audiobar.setProgress(0);

            if(ObjetoCircuitoInfo.get(0).getCompra()==1  ||  ObjetoCircuitoInfo.get(0).getPrecio().equals("Free") ){
                btncomprar.setVisibility(View.GONE);
                compras.setVisibility(View.GONE);
                titulo_compras.setVisibility(View.GONE);
                iniciar.setVisibility(View.VISIBLE);
            }else{
                iniciar.setVisibility(View.GONE);
                if(compras.getText().toString().equals(getString(R.string.cargando))) {
                    compras.setVisibility(View.GONE);
                    titulo_compras.setVisibility(View.GONE);
                }
                btncomprar.setVisibility(View.VISIBLE);
                descripcion.setVisibility(View.GONE);
                titulo_descripcion.setVisibility(View.GONE);

            }

        } else {

            mediaPlayer.reset();
            sound.setVisible(true);
            lenguaje.setVisible(true);
            sound.setCheckable(true);
            AudioLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles between pause and play for an active track and does nothing when idle; resuming
     * starts a new progress thread because the previous one ended when playback paused.
     */
    private void FuncionPause() {
        if (!EstadoReproduccion) {
            if(mediaPlayer.isPlaying()){
                seekbarPlay.setIcon(R.drawable.ic_play);
                mediaPlayer.pause();

            }else {
                seekbarPlay.setIcon(R.drawable.ic_pause);
                mediaPlayer.start();
                new Thread(this).start();
            }
        }
    }

    /**
     * Starts the audio description when connected and idle: hides the menu items and action
     * buttons, shows the audio controls, and requests the full description for purchased or free
     * circuits or the short one otherwise. Exceptions, for example when no circuit has loaded yet,
     * are swallowed and leave the controls visible.
     */
    private void FuncionSound() {
        if (estaConectado) {
            if (EstadoReproduccion) {

                sound.setVisible(false);
                sound.setCheckable(false);
                lenguaje.setVisible(false);

                AudioLayout.setVisibility(View.VISIBLE);
                iniciar.setVisibility(View.GONE);
                btncomprar.setVisibility(View.GONE);

                ranking_circuito.setVisibility(View.GONE);
                titulo_compras.setVisibility(View.GONE);
                compras.setVisibility(View.GONE);

                try {
                    if (ObjetoCircuitoInfo.get(0).getCompra() == 1 || ObjetoCircuitoInfo.get(0).getPrecio().equals("Free")) {
                        setupPlayButton("descripcion_circuito", Lang);
                    } else {
                        setupPlayButton("descripcion_corta_circuito", Lang);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Creates the player and its listeners; it runs at startup and again when setupPlayButton
     * finds a track already playing.
     */
    private void setupNewMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                seekbarPlay.setIcon(R.drawable.ic_play);
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The seek bar's max becomes the duration in milliseconds, matching the positions
                // run() writes into it.
                try {
                    mp.getAudioSessionId();
                    audiobar.setProgress(0);
                    audiobar.setMax(mp.getDuration());
                    mp.start();

                    progress_control.setVisibility(View.GONE);
                    seekbarPlay.setVisibility(View.VISIBLE);
                    seekbarStop.setVisibility(View.VISIBLE);
                    iniciar.setVisibility(View.GONE);
                    btncomprar.setVisibility(View.GONE);

                    // EstadoReproduccion turns false only here, after playback has started, so the
                    // pause, seek and stop paths treat the track as active from this point.
                    new Thread(InfoCircuitoActivity.this).start();
                    seekbarPlay.setIcon(R.drawable.ic_pause);
                    EstadoReproduccion = false;
                    // If the user left while the track was preparing, the player is released as
                    // soon as it is ready and the reference cleared; run() checks for null so the
                    // progress thread stops.
                    if (mCancel) {
                        mp.release();
                        mediaPlayer=null;
                        mCancel = false;
                    }
                } catch (Exception e) {
                    // Any failure while starting puts the screen back into the idle state and
                    // restores the menu items.
                    EstadoReproduccion = true;
                    AudioLayout.setVisibility(View.GONE);
                    sound.setVisible(true);
                    sound.setCheckable(true);
                    lenguaje.setVisible(true);
                }

            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                EstadoReproduccion = true;
                sound.setVisible(true);
                lenguaje.setVisible(true);
                sound.setCheckable(true);
                AudioLayout.setVisibility(View.GONE);
                // Returning false makes the player also call the completion listener, which resets
                // the play icon.
                return false;
            }
        });
    }


    /**
     * Clears the app cache directory, points the player at the audio URL for this circuit, type
     * and language, and prepares it asynchronously; onPrepared then starts playback. Tipo_Audio is
     * the name of the description field whose audio is wanted.
     */
    private void setupPlayButton(String Tipo_Audio, String Lang) {

        try{
            deleteCache(InfoCircuitoActivity.this);
        }catch (Exception ignored){}
        // setDataSource is valid only in the idle state, so a player that is still playing is
        // swapped for a new one first.
        try {
            if(mediaPlayer.isPlaying())
                setupNewMediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            String url = ws.Movile_Audio("circuito", ObjetoCircuitoInfo.get(0).getId_Circuito(), Tipo_Audio, Lang);

            mediaPlayer.setDataSource(url);


            Handler handler = new Handler();
            // Preparation starts half a second later on the main thread; an IOException from
            // setDataSource hides the controls and shows the error in a toast. A stop or exit in
            // that half second has reset (or released) the player, which then can't be prepared.
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        mediaPlayer.prepareAsync();
                    } catch (IllegalStateException ignored) {
                    }
                }
            }, 500);
            AudioLayout.setVisibility(View.VISIBLE);


        } catch (IOException e) {
            AudioLayout.setVisibility(View.INVISIBLE);
            Toast.makeText(this, getString(R.string.Error) + e, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        try {
            ValidacionSonido();
            cancel();
        } catch (Exception ignored) {
        }
        finish();
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            try {
                ValidacionSonido();
                cancel();
            } catch (Exception ignored) {
            }
            finish();
        }
        return false;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        lenguaje = menu.findItem(R.id.Lenguaje);
        sound = menu.findItem(R.id.sound);
        Lg = (FloatingActionButton) menu.findItem(R.id.Lenguaje).getActionView();
        this.Lg.setSize(FloatingActionButton.SIZE_MINI);
        this.Lg.setColorNormal(getResources().getColor(R.color.colorTextWhite));
        this.Lg.setColorPressed(getResources().getColor(R.color.blanco_semitransparente));
        this.Lg.setTitle(Lang);

        for (int i = 0; i < Listlenguaje.size(); i++) {
            if (this.Lg.getTitle().equals(Listlenguaje.get(i).getId_Lenguaje())) {
                this.Lg.setIcon(Listlenguaje.get(i).getBandera());
            }
        }


        Lg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled while the popup is being built and re-enabled in
                // showPopupWindow after show().
                if(estaConectado) {
                    Lg.setClickable(false);
                    showPopupWindow(v);
                }else
                    Toast.makeText(InfoCircuitoActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sound starts the audio description when connected; pause acts only with an active track;
        // stop works in both states.
        switch (item.getItemId()){
            case R.id.sound:
                if(estaConectado) {
                    FuncionSound();
                }else
                    Toast.makeText(InfoCircuitoActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                break;
            case R.id.pause:
                if (!EstadoReproduccion)
                    FuncionPause();
                break;
            case R.id.stop:
                FuncionStop();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists every language except the one on screen, each with its flag and gray name, and on
     * selection re-translates the circuit and the section titles.
     */
    private void showPopupWindow(final View view) {
        int dimenMenuIcon;

        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(InfoCircuitoActivity.this, view);

        for (int i = 0; i < Listlenguaje.size(); i++) {
            if (!this.Lg.getTitle().equals(Listlenguaje.get(i).getId_Lenguaje())) {

                // The item id equals the list index so findItem(i) right after can fetch it; the
                // title is then replaced by the language name, which the click handler matches.
                popup.getMenu().add(i, i, i, Listlenguaje.get(i).getId_Lenguaje());

                Drawable bandera = getResources().getDrawable(Listlenguaje.get(i).getBandera());
                dimenMenuIcon = getResources().getDimensionPixelSize(R.dimen.menu_item_icon_size);
                bandera.setBounds(0, 0, dimenMenuIcon, dimenMenuIcon);
                popup.getMenu().findItem(i).setIcon(bandera);

                SpannableString s = new SpannableString(Listlenguaje.get(i).getLenguaje());
                s.setSpan(new ForegroundColorSpan(Color.GRAY), 0, s.length(), 0);
                popup.getMenu().findItem(i).setTitle(s);
            }
        }

        // Fuerza que el menu muestre los iconos de las banderas.
        try {
            // The platform PopupMenu hides icons by default; this looks up its private popup
            // helper and calls its setForceShowIcon method. If the field or method is missing, the
            // menu simply shows without flags.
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
        } catch (Exception ignored) {
        }

        // Entries from the menu_idiomas resource are added after the language items, in the same
        // menu.
        popup.getMenuInflater().inflate(R.menu.menu_idiomas, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem opcion) {
                for (int i = 0; i < Listlenguaje.size(); i++) {

                    // The choice is found by comparing its title with each language name; only a
                    // language different from the current one, ignoring case, triggers the
                    // translation requests.
                    if (opcion.getTitle().toString().equals(Listlenguaje.get(i).getLenguaje())) {
                        if (!Lang.toUpperCase().equals(Listlenguaje.get(i).getId_Lenguaje().toUpperCase())) {
                            Lang = Listlenguaje.get(i).getId_Lenguaje();
                            TraducirCircuito();
                            // Section titles and values are translated only for sections that
                            // currently show text, so hidden sections stay untouched; the space
                            // placeholder passed to the translation URL is the literal %20.
                            if (!recomendaciones.getText().toString().equals(""))
                                Traducir(ws.Movile_Traducir(getString(R.string.Recomendaciones), "%20", Lang), titulo_recomendaciones);

                            if (!ubicacion.getText().toString().equals("")) {
                                Traducir(ws.Movile_Traducir(getString(R.string.ubicacion), "%20", Lang), titulo_ubicacion);
                                Traducir(ws.Movile_Traducir(ObjetoCircuitoInfo.get(0).getCiudad() + "-" + ObjetoCircuitoInfo.get(0).getPais(), "%20", Lang), ubicacion);
                            }

                            if (!edad.getText().toString().equals("")) {
                                Traducir(ws.Movile_Traducir(getString(R.string.edades), "%20", Lang), titulo_edad);
                                Traducir(ws.Movile_Traducir(ObjetoCircuitoInfo.get(0).getEdad(), "%20", Lang), edad);
                            }

                            if (!duracion.getText().toString().equals("")) {
                                Traducir(ws.Movile_Traducir(getString(R.string.duracion), "%20", Lang), titulo_duracion);
                                Traducir(ws.Movile_Traducir(ObjetoCircuitoInfo.get(0).getTiempo_estimado(), "%20", Lang), duracion);
                            }

                            if (!equipamento.getText().toString().equals("")) {
                                Traducir(ws.Movile_Traducir(getString(R.string.Equipamento), "%20", Lang), titulo_equipamento);
                            }

                            if (!descripcion.getText().toString().equals("")) {
                                Traducir(ws.Movile_Traducir(getString(R.string.Descripcion), "%20", Lang), titulo_descripcion);
                            }
                            // The purchase, buy, start and author labels are always translated,
                            // even when hidden.
                            Traducir(ws.Movile_Traducir(getString(R.string.compras), "%20", Lang), titulo_compras);
                            Traducir(ws.Movile_Traducir(getString(R.string.ir_a_circuito), "%20", Lang), btncomprar);
                            Traducir(ws.Movile_Traducir(getString(R.string.Iniciar_Circuito), "%20", Lang), iniciar);
                            Traducir(ws.Movile_Traducir(getString(R.string.autor), "%20", Lang), titulo_autor);

                        }
                        // The flag button is updated even when the chosen language was already
                        // current.
                        Lg.setTitle(Listlenguaje.get(i).getId_Lenguaje());
                        Lg.setIcon(Listlenguaje.get(i).getBandera());
                    }
                }


                return false;
            }
        });

        popup.show();//showing popup menu

        Lg.setClickable(true);
    }

    /**
     * Sends one translation request and writes the answer into the given view. An authentication
     * error reply is ignored and the old text kept; each double quote in the answer is replaced
     * with a NUL character rather than removed, so the text length does not change. Network errors
     * are ignored.
     */
    private void Traducir(String url, final TextView Elemento) {

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String datos) {
                if (!datos.equals("Error Autenticacion Cliente")) {
                    Elemento.setText(datos.replace('"', '\0'));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        VolleyRP.addToQueue(request, mRequest, this, vollet);

    }

    /**
     * Fetches the circuit's texts in the current language and overwrites the name, short and long
     * descriptions, equipment and recommendations. The response is cut two characters from each
     * end, one more than the info response, so what remains must be one JSON object; if building
     * the request fails, the maintenance message is shown.
     */
    private void TraducirCircuito() {

        try {
            final String url = ws.Movile_Traduccion_Circuitos(ObjetoCircuitoInfo.get(0).getId_Circuito(), Lang);

            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(final String datos) {
                    if (!datos.equals("")) {
                        try {

                            String dato1 = datos.replace("\\\"", "\"");
                            String dato2 = dato1.substring(2, dato1.length() - 2);

                            JSONObject respuestaJSON = new JSONObject(dato2);

                            nombre_circuito.setText(respuestaJSON.get("nombre_circuito").toString());
                            descripcion_corta.setText(respuestaJSON.get("descripcion_corta_circuito").toString());
                            descripcion.setText(respuestaJSON.get("descripcion_circuito").toString().replace("\\r\\n", " "));
                            equipamento.setText(respuestaJSON.get("equipamento").toString().replace("\\r\\n", " "));
                            recomendaciones.setText(respuestaJSON.get("recomendacion").toString().replace("\\r\\n", " "));


                        } catch (JSONException e) {
                            Toast.makeText(InfoCircuitoActivity.this, getString(R.string.No_Disponible), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(InfoCircuitoActivity.this, getString(R.string.No_Disponible), Toast.LENGTH_SHORT).show();
                }
            }) {
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };

            VolleyRP.addToQueue(request, mRequest, InfoCircuitoActivity.this, vollet);
        } catch (Exception e) {
            Toast.makeText(InfoCircuitoActivity.this, getString(R.string.mantenimiento), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the purchase request for the loaded circuit. When the first row's "resultado" equals
     * "compra realizada" it reloads the circuit info, which reruns CargarContenido with the new
     * purchase state, and opens the start dialog. Any other result is ignored silently.
     */
    private void Comprar_Circuito() {
        final String url = ws.Movile_Comprar_Circuito(ObjetoCircuitoInfo.get(0).getId_Circuito());

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String datos) {
                if (!datos.equals("")) {
                    try {
                        // Escaped quotes become single quotes here instead of double quotes; the
                        // org.json parser accepts single-quoted strings, so the object still
                        // parses.
                        String dato1 = datos.replace("\\\"", "'");
                        String dato2 = dato1.substring(1, dato1.length() - 1);

                        JSONObject respuestaJSON = new JSONObject(dato2);
                        JSONArray TablaInfo = respuestaJSON.getJSONArray("Table");

                        if (TablaInfo.getJSONObject(0).get("resultado").toString().equals("compra realizada")) {
                            Consultar_CircuitoInfo(InfoCircuitoActivity.this.datos.getStringExtra("id"));
                            mg_Iniciar_Circuito();
                        }


                    } catch (JSONException e) {
                        Toast.makeText(InfoCircuitoActivity.this, getString(R.string.No_Disponible), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(InfoCircuitoActivity.this, getString(R.string.No_Disponible), Toast.LENGTH_SHORT).show();
            }
        });

        VolleyRP.addToQueue(request, mRequest, this, vollet);
    }

    /**
     * Shows the non-cancelable start confirmation; accepting is refused with a message while the
     * saved state says a circuit is already in progress.
     */
    private void mg_Iniciar_Circuito() {
        customDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setCancelable(false);

        customDialog.setContentView(R.layout.activity_mensajes);
        TextView Contenido = (TextView) customDialog.findViewById(R.id.contenido);
        Contenido.setText("".concat(getString(R.string.Iniciar_Circuito)).concat(" " + ObjetoCircuitoInfo.get(0).getNombre_Circuito()));

        customDialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                if (EstadoUsuario == 2) {
                    Toast.makeText(InfoCircuitoActivity.this, getResources().getString(R.string.realizando_circuito), Toast.LENGTH_SHORT).show();
                } else {
                    Iniciar_Circuito();

                }
            }
        });

        customDialog.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });

        customDialog.show();
    }

    /**
     * Asks the server to assign this circuit to the user. When the first row's "resultado" equals
     * "Circuito Asignado" it saves state 2 and the circuit id in the preferences, returns
     * RESULT_OK to the caller and closes the screen; any other answer leaves the screen open with
     * no message.
     */
    private void Iniciar_Circuito() {

        final String url = ws.Movile_Asignar_Circuito(ObjetoCircuitoInfo.get(0).getId_Circuito());
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String datos) {

                if (!datos.equals("")) {

                    try {

                        String dato1 = datos.replace("\\\"", "'");

                        String dato2 = dato1.substring(1, dato1.length() - 1);

                        JSONObject respuestaJSON = new JSONObject(dato2);

                        JSONArray TablaInfo = respuestaJSON.getJSONArray("Table");

                        if (TablaInfo.getJSONObject(0).get("resultado").toString().equals("Circuito Asignado")) {

                            SharedPreferences.Editor myEditor = Preferencias.edit();
                            myEditor.putInt("Estado", 2);
                            EstadoUsuario = 2;
                            myEditor.putString("Id_Circuito", ObjetoCircuitoInfo.get(0).getId_Circuito());
                            // apply() writes asynchronously; EstadoUsuario is updated directly so
                            // this screen sees the new state immediately.
                            myEditor.apply();

                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(InfoCircuitoActivity.this, getString(R.string.No_Disponible), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(InfoCircuitoActivity.this, getString(R.string.No_Disponible), Toast.LENGTH_SHORT).show();
            }
        });
        VolleyRP.addToQueue(request, mRequest, this, vollet);
    }

    /**
     * Sets the flag that onPrepared checks, so a track that finishes preparing after the user left
     * is released.
     */
    private void cancel() {
        mCancel = true;
    }

    /**
     * Advances the slideshow on the UI thread, only when no finger is on the pager. With 3 images:
     * first tick shows page 1, then page 2; at the last page i resets to 0 and page 0 is shown.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (toch) {
                        // The image count is read every tick from the loaded circuit, so the timer
                        // relies on ObjetoCircuitoInfo having at least one entry, which
                        // CargarContenido guarantees before scheduling it.
                        int LongitudImagenes = ObjetoCircuitoInfo.get(0).getImagenes_Circuito().size();
                        if (viewPager.getCurrentItem() < LongitudImagenes - 1) {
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

    /**
     * Shrinks and fades pages as they leave the center. Example: position 0.1 gives a scale of 0.9
     * and an alpha of 0.5 + (0.05 / 0.15) * 0.5, about 0.67; from position 0.15 outward the scale
     * stays at 0.85 and the alpha at 0.5.
     */
    class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;
        @Override
        public void transformPage(@NonNull View view, float position) {

            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0f);

            } else if (position <= 1) { // [-1,1]
                // Moves the current page to the center.
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));

                // The margins are half the space freed by the scaling; the horizontal shift pulls
                // the shrunken page back toward the center on either side.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;

                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1).
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0f);

            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        unregisterReceiver(networkStateReceiver);
        // The slideshow stops and the player, only reset on the way out, is freed.
        timer.cancel();
        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    /**
     * Puts the audio state back to idle and resets the player, once now and again 1.5 seconds
     * later. Each attempt ignores exceptions, such as menu items not yet created or a player
     * already released by onPrepared.
     */
    private void ValidacionSonido(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    EstadoReproduccion = true;
                    sound.setVisible(true);
                    sound.setCheckable(true);
                    lenguaje.setVisible(true);
                    mediaPlayer.reset();
                } catch (Exception ignored) {
                }
            }
        }, 1500);
        try {
            EstadoReproduccion = true;
            sound.setVisible(true);
            sound.setCheckable(true);
            lenguaje.setVisible(true);
            mediaPlayer.reset();
        } catch (Exception ignored) {
        }
    }
    /**
     * Only records the state and shows the offline banner; every network action checks
     * estaConectado before sending.
     */
    private void onConnectionLost() {
        estaConectado = false;
        conexion.setVisibility(View.VISIBLE);
    }
    /**
     * Hides the banner and puts the retry link and its spinner back to their starting state for
     * the next disconnection.
     */
    private void onConnectionFound() {
        estaConectado = true;
        conexion.setVisibility(View.GONE);
        reintentar.setVisibility(View.VISIBLE);
        progress_net.setVisibility(View.INVISIBLE);
    }

    /**
     * Empties the app's cache directory before a new audio source is set; failures are printed and
     * otherwise ignored.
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
     * Deletes depth first because a directory can be deleted only once empty; it stops and returns
     * false at the first child that fails, and returns false for null or for a path that is
     * neither a file nor a directory.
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
}
