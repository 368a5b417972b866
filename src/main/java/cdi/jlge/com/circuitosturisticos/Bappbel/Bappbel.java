/*
 * Runs a two-party voice translator screen: each side picks a language, then speaks, types or
 * picks a photo, and the text goes to a translation web service whose reply is added to a
 * RecyclerView conversation and read aloud with Polly speech. Recognition runs through
 * SpeechRecognizer with one of two listeners: CustomRecognitionListener for push-to-talk turns,
 * and CustomRecognitionListener1 for a hands-free loop in which each spoken reply, once
 * mediaPlayer1 has played it, restarts listening for the other speaker. Most methods share the
 * activity fields SP_User (whose turn it is), the two language positions into Listlenguaje,
 * ObjetoMensaje and the headset flag EstadoA. Views must be bound in Inicializacion before the
 * click handlers are set up, and the Polly client and its voice list must be ready before any
 * reply is spoken.
 */
package cdi.jlge.com.circuitosturisticos.Bappbel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cdi.jlge.com.circuitosturisticos.Modelos.EstructuraConversacion;
import cdi.jlge.com.circuitosturisticos.Modelos.Lenguages;
import cdi.jlge.com.circuitosturisticos.R;
import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import cdi.jlge.com.circuitosturisticos.Services.VolleyRP;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.DescribeVoicesRequest;
import com.amazonaws.services.polly.model.DescribeVoicesResult;
import com.amazonaws.services.polly.model.OutputFormat;
import com.amazonaws.services.polly.model.SynthesizeSpeechPresignRequest;
import com.amazonaws.services.polly.model.Voice;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class Bappbel extends AppCompatActivity {
    private RecyclerView rv;
    /**
     * Delay in milliseconds for posted UI resets. Halved to 1000, it is also the pause before the
     * hands-free loop listens again after a hand-over or a no-match error.
     */
    private static final int TIME_DELAY = 2000;
    private AudioManager audioManager;
    private RequestQueue mRequest;
    private ArrayList<Lenguages> Listlenguaje;
    /**
     * Raw list of recognition hypotheses from the last onResults or onPartialResults; only element
     * 0 is ever read.
     */
    private ArrayList data;
    /**
     * Interpretacion holds the recognized or typed source text and Traduccion the last reply from
     * the service with double quotes removed. The response callbacks read both fields instead of
     * receiving them as arguments, so they always see whatever was set last.
     */
    private String Interpretacion, Traduccion;
    /**
     * 1 while a push-to-talk recognizer is ready and listening, 0 otherwise; Microfono and
     * Microfono2 read it to choose between starting and cancelling.
     */
    private int EstadoListen;
    private EditText texto_entrada;
    public FloatingActionButton BtnHablar1, BtnHablar2;
    private FloatingActionButton enviar_texto, opcion1, opcion2, opcion3, stopAutomatico;
    public FloatingActionButton opcionesO;
    public FloatingActionsMenu opciones;
    private SharedPreferences Preferencias;
    private RelativeLayout Panel1, Panel2, efect1, efect2;
    private TextView Parcial, reintentar, time_record;
    private GifImageView ef1, ef2;
    private LinearLayout Progress;
    /**
     * Conversation entries shown by ConversacionAdapter; after every change a new adapter is built
     * over this same list.
     */
    private ArrayList<EstructuraConversacion> ObjetoMensaje;
    private ConversacionAdapter adapter;
    /**
     * mediaPlayer plays replies for push-to-talk and Repetir; mediaPlayer1 plays replies in the
     * hands-free loop, and its completion starts the next listening turn. After each completion
     * the finished player is released and replaced by a fresh one.
     */
    private MediaPlayer mediaPlayer, mediaPlayer1;
    private Button NombreIdioma1, NombreIdioma2;
    private ImageView Bandera1, Bandera2;
    /**
     * Indexes into Listlenguaje for the left and right language, stored as strings in preferences.
     * SP_User is the current speaker, 1 for the left side and 2 for the right, and it decides the
     * source and target of every translation.
     */
    private int Lenguaje1posicion, Lenguaje2posicion, SP_User;
    private SpeechRecognizer SR_Idioma;
    private TextToSpeech TS_Idioma_1;
    private LogicaWS ws;
    private VolleyRP vollet;
    LinearLayout conexion;
    ProgressBar progress_net;
    private AmazonPollyPresigningClient client;
    /**
     * Polly voices loaded once by GetPollyVoices; it stays null if that call fails or has not
     * finished yet.
     */
    private List<Voice> voices;
    /**
     * Set by a long press in microphone mode so that the following ACTION_UP ends the recording
     * instead of starting a new one.
     */
    private boolean longPress;
    /**
     * Open-ended one-second timer (length Long.MAX_VALUE) used as a recording stopwatch for
     * push-to-talk; see Inicializacion.
     */
    private CountDownTimer t;
    private int seconds = 0;
    private int minutes = 0;
    /**
     * Seconds ticked since the stopwatch started or last rolled over; the touch handlers read it
     * to tell a very short recording from a real one.
     */
    private int count;
    /**
     * Headset plug receiver, registered in onCreate and unregistered in onDestroy.
     */
    private HeadsetConnectionReceiver head;
    /**
     * Identity pool id read from a string resource in onCreate; it must be set before
     * initPollyClient builds the credentials provider.
     */
    private static String COGNITO_POOL_ID;
    private static final Regions MY_REGION = Regions.US_EAST_1;
    /**
     * Request codes for the gallery and camera intents. onActivityResult tells them apart only
     * when a photo comes back with RESULT_OK, to read its text.
     */
    private final int SELECT_IMAGE1 = 20;
    private final int TAKE_PICTURE1 = 30;
    /**
     * Request code of the text-to-speech data check started in onCreate.
     */
    private final int MY_DATA_CHECK_CODE = 1;
    /**
     * Back-navigation state: 0 is the main screen, 1 is the open keyboard panel, and any other
     * value makes back restore the talk buttons and clear the sharing marks; several paths
     * subtract 5 from it.
     */
    public int ContadorAtras = 0;
    /**
     * opcionActual is the mode the two talk buttons run (1 microphone, 2 keyboard, 3 photo), and
     * opcionp1 and opcionp2 are the modes offered by opcion1 and opcion2. Because ClickOpciones
     * only swaps these values, the three always hold 1, 2 and 3 in some order.
     */
    private int opcionActual = 1, opcionp1 = 2, opcionp2 = 3;
    /**
     * Request code for the microphone permission request, which onRequestPermissionsResult
     * checks.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    public MenuItem limpiar, compartir;
    /**
     * Font size key passed to every ConversacionAdapter built here; only SizeFuente changes it,
     * and it is not saved.
     */
    private String sizeFuente = "Mediano";
    /**
     * True while a headset is plugged in; only then do the audio-routing branches change the
     * AudioManager mode and the speakerphone.
     */
    private boolean EstadoA = false;
    /**
     * Voice gender compared with Voice.getGender() when a Polly voice is chosen; saved under the
     * preference key Genero.
     */
    private String Genero = "Female"; // Male
    /**
     * Last Polly voice chosen. It is kept between calls, so a lookup that finds no match leaves
     * the previous voice in use.
     */
    private Voice selectedVoice = null;
    /**
     * Gate for Repetir: false from the start of a replay until mediaPlayer completes, so taps
     * during playback are ignored.
     */
    private boolean EstadoReproduccion = true;
    /**
     * The one custom dialog currently shown by Acercade, Confirmacion or ConfirmarLimpiar; each
     * reassigns it, and their button handlers dismiss whatever it holds when clicked.
     */
    private Dialog customDialog = null;
    /**
     * Read by CustomRecognitionListener1.onBeginningOfSpeech; it starts true, and the stop paths
     * set it back to true.
     */
    private boolean EstadoStop = true;

    /**
     * Sets up the screen in a fixed order: permissions on Android 6 and later, the service
     * helpers, views and click handlers, a text-to-speech data check, the headset receiver, the
     * bottom toolbar and its menu, the Polly client and both media players. Voices are fetched
     * later in onPostCreate, once the client exists.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_bpp);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Runtime permission requests exist only from API 23; older devices grant permissions at
        // install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestForPermission();
            checkExternalStoragePermission();
        }

        // Builder for the web service URLs, plus the shared Volley queue that Traducir and
        // Traducir1 add their requests to.
        ws = new LogicaWS(this);
        COGNITO_POOL_ID = getString(R.string.amazon_key);
        vollet = VolleyRP.getInstance(this);
        mRequest = vollet.getRequestQueue();

        // Inicializacion binds the views and loads languages and preferences; the three click
        // set-ups after it use those views, so it must run first.
        Inicializacion();
        ClickOpciones();
        ClicksList();
        Clicks();

        // The result returns to onActivityResult under MY_DATA_CHECK_CODE, which opens the
        // engine's install screen if voice data is missing.
        Intent checkTTSIntent = new Intent();
        checkTTSIntent.setAction(android.speech.tts.TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(checkTTSIntent, MY_DATA_CHECK_CODE);

        head = new HeadsetConnectionReceiver();
        this.registerReceiver(head, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        getSupportActionBar().hide();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_bottom);

        // Menu actions are dispatched by item id, and every item is consumed by returning true.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.limpiar:
                        ConfirmarLimpiar();
                        break;

                    case R.id.compartir:
                        Enviarconversacon();
                        break;

                    case R.id.genero:
                        GeneroVoz();
                        break;

                    case R.id.fuente:
                        SizeFuente();
                        break;

                    case R.id.acercade:
                        Acercade();
                        break;
                }
                return true;
            }
        });

        toolbar.inflateMenu(R.menu.menu_main_bapp);
        // The navigation button mirrors the back key in onKeyDown, except that it does not clear
        // the typed text.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                compartir.setVisible(false);
                // State 0 is the main screen, so the user is asked before leaving; state 1 is the
                // open keyboard panel, so the conversation panel comes back.
                if (ContadorAtras == 0) {
                    Confirmacion();
                } else if (ContadorAtras == 1) {
                    ContadorAtras = 0;
                    Panel1.setVisibility(View.VISIBLE);
                    Panel2.setVisibility(View.INVISIBLE);
                    opcionesO.setVisibility(View.VISIBLE);
                    opciones.setVisibility(View.VISIBLE);
                } else {
                    // Leaving sharing selection: subtract 5, restore the talk and options buttons,
                    // and turn every entry marked 3 back to 1 before the list is rebuilt.
                    ContadorAtras -= 5;
                    BtnHablar2.setVisibility(View.VISIBLE);
                    BtnHablar1.setVisibility(View.VISIBLE);
                    opcionesO.setVisibility(View.VISIBLE);
                    opciones.setVisibility(View.VISIBLE);
                    limpiar.setVisible(true);
                    compartir.setVisible(false);
                    for (int i = 0; i < ObjetoMensaje.size(); i++) {
                        if (ObjetoMensaje.get(i).getEnviar() == 3) {
                            ObjetoMensaje.get(i).setEnviar(1);
                        }
                    }
                    // A new adapter is built instead of notifying the old one, so the font size
                    // and the reset marks are applied from scratch; the list then scrolls to the
                    // newest entry.
                    adapter = new ConversacionAdapter(ObjetoMensaje, Bappbel.this, sizeFuente);
                    rv.setAdapter(adapter);
                    rv.setHasFixedSize(true);
                    rv.setItemAnimator(new DefaultItemAnimator());
                    rv.scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        });

        // The menu items exist only after inflateMenu, so limpiar and compartir stay null until
        // here; the navigation and menu handlers above use them.
        limpiar = toolbar.getMenu().findItem(R.id.limpiar);
        compartir = toolbar.getMenu().findItem(R.id.compartir);

        // Must follow the COGNITO_POOL_ID assignment; GetPollyVoices in onPostCreate uses the
        // client built here.
        initPollyClient();

        // Each player gets its completion, prepared and error listeners before any data source is
        // set.
        setupNewMediaPlayer();
        setupNewMediaPlayer1();

        // permitAll turns off the thread StrictMode checks, so network or disk work on the main
        // thread is not flagged; a failure here is ignored.
        try {
            if (android.os.Build.VERSION.SDK_INT > 8) {
                StrictMode.ThreadPolicy policy1 = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts the background Polly voice fetch after onCreate has built the client; voices stays
     * null until it finishes.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        new GetPollyVoices().execute();
    }

    /**
     * Handles the back key with the same three states as the toolbar navigation, and also clears
     * the text box when leaving the keyboard panel. It always returns false and does not call
     * super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            compartir.setVisible(false);
            if (ContadorAtras == 0) {
                Confirmacion();
            } else if (ContadorAtras == 1) {
                ContadorAtras = 0;
                Panel1.setVisibility(View.VISIBLE);
                Panel2.setVisibility(View.INVISIBLE);
                opcionesO.setVisibility(View.VISIBLE);
                opciones.setVisibility(View.VISIBLE);
                texto_entrada.setText("");
            } else {
                ContadorAtras -= 5;
                BtnHablar2.setVisibility(View.VISIBLE);
                BtnHablar1.setVisibility(View.VISIBLE);
                opcionesO.setVisibility(View.VISIBLE);
                opciones.setVisibility(View.VISIBLE);
                limpiar.setVisible(true);
                compartir.setVisible(false);
                for (int i = 0; i < ObjetoMensaje.size(); i++) {
                    if (ObjetoMensaje.get(i).getEnviar() == 3) {
                        ObjetoMensaje.get(i).setEnviar(1);
                    }
                }
                adapter = new ConversacionAdapter(ObjetoMensaje, this, sizeFuente);
                rv.setAdapter(adapter);
                rv.setHasFixedSize(true);
                rv.setItemAnimator(new DefaultItemAnimator());
                rv.scrollToPosition(adapter.getItemCount() - 1);
            }
        }
        return false;
    }

    /**
     * Collects the permissions still missing (only RECORD_AUDIO is checked) and requests them
     * under code 124; nothing is requested when audio recording is already allowed.
     */
    @TargetApi(23)
    private void requestForPermission() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        List<String> rationalRequestPermissions = new ArrayList<>();
        String rationalText = "";

        //Recording permission
        if (!isPermissionGranted(listPermissionsNeeded))
            rationalRequestPermissions.add(getResources().getString(R.string.permiso_audio));

        // Converts the list to the array that requestPermissions takes; an empty array means there
        // is nothing to ask.
        String[] newPermissions = new String[listPermissionsNeeded.size()];
        listPermissionsNeeded.toArray(newPermissions);

        // Both branches make the same request; the rationale string built in the first branch does
        // not change it.
        if(newPermissions.length > 0){
            if(rationalRequestPermissions.size()>0){
                rationalText = rationalRequestPermissions.get(0);
                for (int i = 1; i < rationalRequestPermissions.size(); i++) {
                    rationalText = rationalText.concat(", " + rationalRequestPermissions.get(i));
                }
                requestPermissions(newPermissions, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }else{
                requestPermissions(newPermissions, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }
        }
    }

    /**
     * Requests external storage writing (code 225) and the camera (code 123) separately when each
     * is missing; onRequestPermissionsResult has no case for these codes, so their results go to
     * the default branch.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkExternalStoragePermission() {
        if (ContextCompat.checkSelfPermission(Bappbel.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(Bappbel.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 225);
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 123);
        }
    }

    /**
     * Returns true when RECORD_AUDIO is granted. Otherwise it adds the permission to the given
     * list and returns whether the system advises showing a rationale, so false covers both a
     * first request and a refusal the user asked not to be asked about again.
     */
    @TargetApi(23)
    private boolean isPermissionGranted(List<String> listPermissionsNeeded) {
        //Recording permission
        int hasRecordPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        if (hasRecordPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
            return shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
        }

        return true;
    }

    /**
     * For code 124, closes the screen when the microphone is refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:

                // The map starts with RECORD_AUDIO marked as granted, so a result that does not
                // list it counts as granted; listed results overwrite the entry by index.
                HashMap<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);

                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // Check for Record Permission
                if (perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(Bappbel.this, getString(R.string.permisos), Toast.LENGTH_SHORT).show();
                    finish();
                }

                break;

            case 256:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(Bappbel.this, getString(R.string.permisos), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shuts down text-to-speech (onResume rebuilds it), resets the audio mode and removes the
     * network receiver. The receiver must have been registered in onResume, or unregisterReceiver
     * throws.
     */
    @Override
    protected void onPause() {
        if (TS_Idioma_1 != null) {
            TS_Idioma_1.stop();
            TS_Idioma_1.shutdown();
        }
        audioManager.setMode(AudioManager.MODE_NORMAL);
        unregisterReceiver(networkStateReceiver);
        super.onPause();
    }

    /**
     * Rebuilds the TextToSpeech instance for the right-hand language, because onPause shut the
     * previous one down, and starts listening for connectivity changes.
     */
    @Override
    public void onResume() {
        Voice1(Listlenguaje.get(Lenguaje2posicion).getCod_Lenguaje());
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        super.onResume();
    }

    /**
     * Binds every view, loads the language list, reads the saved preferences and builds the
     * stopwatch. CargarPreferencias indexes Listlenguaje and fills in the language buttons, so the
     * list and those views must be ready before it runs.
     */
    private void Inicializacion() {
        rv = (RecyclerView) findViewById(R.id.conversacion);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Progress = (LinearLayout) findViewById(R.id.Progress);
        BtnHablar1 = (FloatingActionButton) findViewById(R.id.BtnHablar1);
        BtnHablar2 = (FloatingActionButton) findViewById(R.id.BtnHablar2);
        enviar_texto = (FloatingActionButton) findViewById(R.id.enviar_texto);
        opciones = (FloatingActionsMenu) findViewById(R.id.opciones);
        opcionesO = (FloatingActionButton) findViewById(R.id.opcionesO);
        stopAutomatico = (FloatingActionButton) findViewById(R.id.stopAutomatico);
        opcion1 = (FloatingActionButton) findViewById(R.id.opcion1);
        opcion2 = (FloatingActionButton) findViewById(R.id.opcion2);
        opcion3 = (FloatingActionButton) findViewById(R.id.opcion3);
        NombreIdioma1 = (Button) findViewById(R.id.NombreIdioma1);
        NombreIdioma2 = (Button) findViewById(R.id.NombreIdioma2);
        Bandera1 = (ImageView) findViewById(R.id.Bandera1);
        Bandera2 = (ImageView) findViewById(R.id.Bandera2);

        conexion = (LinearLayout) findViewById(R.id.conexion);
        progress_net = (ProgressBar) findViewById(R.id.progress_net);
        reintentar = (TextView) findViewById(R.id.reintentar);
        // Retry shows a spinner for 3000 ms and then, if the device is still offline, brings back
        // the retry label with a toast. When online it does nothing more; hiding the banner is
        // left to Verificar, through the network receiver.
        reintentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reintentar.setVisibility(View.INVISIBLE);
                progress_net.setVisibility(View.VISIBLE);

                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        if(!estaConectado()){
                            reintentar.setVisibility(View.VISIBLE);
                            progress_net.setVisibility(View.INVISIBLE);
                            Toast.makeText(Bappbel.this,R.string.Conexion,Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 3000);
            }
        });

        Parcial = (TextView) findViewById(R.id.Parcial);
        Panel1 = (RelativeLayout) findViewById(R.id.Panel1);
        Panel2 = (RelativeLayout) findViewById(R.id.Panel2);
        texto_entrada = (EditText) findViewById(R.id.texto_entrada);
        // The conversation starts empty on every creation; it is not saved anywhere.
        ObjetoMensaje = new ArrayList<>();
        Lenguages lenguages = new Lenguages(this);
        lenguages.Obtener();
        Listlenguaje = lenguages.getListaLenguajes();
        Genero = "Female";
        Preferencias = getSharedPreferences("PreferenciasUsuario", Context.MODE_PRIVATE);
        CargarPreferencias();
        time_record = (TextView) findViewById(R.id.time_record);
        // Each tick adds one second: count runs from 0 to 59, at 60 it rolls over into minutes,
        // and minutes wrap at 60. After 75 ticks count is 15 and minutes is 1, so the label reads
        // 01:15.
        t = new CountDownTimer(Long.MAX_VALUE, 1000) {
            @SuppressLint("DefaultLocale")
            public void onTick(long millisUntilFinished) {
                count++;
                seconds = count;
                if (seconds == 60) {
                    minutes++;
                    count = 0;
                    seconds = 0;
                }
                if (minutes == 60) {
                    minutes = 0;
                    count = 0;
                }
                time_record.setText(String.format("%02d:%02d", minutes, seconds));
            }

            // With a length of Long.MAX_VALUE, the timer is ended by cancel() rather than by
            // reaching this method.
            public void onFinish() {
                count = 0;
            }
        };
        efect1 = (RelativeLayout) findViewById(R.id.efect1);
        efect2 = (RelativeLayout) findViewById(R.id.efect2);
        ef1 = (GifImageView) findViewById(R.id.ef1);
        ef2 = (GifImageView) findViewById(R.id.ef2);
    }

    /**
     * Passes each connectivity broadcast to onNetworkChange. Before KitKat the network info stays
     * null, which onNetworkChange treats as no network and rechecks.
     */
    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                activeNetwork = cm.getActiveNetworkInfo();
            }
            onNetworkChange(activeNetwork);
        }
    };

    /**
     * Handles the TTS check, the return from share intents (code 10) and code 40. Any other
     * request that comes back with RESULT_OK is a picked or taken photo whose text is read and
     * translated; a cancelled one only hides the progress bar. Exceptions are swallowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == MY_DATA_CHECK_CODE) {
                // CHECK_VOICE_DATA_PASS means the voice data is present; any other result opens
                // the engine's install screen.
                if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    //if Text to Speech Engine is not installed -- we need to install it
                    Intent installTTSIntent = new Intent();
                    installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installTTSIntent);
                }
            } else if (requestCode == 10) {
                // The share flow has already reset every mark to 1, so this second call finds
                // nothing marked, takes its no-selection branch and restores the buttons.
                Enviarconversacon();
            } else if (requestCode == 40) {
                Toast.makeText(Bappbel.this, "Fin OCR", Toast.LENGTH_SHORT).show();
            } else if (resultCode == RESULT_OK) {
                // The gallery gives the image's uri, the camera a small bitmap in the "data"
                // extra. The text read in it is translated as typed text is, for the side that
                // asked; no text, or an image that can't be read, ends in SinTexto.
                try {
                    FirebaseVision.getInstance().getOnDeviceTextRecognizer().processImage(requestCode == SELECT_IMAGE1
                            ? FirebaseVisionImage.fromFilePath(this, data.getData())
                            : FirebaseVisionImage.fromBitmap((Bitmap) data.getExtras().get("data")))
                            .addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
                                @Override
                                public void onSuccess(FirebaseVisionText texto) {
                                    if (texto.getText().isEmpty()) {
                                        SinTexto();
                                        return;
                                    }
                                    Interpretacion = texto.getText();
                                    if (SP_User == 1) {
                                        Traducir(ws.Movile_Traducir(Interpretacion, Listlenguaje.get(Lenguaje1posicion).getId_Lenguaje(), Listlenguaje.get(Lenguaje2posicion).getId_Lenguaje()));
                                    } else if (SP_User == 2) {
                                        Traducir(ws.Movile_Traducir(Interpretacion, Listlenguaje.get(Lenguaje2posicion).getId_Lenguaje(), Listlenguaje.get(Lenguaje1posicion).getId_Lenguaje()));
                                    }
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    SinTexto();
                                }
                            });
                } catch (IOException e) {
                    SinTexto();
                }
            } else if (resultCode == RESULT_CANCELED) {
                // A cancelled pick only hides the progress bar that OpcionImagen showed.
                Progress.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ends a photo turn in which no text could be read: the progress bar hides and a toast says
     * so.
     */
    private void SinTexto() {
        Progress.setVisibility(View.INVISIBLE);
        Toast.makeText(Bappbel.this, R.string.sintextofoto, Toast.LENGTH_SHORT).show();
    }

    /**
     * Wires the options menu toggle, the two talk buttons and the send button of the keyboard
     * panel.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void Clicks() {

        opcionesO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opciones.toggle();
            }
        });

        // A long press runs the current mode for the left speaker; in microphone mode it also sets
        // longPress so that releasing ends the recording. Returning false leaves the press open to
        // further handling.
        BtnHablar1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (opcionActual == 1) {
                    longPress = true;
                    Microfono();
                } else if (opcionActual == 2) {
                    Teclado();
                } else if (opcionActual == 3) {
                    FotoOCR();
                }

                return false;
            }
        });

        // The touch listener sees every event first. It passes each one to view.onTouchEvent so
        // the long-click detection above still works, then returns true.
        BtnHablar1.setOnTouchListener(new View.OnTouchListener() {  // Callback method
            public boolean onTouch(View view, MotionEvent event) {
                // Release after a long press in microphone mode: stop the stopwatch and decide by
                // the elapsed seconds.
                if (event.getAction() == MotionEvent.ACTION_UP && longPress) {
                    if (opcionActual == 1) {
                        t.cancel();
                        // More than 2 ticks counts as a real recording, and stopListening lets the
                        // recognizer deliver results. With 2 or fewer ticks, a toast and a buzz
                        // follow, and after TIME_DELAY the recognizer is cancelled and the screen
                        // reset.
                        if (count > 2) {
                            SR_Idioma.stopListening();
                            Progress.setVisibility(View.INVISIBLE);
                        } else {
                            Toast.makeText(Bappbel.this, getResources().getString(R.string.detenervoz), Toast.LENGTH_LONG).show();
                            new Handler().postDelayed(new Runnable() {
                                @SuppressLint("NewApi")
                                public void run() {
                                    SR_Idioma.cancel();
                                    SR_Idioma.stopListening();
                                    opcionesO.setVisibility(View.VISIBLE);
                                    opciones.setVisibility(View.VISIBLE);
                                    Progress.setVisibility(View.INVISIBLE);
                                    time_record.setVisibility(View.INVISIBLE);
                                    EstadoListen = 0;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        getSupportActionBar().setTitle("Traductor");
                                    }
                                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
                                    BtnHablar2.setIcon(R.drawable.ic_mic_white);
                                    BtnHablar1.setIcon(R.drawable.ic_mic_white);
                                }
                            }, TIME_DELAY);
                            vibrate();
                        }

                        // Either way, the stopwatch label and counters are reset for the next
                        // press.
                        time_record.setVisibility(View.INVISIBLE);
                        longPress = false;
                        seconds = 0;
                        minutes = 0;
                        count = 0;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP && !longPress) {

                    // A plain tap: reset the stopwatch state, then run the current mode once.
                    longPress = false;
                    seconds = 0;
                    minutes = 0;
                    count = 0;
                    t.cancel();

                    time_record.setVisibility(View.INVISIBLE);
                    if (opcionActual == 1) {
                        Microfono();
                    } else if (opcionActual == 2) {
                        Teclado();
                    } else if (opcionActual == 3) {
                        FotoOCR();
                    }
                }
                view.onTouchEvent(event);
                return true;
            }
        });

        // Same as the left button, for the right speaker (SP_User 2).
        BtnHablar2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (opcionActual == 1) {
                    longPress = true;
                    Microfono2();
                } else if (opcionActual == 2) {
                    Teclado2();
                } else if (opcionActual == 3) {
                    FotoOCR2();
                }
                return false;
            }
        });

        // Mirrors the left button's touch handling, with the right speaker's actions.
        BtnHablar2.setOnTouchListener(new View.OnTouchListener() {  // Callback method
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP && longPress) {
                    if (opcionActual == 1) {
                        t.cancel();
                        if (count > 2) {
                            SR_Idioma.stopListening();
                            Progress.setVisibility(View.INVISIBLE);
                        } else {

                            Toast.makeText(Bappbel.this, getResources().getString(R.string.detenervoz), Toast.LENGTH_LONG).show();

                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    SR_Idioma.cancel();
                                    SR_Idioma.stopListening();
                                    opcionesO.setVisibility(View.VISIBLE);
                                    opciones.setVisibility(View.VISIBLE);
                                    Progress.setVisibility(View.INVISIBLE);
                                    time_record.setVisibility(View.INVISIBLE);
                                    EstadoListen = 0;
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                        getSupportActionBar().setTitle("Traductor");
                                    }
                                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
                                    BtnHablar2.setIcon(R.drawable.ic_mic_white);
                                    BtnHablar1.setIcon(R.drawable.ic_mic_white);
                                }
                            }, TIME_DELAY);
                            vibrate();
                        }

                        time_record.setVisibility(View.INVISIBLE);
                        longPress = false;
                        seconds = 0;
                        minutes = 0;
                        count = 0;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP && !longPress) {

                    longPress = false;
                    seconds = 0;
                    minutes = 0;
                    count = 0;
                    t.cancel();

                    time_record.setVisibility(View.INVISIBLE);
                    if (opcionActual == 1) {
                        Microfono2();
                    } else if (opcionActual == 2) {

                        Teclado2();
                    } else if (opcionActual == 3) {
                        FotoOCR2();
                    }
                }
                view.onTouchEvent(event);
                return true;
            }
        });

        // Sends typed text from the keyboard panel. It acts only while ContadorAtras is 1 and the
        // box is not empty; otherwise it shows a toast.
        enviar_texto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String Mensaje = texto_entrada.getText().toString();
                if (ContadorAtras == 1) {
                    if (!Mensaje.equals("")) {
                        opcionesO.setVisibility(View.INVISIBLE);
                        opciones.setVisibility(View.INVISIBLE);

                        Interpretacion = Mensaje;
                        //Funcion Ocultar Teclado
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the soft keyboard before the panel closes; the call is skipped
                        // below KitKat.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }

                        // The speaker who opened the panel sets the direction: SP_User 1
                        // translates from the left language to the right one, SP_User 2 the other
                        // way. The box is cleared and the conversation panel shown before the
                        // request is queued.
                        if (SP_User == 1) {
                            texto_entrada.setText("");
                            ContadorAtras = 0;
                            Panel1.setVisibility(View.VISIBLE);
                            Panel2.setVisibility(View.INVISIBLE);
                            Traducir(ws.Movile_Traducir(Interpretacion, Listlenguaje.get(Lenguaje1posicion).getId_Lenguaje(), Listlenguaje.get(Lenguaje2posicion).getId_Lenguaje()));
                        } else if (SP_User == 2) {
                            texto_entrada.setText("");
                            ContadorAtras = 0;
                            Panel1.setVisibility(View.VISIBLE);
                            Panel2.setVisibility(View.INVISIBLE);
                            Traducir(ws.Movile_Traducir(Interpretacion, Listlenguaje.get(Lenguaje2posicion).getId_Lenguaje(), Listlenguaje.get(Lenguaje1posicion).getId_Lenguaje()));
                        }

                    } else {
                        Toast.makeText(Bappbel.this, getResources().getString(R.string.No_hay_texto), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Bappbel.this, getResources().getString(R.string.compartir_antes), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The language name and the flag of a side both open the same picker for that side (1 left, 2
     * right).
     */
    private void ClicksList() {
        NombreIdioma1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(v, 1);
            }
        });
        NombreIdioma2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(v, 2);
            }
        });
        Bandera1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(v, 1);
            }
        });
        Bandera2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(v, 2);
            }
        });
    }

    /**
     * opcion1 and opcion2 swap their mode with the current one, opcion3 starts the hands-free loop
     * and stopAutomatico ends it, and ef1 and ef2 let the waiting speaker take the turn.
     */
    private void ClickOpciones() {
        opcion1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                opciones.collapse();
                // Swap: the button's mode becomes current and the old current mode moves onto the
                // button. With current 1 and opcionp1 2, a click makes the current mode 2 and
                // opcionp1 1, so opcion1 now shows the microphone.
                int opcionPR1 = opcionActual;

                MostrarAction(opcionp1);
                opcionp1 = opcionPR1;
                if (opcionp1 == 1) {
                    opcion1.setIcon(R.drawable.ic_mic);
                } else if (opcionp1 == 2) {
                    opcion1.setIcon(R.drawable.ic_keyboard);
                } else if (opcionp1 == 3) {
                    opcion1.setIcon(R.drawable.ic_photo);

                }
            }
        });
        opcion2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                opciones.collapse();
                int opcionPR2 = opcionActual;

                MostrarAction(opcionp2);
                opcionp2 = opcionPR2;

                if (opcionp2 == 1) {
                    opcion2.setIcon(R.drawable.ic_mic);
                } else if (opcionp2 == 2) {
                    opcion2.setIcon(R.drawable.ic_keyboard);
                } else if (opcionp2 == 3) {
                    opcion2.setIcon(R.drawable.ic_photo);
                }
            }
        });
        // Hands-free start: hide the talk and options buttons, show the stop button, give the
        // first turn to the left speaker and listen with CustomRecognitionListener1.
        opcion3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opciones.collapse();
                opcionesO.setVisibility(View.INVISIBLE);
                opciones.setVisibility(View.INVISIBLE);
                MostrarAction(4);
                SP_User = 1;

                MostarUsuarioSpeak(1);
                SpeakAutomatico();
            }
        });

        // Ends the hands-free loop: the recognizer is cancelled and destroyed, the normal buttons
        // return and the speaker indicators are hidden.
        stopAutomatico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SR_Idioma.cancel();
                    SR_Idioma.stopListening();
                    SR_Idioma.destroy();
                } catch (Exception e) {
                }
                Parcial.setVisibility(View.INVISIBLE);
                BtnHablar1.setVisibility(View.VISIBLE);
                BtnHablar2.setVisibility(View.VISIBLE);
                opcionesO.setVisibility(View.VISIBLE);
                opciones.setVisibility(View.VISIBLE);
                MostarUsuarioSpeak(3);
            }
        });

        // Tapping the left indicator while the right speaker has the turn stops the current
        // recognizer and, after 1000 ms, gives the turn to the left speaker and listens again.
        // During the left speaker's own turn it does nothing.
        ef1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SP_User == 2) {
                    try {
                        SR_Idioma.stopListening();
                        SR_Idioma.destroy();
                    } catch (Exception e) {
                    }

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (SP_User == 1) {
                                SP_User = 2;
                                MostarUsuarioSpeak(SP_User);
                            } else if (SP_User == 2) {
                                SP_User = 1;
                                MostarUsuarioSpeak(SP_User);
                            }
                            SpeakAutomatico();
                        }
                    }, TIME_DELAY / 2);

                }
            }
        });

        // Same hand-over, for the right indicator. MostarUsuarioSpeak is not called here;
        // onReadyForSpeech of the new recognizer updates the indicators.
        ef2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SP_User == 1) {
                    try {
                        SR_Idioma.stopListening();
                        SR_Idioma.destroy();
                    } catch (Exception e) {
                    }

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (SP_User == 1) {
                                SP_User = 2;
                            } else if (SP_User == 2) {
                                SP_User = 1;
                            }
                            SpeakAutomatico();
                        }
                    }, TIME_DELAY / 2);
                }
            }
        });
    }

    /**
     * Applies a mode to both talk buttons and the options icon: 1 microphone, 2 keyboard, 3 photo.
     * Position 4 leaves opcionActual unchanged and swaps the talk buttons for the stop button of
     * the hands-free loop.
     */
    private void MostrarAction(int position) {

        BtnHablar1.setVisibility(View.VISIBLE);
        BtnHablar2.setVisibility(View.VISIBLE);
        if (position == 1) {

            opcionActual = 1;
            BtnHablar1.setIcon(R.drawable.ic_mic_white);
            BtnHablar2.setIcon(R.drawable.ic_mic_white);
            opcionesO.setIcon(R.drawable.ic_mic);

        } else if (position == 2) {

            opcionActual = 2;
            BtnHablar1.setIcon(R.drawable.ic_keyboard_white);
            BtnHablar2.setIcon(R.drawable.ic_keyboard_white);
            opcionesO.setIcon(R.drawable.ic_keyboard);
        } else if (position == 3) {

            opcionActual = 3;
            BtnHablar1.setIcon(R.drawable.ic_photo_white);
            BtnHablar2.setIcon(R.drawable.ic_photo_white);
            opcionesO.setIcon(R.drawable.ic_photo);
        } else if (position == 4) {

            BtnHablar1.setVisibility(View.INVISIBLE);
            BtnHablar2.setVisibility(View.INVISIBLE);
            stopAutomatico.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Left speaker's microphone: starts a push-to-talk recognition when none is active
     * (EstadoListen 0); otherwise cancels the active one and resets the title, colors and icons.
     */
    private void Microfono() {

        if (EstadoListen == 0) {
            SP_User = 1;
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
            Progress.setVisibility(View.VISIBLE);
            getSupportActionBar().setTitle(Listlenguaje.get(Lenguaje1posicion).getLenguaje());

            // With a headset, the mode is set to normal with the speakerphone on; ConfigurarEscucha,
            // called from Speak, then switches it to communication mode for SP_User 1.
            if (EstadoA) {

                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);

            }
            Speak();
            BtnHablar1.setIcon(R.drawable.ic_close);

        } else {
            opcionesO.setVisibility(View.VISIBLE);
            opciones.setVisibility(View.VISIBLE);
            Toast.makeText(this, getString(R.string.detenervoz), Toast.LENGTH_SHORT).show();
            SR_Idioma.cancel();
            SR_Idioma.stopListening();
            Progress.setVisibility(View.INVISIBLE);
            EstadoListen = 0;
            getSupportActionBar().setTitle("Traductor");
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
            BtnHablar2.setIcon(R.drawable.ic_mic_white);
            BtnHablar1.setIcon(R.drawable.ic_mic_white);
        }
    }

    /**
     * Opens the keyboard panel for the left speaker; ContadorAtras 1 marks the panel as open for
     * back navigation and for the send button.
     */
    private void Teclado() {
        SP_User = 1;
        ContadorAtras = 1;
        Panel2.setVisibility(View.VISIBLE);
        Panel1.setVisibility(View.INVISIBLE);
        opcionesO.setVisibility(View.INVISIBLE);
        opciones.setVisibility(View.INVISIBLE);
        // The send button's color follows the speaker: colorAccent for the left side,
        // colorAccentpress for the right.
        enviar_texto.setColorNormalResId(R.color.colorAccent);

    }

    /**
     * Photo mode for the left speaker: sets the turn, then offers the gallery or the camera.
     */
    private void FotoOCR() {

        SP_User = 1;
        OpcionImagen();
    }

    /**
     * Right speaker's microphone: the same toggle as Microfono, with SP_User 2 and the pressed
     * color.
     */
    private void Microfono2() {

        if (EstadoListen == 0) {
            SP_User = 2;
            Progress.setVisibility(View.VISIBLE);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccentpress)));
            getSupportActionBar().setTitle(Listlenguaje.get(Lenguaje2posicion).getLenguaje());
            if (EstadoA) {

                audioManager.setMode(4);
                audioManager.setSpeakerphoneOn(true);
            }
            Speak();
            BtnHablar2.setIcon(R.drawable.ic_close);
        } else {

            Toast.makeText(this, R.string.detenervoz, Toast.LENGTH_SHORT).show();
            SR_Idioma.cancel();
            SR_Idioma.stopListening();
            Progress.setVisibility(View.INVISIBLE);
            EstadoListen = 0;
            getSupportActionBar().setTitle("Traductor");
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
            BtnHablar2.setIcon(R.drawable.ic_mic_white);
            BtnHablar1.setIcon(R.drawable.ic_mic_white);
            opcionesO.setVisibility(View.VISIBLE);
            opciones.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keyboard panel for the right speaker, with the pressed color on the send button.
     */
    private void Teclado2() {
        SP_User = 2;
        ContadorAtras = 1;
        Panel2.setVisibility(View.VISIBLE);
        Panel1.setVisibility(View.INVISIBLE);
        opcionesO.setVisibility(View.INVISIBLE);
        opciones.setVisibility(View.INVISIBLE);
        enviar_texto.setColorNormalResId(R.color.colorAccentpress);
    }

    /**
     * Photo mode for the right speaker.
     */
    private void FotoOCR2() {
        SP_User = 2;
        OpcionImagen();
    }

    /**
     * Shows a two-item chooser: 0 opens the gallery for any image (SELECT_IMAGE1), 1 opens the
     * camera (TAKE_PICTURE1). The progress bar shown here stays up while onActivityResult reads
     * and translates the photo's text; a cancelled pick hides it.
     */
    private void OpcionImagen() {
        try {
            CharSequence[] items = {getString(R.string.selectgaleria), getString(R.string.tomarfoto)};
            AlertDialog.Builder ImageOption = new AlertDialog.Builder(Bappbel.this);
            ImageOption.setTitle(R.string.elegiropcion);
            ImageOption.setIcon(R.mipmap.ic_launcher);
            ImageOption.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: {
                            Progress.setVisibility(View.VISIBLE);
                            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            galleryIntent.setType("image/*");
                            startActivityForResult(galleryIntent, SELECT_IMAGE1);
                        }
                        break;
                        case 1: {
                            Progress.setVisibility(View.VISIBLE);
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            try {
                                startActivityForResult(takePictureIntent, TAKE_PICTURE1);
                            } catch (Exception e) {
                                // If no camera activity can be started, the text-to-speech data
                                // check is launched instead.
                                Intent checkTTSIntent = new Intent();
                                checkTTSIntent.setAction(android.speech.tts.TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                                startActivityForResult(checkTTSIntent, MY_DATA_CHECK_CODE);
                            }
                        }
                        break;
                    }
                }
            });
            ImageOption.create().show();
        } catch (Exception e) {
        }
    }

    /**
     * Starts one push-to-talk recognition for the current SP_User, with partial results off and up
     * to five hypotheses, handled by CustomRecognitionListener. Each call creates a new
     * SpeechRecognizer, which the listener destroys on results and on the errors it handles.
     */
    private void Speak() {
        opciones.setVisibility(View.INVISIBLE);
        opcionesO.setVisibility(View.INVISIBLE);
        opciones.collapse();

        // When no recognition service exists, the option buttons come back and a toast is shown;
        // nothing else changes.
        if (SpeechRecognizer.isRecognitionAvailable(Bappbel.this)) {
            final Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

            i.putExtra("android.speech.extra.DICTATION_MODE", true);
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

            // ConfigurarEscucha sets the recognition language from SP_User, so the caller must set
            // SP_User first.
            ConfigurarEscucha(i);

            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            i.putExtra("calling_package", this.getPackageName());
            RecognitionListener listener = new CustomRecognitionListener();
            // The recognizer is bound to the named service component instead of the system
            // default.
            SR_Idioma = SpeechRecognizer.createSpeechRecognizer(this, ComponentName.unflattenFromString("com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService"));
            SR_Idioma.setRecognitionListener(listener);
            SR_Idioma.startListening(i);
        } else {

            opciones.setVisibility(View.VISIBLE);
            opcionesO.setVisibility(View.VISIBLE);
            Toast.makeText(this, R.string.servicenodis, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Starts one hands-free recognition turn for SP_User with partial results on, which
     * CustomRecognitionListener1 uses for spoken commands; each turn builds a new recognizer.
     */
    private void SpeakAutomatico() {

        if (SpeechRecognizer.isRecognitionAvailable(Bappbel.this)) {
            final Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra("android.speech.extra.DICTATION_MODE", true);
            i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            i.putExtra("calling_package", this.getPackageName());
            // Asks the recognizer to treat up to 10000 ms of silence as the end of the input.
            i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 10000L);

            RecognitionListener listener = new CustomRecognitionListener1();

            // ConfigurarEscuchaManosLibres sets the language for SP_User; its audio routing differs
            // from ConfigurarEscucha in which speaker gets communication mode.
            ConfigurarEscuchaManosLibres(i);

            // The last turn's recognizer is let go before the next one is made.
            if (SR_Idioma != null) {
                SR_Idioma.destroy();
            }
            SR_Idioma = SpeechRecognizer.createSpeechRecognizer(this, ComponentName.unflattenFromString("com.google.android.googlequicksearchbox/com.google.android.voicesearch.serviceapi.GoogleRecognitionService"));
            SR_Idioma.setRecognitionListener(listener);
            SR_Idioma.startListening(i);

        } else {

            Toast.makeText(this, R.string.servicenodis, Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Hands-free variant: the recognition language comes from the current speaker's side. With a
     * headset, the right speaker gets communication mode and the left speaker normal mode, with
     * the speakerphone on in both.
     */
    private void ConfigurarEscuchaManosLibres(Intent i) {

        if (SP_User == 2) {

            if (EstadoA) {

                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(true);
            }

            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, Listlenguaje.get(Lenguaje2posicion).getCod_Lenguaje().toLanguageTag());
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Listlenguaje.get(Lenguaje2posicion).getCod_Lenguaje().toLanguageTag());

        } else if (SP_User == 1) {

            if (EstadoA) {

                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
            }
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, Listlenguaje.get(Lenguaje1posicion).getCod_Lenguaje().toLanguageTag());
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Listlenguaje.get(Lenguaje1posicion).getCod_Lenguaje().toLanguageTag());
        }
    }

    /**
     * Push-to-talk variant: the language follows the speaker as in ConfigurarEscuchaManosLibres,
     * but with a headset the left speaker gets communication mode and the right speaker normal mode.
     */
    private void ConfigurarEscucha(Intent i) {

        if (SP_User == 1) {

            if (EstadoA) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(true);
            }
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, Listlenguaje.get(Lenguaje1posicion).getCod_Lenguaje().toLanguageTag());
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Listlenguaje.get(Lenguaje1posicion).getCod_Lenguaje().toLanguageTag());

        } else if (SP_User == 2) {

            if (EstadoA) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
            }
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, Listlenguaje.get(Lenguaje2posicion).getCod_Lenguaje().toLanguageTag());
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Listlenguaje.get(Lenguaje2posicion).getCod_Lenguaje().toLanguageTag());
        }
    }

    /**
     * Replaces TS_Idioma_1 with a new engine for the given locale. The language and rate are
     * applied only when initialization later reports success.
     */
    private void Voice1(final Locale Lenguaje) {
        TS_Idioma_1 = new TextToSpeech(Bappbel.this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    TS_Idioma_1.setLanguage(Lenguaje);
                    TS_Idioma_1.setSpeechRate((float) -1.5);
                }
            }
        });
    }

    /**
     * Hands-free translation request. onResults flips SP_User right after queuing it, so when the
     * reply arrives SP_User names the next speaker, whose language is the translation target. The
     * entry is tagged with that language, and mediaPlayer1 speaks the reply; its completion
     * restarts listening. Errors are ignored, so no reply plays and nothing restarts listening.
     */
    private void Traducir1(final String Direccion) {
        VolleyRP.addToQueue(new StringRequest(Request.Method.GET, Direccion,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The service returns this exact text when client authentication
                                // fails; such a reply is dropped without a message.
                                if (!response.equals("Error Autenticacion Cliente")) {
                                    Traduccion = response.replace("\"", "");
                                    // Example: after the left speaker spoke, SP_User is already 2,
                                    // so the entry uses the right language id and message type 1,
                                    // and a right-language voice reads the reply.
                                    if (SP_User == 1) {
                                        ObjetoMensaje.add(new EstructuraConversacion(Listlenguaje.get(Lenguaje1posicion).getId_Lenguaje(), Interpretacion, Traduccion, 2, 1));
                                        setupPlayButton1(Traduccion, Listlenguaje.get(Lenguaje1posicion).getId_Lenguaje());
                                    } else if (SP_User == 2) {
                                        ObjetoMensaje.add(new EstructuraConversacion(Listlenguaje.get(Lenguaje2posicion).getId_Lenguaje(), Interpretacion, Traduccion, 1, 1));
                                        setupPlayButton1(Traduccion, Listlenguaje.get(Lenguaje2posicion).getId_Lenguaje());
                                    }
                                    // A finished turn hides both speaker indicators until the next
                                    // onReadyForSpeech shows them again.
                                    efect1.setVisibility(View.INVISIBLE);
                                    efect2.setVisibility(View.INVISIBLE);
                                    limpiar.setVisible(true);
                                    adapter = new ConversacionAdapter(ObjetoMensaje, Bappbel.this, sizeFuente);
                                       /* Configurando usando el administrador*/
                                    rv.setAdapter(adapter);
                                    rv.setHasFixedSize(true);
                                    rv.setItemAnimator(new DefaultItemAnimator());
                                    rv.scrollToPosition(adapter.getItemCount() - 1);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ), mRequest, Bappbel.this, vollet);
    }

    /**
     * Listener for the hands-free loop. It shows whose turn it is and watches partial results for
     * spoken stop and clear commands. It translates the final result with Traducir1 and hands the
     * turn over, and after a no-match error it tries again with the other speaker.
     */
    class CustomRecognitionListener1 implements RecognitionListener {
        /**
         * Buzzes and lights the indicator of the speaker whose turn it is; any SP_User other than
         * 1 shows the right speaker.
         */
        @Override
        public void onReadyForSpeech(Bundle params) {
            vibrate();
            if (SP_User == 1) {
                MostarUsuarioSpeak(1);
            } else {
                MostarUsuarioSpeak(2);
            }
        }

        /**
         * In the default state (EstadoStop true) it only shows the listening toast; the other
         * branch stops the loop the same way the stop button does.
         */
        @Override
        public void onBeginningOfSpeech() {

            if (EstadoStop) {
                Toast.makeText(Bappbel.this, R.string.escuchando, Toast.LENGTH_SHORT).show();

            } else {
                EstadoStop = true;
                SR_Idioma.stopListening();
                SR_Idioma.destroy();
                Parcial.setVisibility(View.INVISIBLE);
                BtnHablar1.setVisibility(View.VISIBLE);
                BtnHablar2.setVisibility(View.VISIBLE);
                opcionesO.setVisibility(View.VISIBLE);
                opciones.setVisibility(View.VISIBLE);
                MostarUsuarioSpeak(3);
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        /**
         * With no headset check here, the end of the left speaker's turn switches to communication
         * mode with the music stream at maximum volume, and the end of the right speaker's turn
         * returns to normal mode. Both keep the speakerphone on.
         */
        @Override
        public void onEndOfSpeech() {
            vibrate();

            if (SP_User == 1) {
                MostarUsuarioSpeak(1);
                if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
                    audioManager.setSpeakerphoneOn(true);
                }
            } else if (SP_User == 2) {
                MostarUsuarioSpeak(2);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
            }
            SR_Idioma.stopListening();
        }

        /**
         * Error codes other than no-match stop the loop silently: no new turn starts.
         */
        @Override
        public void onError(int error) {
            // Nothing recognized: hand the turn to the other speaker
            if (error == SpeechRecognizer.ERROR_NO_MATCH) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (SP_User == 1) {
                            SP_User = 2;
                            MostarUsuarioSpeak(SP_User);
                        } else if (SP_User == 2) {
                            SP_User = 1;
                            MostarUsuarioSpeak(SP_User);
                        }
                        SpeakAutomatico();
                    }
                }, TIME_DELAY / 2);
            }
        }

        /**
         * Takes the top hypothesis as the source text, stops listening, queues the translation and
         * flips SP_User at once, so the reply callback and the next turn already belong to the
         * other speaker.
         */
        @Override
        public void onResults(Bundle results) {

            data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            Interpretacion = "" + data.get(0);

            SR_Idioma.stopListening();

            if (SP_User == 1) {
                Traducir1(ws.Movile_Traducir(Interpretacion, Listlenguaje.get(Lenguaje1posicion).getId_Lenguaje(), Listlenguaje.get(Lenguaje2posicion).getId_Lenguaje()));
                SP_User = 2;
            } else if (SP_User == 2) {
                Traducir1(ws.Movile_Traducir(Interpretacion, Listlenguaje.get(Lenguaje2posicion).getId_Lenguaje(), Listlenguaje.get(Lenguaje1posicion).getId_Lenguaje()));
                SP_User = 1;
            }
        }

        /**
         * Shows the live hypothesis and compares it, lowercased, with the stop words
         * (finalizarvoz, detener) and the clear words (limpiar or the English phrase); a command
         * counts only if it is the whole hypothesis.
         */
        @Override
        public void onPartialResults(Bundle partialResults) {

            data = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            String Matching = "" + data.get(0);

            Parcial.setVisibility(View.VISIBLE);
            Parcial.setText(Matching);

            // Stop command: destroy the recognizer and return to the normal screen; no translation
            // is made.
            if (Parcial.getText().toString().toLowerCase().equals(getString(R.string.finalizarvoz)) || Parcial.getText().toString().toLowerCase().equals(getString(R.string.detener))) {
                SR_Idioma.stopListening();
                SR_Idioma.destroy();
                EstadoStop = true;
                Parcial.setVisibility(View.INVISIBLE);
                BtnHablar1.setVisibility(View.VISIBLE);
                BtnHablar2.setVisibility(View.VISIBLE);
                opcionesO.setVisibility(View.VISIBLE);
                opciones.setVisibility(View.VISIBLE);
                MostarUsuarioSpeak(3);
            } else if (Parcial.getText().toString().toLowerCase().equals(getString(R.string.limpiar)) || Parcial.getText().toString().toLowerCase().equals("clean screen")) {
                SR_Idioma.stopListening();
                SR_Idioma.destroy();
                EstadoStop = true;
                Parcial.setVisibility(View.INVISIBLE);
                BtnHablar1.setVisibility(View.VISIBLE);
                BtnHablar2.setVisibility(View.VISIBLE);
                opcionesO.setVisibility(View.VISIBLE);
                opciones.setVisibility(View.VISIBLE);
                MostarUsuarioSpeak(3);
                // The clear command also empties the conversation and hides the clear menu item.
                ObjetoMensaje.clear();
                adapter = new ConversacionAdapter(ObjetoMensaje, Bappbel.this, sizeFuente);
                rv.setAdapter(adapter);
                rv.setHasFixedSize(true);
                adapter.notifyDataSetChanged();
                limpiar.setVisible(false);

            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {

        }
    }

    //Al mostrar
    private void MostarUsuarioSpeak(int usuario) {

        // Highlights the active speaker: 1 uses the accent color, the left language title and the
        // listening animation on ef1; 2 uses the pressed color, the right language and ef2. 3
        // hides both indicators and the stop button and resets the title. Other values change
        // nothing.
        if (usuario == 1) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
            getSupportActionBar().setTitle(Listlenguaje.get(Lenguaje1posicion).getLenguaje());
            efect1.setVisibility(View.VISIBLE);
            efect2.setVisibility(View.VISIBLE);
            ef1.setImageResource(R.drawable.escuchando2);
            ef2.setImageResource(R.drawable.escuchardisable2);

        } else if (usuario == 2) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccentpress)));
            getSupportActionBar().setTitle(Listlenguaje.get(Lenguaje2posicion).getLenguaje());
            efect1.setVisibility(View.VISIBLE);
            efect2.setVisibility(View.VISIBLE);
            ef1.setImageResource(R.drawable.escuchardisable1);
            ef2.setImageResource(R.drawable.escuchando1);
        } else if (usuario == 3) {

            try {
                efect2.setVisibility(View.INVISIBLE);
                efect1.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
            }
            stopAutomatico.setVisibility(View.INVISIBLE);
            getSupportActionBar().setTitle("Bappbel");
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
        }
    }

    /**
     * Listener for push-to-talk: it starts the stopwatch when ready, restores the buttons on end
     * or error, and translates the best hypothesis with Traducir.
     */
    class CustomRecognitionListener implements RecognitionListener {

        /**
         * EstadoListen 1 makes the next tap on the same button cancel instead of restarting.
         */
        @Override
        public void onReadyForSpeech(Bundle params) {

            EstadoListen = 1;
            Progress.setVisibility(View.INVISIBLE);
            time_record.setVisibility(View.VISIBLE);
            vibrate();
            // Starts the stopwatch from zero; cancelling first stops any stopwatch still running
            // so its ticks do not add up.
            count = 0;
            t.cancel();
            t.start();

        }

        @Override
        public void onBeginningOfSpeech() {

            Toast.makeText(Bappbel.this, R.string.escuchando, Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        /**
         * Recording ended: the progress bar shows until the translation arrives, and the listening
         * state and icons are reset. With a headset, the left speaker's turn switches to
         * communication mode at full music volume and the right speaker's to normal mode.
         */
        @Override
        public void onEndOfSpeech() {
            time_record.setVisibility(View.INVISIBLE);
            Progress.setVisibility(View.VISIBLE);
            EstadoListen = 0;
            longPress = false;

            BtnHablar2.setIcon(R.drawable.ic_mic_white);
            BtnHablar1.setIcon(R.drawable.ic_mic_white);
            getSupportActionBar().setTitle("Traductor");
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccent)));

            if (EstadoA) {
                if (SP_User == 1) {

                    if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
                        audioManager.setSpeakerphoneOn(true);
                    }
                } else if (SP_User == 2) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(true);
                }
            }
        }

        /**
         * Server, network and no-match errors show a toast, restore the buttons and destroy the
         * recognizer; other error codes leave the screen as it is.
         */
        @Override
        public void onError(int error) {
            switch (error) {
                case SpeechRecognizer.ERROR_SERVER: {

                    Toast.makeText(Bappbel.this, getString(R.string.noresult), Toast.LENGTH_SHORT).show();
                    Progress.setVisibility(View.INVISIBLE);
                    EstadoListen = 0;
                    time_record.setVisibility(View.INVISIBLE);
                    longPress = false;
                    BtnHablar2.setIcon(R.drawable.ic_mic_white);
                    BtnHablar1.setIcon(R.drawable.ic_mic_white);
                    getSupportActionBar().setTitle("Traductor");
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
                    SR_Idioma.destroy();
                    opcionesO.setVisibility(View.VISIBLE);
                    opciones.setVisibility(View.VISIBLE);

                }
                break;
                case SpeechRecognizer.ERROR_NETWORK: {
                    Toast.makeText(Bappbel.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                    Progress.setVisibility(View.INVISIBLE);
                    time_record.setVisibility(View.INVISIBLE);
                    longPress = false;
                    EstadoListen = 0;

                    BtnHablar2.setIcon(R.drawable.ic_mic_white);
                    BtnHablar1.setIcon(R.drawable.ic_mic_white);
                    getSupportActionBar().setTitle("Traductor");
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
                    SR_Idioma.destroy();
                    opcionesO.setVisibility(View.VISIBLE);
                    opciones.setVisibility(View.VISIBLE);
                }
                break;
                case SpeechRecognizer.ERROR_NO_MATCH: {
                    Toast.makeText(Bappbel.this, R.string.noresult, Toast.LENGTH_SHORT).show();
                    Progress.setVisibility(View.INVISIBLE);
                    time_record.setVisibility(View.INVISIBLE);
                    longPress = false;
                    EstadoListen = 0;
                    BtnHablar2.setIcon(R.drawable.ic_mic_white);
                    BtnHablar1.setIcon(R.drawable.ic_mic_white);
                    getSupportActionBar().setTitle("Traductor");
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorAccent)));
                    SR_Idioma.destroy();
                    opcionesO.setVisibility(View.VISIBLE);
                    opciones.setVisibility(View.VISIBLE);
                }
                break;
            }
        }

        /**
         * Waits TIME_DELAY before translating, then destroys the recognizer. SP_User is not
         * flipped in this mode; each button press sets it.
         */
        @Override
        public void onResults(final Bundle results) {

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                    Interpretacion = "" + data.get(0);

                    if (SP_User == 1) {

                        Traducir(ws.Movile_Traducir(Interpretacion, Listlenguaje.get(Lenguaje1posicion).getId_Lenguaje(), Listlenguaje.get(Lenguaje2posicion).getId_Lenguaje()));
                    } else if (SP_User == 2) {

                        Traducir(ws.Movile_Traducir(Interpretacion, Listlenguaje.get(Lenguaje2posicion).getId_Lenguaje(), Listlenguaje.get(Lenguaje1posicion).getId_Lenguaje()));
                    }
                    SR_Idioma.destroy();
                }
            }, TIME_DELAY);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {

        }

        @Override
        public void onEvent(int eventType, Bundle params) {

        }
    }

    private void Traducir(final String Direccion) {
        // Spaces in the URL are encoded as %20; all other characters are passed on as
        // Movile_Traducir built them.
        VolleyRP.addToQueue(new StringRequest(Request.Method.GET, Direccion.replaceAll(" ", "%20"),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // A reply with the authentication-error text is dropped; any other
                                // reply is cleaned of quotes and shown through CargarMensaje.
                                if (!response.equals("Error Autenticacion Cliente")) {
                                    Traduccion = response.replaceAll("\"", "");
                                    opcionesO.setVisibility(View.VISIBLE);
                                    opciones.setVisibility(View.VISIBLE);
                                    CargarMensaje();
                                }
                            }
                        }, new Response.ErrorListener() {
                    // On failure the source text is added as its own translation so the turn still
                    // shows, and the buttons and progress bar are reset.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (SP_User == 1) {
                            ObjetoMensaje.add(new EstructuraConversacion(Listlenguaje.get(Lenguaje2posicion).getId_Lenguaje(), Interpretacion, Interpretacion, SP_User, 1));
                        } else if (SP_User == 2) {
                            ObjetoMensaje.add(new EstructuraConversacion(Listlenguaje.get(Lenguaje1posicion).getId_Lenguaje(), Interpretacion, Interpretacion, SP_User, 1));
                        }
                        adapter = new ConversacionAdapter(ObjetoMensaje, Bappbel.this, sizeFuente);
                        /*Configurando usando el administrador*/
                        rv.setAdapter(adapter);
                        rv.setHasFixedSize(true);
                        rv.setItemAnimator(new DefaultItemAnimator());
                        rv.scrollToPosition(adapter.getItemCount() - 1);
                        limpiar.setVisible(true);
                        Progress.setVisibility(View.INVISIBLE);
                        opcionesO.setVisibility(View.VISIBLE);
                        opciones.setVisibility(View.VISIBLE);
                    }
                }
        ) {
            // Sends a JSON content-type header with this GET request.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                map.put("Content-Type", "application/json; charset=utf-8");
                return map;
            }
        }, mRequest, Bappbel.this, vollet);
    }

    /**
     * Speaks the reply in the target language, then adds the entry and refreshes the list. For
     * SP_User 1 the target is the right language: if its id is fr, setupPlayButton looks for an
     * fr-FR voice and the entry records fr with sender 1.
     */
    private void CargarMensaje() {
        if (SP_User == 1) {
            setupPlayButton(Traduccion, Listlenguaje.get(Lenguaje2posicion).getId_Lenguaje());
            ObjetoMensaje.add(new EstructuraConversacion(Listlenguaje.get(Lenguaje2posicion).getId_Lenguaje(), Interpretacion, Traduccion, SP_User, 1));
        } else if (SP_User == 2) {
            setupPlayButton(Traduccion, Listlenguaje.get(Lenguaje1posicion).getId_Lenguaje());
            ObjetoMensaje.add(new EstructuraConversacion(Listlenguaje.get(Lenguaje1posicion).getId_Lenguaje(), Interpretacion, Traduccion, SP_User, 1));
        }
        adapter = new ConversacionAdapter(ObjetoMensaje, Bappbel.this, sizeFuente);
                   /* Configurando usando el administrador*/
        rv.setAdapter(adapter);
        rv.setHasFixedSize(true);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.scrollToPosition(adapter.getItemCount() - 1);
        limpiar.setVisible(true);
        Progress.setVisibility(View.INVISIBLE);
    }

    /**
     * Buzzes for 100 ms on KitKat and later; failures such as a missing vibrator service are
     * ignored.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    private void vibrate() {
        try {
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                v.vibrate(100);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the about dialog with the app's version name after a string resource; only the cancel
     * button is visible, and it closes the dialog.
     */
    @SuppressLint("SetTextI18n")
    private void Acercade() {
        PackageInfo info = null;
        PackageManager manager = getPackageManager();
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        customDialog = new Dialog(Bappbel.this,R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setCancelable(false);
        customDialog.setContentView(R.layout.activity_mensajes);

        TextView cuerpo = (TextView) customDialog.findViewById(R.id.contenido);
        cuerpo.setText(getResources().getString(R.string.desarrollado) + info.versionName);
        customDialog.findViewById(R.id.aceptar).setVisibility(View.INVISIBLE);
        customDialog.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
        customDialog.show();
    }

    /**
     * Stops speech output, restores the normal audio mode and finishes with RESULT_OK; any failure
     * stopping the TTS engine is ignored.
     */
    private void Cerrar() {
        try {
            TS_Idioma_1.stop();
            TS_Idioma_1.shutdown();
        } catch (Exception e) {
        }
        audioManager.setMode(AudioManager.MODE_NORMAL);
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Asks before leaving: accept dismisses the dialog and calls Cerrar, cancel only dismisses.
     * The back key and outside taps cannot dismiss it.
     */
    private void Confirmacion() {
        customDialog = new Dialog(Bappbel.this,R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setCancelable(false);
        customDialog.setContentView(R.layout.activity_mensajes);
        TextView cuerpo = (TextView) customDialog.findViewById(R.id.contenido);
        cuerpo.setText(getResources().getString(R.string.salir_traductor));

        customDialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                Cerrar();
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
     * Shares the entries the user marked (getEnviar() 3) and resets each to 1 as it is read. Two
     * or more marked entries are sent as plain text; exactly one opens a choice of audio, text or
     * cancel handled by ValidacionEnvio; none restores the normal buttons.
     */
    private void Enviarconversacon() {
        String Conversacion = "";
        int Contador = 0;
        int Posicion = 0;
        // Each marked entry adds its source and translation on two lines, followed by a blank
        // line. Marked entries A and B give A's source, A's translation, a blank line, B's source,
        // B's translation and a blank line. Posicion ends as the index of the last marked entry.
        for (int i = 0; i < ObjetoMensaje.size(); i++) {
            if (ObjetoMensaje.get(i).getEnviar() == 3) {
                Contador++;
                Conversacion = Conversacion.concat(ObjetoMensaje.get(i).getInterpretacion() + "\n" + ObjetoMensaje.get(i).getTraduccion() + "\n\n");
                ObjetoMensaje.get(i).setEnviar(1);
                Posicion = i;
            }
        }

        if (Contador > 1) {

            if (!Conversacion.equals("")) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, Conversacion);
                sendIntent.setType("text/plain");
                startActivityForResult(sendIntent, 10);
            } else {

                limpiar.setVisible(true);
                compartir.setVisible(false);
                ContadorAtras -= 5;
                BtnHablar1.setVisibility(View.VISIBLE);
                BtnHablar2.setVisibility(View.VISIBLE);
                opcionesO.setVisibility(View.VISIBLE);
                opciones.setVisibility(View.VISIBLE);

                for (int i = 0; i < ObjetoMensaje.size() - 1; i++) {
                    if (ObjetoMensaje.get(i).getEnviar() == 3) {
                        ObjetoMensaje.get(i).setEnviar(1);
                    }
                }
            }
        } else if (Contador == 1) {
            // The single entry's text and index are held in final copies for the dialog callback;
            // the audio option uses the index.
            final String[] items = {getString(R.string.audio), getString(R.string.texto), getString(R.string.cancelar)};
            final String finalMensaje = Conversacion;
            final int finalIndex = Posicion;

            AlertDialog.Builder Enviar = new AlertDialog.Builder(Bappbel.this);
            Enviar.setTitle(R.string.Enviar)
                    .setCancelable(false)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ValidacionEnvio(items[which], finalMensaje, finalIndex);
                            dialog.dismiss();
                        }
                    });
            Enviar.show();
        } else {

            limpiar.setVisible(true);
            compartir.setVisible(false);
            ContadorAtras -= 5;
            BtnHablar1.setVisibility(View.VISIBLE);
            BtnHablar2.setVisibility(View.VISIBLE);
            opcionesO.setVisibility(View.VISIBLE);
            opciones.setVisibility(View.VISIBLE);

            for (int i = 0; i < ObjetoMensaje.size() - 1; i++) {
                if (ObjetoMensaje.get(i).getEnviar() == 3) {
                    ObjetoMensaje.get(i).setEnviar(1);
                }
            }
        }
        // The list is rebuilt in every branch so the reset marks show at once.
        adapter = new ConversacionAdapter(ObjetoMensaje, Bappbel.this, sizeFuente);
        rv.setAdapter(adapter);
        rv.setHasFixedSize(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Restores the saved language positions and voice gender. When no positions are stored, the
     * empty string fails Integer.parseInt and the catch branch takes defaults from the device
     * language instead; those defaults are shown but not saved, and only Genero is written back.
     */
    private void CargarPreferencias() {
        try {
            Lenguaje1posicion = Integer.parseInt(Preferencias.getString("LenguajeUltimo1", ""));
            Lenguaje2posicion = Integer.parseInt(Preferencias.getString("LenguajeUltimo2", ""));
            NombreIdioma1.setText(Listlenguaje.get(Lenguaje1posicion).getLenguaje());
            Bandera1.setImageResource(Listlenguaje.get(Lenguaje1posicion).getBandera());

            Voice1(Listlenguaje.get(Lenguaje2posicion).getCod_Lenguaje());

            NombreIdioma2.setText(Listlenguaje.get(Lenguaje2posicion).getLenguaje());
            Bandera2.setImageResource(Listlenguaje.get(Lenguaje2posicion).getBandera());
            // A missing or empty gender falls back to Female.
            Genero = Preferencias.getString("Genero", "");

            if (Genero == null || Genero.equals(""))
                Genero = "Female";

        } catch (Exception e) {

            // The left side becomes the last list entry whose id equals the device language; if
            // none matches, it keeps its earlier value, 0 on a fresh start.
            for (int i = 0; i < Listlenguaje.size(); i++) {
                if (Locale.getDefault().getLanguage().equals(Listlenguaje.get(i).getId_Lenguaje())) {
                    Lenguaje1posicion = i;
                }
            }

            try {
                // With a non-negative left position, any device language other than es sets the
                // right side to index 2, and es sets it to index 1.
                if (Lenguaje1posicion >= 0 && !Locale.getDefault().getLanguage().equals("es")) {
                    Lenguaje2posicion = 2;
                } else if (Lenguaje1posicion >= 0 && !Locale.getDefault().getLanguage().equals("en")) {
                    Lenguaje2posicion = 1;
                }
            } catch (Exception e1) {
                if (!Locale.getDefault().getLanguage().equals("es")) {
                    Lenguaje1posicion = 2;
                    Lenguaje2posicion = 1;
                } else if (!Locale.getDefault().getLanguage().equals("en")) {
                    Lenguaje1posicion = 1;
                    Lenguaje2posicion = 2;
                }
            }
            NombreIdioma1.setText(Listlenguaje.get(Lenguaje1posicion).getLenguaje());
            Bandera1.setImageResource(Listlenguaje.get(Lenguaje1posicion).getBandera());

            Voice1(Listlenguaje.get(Lenguaje2posicion).getCod_Lenguaje());

            NombreIdioma2.setText(Listlenguaje.get(Lenguaje2posicion).getLenguaje());
            Bandera2.setImageResource(Listlenguaje.get(Lenguaje2posicion).getBandera());
            // Only the gender is stored here; language positions are saved only when the user
            // picks one in showPopupWindow.
            SharedPreferences.Editor editor = Preferencias.edit();

            if (Genero == null || Genero.equals(""))
                Genero = "Female";

            editor.putString("Genero", Genero);
            editor.apply();
        }
    }

    /**
     * Stores both positions as strings, the form CargarPreferencias parses back.
     */
    private void GuardarPreferencias() {
        SharedPreferences.Editor editor = Preferencias.edit();
        editor.putString("LenguajeUltimo1", String.valueOf(Lenguaje1posicion));
        editor.putString("LenguajeUltimo2", String.valueOf(Lenguaje2posicion));
        editor.apply();
    }

    /**
     * Builds a language menu for side 1 or 2 that leaves out both languages in use, so the two
     * sides cannot pick the same language. Each item's id and order are its index in Listlenguaje,
     * which the click handler reads back with getOrder().
     */
    private void showPopupWindow(View anchorView, final int posi) {
        PopupMenu popup = new PopupMenu(this, anchorView);

        if (posi == 1) {
            for (int i = 0; i < Listlenguaje.size(); i++) {
                if (Lenguaje2posicion != i && Lenguaje1posicion != i) {
                    // Group, id and order are all i, so getOrder() returns the list index even
                    // though some indexes are skipped.
                    popup.getMenu().add(i, i, i, Listlenguaje.get(i).getLenguaje());
                    // Each flag is scaled to the menu icon size before it is attached.
                    Drawable icono = getResources().getDrawable(Listlenguaje.get(i).getBandera());
                    int iconSize = getResources().getDimensionPixelSize(R.dimen.menu_item_icon_size);
                    icono.setBounds(0, 0, iconSize, iconSize);
                    popup.getMenu().findItem(i).setIcon(icono);
                }
            }
        } else {
            for (int i = 0; i < Listlenguaje.size(); i++) {
                if (Lenguaje1posicion != i && Lenguaje2posicion != i) {
                    popup.getMenu().add(i, i, i, Listlenguaje.get(i).getLenguaje());
                    Drawable icono = getResources().getDrawable(Listlenguaje.get(i).getBandera());
                    int iconSize = getResources().getDimensionPixelSize(R.dimen.menu_item_icon_size);
                    icono.setBounds(0, 0, iconSize, iconSize);
                    popup.getMenu().findItem(i).setIcon(icono);
                }
            }
        }

        // Reflection reaches the private mPopup helper and calls setForceShowIcon(true) so the
        // flags are drawn; if either is missing, the stack trace is printed and the menu opens
        // anyway.
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Items from menu_idiomas are added to the same menu after the language entries.
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_idiomas, popup.getMenu());

        opciones.collapse();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The chosen side's position, label and flag are updated and both positions are
                // saved; for the right side, the text-to-speech engine is also rebuilt for the new
                // locale.
                if (posi == 1) {
                    Lenguaje1posicion = item.getOrder();
                    NombreIdioma1.setText(Listlenguaje.get(item.getOrder()).getLenguaje());
                    Bandera1.setImageResource(Listlenguaje.get(item.getOrder()).getBandera());
                    GuardarPreferencias();
                } else {
                    Lenguaje2posicion = item.getOrder();
                    Voice1(Listlenguaje.get(item.getOrder()).getCod_Lenguaje());
                    NombreIdioma2.setText(Listlenguaje.get(item.getOrder()).getLenguaje());
                    Bandera2.setImageResource(Listlenguaje.get(item.getOrder()).getBandera());
                    GuardarPreferencias();
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Replays a message through the push-to-talk player. EstadoReproduccion blocks a second replay
     * until mediaPlayer finishes, and with a headset the mode switches to communication first.
     * Exceptions thrown while the voice is chosen show an error toast.
     */
    public void Repetir(String Mensaje, String Lenguaje) {
        try {
            if (EstadoReproduccion) {
                EstadoReproduccion = false;
                if (EstadoA && audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(true);
                }
                setupPlayButton(Mensaje, Lenguaje);
            }
        } catch (Exception e) {
            Toast.makeText(Bappbel.this, R.string.Error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tracks headset plug broadcasts through the state extra: 0 (unplugged) shows a dialog and
     * clears EstadoA, 1 (plugged) shows a toast and sets it, and anything else, including a
     * missing extra read as -1, shows a placeholder toast.
     */
    class HeadsetConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            switch (i.getIntExtra("state", -1)) {
                case 0:
                    AvisoAuricular(context, getString(R.string.noauricular));
                    EstadoA = false;
                    break;

                case 1:
                    Toast.makeText(context, R.string.siauricular, Toast.LENGTH_SHORT).show();
                    EstadoA = true;
                    break;

                default:
                    Toast.makeText(context, "...", Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        /**
         * Shows a one-button dialog with the given message; the button only dismisses it.
         */
        private void AvisoAuricular(Context context, String Mensaje) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.auricular)
                    .setMessage(Mensaje)
                    .setPositiveButton(R.string.Si, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(R.mipmap.ic_launcher)
                    .show();
        }
    }

    /**
     * Downloads an MP3 from a URL into the given directory on a background thread, then opens a
     * share chooser for it with request code 10.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadFile extends AsyncTask<String, Integer, String> {
        final String urlstr;
        final String directory;
        String filename;

        DownloadFile(String url, String directory) {
            this.urlstr = url;
            this.directory = directory;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            try {
                URL url = new URL(urlstr);
                URLConnection connection = url.openConnection();
                connection.connect();
                int fileLength = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream());

                // Output stream
                File fo = new File(directory);
                if (!fo.isDirectory()) {
                    fo.mkdirs();
                }
                // The name is apptotraslate_ plus a timestamp to the second.
                filename = directory + "/apptotraslate_" + getTimeStamp() + ".mp3";
                OutputStream output = new FileOutputStream(filename);

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;

                    // Progress is the percentage of the content length read so far; 512 of 2048
                    // bytes gives 25.
                    publishProgress((int) ((total * 100) / fileLength));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                // EnvioFinish restores the toolbar items and hides the progress bar 3000 ms later.
                EnvioFinish();
                Intent share = new Intent(Intent.ACTION_SEND);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));
                share.setType("audio/*");
                startActivityForResult(Intent.createChooser(share, getString(R.string.compartir)), 10);

            } catch (Exception e) {
                // This runs on the download thread; the progress bar is hidden on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Progress.setVisibility(View.INVISIBLE);
                    }
                });
            }
            return null;

        }
    }

    /**
     * Handles the single-entry share choice: cancel restores the normal screen, text sends the
     * message as plain text, and audio builds a Polly URL for the entry's translation and
     * downloads it into external storage for sharing.
     */
    private void ValidacionEnvio(String Selection, String Mensaje, int posicion) {

        if (Selection.equals(getString(R.string.cancelar))) {
            limpiar.setVisible(true);
            compartir.setVisible(false);

            ContadorAtras -= 5;
            BtnHablar1.setVisibility(View.VISIBLE);
            BtnHablar2.setVisibility(View.VISIBLE);
            opcionesO.setVisibility(View.VISIBLE);
            opciones.setVisibility(View.VISIBLE);

            for (int i = 0; i < ObjetoMensaje.size() - 1; i++) {
                if (ObjetoMensaje.get(i).getEnviar() == 3) {
                    ObjetoMensaje.get(i).setEnviar(1);
                }
            }
            adapter = new ConversacionAdapter(ObjetoMensaje, Bappbel.this, sizeFuente);
            rv.setAdapter(adapter);
            rv.setHasFixedSize(true);
            adapter.notifyDataSetChanged();

        } else if (Selection.equals(getString(R.string.texto))) {
            if (!Mensaje.equals("")) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, Mensaje);
                sendIntent.setType("text/plain");
                startActivityForResult(sendIntent, 10);
            } else {
                limpiar.setVisible(true);
                compartir.setVisible(false);
                ContadorAtras -= 5;
                BtnHablar1.setVisibility(View.VISIBLE);
                BtnHablar2.setVisibility(View.VISIBLE);
                opcionesO.setVisibility(View.VISIBLE);
                opciones.setVisibility(View.VISIBLE);
            }
        } else if (Selection.equals(getString(R.string.audio))) {

            Progress.setVisibility(View.VISIBLE);

            String Directory = Environment.getExternalStorageDirectory() + "/apptotrip";
            new DownloadFile(urlsspeak(ObjetoMensaje.get(posicion).getTraduccion(), ObjetoMensaje.get(posicion).getId()), Directory).execute();
        }
    }

    /**
     * Formats the current local time as day_month_year_hour_minute_second, for the download file
     * name.
     */
    private static String getTimeStamp() {
        Time time = new Time();
        time.setToNow();
        return time.format("%d_%m_%Y_%H_%M_%S");
    }

    /**
     * After 3000 ms, hides the share item, shows the clear item and hides the progress bar; a
     * failure shows a not-sent toast.
     */
    private void EnvioFinish() {
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                try {
                    compartir.setVisible(false);
                    limpiar.setVisible(true);
                    Progress.setVisibility(View.INVISIBLE);

                } catch (Exception e) {
                    Toast.makeText(Bappbel.this, R.string.nosend, Toast.LENGTH_SHORT).show();
                }
            }
        }, 3000);
    }

    /**
     * Loads the Polly voice list once on a background thread; a runtime failure leaves voices
     * null, and a later run, such as the next onPostCreate, tries again.
     */
    @SuppressLint("StaticFieldLeak")
    private class GetPollyVoices extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            if (voices != null) {
                return null;
            }
            DescribeVoicesRequest describeVoicesRequest = new DescribeVoicesRequest();
            DescribeVoicesResult describeVoicesResult;
            try {
                describeVoicesResult = client.describeVoices(describeVoicesRequest);
            } catch (RuntimeException e) {
                return null;
            }
            voices = describeVoicesResult.getVoices();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

    /**
     * Asks before clearing; accept empties the conversation list in place and hides the clear
     * item.
     */
    private void ConfirmarLimpiar() {
        customDialog = new Dialog(Bappbel.this,R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setCancelable(false);
        customDialog.setContentView(R.layout.activity_mensajes);
        TextView cuerpo = (TextView) customDialog.findViewById(R.id.contenido);
        cuerpo.setText(getResources().getString(R.string.limpia_conversacion));
        customDialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjetoMensaje.clear();
                adapter = new ConversacionAdapter(ObjetoMensaje, Bappbel.this, sizeFuente);
                rv.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                limpiar.setVisible(false);
                customDialog.dismiss();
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
     * Online hides the offline banner and resets the retry controls for the next time; offline
     * shows the banner.
     */
    private void Verificar(){
        if(estaConectado()){
            conexion.setVisibility(View.GONE);
            reintentar.setVisibility(View.VISIBLE);
            progress_net.setVisibility(View.INVISIBLE);
        }else{
            conexion.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when either Wi-Fi or mobile data reports connected; other network types count as
     * offline.
     */
    private Boolean estaConectado(){
        if(conectadoWifi()){
            return true;
        }else{
            if(conectadoRedMovil()){
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * A null manager or missing Wi-Fi network info counts as not connected.
     */
    private Boolean conectadoWifi(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Same test for the mobile network type.
     */
    private Boolean conectadoRedMovil(){
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Rechecks on a connected state or when there is no active network; other states, such as
     * connecting, are ignored.
     */
    private void onNetworkChange(NetworkInfo networkInfo) {
        if (networkInfo != null) {
            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                Verificar();
            }
        } else {
            Verificar();
        }
    }

    /**
     * Builds a presigning Polly client from cached Cognito credentials in US_EAST_1;
     * GetPollyVoices, setupPlayButton, setupPlayButton1 and urlsspeak all use it.
     */
    private void initPollyClient() {
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                COGNITO_POOL_ID,
                MY_REGION);

        client = new AmazonPollyPresigningClient(credentialsProvider);
    }

    /**
     * Sets a font size by rebuilding the adapter with Grande, Mediano or Pequeño and scrolling to
     * the last entry; the choice lasts until the activity is recreated.
     */
    private void SizeFuente() {
        final CharSequence[] items = {getString(R.string.grande), getString(R.string.mediano), getString(R.string.pequeño)};
        AlertDialog.Builder FuenteSize = new AlertDialog.Builder(Bappbel.this);
        FuenteSize.setTitle(R.string.fuentesize);
        FuenteSize.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        sizeFuente = "Grande";
                        adapter = new ConversacionAdapter(ObjetoMensaje, Bappbel.this, sizeFuente);
                        rv.setAdapter(adapter);
                        rv.setHasFixedSize(true);
                        rv.setItemAnimator(new DefaultItemAnimator());
                        rv.scrollToPosition(adapter.getItemCount() - 1);
                        adapter.notifyDataSetChanged();
                    }
                    break;

                    case 1: {
                        sizeFuente = "Mediano";
                        adapter = new ConversacionAdapter(ObjetoMensaje, Bappbel.this, sizeFuente);
                        rv.setAdapter(adapter);
                        rv.setHasFixedSize(true);
                        rv.setItemAnimator(new DefaultItemAnimator());
                        rv.scrollToPosition(adapter.getItemCount() - 1);
                        adapter.notifyDataSetChanged();
                    }
                    break;

                    case 2: {
                        sizeFuente = "Pequeño";
                        adapter = new ConversacionAdapter(ObjetoMensaje, Bappbel.this, sizeFuente);
                        rv.setAdapter(adapter);
                        rv.setHasFixedSize(true);
                        rv.setItemAnimator(new DefaultItemAnimator());
                        rv.scrollToPosition(adapter.getItemCount() - 1);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        });
        FuenteSize.create().show();
    }

    /**
     * Saves the chosen voice gender. It takes effect at the next voice lookup, and the voice
     * already selected stays if no voice of that gender matches the language.
     */
    private void GeneroVoz() {
        final CharSequence[] items = {getString(R.string.m), getString(R.string.f)};
        final SharedPreferences.Editor editor = Preferencias.edit();
        AlertDialog.Builder FuenteSize = new AlertDialog.Builder(Bappbel.this);
        FuenteSize.setTitle(R.string.vozselect);
        FuenteSize.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        Genero = "Male";
                        editor.putString("Genero", Genero);
                        editor.apply();
                    }
                    break;
                    case 1: {
                        Genero = "Female";
                        editor.putString("Genero", Genero);
                        editor.commit();
                    }
                    break;
                }
            }
        });
        FuenteSize.create().show();
    }

    /**
     * Builds mediaPlayer with listeners that start playback once it is prepared. On completion the
     * finished instance is released and replaced, because a player that has played a source must
     * return to the idle state before it takes another, and EstadoReproduccion allows the next
     * replay.
     */
    private void setupNewMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer _mediaPlayer) {
                _mediaPlayer.release();
                setupNewMediaPlayer();
                EstadoReproduccion = true;
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer _mediaPlayer) {
                _mediaPlayer.start();
                EstadoReproduccion = false;
            }
        });
        // Returning false makes the framework call the completion listener after an error, which
        // releases and replaces the player.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer _mediaPlayer, int what, int extra) {
                return false;
            }
        });
    }

    /**
     * Same set-up for the hands-free player, but completion also schedules the next listening
     * turn.
     */
    private void setupNewMediaPlayer1() {
        mediaPlayer1 = new MediaPlayer();
        mediaPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer _mediaPlayer) {
                _mediaPlayer.release();
                setupNewMediaPlayer1();

                // The background thread only posts to the UI thread, where the stop button
                // reappears and SpeakAutomatico runs 1000 ms later; onResults has already flipped
                // SP_User, so the other speaker is heard next.
                Thread t = new Thread() {
                    public void run() {
                        Bappbel.this.runOnUiThread(new Runnable() {
                            public void run() {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        stopAutomatico.setVisibility(View.VISIBLE);
                                        SpeakAutomatico();
                                    }
                                }, 1000);
                            }
                        });
                    }
                };
                t.start();
            }
        });
        mediaPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer _mediaPlayer) {
                _mediaPlayer.start();
                // The stop button is hidden while a reply plays and comes back when the next turn
                // is scheduled.
                stopAutomatico.setVisibility(View.INVISIBLE);
            }
        });
        mediaPlayer1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer _mediaPlayer, int what, int extra) {
                return false;
            }
        });
    }

    /**
     * Looks up a sample-text string resource named after the voice: language en-US with id Abc
     * gives sample_en_us_abc. A null voice or a missing resource gives an empty string.
     */
    private String getSampleText(Voice voice) {
        if (voice == null) {
            return "";
        }
        String sampleString = "sample_" + voice.getLanguageCode().replace("-", "_").toLowerCase() + "_" + voice.getId()
                .toLowerCase();
        int resourceId = getResources().getIdentifier(sampleString, "string", getPackageName());
        if (resourceId == 0) {
            return "";
        } else {
            return getString(resourceId);
        }
    }

    /**
     * Speaks text through mediaPlayer with a Polly voice matching Genero and the language. The id
     * becomes a locale code: en maps to en-US, ja to ja-JP, and any other id x to x-X, so fr
     * becomes fr-FR. Synthesis and playback start 800 ms later on the UI thread, from a presigned
     * URL.
     */
    private void setupPlayButton(final String Texto, String Lenguaje) {

        String Auxliar = Lenguaje;

        switch (Auxliar) {
            case "en":
                Auxliar = "en-US";
                break;
            case "ja":
                Auxliar = "ja-JP";
                break;
            default:
                Auxliar = Lenguaje + "-" + Lenguaje.toUpperCase();
                break;
        }

        // The first voice with the wanted gender and code wins; with no match, selectedVoice keeps
        // whatever it held before.
        for (int i = 0; voices != null && i < voices.size(); i++) {
            if (Genero.equals(voices.get(i).getGender())
                    && Auxliar.equals(voices.get(i).getLanguageCode())) {

                selectedVoice = voices.get(i);
                break;
            }
        }
        // No voice yet (the list has not loaded, its fetch failed, or no voice has matched): the
        // reply is not spoken, and a replay stays possible.
        if (selectedVoice == null) {
            EstadoReproduccion = true;
            return;
        }

        final String[] textToRead = {Texto};

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Empty or blank text is replaced by the voice's sample text.
                if (textToRead[0].trim().isEmpty()) {
                    textToRead[0] = getSampleText(selectedVoice);
                }

                SynthesizeSpeechPresignRequest synthesizeSpeechPresignRequest =
                        new SynthesizeSpeechPresignRequest()
                                .withText(textToRead[0])
                                .withVoiceId(selectedVoice.getId())
                                .withOutputFormat(OutputFormat.Mp3);

                URL presignedSynthesizeSpeechUrl =
                        client.getPresignedSynthesizeSpeechUrl(synthesizeSpeechPresignRequest);

                // If a reply is still playing, a new player is created so the new source can be
                // set; otherwise the idle one set up after the last completion is reused.
                if (mediaPlayer.isPlaying()) {
                    setupNewMediaPlayer();
                }

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    mediaPlayer.setDataSource(presignedSynthesizeSpeechUrl.toString());
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                }
            }
        }, 800);
    }

    /**
     * Same as setupPlayButton, but plays through mediaPlayer1, whose completion continues the
     * hands-free loop.
     */
    private void setupPlayButton1(final String Texto, String Lenguaje) {

        String Auxliar = Lenguaje;

        switch (Auxliar) {
            case "en":
                Auxliar = "en-US";
                break;
            case "ja":
                Auxliar = "ja-JP";
                break;
            default:
                Auxliar = Lenguaje + "-" + Lenguaje.toUpperCase();
                break;
        }

        // Before the voice list has loaded, or when its fetch failed, the reply is not spoken.
        if (voices == null) {
            return;
        }
        for (int i = 0; i < voices.size(); i++) {
            if (Genero.equals(voices.get(i).getGender())
                    && Auxliar.equals(voices.get(i).getLanguageCode())) {

                selectedVoice = voices.get(i);
                break;
            }
        }

        // Only when no voice has ever been chosen does it try again with Male, and Genero stays
        // Male for later lookups.
        if (selectedVoice == null) {

            Genero = "Male";
            for (int i = 0; i < voices.size(); i++) {
                if (Genero.equals(voices.get(i).getGender())
                        && Auxliar.equals(voices.get(i).getLanguageCode())) {

                    selectedVoice = voices.get(i);
                    break;
                }
            }
        }
        if (selectedVoice == null) {
            return;
        }

        final String[] textToRead = {Texto};

        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (textToRead[0].trim().isEmpty()) {
                    textToRead[0] = getSampleText(selectedVoice);
                }

                SynthesizeSpeechPresignRequest synthesizeSpeechPresignRequest =
                        new SynthesizeSpeechPresignRequest()
                                .withText(textToRead[0])
                                .withVoiceId(selectedVoice.getId())
                                .withOutputFormat(OutputFormat.Mp3);

                URL presignedSynthesizeSpeechUrl =
                        client.getPresignedSynthesizeSpeechUrl(synthesizeSpeechPresignRequest);

                if (mediaPlayer1.isPlaying()) {
                    setupNewMediaPlayer1();
                }

                mediaPlayer1.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    mediaPlayer1.setDataSource(presignedSynthesizeSpeechUrl.toString());
                    mediaPlayer1.prepareAsync();
                } catch (IOException e) {
                }
            }
        }, 800);
    }

    /**
     * Same voice lookup as setupPlayButton1, but it builds the presigned MP3 URL at once and
     * returns it as a string for DownloadFile instead of playing it.
     */
    private String urlsspeak(String Texto, String Lenguaje) {

        String Auxliar = Lenguaje;

        switch (Auxliar) {
            case "en":

                Auxliar = "en-US";

                break;
            case "ja":

                Auxliar = "ja-JP";

                break;
            default:

                Auxliar = Lenguaje + "-" + Lenguaje.toUpperCase();

                break;
        }

        for (int i = 0; i < voices.size(); i++) {

            if (Genero.equals(voices.get(i).getGender())
                    && Auxliar.equals(voices.get(i).getLanguageCode())) {

                selectedVoice = voices.get(i);
                break;
            }
        }

        if (selectedVoice == null) {

            Genero = "Male";
            for (int i = 0; i < voices.size(); i++) {
                if (Genero.equals(voices.get(i).getGender())
                        && Auxliar.equals(voices.get(i).getLanguageCode())) {

                    selectedVoice = voices.get(i);
                    break;
                }
            }
        }

        final String[] textToRead = {Texto};

        if (textToRead[0].trim().isEmpty()) {
            textToRead[0] = getSampleText(selectedVoice);
        }
        SynthesizeSpeechPresignRequest synthesizeSpeechPresignRequest =
                new SynthesizeSpeechPresignRequest()
                        .withText(textToRead[0])
                        .withVoiceId(selectedVoice.getId())
                        .withOutputFormat(OutputFormat.Mp3);

        URL presignedSynthesizeSpeechUrl =
                client.getPresignedSynthesizeSpeechUrl(synthesizeSpeechPresignRequest);

        // The presigned URL carries its own signature, so DownloadFile can fetch it with a plain
        // URL connection.
        return String.valueOf(presignedSynthesizeSpeechUrl);
    }

    /**
     * Removes the headset receiver registered in onCreate; any error, such as the receiver not
     * being registered, is ignored.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(head);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

}
