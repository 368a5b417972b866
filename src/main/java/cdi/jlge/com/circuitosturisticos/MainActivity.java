/*
 * Runs the main map screen of a tourist-circuit guide: circuits, macro circuits and route sites
 * come from a web service through Volley and appear as Google Maps markers and card lists. Methods
 * share mutable state: ObjetoCircuitos, its category-filtered copy Tempo (empty when no filter
 * applies), ObjetoCircuitosMacro, ObjetoRecorrido, Back_Button (0 circuit cards, 1 circuits of a
 * macro, 2 sites) and EstadoUsuario (1 browsing, 2 running a circuit, kept in SharedPreferences).
 * onCreate and onMapReady wire views and listeners, and the first address lookup calls
 * IniciarEstado. During a circuit, location updates detect arrival at a site within 13 m, and
 * Finalizar_Sitio picks and narrates the next site.
 */
package cdi.jlge.com.circuitosturisticos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cdi.jlge.com.circuitosturisticos.Adapters.AdapterCircuitos;
import cdi.jlge.com.circuitosturisticos.Adapters.AdapterCircuitosMacro;
import cdi.jlge.com.circuitosturisticos.Adapters.AdapterSitios;
import cdi.jlge.com.circuitosturisticos.Bappbel.Bappbel;
import cdi.jlge.com.circuitosturisticos.Modelos.AdminSqlLiteOpenHelper;
import cdi.jlge.com.circuitosturisticos.Modelos.Circuitos;
import cdi.jlge.com.circuitosturisticos.Modelos.Sitios;
import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import cdi.jlge.com.circuitosturisticos.Services.MapWrapperLayout;
import cdi.jlge.com.circuitosturisticos.Services.OnInfoWindowElemTouchListener;
import cdi.jlge.com.circuitosturisticos.Services.VolleyRP;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.DescribeVoicesRequest;
import com.amazonaws.services.polly.model.DescribeVoicesResult;
import com.amazonaws.services.polly.model.Voice;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drawer clicks, the map-ready callback and location changes all arrive here; onLocationChanged is
 * fed by the fused-location callback set in setLocationProvider.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        OnMapReadyCallback, LocationListener {

    /**
     * Request code for the Bappbel screen; its OK result switches the audio mode back to normal in
     * onActivityResult.
     */
    static final int TRANSLATE=100;
    /**
     * Circuits of the latest query. While a circuit runs it holds that circuit alone, and index 0
     * supplies its id, context text and rating state.
     */
    public ArrayList<Circuitos> ObjetoCircuitos;
    /**
     * Sites of the shown or running route. Camara_Sitio_Cerca may reverse it in place, so stored
     * indexes such as id_sitio_select and the marker tags refer to the order at the moment they
     * were set.
     */
    public ArrayList<Sitios> ObjetoRecorrido;
    /**
     * Near-me search button; it is made visible once the located city is found among the entries
     * of the city list.
     */
    public Button cerca_src;
    public NavigationView navigation;
    /**
     * mediaPlayer carries narration and is recreated by setupNewMediaPlayer; trailer plays the
     * background music and is replaced through MediaPlayer.create each time a dialog starts it.
     */
    public MediaPlayer mediaPlayer, trailer;
    public ProgressBar loder;
    ProgressBar progress_net;
    public TextView username;
    public TextView email;
    public RelativeLayout LinearH;
    /**
     * Set by networkStateReceiver; it starts true, and most server actions check it first and show
     * the connection toast when it is false.
     */
    public boolean estaConectado=true;
    /**
     * True until the first address lookup gets past the geocoder call, which then calls
     * IniciarEstado once.
     */
    public boolean camera=true;
    /**
     * Index into ObjetoRecorrido of the site selected on the map or reached on foot; read by the
     * info window, ConfirmacionFinSitio and Finalizar_Sitio, and used by Camara_Sitio_Cerca when
     * it is not 0.
     */
    public int id_sitio_select;
    /**
     * City name sent to the circuit query; set from the geocoder or from a search, while
     * CiudadTemp keeps the previous value.
     */
    public String Ciudad = "";
    public MediaPlayer indicaciones;
    public TextView reintentar;
    /**
     * Card counter, written as "n de total" by the scroll, arrow and marker handlers.
     */
    public TextView cantidad_tarjeta;
    /**
     * True when the next route load may announce a site; cleared once the announcement starts and
     * set again on reload or when a circuit ends.
     */
    public boolean primeraentrada=true;
    public LogicaWS ws;
    /**
     * Lets Camara_Sitio_Cerca reverse a route with no finished site only once per circuit; circuit
     * end sets it back to true.
     */
    public boolean primer = true;
    public FloatingActionButton btn_search;
    public AdminSqlLiteOpenHelper AppToTrip;
    public TextView titulo_circuito,right_scroll,left_scroll;
    /**
     * Table1 of a macro's detail: one row per circuit with fk_ciudad, coordinates and orden_macro.
     */
    JSONArray Circuitos_Macro;
    /**
     * Table2 of a macro's detail: one row per city with fk_ciudad and the number of circuits in
     * it.
     */
    JSONArray Circuitos_Macro_Count;
    /**
     * Proximity checks run only while this is true; reaching a site clears it, and closing the
     * next context, directions or cancel step sets it again.
     */
    public boolean verificarposicion = true;
    /**
     * Search panel; while it is visible the menu button does not open the drawer.
     */
    public RelativeLayout filters;
    ImageView filters_cancel;
    FloatingActionButton Back;
    public FloatingActionButton Menu, MyUbicacion;
    /**
     * Location label. Its text doubles as state: it is compared with the cargando and
     * problema_ubicacion strings and with the literal "No disponible ubicacion".
     */
    TextView ubicado;
    public Button buscar;
    AutoCompleteTextView macro;
    public Spinner categoria;
    /**
     * Dropdown entries; ListaCiudad and ListaCategoria keep a placeholder at index 0.
     */
    public String[] ListaMacro, ListaCiudad, ListaCategoria;
    /**
     * Macro entries of the chosen macro; non-empty means macro mode, which changes how cards,
     * markers and back navigation behave.
     */
    public ArrayList<Circuitos> ObjetoCircuitosMacro;
    /**
     * Circuits of ObjetoCircuitos whose category equals Categoria. Empty means no filter applies,
     * so the code shows Tempo when it has entries and ObjetoCircuitos otherwise.
     */
    ArrayList<Circuitos> Tempo;
    /**
     * True while no narration plays; prepared listeners set it false, and completion, error and
     * stop paths set it back to true.
     */
    public boolean EstadoReproduccion = true;
    public FloatingActionButton play_circuito_sitio;
    /**
     * Index of the circuit card in focus, in whichever list the cards show.
     */
    int posicion_circuito;
    private SharedPreferences Preferencias;
    /**
     * 1 while browsing, 2 while running a circuit; stored as Estado in Preferencias and re-read
     * after the circuit screens return.
     */
    public int EstadoUsuario;
    private AdapterCircuitos adapter;
    public String Lang;
    private RequestQueue mRequest;
    private VolleyRP vollet;
    /**
     * City in use before a search changed Ciudad; empty when no fallback is pending.
     */
    public String CiudadTemp ="";
    AutoCompleteTextView ciudad;
    /**
     * Which kind of marker opened the info window; getInfoWindow sets it just before
     * getInfoContents reads it.
     */
    public String MarkerType ="";
    /**
     * Folder where the stamped photos are written by saveTo.
     */
    public final  String MEDIA_DIRECTORY =  Environment.getExternalStorageDirectory().getAbsolutePath() +
            File.separator + Environment.DIRECTORY_PICTURES + File.separator + "ApptoTrip" + File.separator;
    /**
     * Camera request code. It shares the value 1 with the location permission code, but arrives in
     * onActivityResult rather than in the permission callback, so the two do not meet.
     */
    static final int REQUEST_TAKE_PHOTO = 1; //Accion de tomar foto
    /**
     * Path of the file the camera app writes into; set by createImageFile and read back in
     * onActivityResult.
     */
    public String currentPhotoPath;
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 101;
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * Country sent with Ciudad to the circuit query.
     */
    public String pais;
    TextView mostrar_macro;
    /**
     * While false, the card lists ignore drags; playback completion or error sets both back to
     * true.
     */
    public boolean scrollCircuitos = true,scrollSitios=true;
    LinearLayout conexion;
    public  boolean reverse = false;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 102;
    /**
     * When true, a player that finishes preparing is released instead of kept, and the flag
     * clears.
     */
    boolean mCancel = false;
    /**
     * Balanced-power request built in setLocationProvider for the continuous location feed.
     */
    public LocationRequest mLocationRequest;
    String PaisTemp = "";
    static final int INICIARCIRCUITO= 101;
    /**
     * Shared dialog for starting a circuit, the trailer text and finishing a site; reaching a site
     * dismisses it before the arrival screen opens.
     */
    public Dialog customDialog=null;
    /**
     * Navigation level: 0 circuit cards, 1 circuits of a macro, 2 sites of a circuit; the back key
     * and the Back button step up one level.
     */
    public static int Back_Button = 0;
    /**
     * True while a download is active; DownloadFile fetches only while it is set, and a cancel
     * from the notification clears it.
     */
    public static boolean cancelar_descarga = false;
    /**
     * Fused client created in setLocationProvider; SolicitarCoordenadas registers locationCallback
     * on it.
     */
    private FusedLocationProviderClient mFusedLocationProviderClient;
    /**
     * Zoom used when following the user from farther out than street level.
     */
    private static final int DEFAULT_ZOOM = 15;
    private boolean mLocationPermissionGranted;
    /**
     * Null until onMapReady; updateLocationUI checks for that before touching it.
     */
    private GoogleMap mMap;
    /**
     * Polly client built by InicializarAmazon; it stays null when that failed.
     */
    private AmazonPollyPresigningClient client;

    // Region of Amazon Polly.
    private static final Regions MY_REGION = Regions.US_EAST_1;

    // Cognito Caching Credentials Provider
    public CognitoCachingCredentialsProvider credentialsProvider;

    /**
     * Cached Polly voices; null until GetPollyVoices succeeds.
     */
    private List<Voice> voices;
    /**
     * Top of the volume scale: a level of 50 gives 1 - ln 50 / ln 100 ≈ 1 - 0.85 ≈ 0.15.
     */
    private static final int MAX_VOLUME = 100;
    /**
     * Location updates every 10 s, with 5 s as the fastest accepted rate.
     */
    public final long UPDATE_INTERVAL = 10000;
    public final long FASTEST_INTERVAL = 5000;
    /**
     * Folder name, the circuit name with underscores, of the download in progress.
     */
    public String pathname="";
    /**
     * Last site image URL of the running download: empty when none runs and "0" right after one
     * starts; DownloadFile compares each finished URL with it.
     */
    public String ultima_imagen="";
    /**
     * Comma-terminated circuit ids collected by GenerarMacroCircuitos and sent with the macro id;
     * new searches empty it.
     */
    String ids = "";

    /**
     * Latest position; used for the photo caption and when the connection returns.
     */
    private Location usuariolocation;

    public SupportMapFragment mapFragment;
    /**
     * Category filter; "" or "Ninguna" means none.
     */
    public String Categoria = "";
    private Location mLastKnownLocation;
    public Vibrator vibrator;
    private DrawerLayout drawerLayout;
    private RecyclerView rv_circuitos;
    private RecyclerView rv_sitio;
    /**
     * Lets Sitio_Info_Finalizado open one arrival screen at a time; reset when that screen returns
     * OK.
     */
    boolean entrada = true;
    /**
     * Background music on or off, toggled from the drawer.
     */
    boolean EstadoTrailer = true;
    /**
     * Lets CamaraCercano test sites; set once a context, directions or cancel step ends.
     */
    boolean verificarcerca = false;
    /**
     * Set when the user of a running circuit opens the search, so back returns to the circuit
     * instead of offering to end it.
     */
    boolean consultaEjecutandose = false;
    // The drawer's gallery asked for storage: its grant opens the gallery.
    boolean galeriaPedida = false;
    /**
     * False while a dialog or narration step is pending: the back key, the Back button and
     * proximity checks then do nothing.
     */
    boolean context = true;
    /**
     * Star count of the last circuit rating.
     */
    int cal = 0;
    /**
     * Address lookup retries; MostrarDireccion allows one more try while it is 0.
     */
    int intentos = 0;
    /**
     * Plays the short audio of a newly announced circuit from Notificacion.
     */
    final MediaPlayer noty = new MediaPlayer();
    /**
     * Base folder of downloaded circuits; rutaValida keeps every download and deletion path inside
     * it.
     */
    final String media_circuito = Environment.getExternalStorageDirectory().getAbsolutePath() +
            File.separator + Environment.DIRECTORY_PICTURES + File.separator + "ApptoTrip" + File.separator +"circuitos"+ File.separator;

    // Seguir la ubicacion del usuario; conserva el zoom si ya esta cerca, si no acerca al zoom por defecto
    private final LocationCallback locationCallback = new LocationCallback() {
        // Unlike the callback in setLocationProvider, which only passes positions to
        // onLocationChanged, this one moves the camera on each update, so once
        // SolicitarCoordenadas registers it the map keeps recentring on the user.
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // Keep the user's own zoom while they are already at street level (13 or closer);
            // otherwise zoom in to DEFAULT_ZOOM.
            if (mMap.getCameraPosition().zoom >= 13) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locationResult.getLastLocation().getLatitude(),
                        locationResult.getLastLocation().getLongitude()), mMap.getCameraPosition().zoom));
            } else {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locationResult.getLastLocation().getLatitude(),
                        locationResult.getLastLocation().getLongitude()), DEFAULT_ZOOM));
            }
        }
    };

    // Receptor de cambios de conexion a internet
    final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The connectivity broadcast carries noConnectivity = true when the device has no
            // network at all; any other broadcast counts as connected.
            if (!intent.getBooleanExtra("noConnectivity", false)) {
                onConnectionFound();
            } else {
                onConnectionLost();
            }
        }
    };

    // Al cambiar el estado del GPS, reintentar la ubicacion si habia fallado
    final BroadcastReceiver gps = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A provider change waits 5 s before the location setup runs again, and it runs only
            // if the label still shows the location problem.
            if (intent != null && intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ubicado.getText().equals(getResources().getString(R.string.problema_ubicacion))) {
                            setLocationProvider();
                        }
                    }
                }, 5000);
            }
        }
    };

    /**
     * Builds the screen: restores the last location, starts location and map setup, registers the
     * network and GPS receivers, binds views and listeners, loads the filter lists and registers
     * the device with Firebase.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //On saving, restore the last know location

        if (savedInstanceState != null) {

            // Null when the map was not ready at save time, because onSaveInstanceState then
            // stored nothing under this key.
            mLastKnownLocation = savedInstanceState.getParcelable("location");
        }
        // setear layout donde se alojara el mapa
        setContentView(R.layout.activity_main);
        // Runs after setContentView because it looks up the map fragment in the inflated layout.
        setLocationProvider();


        // Local database of downloaded circuits; the offline-map item counts its circuits and
        // BorrarCircuito deletes from it.
        AppToTrip =  new AdminSqlLiteOpenHelper(this);
        // LogicaWS builds the web-service and audio URLs used throughout.
        ws = new LogicaWS(this);
        //Validar Conexion a internet
        IntentFilter ii=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Both receivers stay registered until onDestroy unregisters them.
        registerReceiver(networkStateReceiver,ii);
        //Validar cambios del GPS
        IntentFilter ii2=new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(gps,ii2);
        try {
            // Hides the action bar; a failure, such as a theme without one, is ignored.
            this.getSupportActionBar().hide();
        }catch (Exception e){

        }



        navigation =  (NavigationView)findViewById(R.id.navigation);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        conexion = (LinearLayout)findViewById(R.id.conexion) ;
        progress_net= (ProgressBar)findViewById(R.id.progress_net);
        reintentar = (TextView)findViewById(R.id.reintentar) ;
        rv_circuitos = (RecyclerView)findViewById(R.id.tarjetas_circuitos);
        rv_sitio = (RecyclerView)findViewById(R.id.tarjetas_sitio);
        btn_search=findViewById(R.id.btn_search);
        // Para centrart los items del reclycleview
        SnapHelper sn = new LinearSnapHelper();
        // Snapping stops a fling with one card centred, so findFirstCompletelyVisibleItemPosition
        // in the scroll listener names the card the user sees.
        sn.attachToRecyclerView(rv_circuitos);
        LinearLayoutManager llm = new LinearLayoutManager(MainActivity.this,LinearLayoutManager.HORIZONTAL,false);
        this.rv_circuitos.setLayoutManager(llm);
        // Starts empty so the isEmpty checks treat the screen as plain circuit mode until a macro
        // is chosen.
        ObjetoCircuitosMacro=new ArrayList<>();
        // The retry link only waits: it shows the spinner for three seconds and, if no connection
        // was reported by then, restores the link and repeats the no-connection toast;
        // onConnectionFound resets both views when the network returns.
        reintentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.reintentar.setVisibility(View.INVISIBLE);
                MainActivity.this.progress_net.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!estaConectado){
                            MainActivity.this.reintentar.setVisibility(View.VISIBLE);
                            MainActivity.this.progress_net.setVisibility(View.INVISIBLE);
                            Toast.makeText(MainActivity.this,R.string.Conexion,Toast.LENGTH_SHORT).show();
                        }

                    }
                },3000);

            }
        });


        SnapHelper sn2 = new LinearSnapHelper();
        sn2.attachToRecyclerView(rv_sitio);
        LinearLayoutManager llm2 = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        this.rv_sitio.setLayoutManager(llm2);

        // Holds the user's name, e-mail, Estado (circuit state) and the Id_Circuito of a running
        // circuit; Iniciar_Circuito, Finalizar_Circuito and Finalizar_Sitio write it.
        Preferencias = getSharedPreferences("PreferenciasUsuario", Context.MODE_PRIVATE);
        View headerView = navigation.getHeaderView(0);
        // Drawer clicks reach onNavigationItemSelected; a null tint list keeps the menu icons' own
        // colours.
        navigation.setNavigationItemSelectedListener(this);
        navigation.setItemIconTintList(null);
        LinearH =  (RelativeLayout)findViewById(R.id.LinearH);



        username = (TextView) headerView.findViewById(R.id.username);
        email = (TextView) headerView.findViewById(R.id.email);

        username.setText(Preferencias.getString("Nombre", ""));
        email.setText(Preferencias.getString("Correo", ""));
        // Defaults to 0 when nothing is stored; IniciarEstado acts only on 1 and 2.
        EstadoUsuario = Preferencias.getInt("Estado", 0);

        // The language code is sent to every query and forms part of the audio file names.
        this.Lang = Locale.getDefault().getLanguage();
        // VolleyRP is a shared instance, and every request here goes through its queue with
        // VolleyRP.addToQueue.
        this.vollet = VolleyRP.getInstance(this);
        this.mRequest = this.vollet.getRequestQueue();
        loder = (ProgressBar)findViewById(R.id.loder);
        cantidad_tarjeta = (TextView)findViewById(R.id.cantidad_tarjeta);
        titulo_circuito = (TextView)findViewById(R.id.titulo_circuito);
        right_scroll = (TextView)findViewById(R.id.right_scroll);
        left_scroll = (TextView)findViewById(R.id.left_scroll);
        // Builds the Polly client before onPostCreate starts GetPollyVoices, which uses it.
        InicializarAmazon();

        //Ubicado
        ubicado=(TextView)findViewById(R.id.ubicado);
        // Runs after loder is found, because it hides the loader, and it starts the city, category
        // and macro requests.
        filtrosinicializacion(); // Inicializar los filtros
        // Creates mediaPlayer with its listeners; later code resets and reuses it, and only
        // reproduccion replaces it when it is busy.
        setupNewMediaPlayer();
        // An idle trailer until the first one plays, so resetting the players never stops at it.
        trailer = new MediaPlayer();

    /*Botones*/
        play_circuito_sitio = (FloatingActionButton)findViewById(R.id.play_circuito_sitio);
        MyUbicacion = (FloatingActionButton)findViewById(R.id.MyUbicacion);
        Menu = (FloatingActionButton)findViewById(R.id.Menu);

        play_circuito_sitio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disable the button at once so a second tap cannot start the circuit twice. Each
                // branch that does not hand it to ComenzarCircuito turns it back on.
                MainActivity.this.play_circuito_sitio.setClickable(false);
                MainActivity.this.play_circuito_sitio.setEnabled(false);

                // State 2 means a circuit is already running, so none can be started;
                // EstadoReproduccion false means narration is playing, and the tap is simply
                // undone.
                if (EstadoUsuario == 2){
                    MainActivity.this.play_circuito_sitio.setClickable(true);
                    MainActivity.this.play_circuito_sitio.setEnabled(true);
                    Toast.makeText(MainActivity.this,getResources().getString(R.string.bloqueo_ejecucion),Toast.LENGTH_SHORT).show();
                }else if(estaConectado){
                    if(EstadoReproduccion==true){
                        ComenzarCircuito(posicion_circuito,play_circuito_sitio);
                    }else{
                        MainActivity.this.play_circuito_sitio.setClickable(true);
                        MainActivity.this.play_circuito_sitio.setEnabled(true);
                    }
                }else{  //Sin conexion
                    MainActivity.this.play_circuito_sitio.setClickable(true);
                    MainActivity.this.play_circuito_sitio.setEnabled(true);
                    Toast.makeText(MainActivity.this,getResources().getString(R.string.Conexion),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // When a drag or fling settles, the card fully on screen drives the counter, the
        // highlighted marker and the arrows. Example with five cards: resting on index 4 shows "5
        // de 5", hides the right arrow and shows the left one.
        rv_circuitos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                 if(newState==0){
                     try {
                         LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                         // Tempo has entries only when a category filter matched, so it is the
                         // list the cards show.
                         ArrayList<Circuitos> lista =  Tempo.isEmpty()==true? ObjetoCircuitos:Tempo;
                         if (lista.size()>1 ){
                             if (layoutManager!= null) {
                                 int firstVisiblePosition = (layoutManager).findFirstCompletelyVisibleItemPosition();
                                 // findFirstCompletelyVisibleItemPosition returns -1 when no card
                                 // is fully visible; adding 1 gives 0, and the counter is then
                                 // left as it was.
                                 if (firstVisiblePosition + 1 != 0) {
                                     cantidad_tarjeta.setText(String.valueOf(firstVisiblePosition + 1).concat(" "+getResources().getString(R.string.de)+" "+ObjetoCircuitos.size()));
                                 }
                                 // Macro mode redraws the macro's numbered markers; plain mode
                                 // redraws circuit pins only when no macro list is loaded.
                                 if (Back_Button == 1 ) {
                                     GenerarMarcadoresIndicadorMacro(firstVisiblePosition);
                                 }else if(Back_Button == 0 ){
                                     if(ObjetoCircuitosMacro.isEmpty()){
                                         GenerarMarcadoresIndicador(lista,firstVisiblePosition);
                                     }
                                 }
                                 // The first card shows only the right arrow, the last only the
                                 // left one, any other both.
                                 if (firstVisiblePosition == lista.size()-1){
                                     right_scroll.setVisibility(View.GONE);
                                     left_scroll.setVisibility(View.VISIBLE);
                                 }else if(firstVisiblePosition==0){
                                     right_scroll.setVisibility(View.VISIBLE);
                                     left_scroll.setVisibility(View.GONE);
                                 }else{
                                     left_scroll.setVisibility(View.VISIBLE);
                                     right_scroll.setVisibility(View.VISIBLE);
                                 }
                             }

                         }
                     }catch (Exception e){

                     }
                 }
            }



        });
        // Site cards drive the route markers: with two or more sites, the settled card becomes the
        // highlighted marker through GenerarMarcadoresRecorrido.
        rv_sitio.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState==0){
                    try {

                        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                        if (layoutManager!=null){
                            // Si hay mas de un item generar lo marcadores del recorrido
                            if (ObjetoRecorrido.size()>=2){
                                GenerarMarcadoresRecorrido(ObjetoRecorrido,layoutManager.findFirstCompletelyVisibleItemPosition());

                            }

                        }


                }catch (Exception e){

                }
                }
            }
        });
        // While narration disables scrolling, a drag in progress is claimed by this listener,
        // whose inherited onTouchEvent does nothing with it, so the card list does not follow the
        // finger.
        rv_circuitos.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                if (!scrollCircuitos){

                    return rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING;
                }else{
                    return false;
                }
            }
        });
        // Same rule for the site cards, controlled by scrollSitios.
        rv_sitio.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                if (!scrollSitios){
                    return rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING;
                }else{
                    return false;
                }
            }
        });
        //Lstener boton de buscador
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (estaConectado){
                    // For a user in state 2, mark a query as running and hide the circuit-only
                    // menu items before the filters open.
                    if (EstadoUsuario==2){
                        // consultaEjecutandose makes the back key and the Back button return to
                        // the running circuit through IniciarEstado instead of offering to end it.
                        consultaEjecutandose=true;
                       navigation.getMenu().findItem(R.id.contexto_leer).setVisible(false);
                       navigation.getMenu().findItem(R.id.finalizar_circuito).setVisible(false);

                    }
                      filters.setVisibility(View.VISIBLE);

                }else{
                    Toast.makeText(MainActivity.this,getResources().getText(R.string.Conexion),Toast.LENGTH_LONG).show();
                }
            }
        });

        // Registers locationCallback, which keeps recentring the camera on each location update.
        MyUbicacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SolicitarCoordenadas();
            }
        });


        Menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The drawer stays closed while the filter panel is open.
              if(filters.getVisibility()!= View.VISIBLE){
                  MainActivity.this.drawerLayout.openDrawer(Gravity.START);
              }
            }
        });


        //Registro de firebase
        try {
            // Sets up Firebase, then sends the device token to the server three seconds after it
            // arrives; any failure here is swallowed.
            FirebaseApp.initializeApp(MainActivity.this);
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                String token = task.getResult().getToken();
                // The registration URL is built while the token is at hand; the delayed call only
                // sends it.
                final String url = ws.Movile_Registro_FCM(token);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Registro_FCM(url);
                    }
                }, 3000);

            }
        });
        }catch (Exception e){

        }
        //Inicializar los indicadores
      scroll_left_rigth();
      // Notificacion may play the newest circuit's short audio; BackButon wires the floating back
      // button.
      Notificacion();
      BackButon();
    }

    /**
     * Sends the token URL as a GET with spaces encoded as %20; the reply is only printed and
     * errors are ignored.
     */
    private void Registro_FCM(String url) {
        VolleyRP.addToQueue(new StringRequest(Request.Method.GET, url.replaceAll(" ", "%20"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!response.equals("")) {
                    System.out.print(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                return params;
            }
        }, mRequest, this, vollet);
    }

    /**
     * Fetches the notification list and, for a browsing user (state 1), announces the first
     * entry's circuit once: its name is compared with the one kept under "noty" in the default
     * preferences. Example: stored "Centro" and first entry "Museos" make the audio play and store
     * "Museos", so the next launch stays silent; nothing stored reads as "%" and also plays.
     */
    private void Notificacion(){
        VolleyRP.addToQueue(new StringRequest(Request.Method.GET, ws.Movile_Notificacion(Lang).replaceAll(" ", "%20"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!response.equals("")) {

                    // The body is a quoted JSON string: apostrophes become ´ first so they cannot
                    // end a value, then each \" becomes ' and the outer quote characters are cut
                    // off; org.json accepts single-quoted strings. Example: "[{\"a\":\"b\"}]"
                    // becomes [{'a':'b'}].
                    String temporal = response.replace("'", "´");
                    String valores = temporal.replace("\\\"", "'");
                    //List of values read from the json response.
                    JSONArray notificaciones = null;
                    try {
                        notificaciones = new JSONArray(valores.substring(1, valores.length() - 1));

                        if(EstadoUsuario==1) {
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            String nom_circuito = sharedPref.getString("noty", "%");

                            if (!nom_circuito.equals(notificaciones.getJSONObject(0).get("nombre_circuito").toString()) || nom_circuito.equals("%")) {
                                // Deletes the cache directory and all its contents before
                                // streaming.
                                MainActivity.deleteCache(MainActivity.this);
                                try {
                                    // If setDataSource fails, nothing is stored or prepared: a
                                    // player with no source cannot be prepared.
                                    noty.setDataSource(ws.getUrl_audio_de()+"circuito_" + notificaciones.getJSONObject(0).get("id_circuito").toString() + "_descripcion_corta_circuito_"+Lang+".mp3");
                                } catch (IOException e1) {
                                    return;
                                }

                                //Set the value and keep avaliable this in all application
                                SharedPreferences.Editor edito = sharedPref.edit();
                                // The name is stored before playback, so even a failing clip is
                                // not announced again.
                                edito.putString("noty", notificaciones.getJSONObject(0).get("nombre_circuito").toString());
                                edito.apply();


                                noty.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                noty.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

                                noty.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer player) {
                                        player.start();
                                    }
                                });

                                // The noty player is released once its clip ends.
                                noty.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                    @Override
                                    public void onCompletion(MediaPlayer player) {
                                        player.release();
                                    }
                                });

                                // Preparation starts 5 seconds later; prepareAsync then triggers
                                // the prepared listener, which starts playback.
                                final Handler handler = new Handler();
                                final Runnable r = new Runnable() {
                                    public void run() {
                                        noty.prepareAsync();
                                    }
                                };

                                handler.postDelayed(r, 5000);
                            }
                        }
                    } catch (Exception ignored) {

                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type","application/json; charset=utf-8");
                return params;
            }
        },mRequest,this,vollet);



    }

    /**
     * Finds the filter panel's views, wires their listeners, and starts loading the city, category
     * and macro lists that fill its dropdowns; buscar() wires the search button last.
     */
    @SuppressLint({"ClickableViewAccessibility", "NewApi"})
    private void filtrosinicializacion() {
        //filter initialize
        filters = (RelativeLayout) findViewById(R.id.filters);
        ciudad = (AutoCompleteTextView) findViewById(R.id.search);
        categoria = (Spinner) findViewById(R.id.serach_categoria);
        macro = (AutoCompleteTextView) findViewById(R.id.search_macro);
        mostrar_macro = (TextView) findViewById(R.id.mostrar_macro);
        cerca_src = (Button) findViewById(R.id.cerca_src);
        buscar = (Button) findViewById(R.id.buscar);
        loder.setVisibility(View.GONE);
        filters_cancel = (ImageView) findViewById(R.id.filters_cancel);

        //Listener to hide the filters
        filters_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the panel also hides the keyboard; a failure of hideKeyboard is ignored.
                filters.setVisibility(View.GONE);
                try {
                    hideKeyboard();
                } catch (Exception ignored) {
                }
            }
        });

        // The empty listener makes the panel clickable, so taps on it are consumed instead of
        // reaching the map below.
        filters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Near me: empties every list, returns to plain circuit mode (Back_Button 0, ids empty)
        // and queries circuits for the located city. CiudadTemp empty means Ciudad still holds
        // that city; otherwise the city is read from the ubicado label, and with no location
        // available a new position is requested.
        cerca_src.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (estaConectado) {


                    try {
                        // A list that was never created throws here; the rest of this block is
                        // skipped and the click goes on.
                        ObjetoCircuitosMacro.clear();
                        ObjetoCircuitos.clear();
                        ObjetoRecorrido.clear();
                    } catch (Exception ignored) {
                    }

                    try {
                        Circuitos_Macro = new JSONArray();
                        Circuitos_Macro_Count = new JSONArray();
                    } catch (Exception ignored) {
                    }
                    Tempo = new ArrayList<>();
                    loder.setVisibility(View.VISIBLE);
                    filters.setVisibility(View.GONE);
                    rv_sitio.setVisibility(View.GONE);
                    play_circuito_sitio.setVisibility(View.GONE);
                    LinearH.setVisibility(View.GONE);
                    Back_Button = 0;
                    ids = "";

                    if (CiudadTemp.equals("")) {

                        // The circuit request is asynchronous, so Categoria set below is already
                        // in place when its reply arrives.
                        Consultar_Circuitos();

                        // The placeholder entry of the category spinner means no category; any
                        // other entry except "Ninguna" is applied by Categoria_Filter to the
                        // circuits the query returns; the five-second timer applies it too.
                        if (categoria.getSelectedItem().toString().equals(getResources().getString(R.string.categoria))) {
                            Categoria = "Ninguna";
                            Tempo = new ArrayList<>();
                        } else if (!categoria.getSelectedItem().toString().equals("Ninguna")) {
                            Categoria = categoria.getSelectedItem().toString();
                            final Handler handler = new Handler();
                            final Runnable r = new Runnable() {
                                public void run() {
                                    Categoria_Filter();
                                }
                            };
                            handler.postDelayed(r, 5000);
                        }
                    }else if(!ubicado.getText().toString().equals("No disponible ubicacion")){

                        try{
                            // The label reads "City, Country": the city is the text before the
                            // first comma and the country the trimmed rest. Example: "Cusco, Peru"
                            // gives Ciudad "Cusco" and pais "Peru"; a label without a comma
                            // throws, and the saved CiudadTemp and PaisTemp are used.
                            int q_string = ubicado.getText().toString().indexOf(",");
                            Ciudad = ubicado.getText().toString().substring(0, q_string);
                            pais = ubicado.getText().toString().substring((q_string+1)).trim();
                        }catch (Exception e){
                            Ciudad = CiudadTemp;
                            pais = PaisTemp;
                        }

                        // Cleared so later near-me clicks and the fallback in Consultar_Circuitos
                        // no longer see the earlier search.
                        CiudadTemp = "";
                        PaisTemp = "";


                        Consultar_Circuitos();

                        if (categoria.getSelectedItem().toString().equals(getResources().getString(R.string.categoria))) {
                            Categoria = "Ninguna";
                            Tempo = new ArrayList<>();
                        } else if (!categoria.getSelectedItem().toString().equals("Ninguna")) {
                            Categoria = categoria.getSelectedItem().toString();
                            final Handler handler = new Handler();
                            final Runnable r = new Runnable() {
                                public void run() {
                                    Categoria_Filter();
                                }
                            };
                            handler.postDelayed(r, 5000);

                        }

                    }else{

                        // intentos back at 0 lets MostrarDireccion retry the address lookup once
                        // more.
                        intentos = 0;
                        SolicitarCoordenadas();


                    }

                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        ciudad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Near me is disabled while the city dropdown is open; choosing an item or
                // dismissing the dropdown enables it again.
                cerca_src.setClickable(false);
                ciudad.showDropDown();
                ciudad.setCursorVisible(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
                // Typing narrows the dropdown from here on; CargarCiudades had left the field
                // non-focusable, so the first tap only opened the list.
                ciudad.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        });
        ciudad.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cerca_src.setClickable(true);
                hideKeyboard();
            }
        });
        ciudad.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {
            @Override
            public void onDismiss() {
                cerca_src.setClickable(true);
            }
        });

        mostrar_macro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the macro list is empty or not loaded yet, the macros are requested again
                // and the user is told they are not available yet.
                if (ListaMacro != null && ListaMacro.length >= 1) {
                    // The link's label tells which view is shown: with the macro label the city
                    // search is swapped for the macro dropdown and the link reads volver, and the
                    // other way round.
                    if (mostrar_macro.getText().equals(getResources().getString(R.string.macro_text))) {
                        ciudad.setVisibility(View.GONE);
                        categoria.setVisibility(View.GONE);
                        buscar.setVisibility(View.GONE);
                        macro.setVisibility(View.VISIBLE);
                        mostrar_macro.setText(getResources().getString(R.string.volver));
                    } else {
                        ciudad.setVisibility(View.VISIBLE);
                        categoria.setVisibility(View.VISIBLE);
                        buscar.setVisibility(View.VISIBLE);
                        macro.setVisibility(View.GONE);
                        mostrar_macro.setText(getResources().getString(R.string.macro_text));
                    }
                } else {
                    CargarMacros();
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.No_Disponible),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        macro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cerca_src.setClickable(false);
                macro.showDropDown();
            }
        });
        macro.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a macro returns the panel to its city view, clears the previous circuit
                // data and ids, shows the loader and asks for the macro's detail;
                // GenerarMacroCircuitos runs when it arrives.
                cerca_src.setClickable(true);
                filters.setVisibility(View.GONE);
                rv_circuitos.setVisibility(View.GONE);
                rv_sitio.setVisibility(View.GONE);
                loder.setVisibility(View.VISIBLE);
                play_circuito_sitio.setVisibility(View.GONE);
                hideKeyboard();
                ciudad.setVisibility(View.VISIBLE);
                categoria.setVisibility(View.VISIBLE);
                buscar.setVisibility(View.VISIBLE);
                macro.setVisibility(View.GONE);
                mostrar_macro.setText(getResources().getString(R.string.macro_text));
                String selectedItem = (String) parent.getItemAtPosition(position);
                macro.setText("");
                ids = "";
                cantidad_tarjeta.setText("");

                try {
                    Circuitos_Macro = new JSONArray();
                    Circuitos_Macro_Count = new JSONArray();
                    ObjetoCircuitos.clear();
                    ObjetoRecorrido.clear();
                } catch (Exception ignored) {
                }
                // Spaces in the macro name are encoded before it goes into the URL.
                Consultar_Circuitos_Macro(selectedItem.replaceAll(" ", "%20"));
            }
        });
        macro.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {
            @Override
            public void onDismiss() {
                cerca_src.setClickable(true);
            }
        });

        // The three list requests run side by side; each fills its own dropdown when its reply
        // arrives.
        CargarCiudades();
        CargarCategorias();
        CargarMacros();
        buscar();

    }

    /**
     * Sets the listener of the search button that applies the city and category filters.
     */
    public void buscar() {
        buscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows near me when the located city is one of the listed cities; list entries
                // read "City - Country" and the label "City, Country", hence the replace.
                try {
                    if (ListaCiudad != null) {
                        for (String s : ListaCiudad) {
                            if (s.equals(ubicado.getText().toString().replace(", ", " - "))) {
                                cerca_src.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    hideKeyboard();
                } catch (Exception ignored) {
                }
                if (estaConectado) {
                    // Both controls still on their placeholders means there is nothing to search.
                    if (ciudad.getText().toString().equals(getResources().getString(R.string.ciudades)) && categoria.getSelectedItem().toString().equals(getResources().getString(R.string.categoria))) {
                        loder.setVisibility(View.GONE);
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.conconsulta), Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            filters.setVisibility(View.GONE);
                            loder.setVisibility(View.VISIBLE);
                            LinearH.setVisibility(View.GONE);
                            // Clears the map before the new query, so old markers do not stay
                            // while the loader shows.
                            mMap.clear();
                            // The city entry reads "City - Country": the city ends one character
                            // before the dash and the country starts two after it. Example: "Quito
                            // - Ecuador" has the dash at index 6, giving "Quito" and "Ecuador";
                            // text without a dash throws, and the catch reports the city as not
                            // found.
                            int q_string = ciudad.getText().toString().indexOf("-");
                            String Ciud_city = ciudad.getText().toString().substring(0, q_string - 1);
                            String macro_region = ciudad.getText().toString().substring(q_string + 2);
                            String temp = "Ninguna";
                            // The placeholder category means no filter: Tempo is emptied and
                            // Categoria set to "Ninguna".
                            if (categoria.getSelectedItem().toString().equals(getResources().getString(R.string.categoria))) {
                                Tempo = new ArrayList<>();
                                Categoria = "Ninguna";
                            } else {
                                temp = categoria.getSelectedItem().toString();
                            }

                            // The "Ninguna" city entry skips the city query and leaves only the
                            // category filter for the circuits already loaded.
                            if (!Ciud_city.equals("Ninguna")) {
                                try {
                                    ObjetoCircuitosMacro.clear();
                                    ObjetoRecorrido.clear();
                                } catch (Exception ignored) {
                                }

                                try {
                                    Circuitos_Macro = new JSONArray();
                                    Circuitos_Macro_Count = new JSONArray();
                                } catch (Exception ignored) {
                                }
                                // The previous city goes to CiudadTemp so Consultar_Circuitos can
                                // fall back to it when the chosen city returns no circuits.
                                CiudadTemp = Ciudad;
                                Ciudad = Ciud_city;
                                Back_Button = 0;
                                ids = "";
                                pais = macro_region;
                                PaisTemp = pais;
                                rv_sitio.setVisibility(View.GONE);
                                rv_circuitos.setVisibility(View.GONE);
                                titulo_circuito.setVisibility(View.GONE);
                                play_circuito_sitio.setVisibility(View.GONE);

                                Consultar_Circuitos();

                                ciudad.setText("");
                            }

                            if (!temp.equals("Ninguna")) {
                                Categoria = temp;
                                // The spinner is reset to its first entry at once, while the
                                // chosen category is applied through Categoria_Filter to the
                                // circuits the query returns, and by the five-second timer.
                                categoria.setSelection(0);
                                final Handler handler = new Handler();
                                final Runnable r = new Runnable() {
                                    public void run() {
                                        Categoria_Filter();
                                    }
                                };
                                handler.postDelayed(r, 5000);
                            }
                        } catch (Exception e) {
                            loder.setVisibility(View.GONE);
                            filters.setVisibility(View.VISIBLE);
                            Toast.makeText(MainActivity.this, getString(R.string.Ciudad_no_entrontrada),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

    /**
     * Fetches the Polly voice list once on a background thread and caches it in voices; with a
     * cached list the task returns at once.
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
                // A failed call, including a NullPointerException from a null client after
                // InicializarAmazon failed, is a RuntimeException: it is caught and voices stays
                // null, so a later run tries again.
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
     * Fills ListaCiudad with the placeholder at index 0 followed by one "City - Country" entry per
     * row, so n rows make an array of n + 1. Example: two rows give the placeholder, "Lima - Peru"
     * and "Quito - Ecuador".
     */
    private void CargarCiudades()
    {
        String url;
        url=ws.Movile_Consulta_Ciudades();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if(!response.equals("")) {
                            try {
                                // Inner \" become ' and the outer quotes are cut off, leaving
                                // single-quoted JSON that org.json parses.
                                response = response.replace("\\\"", "'");
                                JSONArray jsonArr = new JSONArray(response.substring(1, response.length() - 1));
                                ListaCiudad = new String[jsonArr.length()+1];
                                ListaCiudad[0]=getResources().getString(R.string.ciudades);
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    ListaCiudad[i+1] = jsonArr.getJSONObject(i).get("nombre_ciudad").toString() + " - " + jsonArr.getJSONObject(i).get("nombre_pais").toString();
                                }
                                //CARGAR SPINNERS
                                ArrayAdapter<String> adapter2 = new ArrayAdapter<>(MainActivity.this, R.layout.spinner_text, ListaCiudad);
                                adapter2.setDropDownViewResource(R.layout.spinner_text_color);
                                ciudad.setAdapter(adapter2);
                                // The field is not focusable until its click listener enables
                                // typing, so a tap first opens the dropdown rather than the
                                // keyboard.
                                ciudad.setCursorVisible(false);
                                ciudad.setFocusableInTouchMode(false);
                                ciudad.setFocusable(false);
                                // Near me appears once the city list and the located city agree,
                                // whichever of the two arrives last; MostrarDireccion makes the
                                // same check.
                                if(ListaCiudad!=null) {
                                    for (String aListaCiudad : ListaCiudad) {
                                        if (aListaCiudad.equals(ubicado.getText().toString().replace(", ", " - ")))
                                            cerca_src.setVisibility(View.VISIBLE);
                                    }
                                }

                            } catch (Exception ignored) {
                            }
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                })

        {
                        @Override
                        public Map<String, String> getHeaders(){
                            Map<String, String> headers;
                            headers = new HashMap<>();
                            headers.put("Content-Type", "application/json; charset=utf-8");
                            return headers;
                        }
                    };

                    VolleyRP.addToQueue(stringRequest, mRequest,MainActivity.this,vollet);
    }
    /**
     * Loads macro names into ListaMacro and the macro dropdown; on a network error both macro
     * controls are hidden, so the user cannot switch to a macro search.
     */
    private void CargarMacros()
    {
        String url;
        url=ws.Movile_Consulta_Macros();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if(!response.equals("")) {
                            try {
                                response = response.replace("\\\"", "'");
                                JSONArray jsonArr = new JSONArray(response.substring(1, response.length() - 1));
                                // Each row's name is written at its own index, so the array holds
                                // just the names, one per row.
                                ListaMacro = new String[jsonArr.length()];
                                ListaMacro[0]=getResources().getString(R.string.macro);
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    ListaMacro[i] = jsonArr.getJSONObject(i).get("nombre_macro").toString();
                                }
                                //CARGAR SPINNER
                                ArrayAdapter<String> adapter2 = new ArrayAdapter<>(MainActivity.this, R.layout.spinner_text, ListaMacro);
                                adapter2.setDropDownViewResource(R.layout.spinner_text_color);
                                macro.setAdapter(adapter2);
                                macro.setCursorVisible(false);
                                macro.setFocusableInTouchMode(false);
                                macro.setFocusable(false);


                            } catch (Exception ignored) {
                            }
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        macro.setVisibility(View.GONE);
                        mostrar_macro.setVisibility(View.GONE);
                    }
                })

        {
            @Override
            public Map<String, String> getHeaders(){
                Map<String, String> headers;
                headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        VolleyRP.addToQueue(stringRequest, mRequest,MainActivity.this,vollet);
    }
    /**
     * All views share one window, so ciudad's token hides the keyboard whichever field opened it.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ciudad.getWindowToken(), 0);
    }
    /**
     * Resets Tempo and gives ListaCategoria only the placeholder until the reply replaces it with
     * the placeholder plus one name per row; the spinner adapter is set only on a good reply, and
     * an error hides the spinner.
     */
    private void CargarCategorias()
    {
        Tempo = new ArrayList<>();
        ListaCategoria = new String[1];
        ListaCategoria[0]=getResources().getString(R.string.categoria);
        String url;
        url=ws.Movile_Consulta_Categoria(Lang);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if(!response.equals("")) {
                            try {
                                response = response.replace("\\\"", "'");
                                JSONArray jsonArr = new JSONArray(response.substring(1, response.length() - 1));
                                ListaCategoria = new String[jsonArr.length()+1];
                                ListaCategoria[0]=getResources().getString(R.string.categoria);
                                for (int i = 0; i < jsonArr.length(); i++) {
                                     ListaCategoria[i+1] =jsonArr.getJSONObject(i).get("nombre_categoria").toString();
                                }
                                //CARGAR SPINNER
                                ArrayAdapter<String> adapter2 = new ArrayAdapter<>(MainActivity.this, R.layout.spinner_text, ListaCategoria);
                                adapter2.setDropDownViewResource(R.layout.spinner_text_color);
                                categoria.setAdapter(adapter2);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                       categoria.setVisibility(View.GONE);
                    }
                })

        {
            @Override
            public Map<String, String> getHeaders(){
                Map<String, String> headers;
                headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        VolleyRP.addToQueue(stringRequest, mRequest,MainActivity.this,vollet);
    }
    /**
     * Starts the voice fetch after onCreate has built the Polly client.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        new GetPollyVoices().execute();
    }
    /**
     * Builds Cognito credentials from the pool id in resources and a Polly presigning client in
     * US_EAST_1; on failure a toast is shown and client stays null.
     */
    private void InicializarAmazon(){
        try {
            credentialsProvider = new CognitoCachingCredentialsProvider(
                    getApplicationContext(),
                    getResources().getString(R.string.amazon_key),
                    MY_REGION
            );
            client = new AmazonPollyPresigningClient(credentialsProvider);
        }catch (Exception e){
            Toast.makeText(MainActivity.this, getResources().getString(R.string.problema_servicio_voz),Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Handles drawer items; every path ends by closing the drawer and returning true, which marks
     * the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Offline map: needs a connection, at least one downloaded circuit in the database and
            // no running download (ultima_imagen empty); players are reset first, and request code
            // 70 makes the result rebuild the cards.
            case R.id.mapbox:
                if(estaConectado){
                    if(AppToTrip.ConsultaCircuitos().getCount()==0){
                        Toast.makeText(MainActivity.this,"no has descargado ningun circuito",Toast.LENGTH_LONG).show();
                    }else {
                        if(ultima_imagen.equals("")){
                            try {

                                trailer.reset();
                                mediaPlayer.reset();
                                indicaciones.reset();
                                EstadoReproduccion = true;
                            } catch (Exception ignored) {

                            }
                            if (EstadoReproduccion) {
                                Intent intent = new Intent(MainActivity.this, SimpleMapViewActivity.class);
                                intent.putExtra("Descarga","0");
                                startActivityForResult(intent, 70);//enviar codigo y recibir
                            }
                        }else{
                            Toast.makeText(MainActivity.this,"Se esta descargando un circuito actualmente",Toast.LENGTH_SHORT).show();
                        }

                    }
                }else{
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.finalizar_circuito:
                // Ending a circuit is offered only while no narration plays.
                if (EstadoReproduccion)
                ConfirmacionFinCircuito();
                break;
            case R.id.siguiente_sitio:
                 // Reloads the running circuit: primeraentrada true lets Continuacuion announce
                 // the next site again, and consultaEjecutandose is cleared, ending the search
                 // mode.
                 if (estaConectado){
                    primeraentrada = true;
                    consultaEjecutandose = false;
                    try {
                        trailer.reset();
                        mediaPlayer.reset();
                        indicaciones.reset();
                     } catch (Exception ignored) {

                    }
                    EstadoReproduccion = true;
                     navigation.getMenu().findItem(R.id.contexto_leer).setVisible(true);
                    IniciarEstado();
                 }else{
                         Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                     }
                break;
            case R.id.contexto_leer:
                try {
                    if (!estaConectado)
                    {Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();}
                    else {
                        // When idle this opens the circuit context; while narration plays the same
                        // item stops it instead. An empty or missing ObjetoCircuitos throws and
                        // lands in the catch, which shows the detenervoz toast.
                        if (EstadoReproduccion)
                        {
                            Contexto(ObjetoCircuitos.get(0).getContexto());
                        }
                        else
                            {
                            try {
                                EstadoReproduccion = true;
                                trailer.reset();
                                mediaPlayer.reset();
                                indicaciones.reset();
                            } catch (Exception ignored) {}
                        }
                    }
                } catch (Exception ignored)
                {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.detenervoz), Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.nav_search:
                if(estaConectado) {
                    if (EstadoUsuario == 2) {
                        consultaEjecutandose = true;
                        navigation.getMenu().findItem(R.id.contexto_leer).setVisible(false);
                        navigation.getMenu().findItem(R.id.finalizar_circuito).setVisible(false);
                    }
                    filters.setVisibility(View.VISIBLE);

                }else{
                    Toast.makeText(MainActivity.this,  getResources().getText(R.string.Conexion), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.recuerdos:
                // checkSelfPermission returns -1 (PERMISSION_DENIED) when not granted, so < 0
                // tests for a denial. Storage is asked first, then the camera; the camera grant
                // handler asks for storage again if still missing and then takes the picture.
                int WriteExtralStroragePermission =
                        ContextCompat.checkSelfPermission(
                                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int CameraPermission =
                        ContextCompat.checkSelfPermission(
                                this, Manifest.permission.CAMERA);
                if (WriteExtralStroragePermission<0){PermisosStorage();}
                else if(CameraPermission<0){PermisosCamara();}
                else{ dispatchTakePictureIntent();}

                break;
            case R.id.nav_salir:
                Confirmacion();
                break;
            case R.id.nav_bappbel:
                try {
                    trailer.reset();
                    mediaPlayer.reset();
                    indicaciones.reset();
                } catch (Exception ignored) {

                }
                // Players are reset so no narration plays over the translation screen; its OK
                // result resets the audio mode.
                Intent intent = new Intent(this, Bappbel.class);
                startActivityForResult(intent, TRANSLATE);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
                break;
            case R.id.sonido_fondo:
                // Toggles background music; the change applies the next time a dialog starts the
                // trailer.
                if(EstadoTrailer)
                    EstadoTrailer =false;
                else
                    EstadoTrailer =true;
                break;
            case R.id.galeria:
                int galeria =
                        ContextCompat.checkSelfPermission(
                                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // galeriaPedida remembers that this request came from the gallery item, so only
                // its grant opens the gallery.
                if (galeria<0){galeriaPedida=true;PermisosStorage();}
                else{AbrirGaleria();}
                break;
            case R.id.terminos:
                try {
                    // Each branch breaks on its own; if opening the page throws, the catch shows a
                    // toast and control falls to default, which breaks too.
                    if (estaConectado) {
                        Uri uri = Uri.parse("https://www.viajes.example/politica-de-privacidad");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        break;
                    } else {

                        Toast.makeText(MainActivity.this, R.string.Conexion, Toast.LENGTH_SHORT).show();
                        break;
                    }
                } catch (Exception ignored) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.detenervoz), Toast.LENGTH_SHORT).show();
                }

            default:
                break;
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }
    //MAPS
    private void setLocationProvider() {
        // Sets up both map and location feed: the map loads asynchronously into onMapReady, and a
        // balanced-power request (every 10 s, at most every 5 s) hands each position to
        // onLocationChanged on the calling thread's looper.
        mFusedLocationProviderClient
                = LocationServices.getFusedLocationProviderClient(this);
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

        SettingsClient client = LocationServices.getSettingsClient(this);
        client.checkLocationSettings(builder.build());
        // Necessary permission check...
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without fine or coarse permission nothing is requested; onMapReady asks for the
            // permission, and the gps receiver can call this method again later.
            return;
        }
     LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(mLocationRequest, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                onLocationChanged(locationResult.getLastLocation());
            }
        },  Looper.myLooper());
    }//configuracion de mapa
    /**
     * Proximity checks run only while a route is loaded, a circuit is running, verificarposicion
     * is set and context is true; the position is always stored, and while the label still reads
     * cargando the address is resolved too.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(ObjetoRecorrido!=null)
        if(EstadoUsuario==2 && verificarposicion)
            if(context)
        CamaraCercano(location);
        usuariolocation = location;
        if(ubicado.getText().toString().equals(getResources().getString(R.string.cargando)))
            MostrarDireccion(usuariolocation);
    }//Actualizacion de posison
    /**
     * Once verificarcerca is set, each pending site (estado 0) is tested in index order; a site
     * within 13 m becomes id_sitio_select, stops further checks, vibrates for 500 ms, stops all
     * audio and asks for the arrival screen, where entrada lets only one screen open. Example: a
     * position 9 m from index 3 selects 3.
     */
    private void CamaraCercano(Location location) {
        int i=0;

        if(EstadoUsuario==2) {
          for (i=0;i<ObjetoRecorrido.size();i++){
                if (verificarcerca)
              if(ObjetoRecorrido.get(i).getEstado()==0){

                  Location loc=new Location("newlocation");
                  loc.setLatitude(ObjetoRecorrido.get(i).getCoordenadas().latitude);
                  loc.setLongitude(ObjetoRecorrido.get(i).getCoordenadas().longitude);
                  // distanceTo returns metres; 13 m is the arrival radius, the same one FotoMark
                  // uses to name nearby sites.
                  if (location.distanceTo(loc)<=13){
                      id_sitio_select=i;
                      verificarposicion = false;
                      // hasVibrator is false on devices without one, which then only get the
                      // arrival screen.
                      vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                      boolean hasVibrator = vibrator.hasVibrator();
                      if (hasVibrator) {
                          vibrator.vibrate(500);
                      }
                      try{
                          EstadoReproduccion=true;
                          mediaPlayer.reset();
                          trailer.reset();
                      }catch (Exception ignored) {}
                      try{
                          EstadoReproduccion=true;
                          indicaciones.reset();
                      }catch (Exception ignored) {}
                      Sitio_Info_Finalizado(ObjetoRecorrido.get(i).getId_Sitio());
                  }
                }
            }
        }
    }//Proximidad

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Camera and last location are saved only once the map exists; the base state always is.
        if (mMap != null) {
            outState.putParcelable("camera_position", mMap.getCameraPosition());
            outState.putParcelable("location", mLastKnownLocation);
        }
        super.onSaveInstanceState(outState);
    }
    /**
     * Converts dp to pixels rounded to the nearest whole number: at density 1.5, 59 dp gives 88.5
     * + 0.5 = 89 px.
     */
    public static int getPixelsFromDp(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Arrow taps move one card left (-1) or right (+1).
     */
    public void scroll_left_rigth() {
        left_scroll.setOnClickListener(desplazarTarjetas(-1));

        right_scroll.setOnClickListener(desplazarTarjetas(1));
    }

    /**
     * Jumps the circuit cards by pos and updates counter, markers and arrows. The layout manager
     * still reports the card before the jump until the next layout pass, so pos is added to its
     * position. Example: resting on index 1 and tapping right shows "3 de N" and highlights index
     * 2.
     */
    private View.OnClickListener desplazarTarjetas(final int pos) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) rv_circuitos.getLayoutManager();
                try {
                    rv_circuitos.scrollToPosition(layoutManager.findFirstCompletelyVisibleItemPosition() + pos);
                    // scrollToPosition does not animate, so the list is normally idle here; during
                    // a fling the updates are skipped.
                    if (rv_circuitos.getScrollState() == 0) {
                        ArrayList<Circuitos> lista;

                        if(Tempo.isEmpty()) {
                            lista=ObjetoCircuitos;
                        } else {
                            lista=Tempo;
                        }

                        if (lista.size() > 1) {
                            if (layoutManager != null) {
                                cantidad_tarjeta.setText(String.valueOf(layoutManager.findFirstCompletelyVisibleItemPosition() + 1 + pos).concat(" "+getResources().getString(R.string.de)+" "+String.valueOf(lista.size())));
                                if (Back_Button==1){
                                    GenerarMarcadoresIndicadorMacro(layoutManager.findFirstCompletelyVisibleItemPosition() + pos);
                                } else {
                                    if(Back_Button==0 && ObjetoCircuitosMacro.isEmpty()) {
                                        GenerarMarcadoresIndicador(lista,layoutManager.findFirstCompletelyVisibleItemPosition()+pos);
                                    }
                                }
                                int ultimo_circuito = layoutManager.findFirstCompletelyVisibleItemPosition() + pos;
                                if (ultimo_circuito == lista.size() - 1) {
                                    right_scroll.setVisibility(View.GONE);
                                    left_scroll.setVisibility(View.VISIBLE);
                                } else if (ultimo_circuito == 0) {
                                    right_scroll.setVisibility(View.VISIBLE);
                                    left_scroll.setVisibility(View.GONE);
                                } else {
                                    left_scroll.setVisibility(View.VISIBLE);
                                    right_scroll.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        };
    }

    /**
     * Keeps the map, wires info windows and marker and polyline clicks, and then asks for location
     * permission, turns on the location dot when allowed and centres on the last known position.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {

        mMap = googleMap;
        final MapWrapperLayout mapWrapperLayout = findViewById(R.id.map_relative_layout);
        // The wrapper receives the map and 59 dp converted to pixels; getInfoContents later hands
        // it a route marker's window so the button in it can take touches.
        mapWrapperLayout.init(mMap, getPixelsFromDp(this, 59 + 0));
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            // Returning null keeps the default window frame and leaves the content to
            // getInfoContents. Before that, the marker's tag ("Circuitos,3", "Sitios,1",
            // "recorrido,2" or "Macro,0") scrolls the matching cards, sets MarkerType and installs
            // the window's click action.
            @Override
            public View getInfoWindow(Marker marker) {
                // Objects.equals needs API 19, so older devices skip this tag handling.
                if (Build.VERSION.SDK_INT >= 19) {
                    // Markers tagged "placegogle" get no card scrolling and no click action.
                    if (!Objects.equals(marker.getTag(), "placegogle")){

                        try {
                            // Circuit windows open the circuit screen only without a category
                            // filter, because the tag's index points into ObjetoCircuitos, not
                            // Tempo.
                            if (Categoria.equals("Ninguna") || Categoria.equals("")) {
                                if(marker.getTag().toString().indexOf("Circuitos")!=-1){
                                    // The index is the text after the comma: "Circuitos,3" has its
                                    // comma at index 9 and yields "3".
                                    int pos1 = marker.getTag().toString().indexOf(",");
                                    final String posicionL = marker.getTag().toString().substring(pos1 + 1);
                                    rv_circuitos.scrollToPosition(Integer.parseInt(posicionL));
                                    MarkerType = "Circuito";

                                    // The map holds a single info-window click listener, so each
                                    // shown window replaces it and a click acts on the marker
                                    // shown last.
                                    mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                        @Override
                                        public void onInfoWindowClick(Marker marker) {
                                            if(estaConectado && EstadoReproduccion) {
                                                loder.setVisibility(View.VISIBLE);
                                                Circuito_Info(ObjetoCircuitos.get(Integer.parseInt(posicionL)).getId_Circuito(),"");
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception ignored){ }

                        try {
                            if(marker.getTag().toString().indexOf("Sitios")!=-1) {
                                int pos1 = marker.getTag().toString().indexOf(",");
                                final String posicionL = marker.getTag().toString().substring(pos1 + 1);
                                rv_sitio.scrollToPosition(Integer.parseInt(posicionL));
                                MarkerType = "Sitio";
                                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                    @Override
                                    public void onInfoWindowClick(Marker marker) {
                                        if(estaConectado) {
                                            loder.setVisibility(View.VISIBLE);
                                            Sitio_Info(ObjetoRecorrido.get(Integer.parseInt(posicionL)).getId_Sitio());
                                        }
                                    }
                                });
                            }
                        }catch (Exception ignored){
                        }

                        try {
                            // Route markers of a running circuit set id_sitio_select, which
                            // getInfoContents reads next; a click on the window stops narration
                            // and opens the site screen.
                            if (marker.getTag().toString().indexOf("recorrido")!=-1) {
                                MarkerType="Recorrido";
                                int pos1 = marker.getTag().toString().indexOf(",");
                                final String posicionL = marker.getTag().toString().substring(pos1 + 1);
                                id_sitio_select=Integer.parseInt(posicionL);
                                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                    @Override
                                    public void onInfoWindowClick(Marker marker) {
                                        if(estaConectado) {
                                            try{
                                                mediaPlayer.reset();
                                                indicaciones.reset();
                                            }catch(Exception ignored){ }
                                            EstadoReproduccion=true;
                                            Sitio_Info(ObjetoRecorrido.get(Integer.parseInt(posicionL)).getId_Sitio());
                                        }else{
                                            Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        } catch (Exception ignored){}

                        try {
                            if (marker.getTag().toString().indexOf("Macro")!=-1) {
                                loder.setVisibility(View.VISIBLE);
                            }
                        }catch (Exception ignored){}
                    }
                }
                return null;
            }

            // Builds the window content from title and snippet; MarkerType picks the extras: a
            // finish-site button and the site image for route markers, a more button for circuits,
            // and a more button without title for sites.
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public View getInfoContents(Marker marker) {
                ViewGroup infoWindow = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_info_contents, null);
                Button button = (Button)infoWindow.findViewById(R.id.more);
                ImageView image = infoWindow.findViewById(R.id.imagen);

                TextView title = ((TextView) infoWindow.findViewById(R.id.title));
                title.setText(marker.getTitle());
                TextView snippet = ((TextView) infoWindow.findViewById(R.id.snippet));
                snippet.setText(marker.getSnippet());
                title.setVisibility(View.VISIBLE);
                if ("Recorrido".equals(MarkerType)) {
                    // Only a pending site (estado 0) gets the finish action; the button is wired
                    // through OnInfoWindowElemTouchListener because a map info window is drawn as
                    // an image, not a live view.
                    if(ObjetoRecorrido.get(id_sitio_select).getEstado()==0){
                        button.setVisibility(View.VISIBLE);
                        button.setOnTouchListener(new OnInfoWindowElemTouchListener(button) {
                            @Override
                            protected void onClickConfirmed(View v) {
                                if (estaConectado) {
                                    try{
                                        indicaciones.reset();
                                    }catch (Exception ignored){ }
                                    ConfirmacionFinSitio();
                                } else {
                                    Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    button.setText(getResources().getString(R.string.finalizarsitio));
                    image.setVisibility(View.VISIBLE);
                    // Picasso loads the image asynchronously; MarkerCallback shows the window
                    // again once it arrives, since a window already shown keeps its old image.
                    Picasso.with(getApplicationContext())
                            .load(ObjetoRecorrido.get(id_sitio_select).getImagen_Sitio())
                            .placeholder(R.drawable.desierto)
                            .error(R.drawable.desierto)
                            .into(image, new MarkerCallback(marker));
                    // Pending route windows are registered with the wrapper so their button can
                    // take touches.
                    if(ObjetoRecorrido.get(id_sitio_select).getEstado()==0)
                        mapWrapperLayout.setMarkerWithInfoWindow(marker, infoWindow);

                } else if ("Circuito".equals(MarkerType)) {
                    button.setVisibility(View.VISIBLE);
                    button.setText(getResources().getString(R.string.mas));
                } else if ("Sitio".equals(MarkerType)) {
                    button.setVisibility(View.VISIBLE);
                    button.setText(getResources().getString(R.string.mas));
                    title.setVisibility(View.GONE);
                }
                return infoWindow;
            }
        });

        // Route lines carry the site's directions text as tag, set in Camara_Sitio_Cerca; clicking
        // one shows it, and lines without a tag throw and are ignored.
        mMap.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
            @Override
            public void onPolylineClick(Polyline polyline) {
                try{
                    Toast.makeText(MainActivity.this, polyline.getTag().toString(), Toast.LENGTH_SHORT).show();
                }catch (Exception ignored){
                }
            }
        });

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

            }
        });

        // Any marker click stops narration; the tag then decides the action. Returning false lets
        // the map centre on the marker and show its window, while macro markers return true to
        // suppress that and load the macro's circuits instead.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public boolean onMarkerClick(Marker marker) {
                EstadoReproduccion=true;
                try {
                    mediaPlayer.reset();
                    indicaciones.reset();
                } catch (Exception ignored){
                }
                try {
                    if(marker.getTag().toString().indexOf("Circuitos")!=-1) {
                        int pos1 = marker.getTag().toString().indexOf(",");
                        final String posicionL = marker.getTag().toString().substring(pos1 + 1);
                        rv_circuitos.scrollToPosition(Integer.parseInt(posicionL));
                        ArrayList<Circuitos> lista;
                        // Same list rule as the scroll listener: Tempo when a category filter
                        // matched, otherwise ObjetoCircuitos.
                        if(Tempo.isEmpty()) {
                            lista=ObjetoCircuitos;
                        } else {
                            lista=Tempo;
                        }
                        if (lista.size()>1){
                            cantidad_tarjeta.setText(String.valueOf(Integer.parseInt(posicionL)+1).concat(" "+getResources().getString(R.string.de)+" "+String.valueOf(lista.size())));
                            if (Back_Button==1){
                                GenerarMarcadoresIndicadorMacro(Integer.parseInt(posicionL));
                            } else {
                                if(Back_Button==0 && ObjetoCircuitosMacro.isEmpty()) {
                                    GenerarMarcadoresIndicador(lista, Integer.parseInt(posicionL));
                                }
                            }
                            int ultimo_circuito = Integer.parseInt(posicionL);
                            if (ultimo_circuito == lista.size()-1) {
                                right_scroll.setVisibility(View.GONE);
                                left_scroll.setVisibility(View.VISIBLE);
                            } else if (ultimo_circuito==0){
                                right_scroll.setVisibility(View.VISIBLE);
                                left_scroll.setVisibility(View.GONE);
                            } else {
                                left_scroll.setVisibility(View.VISIBLE);
                                right_scroll.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }

                try {
                    if(marker.getTag().toString().indexOf("Sitios")!=-1) {
                        int pos1 = marker.getTag().toString().indexOf(",");
                        final String posicionL = marker.getTag().toString().substring(pos1 + 1);
                        rv_sitio.scrollToPosition(Integer.parseInt(posicionL));
                        // The camera recentres on the site and keeps the current zoom.
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ObjetoRecorrido.get(Integer.parseInt(posicionL)).getCoordenadas(),mMap.getCameraPosition().zoom));
                        GenerarMarcadoresRecorrido(ObjetoRecorrido,Integer.parseInt(posicionL));
                    }
                } catch (Exception ignored) {
                }

                try {
                    if(marker.getTag().toString().indexOf("Macro")!=-1) {
                        int pos1= marker.getTag().toString().indexOf(",");
                        marker.hideInfoWindow();
                        final String posicionL = marker.getTag().toString().substring(pos1 + 1);
                        loder.setVisibility(View.VISIBLE);
                        // The macro's circuits are requested with the marker's index as the card
                        // to open; the map is cleared at once and refilled by GenerarCircuitos.
                        Consulta_Circuitos_Macro(Integer.parseInt(posicionL));
                        mMap.clear();
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ObjetoCircuitosMacro.get(Integer.parseInt(posicionL)).getLatitud_Longitud(),mMap.getCameraPosition().zoom));
                        return true;
                    }
                } catch (Exception ignored) {
                }

                return false;
            }
        });
        // Permission comes first, so updateLocationUI sees the flag when it is already granted.
        getLocationPermission();
        updateLocationUI();
        getLastLocation();
    }

    /**
     * Asks the fused provider once for its cached position; null (nothing cached yet) is ignored,
     * otherwise the address is shown and the camera jumps to zoom 17. Without permission it
     * returns at once.
     */
    public void getLastLocation() {

        FusedLocationProviderClient mFusedLocationClient= LocationServices.getFusedLocationProviderClient(this);
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission
                .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission
                        .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if(location != null){

                    MostrarDireccion(location);
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),17));
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                loder.setVisibility(View.INVISIBLE);
                Toast.makeText(MainActivity.this, getResources().getString(R.string.problema_ubicacion), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void getLocationPermission() {
        /*
         * Request location permission, so that we can get the location of the
         * device. The result of the permission request is handled by a callback,
         * onRequestPermissionsResult.
         */
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Requires the GPS provider to be on; then it registers locationCallback with a default
     * LocationRequest, so updates keep recentring the map. With GPS off it only shows a toast
     * asking to enable location.
     */
    private void SolicitarCoordenadas() {
        final LocationManager manager = (LocationManager) this.getSystemService( Context.LOCATION_SERVICE );
        if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            LocationRequest locationRequest = LocationRequest.create();
            Looper looper = Looper.myLooper();

            if (ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission
                    .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission
                            .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return ;
            }
            mFusedLocationProviderClient.requestLocationUpdates(locationRequest,locationCallback,looper);
        } else {
            Toast.makeText(this, getResources().getString(R.string.activarpermisolocation), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {

        // Reset first, so only a location grant in this very result sets it back to true.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE:
                // Storage granted for the drawer's gallery opens it.
                if (galeriaPedida && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) AbrirGaleria();
                galeriaPedida=false;
                break;
            case MY_PERMISSIONS_REQUEST_CAMERA:
                //Finish validation Storage Permission
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // The picture intent is sent right after, without waiting for the storage
                    // answer.
                    if(ContextCompat.checkSelfPermission(MainActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE) < 0) {
                        PermisosStorage();
                    }
                    dispatchTakePictureIntent();
                }
                break;
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                //Finish validation Location Permission; if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                    updateLocationUI();
                }
                break;
            default: {
                // Other request codes refresh the map's location layer here too.
                updateLocationUI();
            }
        }
    }

    /**
     * Shows the location dot only with permission; the map's own location button stays off in both
     * cases, and MyUbicacion recentres instead. Without permission the last location is dropped
     * and permission asked for again.
     */
    @SuppressLint("MissingPermission")
    private void updateLocationUI() {
        if (mMap == null) {
            return;
        }
        try {
            if (mLocationPermissionGranted) {
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
            } else {
                mMap.setMyLocationEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mLastKnownLocation = null;
                getLocationPermission();
            }
        } catch (SecurityException e)  {
            Log.e("Exception: %s", e.getMessage());
        }
    }

    /**
     * Marks the app offline and shows the connection banner; most server actions check
     * estaConectado and only show a toast while offline.
     */
    public void onConnectionLost() {
        estaConectado=false;
        conexion.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the app online, hides the banner and resets the retry link; lists and location are
     * then refreshed as needed.
     */
    public void onConnectionFound(){
        estaConectado=true;
        conexion.setVisibility(View.GONE);
        reintentar.setVisibility(View.VISIBLE);
        progress_net.setVisibility(View.INVISIBLE);
        // The lists are reloaded only when cities never arrived (null) or only the placeholder is
        // present (length 1).
        if(ListaCiudad==null || ListaCiudad.length<=1){
            CargarCiudades();
            CargarCategorias();
            CargarMacros();
        }
        // A location problem or a hidden near-me button means the location was never matched:
        // updates are requested, and 5 seconds later the address is looked up again from the
        // latest position with one retry allowed.
        if (ubicado.getText().toString().equals(getResources().getString(R.string.problema_ubicacion)) || cerca_src.getVisibility()==View.GONE) {
            SolicitarCoordenadas();
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    intentos=0;
                    MostrarDireccion(usuariolocation);
                }
            }, 5000);
        }
    }

    /**
     * Back key, ignored while context is false. Back_Button 0: a running circuit offers to end it
     * or leaves the search; otherwise the exit dialog opens. 1: leaves a macro's circuits for the
     * macro cards. 2: leaves the site cards for the circuit cards and highlights the first one.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && context) {
            if (Back_Button == 0) {
                if(EstadoUsuario==2){
                    if(!consultaEjecutandose){
                        try {
                        trailer.reset();
                        mediaPlayer.reset();
                        indicaciones.reset();
                        }catch (Exception e){
                        }
                        ConfirmacionFinCircuito();
                    }else{
                        primeraentrada=true;
                        consultaEjecutandose=false;
                        navigation.getMenu().findItem(R.id.contexto_leer).setVisible(true);
                        IniciarEstado();
                    }
                }else {
                    Confirmacion();
                }
            } else if (Back_Button == 1) {
                Back_Button = 0;
                ObjetoCircuitos.clear();
                GenerarMacroCircuitos();
                cantidad_tarjeta.setText("");
            } else if (Back_Button == 2) {
                rv_circuitos.setVisibility(View.VISIBLE);
                cantidad_tarjeta.setVisibility(View.VISIBLE);
                rv_sitio.setVisibility(View.GONE);
                play_circuito_sitio.setVisibility(View.GONE);
                titulo_circuito.setVisibility(View.GONE);
                // Returns to the list the cards were showing: Tempo under a category filter, else
                // ObjetoCircuitos.
                ArrayList<Circuitos> circuitosArrayList = ObjetoCircuitos;
                try {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) rv_circuitos.getLayoutManager();
                    if (!Tempo.isEmpty()) {
                        circuitosArrayList = Tempo;
                    }
                    if (circuitosArrayList.size() > 1) {
                        right_scroll.setVisibility(View.VISIBLE);
                        left_scroll.setVisibility(View.GONE);
                    }
                    // Without a macro list this is plain mode (Back_Button 0); with one, macro
                    // mode (1).
                    if (ObjetoCircuitosMacro.isEmpty()) {
                        Back_Button = 0;
                        cantidad_tarjeta.setText("1 " + getResources().getString(R.string.de) + (" " + circuitosArrayList.size()));
                        if (layoutManager != null) {
                            GenerarMarcadoresIndicador(circuitosArrayList, layoutManager.findFirstCompletelyVisibleItemPosition());
                        }
                    } else {
                        Back_Button = 1;
                        cantidad_tarjeta.setText("1 " + getResources().getString(R.string.de) + (" " + circuitosArrayList.size()));
                        if (layoutManager != null) {
                            GenerarMarcadoresIndicadorMacro(layoutManager.findFirstCompletelyVisibleItemPosition());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return false;
    }


    /**
     * Same steps as the back key for the floating back button. Each tap disables the button at
     * once; every branch enables it again except the exit one, where the dialog's cancel does.
     */
    public void BackButon() {
        Back = (FloatingActionButton) findViewById(R.id.BackButon);
        Back.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(final View view) {
                view.setClickable(false);
                if (context) {
                    if (Back_Button == 0) {
                        if(EstadoUsuario==2){
                            if(!consultaEjecutandose){

                                try {
                                trailer.reset();
                                mediaPlayer.reset();
                                indicaciones.reset();
                                }catch (Exception e){
                                }

                                ConfirmacionFinCircuito();
                                view.setClickable(true);
                            }else{
                                primeraentrada=true;
                                consultaEjecutandose=false;
                                navigation.getMenu().findItem(R.id.contexto_leer).setVisible(true);
                                IniciarEstado();
                                view.setClickable(true);
                            }
                        }else {
                            Back.setClickable(false);
                            Confirmacion();
                        }
                    } else if (Back_Button == 1) {
                        Back_Button = 0;
                        GenerarMacroCircuitos();
                        view.setClickable(true);
                        cantidad_tarjeta.setText("");
                    } else if (Back_Button == 2) {
                        view.setClickable(true);
                        rv_circuitos.setVisibility(View.VISIBLE);
                        cantidad_tarjeta.setVisibility(View.VISIBLE);
                        rv_sitio.setVisibility(View.GONE);
                        play_circuito_sitio.setVisibility(View.GONE);
                        titulo_circuito.setVisibility(View.GONE);
                        LinearLayoutManager layoutManager = (LinearLayoutManager) rv_circuitos.getLayoutManager();
                        try {
                            ArrayList<Circuitos> circuitosArrayList = ObjetoCircuitos;
                            if (!Tempo.isEmpty()) {
                                circuitosArrayList = Tempo;
                            }
                            if (circuitosArrayList.size() > 1) {
                                right_scroll.setVisibility(View.VISIBLE);
                                left_scroll.setVisibility(View.GONE);
                            }
                            if (ObjetoCircuitosMacro.isEmpty()) {
                                Back_Button = 0;
                                cantidad_tarjeta.setText("1 " + getResources().getString(R.string.de) + (" " + circuitosArrayList.size()));
                                if (layoutManager != null) {
                                    GenerarMarcadoresIndicador(circuitosArrayList, layoutManager.findFirstCompletelyVisibleItemPosition());
                                }
                            } else {
                                Back_Button = 1;
                                cantidad_tarjeta.setText("1 " + getResources().getString(R.string.de) + (" " + circuitosArrayList.size()));
                                if (layoutManager != null) {
                                    GenerarMarcadoresIndicadorMacro(layoutManager.findFirstCompletelyVisibleItemPosition());
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                }
            }
        });

    }


    /**
     * Reverse-geocodes a position into the "City, Country" label with a Spanish Geocoder, taking
     * locality, then admin area, then sub-admin area as the city. A lookup that throws retries
     * once while intentos is 0, then falls back to Ubicado; a second after every call Ubicado
     * refines the label while near me is still hidden.
     */
    private void MostrarDireccion(final Location location) {
        final Geocoder geocoder = new Geocoder(this, new Locale("es"));
        try {
            List<Address> list = geocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);
            if (list != null && list.size() > 0) {
                try {
                    Ciudad = list.get(0).getLocality();
                    pais = list.get(0).getCountryName();

                    try{
                        if(list.get(0).getLocality()!=null){
                            Ciudad = list.get(0).getLocality();
                        }else {
                            if(list.get(0).getAdminArea()!=null){
                                Ciudad=list.get(0).getAdminArea();
                            }else {
                                if(list.get(0).getSubAdminArea()!=null){
                                    Ciudad=list.get(0).getSubAdminArea();
                                }
                            }
                        }
                    }catch (Exception e){}

                    // Example: locality "Cusco" and country "Peru" give "Cusco, Peru"; near me
                    // appears when "Cusco - Peru" is in ListaCiudad.
                    ubicado.setText(Ciudad.concat(", " + pais));
                    if(ListaCiudad!=null){
                        for ( String s: ListaCiudad) {
                            if(s.equals(ubicado.getText().toString().replace(", "," - "))){
                               cerca_src.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                } catch (Exception e) {
                    ubicado.setText(getResources().getString(R.string.problema_ubicacion));
                    Ubicado(geocoder, location);
                }
            }
                // camera is true only until a lookup first gets this far, so IniciarEstado runs
                // once per activity; an empty result list also reaches here.
                if (camera) {
                    camera = false;
                    IniciarEstado();

                }
            } catch (Exception e) {
                loder.setVisibility(View.GONE);
                filters.setVisibility(View.VISIBLE);
                // The first failure sets intentos to 1 and tries once more; a second one shows the
                // nearest-city toast. A null location also lands here, because getLatitude throws.
                if(intentos==0){
                    intentos=intentos+1;
                    SolicitarCoordenadas();
                    MostrarDireccion(location);

                }else {
                    Ubicado(geocoder, location);
                    ubicado.setText(getResources().getString(R.string.problema_ubicacion));
                    Toast.makeText(this, getResources().getString(R.string.ciudad_cercana), Toast.LENGTH_LONG).show();

                }

            }
            // Ubicado acts only while near me is hidden, that is while the located city is not in
            // the list.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Ubicado(geocoder, location);
                }
            }, 1000);
        }

    /**
     * Builds a fuller label from sub-admin area, admin area, locality and country, skipping a name
     * equal to one already added. Example: sub-admin "Medellín", admin "Antioquia", locality
     * "Medellín" and country "Colombia" give "Medellín, Antioquia, Colombia". A failing lookup
     * shows the location-problem text.
     */
    private void Ubicado(Geocoder geocoder,Location location){
        if(cerca_src.getVisibility()==View.GONE){
            try {
                List<Address> list = geocoder.getFromLocation(
                        location.getLatitude(), location.getLongitude(), 1);

                String addres="";
                if(list.get(0).getSubAdminArea()!=null){
                    addres=addres.concat(list.get(0).getSubAdminArea()+", ");

                }
                if(list.get(0).getAdminArea()!=null){
                    if(list.get(0).getSubAdminArea()!=null){
                        if(!list.get(0).getSubAdminArea().equals(list.get(0).getAdminArea())){
                            addres=addres.concat(list.get(0).getAdminArea()+", ");
                        }
                    }else {
                        addres=addres.concat(list.get(0).getAdminArea()+", ");
                    }
                }
                if(list.get(0).getLocality()!=null){
                    if(list.get(0).getSubAdminArea()!=null){
                        if(!list.get(0).getSubAdminArea().equals(list.get(0).getLocality())){
                            addres=addres.concat(list.get(0).getLocality()+", ");
                        }
                    }else {
                        if(list.get(0).getAdminArea()!=null){
                            if(!list.get(0).getAdminArea().equals(list.get(0).getLocality())){
                                addres=addres.concat(list.get(0).getLocality()+", ");
                            }
                        }else {
                            addres=addres.concat(list.get(0).getLocality()+", ");
                        }
                    }
                }
                if(list.get(0).getCountryName()!=null){
                    addres=addres.concat(list.get(0).getCountryName());
                }
                ubicado.setText(addres);
            } catch (Exception e) {
                ubicado.setText(getResources().getString(R.string.problema_ubicacion));
            }
        }
    }


    /**
     * Unregisters both receivers from onCreate and removes notification id 20, the one the
     * download notifications use.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(gps);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(20);
    }


    /**
     * Applies EstadoUsuario to the screen: 1 shows the filters and hides the circuit-only drawer
     * items; 2 sets context false, hides search views, shows those items and reloads the running
     * circuit through Consultar_Circuitos_Persona. Other values change nothing.
     */
    private void IniciarEstado() {
        switch (EstadoUsuario) {
            case 1:
                navigation.getMenu().findItem(R.id.finalizar_circuito).setVisible(false);
                navigation.getMenu().findItem(R.id.sonido_fondo).setVisible(false);
                navigation.getMenu().findItem(R.id.contexto_leer).setVisible(false);
                navigation.getMenu().findItem(R.id.siguiente_sitio).setVisible(false);
                filters.setVisibility(View.VISIBLE);
                break;
            case 2:
                context = false;
                filters.setVisibility(View.GONE);
                LinearH.setVisibility(View.GONE);
                loder.setVisibility(View.GONE);
                navigation.getMenu().findItem(R.id.finalizar_circuito).setVisible(true);
                navigation.getMenu().findItem(R.id.sonido_fondo).setVisible(true);
                navigation.getMenu().findItem(R.id.contexto_leer).setVisible(true);
                navigation.getMenu().findItem(R.id.siguiente_sitio).setVisible(true);
                Consultar_Circuitos_Persona();
                break;
        }
    }

    /**
     * Queries circuits for Ciudad, Lang and pais and rebuilds ObjetoCircuitos from each row, whose
     * promedio and compra must be integers. With no category it draws cards and markers through
     * GenerarCircuitos(0); with one, Categoria_Filter shows the matching subset.
     */
    private void Consultar_Circuitos() {
        String url = ws.Movile_Consulta_Circuitos(Ciudad, Lang,pais);
        StringRequest CircuitoRequest = new StringRequest(Request.Method.GET, url.replaceAll(" ", "%20"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Apostrophes become ´, then each \" becomes a real double quote, and the outer
                // quotes are cut off before parsing.
                String CircuitoResponse = response.replace("'", "´");
                if (!CircuitoResponse.equals("")) {
                    try {
                        CircuitoResponse = CircuitoResponse.replace("\\\"", "\"");
                        JSONArray CircuitoJson = new JSONArray(CircuitoResponse.substring(1, CircuitoResponse.length() - 1));
                        ObjetoCircuitos = new ArrayList<>();
                        for (int i = 0; i < CircuitoJson.length(); i++) {
                            ObjetoCircuitos.add(new Circuitos
                                    (
                                            CircuitoJson.getJSONObject(i).get("id_circuito").toString(),
                                            CircuitoJson.getJSONObject(i).get("nombre_circuito").toString(),
                                            CircuitoJson.getJSONObject(i).get("descripcion_corta_circuito").toString(),
                                            CircuitoJson.getJSONObject(i).get("descripcion_circuito").toString(),
                                            new LatLng(Double.parseDouble(CircuitoJson.getJSONObject(i).get("latitud").toString()), Double.parseDouble(CircuitoJson.getJSONObject(i).get("longitud").toString())),
                                            CircuitoJson.getJSONObject(i).get("ciudad").toString(),
                                            CircuitoJson.getJSONObject(i).get("nombre_pais").toString(),
                                            CircuitoJson.getJSONObject(i).get("imagen").toString(),
                                            CircuitoJson.getJSONObject(i).get("nombre_categoria").toString(),
                                            CircuitoJson.getJSONObject(i).get("tiempo_estimado").toString(),
                                            CircuitoJson.getJSONObject(i).get("codigo_idioma").toString(),
                                            CircuitoJson.getJSONObject(i).get("cantidad").toString(),
                                            Integer.parseInt(CircuitoJson.getJSONObject(i).get("promedio").toString()),
                                            CircuitoJson.getJSONObject(i).get("valor").toString(),
                                            Integer.parseInt(CircuitoJson.getJSONObject(i).get("compra").toString())
                                    )

                            );
                        }
                        // Circuits are drawn here when no category filter is set; with a
                        // category, the filter is applied to the new list.
                        if (Categoria.equals("Ninguna") || Categoria.equals("")) {
                            GenerarCircuitos(0);
                        } else {
                            Categoria_Filter();
                        }
                    } catch (Exception ex) {
                        // A reply that is not a circuit list is read as a status row: the
                        // not-found text shows the connection error, and any other status falls
                        // back to the city saved in CiudadTemp. CiudadTemp is cleared before the
                        // retry, so the fallback happens at most once.
                        try {
                           String Comparador = CircuitoResponse.replace("\\\"", "\"");
                         Comparador = Comparador.substring(1, Comparador.length() - 1);
                         JSONArray JSONArrayComparar = new JSONArray(Comparador);
                         if(JSONArrayComparar.getJSONObject(0).get("resultado").toString().equals("No se encontro en base de datos")){
                             error();
                         }else {
                             if(!CiudadTemp.equals("")){
                                 Ciudad=CiudadTemp;
                                 CiudadTemp="";
                                 Consultar_Circuitos();
                             }
                         }
                         } catch (Exception e){
                            error();
                        }

                    }
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error();
            }
        });
        VolleyRP.addToQueue(CircuitoRequest, mRequest, this, vollet);
    }



    /**
     * Loads the circuit the user is running, with Id_Circuito from preferences and the user token
     * from LogicaWS: Table gives the circuit and its context, Table1 its sites in route order with
     * progress (estado), rating state and survey data.
     */
    private void Consultar_Circuitos_Persona() {
        String url = ws.Movile_Consulta_Circuitos_Persona(ws.Token_id(), Preferencias.getString("Id_Circuito", ""), Lang);
        StringRequest CircuitoRequest = new StringRequest(Request.Method.GET, url.replaceAll(" ", "%20"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String CircuitoResponse = response.replace("'", "´");
                if (!CircuitoResponse.equals("")) {
                    try {
                        CircuitoResponse = CircuitoResponse.replace("\\\"", "\"");
                        JSONObject CircuitoJson = new JSONObject(CircuitoResponse.substring(1, CircuitoResponse.length() - 1));
                        JSONArray Circuito = CircuitoJson.getJSONArray("Table");
                        JSONArray Recorrido = CircuitoJson.getJSONArray("Table1");
                        ObjetoCircuitos = new ArrayList<>();
                        ObjetoRecorrido = new ArrayList<>();
                        for (int i = 0; i < Circuito.length(); i++) {
                            // Context line breaks become <br />: the alternation tries \r\n first,
                            // so "a\r\n\r\nb" becomes "a<br /><br />b".
                            ObjetoCircuitos.add(new Circuitos
                                    (
                                            Circuito.getJSONObject(i).get("id_circuito").toString(),
                                            Circuito.getJSONObject(i).get("nombre_circuito").toString(),
                                            Circuito.getJSONObject(i).get("contexto").toString().replaceAll("(\r\n|\n|\r\n\r\n)", "<br />"),
                                            Integer.parseInt(Circuito.getJSONObject(i).get("estado_calificacion").toString())
                                    )

                            );
                        }
                        for (int i = 0; i < Recorrido.length(); i++) {
                            ObjetoRecorrido.add(new Sitios
                                    (
                                            Recorrido.getJSONObject(i).get("id_sitio").toString(),
                                            Recorrido.getJSONObject(i).get("nombre_sitio").toString(),
                                            Recorrido.getJSONObject(i).get("descripcion_corta_sitio").toString(),
                                            new LatLng(Double.parseDouble(Recorrido.getJSONObject(i).get("latitud").toString()), Double.parseDouble(Recorrido.getJSONObject(i).get("longitud").toString())),
                                            Recorrido.getJSONObject(i).get("imagen").toString(),
                                            Recorrido.getJSONObject(i).get("indicaciones").toString(),
                                            Recorrido.getJSONObject(i).get("orden").toString(),
                                            Integer.parseInt(Recorrido.getJSONObject(i).get("estado").toString()),
                                            Integer.parseInt(Recorrido.getJSONObject(i).get("estado_calificacion_sitio").toString()),
                                            Integer.parseInt(Recorrido.getJSONObject(i).get("encuesta_sitio").toString()),
                                            Recorrido.getJSONObject(i).get("id_encuesta").toString(),
                                            Recorrido.getJSONObject(i).get("tipo_encuesta").toString(),
                                            Recorrido.getJSONObject(i).get("enunciado").toString(),
                                            Recorrido.getJSONObject(i).get("opciones").toString()
                                    )

                            );
                        }

                        // Camara_Sitio_Cerca runs first because it may reverse ObjetoRecorrido;
                        // the index it returns fits only the reordered list that Continuacuion
                        // then reads.
                        Continuacuion(Camara_Sitio_Cerca());
                        // Reads the first circuit row, so an empty "Table" throws here and is
                        // caught below like a bad body.
                        titulo_circuito.setText(ObjetoCircuitos.get(0).getNombre_Circuito());
                        titulo_circuito.setVisibility(View.VISIBLE);

                    } catch (Exception ex) {
                        Log.wtf("error", ex.getMessage());
                    }
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                return params;
            }
        };
        VolleyRP.addToQueue(CircuitoRequest, mRequest, this, vollet);
    }

    /**
     * Asks for the circuits of the first macro circuit in ObjetoCircuitosMacro, so
     * Consultar_Circuitos_Macro must have filled that list first. The parameter posicion is passed
     * on to GenerarCircuitos once the list is rebuilt.
     */
    public  void Consulta_Circuitos_Macro(final int posicion){
        try {
            String id_macro_circuito = ObjetoCircuitosMacro.get(0).getId_Circuito();
            // The request id joins the macro id and the collected circuit ids: macro "7" with ids
            // "12,15," sends "7-12,15,".
            String id = id_macro_circuito + "-" + ids;
            String circuitos_movile = ws.Movile_Consulta_Circuitos_Macro(Lang,id);
            StringRequest stringRequest = new StringRequest(Request.Method.GET,circuitos_movile.replaceAll(" ", "%20"),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            response = response.replace("'","´");
                            if(!response.equals("")) {
                                try {
                                    String resultado = response.replace("\\\"","\"");
                                    JSONArray json= new JSONArray(resultado.substring(1,resultado.length()-1));
                                    ObjetoCircuitos = new ArrayList<>();
                                    for( int i = 0; i < json.length(); i++) {
                                        ObjetoCircuitos.add(new Circuitos(
                                                json.getJSONObject(i).get("id_circuito").toString(),
                                                json.getJSONObject(i).get("nombre_circuito").toString(),
                                                json.getJSONObject(i).get("descripcion_corta_circuito").toString(),
                                                json.getJSONObject(i).get("descripcion_circuito").toString(),
                                                new LatLng(Double.parseDouble(json.getJSONObject(i).get("latitud").toString()),Double.parseDouble(json.getJSONObject(i).get("longitud").toString())),
                                                json.getJSONObject(i).get("ciudad").toString(),
                                                json.getJSONObject(i).get("nombre_pais").toString(),
                                                json.getJSONObject(i).get("imagen").toString(),
                                                json.getJSONObject(i).get("nombre_categoria").toString(),
                                                json.getJSONObject(i).get("tiempo_estimado").toString(),
                                                json.getJSONObject(i).get("codigo_idioma").toString(),
                                                json.getJSONObject(i).get("cantidad").toString(),
                                                Integer.parseInt(json.getJSONObject(i).get("promedio").toString()),
                                                json.getJSONObject(i).get("valor").toString(),
                                                Integer.parseInt(json.getJSONObject(i).get("compra").toString())
                                        ));
                                    }
                                      // With a category active the new list is stored but not
                                      // drawn here.
                                      if (Categoria.equals("Ninguna") || Categoria.equals("")) {
                                          GenerarCircuitos(posicion);
                                      }
                                } catch (Exception e) {
                                    loder.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    , new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error();
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String,String> parametros = new HashMap<String, String>();
                    parametros.put("Content-Type", "application/json; charset=utf-8");

                    return parametros;
                }
            };
            VolleyRP.addToQueue(stringRequest, mRequest, this, vollet);
        }catch (Exception e){
            Toast.makeText(this,getString(R.string.mantenimiento),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads one macro's detail: Table holds the macro entries kept in ObjetoCircuitosMacro, Table1
     * one row per circuit with its city, coordinates and orden_macro, and Table2 a circuit count
     * per city; GenerarMacroCircuitos then draws them. Errors and bad replies are ignored.
     */
    private void Consultar_Circuitos_Macro(String nombre_macro) {

        String circuitos_movile = ws.Movile_Consulta_Macro_Detalle(nombre_macro,Lang);
        StringRequest stringRequest = new StringRequest(Request.Method.GET,circuitos_movile.replaceAll(" ", "%20"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        response = response.replace("'","´");
                        if(!response.equals("")) {
                            try {
                                String resultado = response.replace("\\\"","\"");
                                JSONObject json= new JSONObject(resultado.substring(1,resultado.length()-1));
                                JSONArray json_Circuitos = json.getJSONArray("Table");
                                Circuitos_Macro = json.getJSONArray("Table1");
                                Circuitos_Macro_Count = json.getJSONArray("Table2");
                                ObjetoCircuitosMacro = new ArrayList<>();
                                for( int i = 0; i < json_Circuitos.length(); i++) {
                                    ObjetoCircuitosMacro.add(new Circuitos(
                                            json_Circuitos.getJSONObject(i).get("id_circuito").toString(),
                                            json_Circuitos.getJSONObject(i).get("nombre_circuito").toString(),
                                            json_Circuitos.getJSONObject(i).get("descripcion_circuito").toString(),
                                            json_Circuitos.getJSONObject(i).get("imagen").toString(),
                                            json_Circuitos.getJSONObject(i).get("cantidad").toString()
                                    ));
                                }
                                GenerarMacroCircuitos();

                            } catch (Exception e) {
                            }
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> parametros = new HashMap<String, String>();
                parametros.put("Content-Type", "application/json; charset=utf-8");

                return parametros;
            }
        };
        VolleyRP.addToQueue(stringRequest, mRequest, this, vollet);

    }
    /**
     * Hides the loader and shows the connection toast; used for network and not-found failures.
     */
    public void error() {
        loder.setVisibility(View.GONE);
        Toast.makeText(this,getResources().getString(R.string.Conexion),Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles two notification intents: descarga_status "Cancelar" aborts the running download and
     * deletes what was stored, and Descarga_Realizada opens the drawer. The extras are removed
     * after use so later resumes do not repeat them; a missing extra throws on equals and is
     * ignored.
     */
    @Override
    public void onResume(){
        super.onResume();
        Intent intentF = getIntent();
        try {
            String descarga = intentF.getStringExtra("descarga_status");
            String descarga_cancelar = intentF.getStringExtra("nombre_descarga");
            if(descarga.equals("Cancelar")){
                // Clearing cancelar_descarga makes pending DownloadFile tasks skip fetching and
                // stops the completion report.
                cancelar_descarga = false;
                AppToTrip = new AdminSqlLiteOpenHelper(this);
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                loder.setVisibility(View.GONE);
                ultima_imagen = "";
                getIntent().removeExtra("descarga_status");
                getIntent().removeExtra("nombre_descarga");
                // The " - (Beta)" suffix is removed before the name is used for the database and
                // the folder.
                BorrarCircuito(descarga_cancelar.replace(" - (Beta)",""));
                Toast.makeText(this,"Descarga Cancelada circuito "+ descarga_cancelar,Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){

        }
        try {
            String descarga = intentF.getStringExtra("Descarga_Realizada");
            if(descarga.equals("Descarga_Realizada")){
                getIntent().removeExtra("Descarga_Realizada");
                filters.setVisibility(View.GONE);
                drawerLayout.openDrawer(Gravity.START);
            }
        }catch (Exception e){

        }
    }

    /**
     * Deletes the circuit's database rows and, when that returned other than -1 and the folder
     * resolves inside media_circuito, its files: subfolders are emptied by borrarDirectorio, then
     * each entry and finally the folder are deleted. Spaces in the name become underscores, as in
     * the download folder names.
     */
    public void BorrarCircuito(String circuitos){
        int respuesta = AppToTrip.EliminarCircuito(circuitos);

        if(respuesta!=-1 && rutaValida(media_circuito.concat("/"), circuitos.replace(" ", "_"))) {
            //se encarga de borrar archivos y carpetas desde la memoria
            File file = new File(media_circuito.concat("/") + circuitos.replace(" ", "_"));
            File[] archivos = file.listFiles();
            for (File archivo : archivos) {
                if (archivo.isDirectory()) {
                    borrarDirectorio(archivo);
                }
                archivo.delete();
            }
            file.delete();
        }
    }

    /**
     * Resolves carpeta/nombre to its canonical path, which removes ".." parts and follows links,
     * and accepts it only if it still lies under media_circuito; the separator is added because
     * canonical paths drop a trailing one. Example: nombre "../../x" resolves above the base and
     * gives false; an I/O error gives false too.
     */
    private boolean rutaValida(String carpeta, String nombre) {
        try {
            String base = new File(media_circuito).getCanonicalPath() + File.separator;
            return new File(carpeta, nombre).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Empties a folder depth first; the folder itself is left for the caller to delete.
     */
    public static void borrarDirectorio(File dir){
        File[] archivos = dir.listFiles();
        for (File archivo : archivos) {
            if (archivo.isDirectory()) {
                borrarDirectorio(archivo);
            }
            archivo.delete();
        }
    }
    /**
     * Posts the ongoing download notification (id 20) with a Cancelar action that reopens this
     * activity in a new task carrying descarga_status and nombre_descarga, which onResume reads.
     * setProgress(0, 0, false) leaves the progress bar out.
     */
    private void createNotification(String descarga) {
        Intent cancelar = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        cancelar.putExtra("descarga_status","Cancelar");
        cancelar.putExtra("nombre_descarga",descarga);
        // Request code 0 with FLAG_UPDATE_CURRENT: a later PendingIntent to this activity with
        // code 0, such as the one in createNotificationFin, replaces these extras, because intents
        // that differ only in extras count as equal.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                cancelar, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action action =
                new NotificationCompat.Action.Builder(R.mipmap.ic_launcher,
                        "Cancelar", pendingIntent).build();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);

        mBuilder.setContentTitle("Descarga iniciada")
                .setContentText("Circuito "+descarga)
                .setAutoCancel(false)
                .addAction(action);
        mBuilder.setTicker("Start downloading from the server");
        mBuilder.setOngoing(true);
        mBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        mBuilder.setProgress(0, 0, false);

        NotificationManager mNotifyManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android 8.0; recreating channel 10001 does not reset the settings of
        // an existing one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(
                    "10001", "NOTIFICATION_CHANNEL_NAME", importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            mBuilder.setChannelId("10001");
            mNotifyManager.createNotificationChannel(notificationChannel);
        }
        mNotifyManager.notify(20, mBuilder.build());
    }

    /**
     * Replaces notification 20 with a dismissable finished notice; tapping it reopens this
     * activity with Descarga_Realizada, which onResume turns into an open drawer.
     */
    private void createNotificationFin() {
        Intent intent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("Descarga_Realizada","Descarga_Realizada");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);

        mBuilder.setContentTitle("Descarga finalizada")
                .setContentText("Disfruta en tus descargas ")
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager mNotifyManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(
                    "10001", "NOTIFICATION_CHANNEL_NAME", importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            mBuilder.setChannelId("10001");
            mNotifyManager.createNotificationChannel(notificationChannel);
        }
        mNotifyManager.notify(20, mBuilder.build());
    }

    /**
     * Asks for confirmation, then downloads one circuit: it stores the circuit and its sites in
     * the database, starts one DownloadFile task per media file, and opens the map with the sites'
     * bounds. position indexes the list the cards show (Tempo when a category filter is active).
     */
    @SuppressLint("SetTextI18n")
    public void Consultar_Descarga_Circuitos(final String id_circuito, final int position) {
        final ArrayList<Circuitos> lista = Tempo.isEmpty() ? ObjetoCircuitos : Tempo;
        final Dialog dialog2 = new Dialog(this,R.style.Theme_Dialog_Translucent);
        dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog2.setCancelable(false);
        dialog2.setContentView(R.layout.activity_mensajes);
        String contenido = getResources().getString(R.string.dialog_positive_button).replace("d", "D")+ " " + lista.get(position).getNombre_Circuito();
        ((TextView) dialog2.findViewById(R.id.contenido)).setText(contenido);
        dialog2.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog2.dismiss();
                posicion_circuito = position;
                // From here DownloadFile tasks fetch and the site loop stores sites; a cancel in
                // onResume turns this off.
                cancelar_descarga = true;
                Toast.makeText(MainActivity.this,"No cierres la app para que se descarguen todos los recursos", Toast.LENGTH_SHORT).show();
                createNotification(lista.get(position).getNombre_Circuito());
                    // The person-circuit service is called with the literal "autorizado" in the
                    // token slot and the chosen circuit id; the reply has Table (the circuit) and
                    // Table1 (its sites).
                    String circuitos_movile = ws.Movile_Consulta_Circuitos_Persona("autorizado",id_circuito,Lang);
                    StringRequest stringRequest = new StringRequest(Request.Method.GET,circuitos_movile.replaceAll(" ", "%20"),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                response = response.replace("'","´");
                                if(!response.equals("")) {
                                    try {
                                        String resultado = response.replace("\\\"","\"");
                                        JSONObject json= new JSONObject(resultado.substring(1,resultado.length()-1));
                                        JSONArray json_circuitos = json.getJSONArray("Table");
                                        JSONArray json_sitios = json.getJSONArray("Table1");
                                        long resultado_id_circuito = -1;
                                        long resultado_id_sitio = -1;
                                        // "0" marks a download in progress: the offline-map item
                                        // refuses while ultima_imagen is not empty, and
                                        // DownloadFile compares it with each finished URL.
                                        ultima_imagen ="0";
                                        loder.setVisibility(View.VISIBLE);
                                        for( int i = 0; i < json_circuitos.length(); i++) {
                                            resultado_id_circuito = AppToTrip.InsertCircuitos(json_circuitos.getJSONObject(i).get("id_circuito").toString(),
                                                    json_circuitos.getJSONObject(i).get("nombre_circuito").toString(),
                                                    json_circuitos.getJSONObject(i).get("contexto").toString().replaceAll("(\r\n|\n)", "<br />")
                                            );
                                            String audioDownload = ws.Movile_Audio("circuito",json_circuitos.getJSONObject(i).get("id_circuito").toString(), "nombre_circuito", Lang);
                                            String audioContexto = ws.Movile_Audio("circuito",json_circuitos.getJSONObject(i).get("id_circuito").toString(), "contexto", Lang);
                                            // The base URL for the shared clips comes from this
                                            // system property when set, otherwise from the
                                            // built-in default.
                                            String audiodescripcion = System.getProperty("tours.audio.descarga.url", "http://audios-circuitos.example/produccion_audios/") + "siguientesitio_" + Lang + ".mp3";
                                            String audioIra = System.getProperty("tours.audio.descarga.url", "http://audios-circuitos.example/produccion_audios/") + "ira_" + Lang + ".mp3";

                                            String NameArchivo = json_circuitos.getJSONObject(i).get("nombre_circuito").toString().replace(" ", "_");
                                            pathname=NameArchivo;
                                            // Every file goes into media_circuito plus the circuit
                                            // folder; rutaValida keeps names with path parts from
                                            // leaving that folder.
                                            if (rutaValida(media_circuito + pathname, NameArchivo + ".mp3")) {
                                            DownloadFile downloadFile = new DownloadFile(audioDownload, media_circuito + pathname, NameArchivo,".mp3" );
                                            downloadFile.execute();
                                            //Descargar el contexto
                                            DownloadFile downloadFile2 = new DownloadFile(audioContexto, media_circuito + pathname, "contexto",".mp3" );
                                            downloadFile2.execute();
                                            //descargar audio de siguiente sitio
                                            DownloadFile downloadFile3 = new DownloadFile(audiodescripcion, media_circuito + pathname, "siguientesitio_",Lang + ".mp3" );
                                            downloadFile3.execute();
                                            //descargar ira al sitio
                                            DownloadFile downloadFile4 = new DownloadFile(audioIra,media_circuito + pathname,"ira_",Lang + ".mp3");
                                            downloadFile4.execute();
                                            }
                                            }

                                        // The card image comes from the list the user picked from,
                                        // and " - (Beta)" is removed from its file name.
                                        String ImagenDowload = lista.get(posicion_circuito).getImagen_Circuito();
                                        String ImagenName = lista.get(posicion_circuito).getNombre_Circuito().replace(" - (Beta)", "").replace(" ", "_");
                                        if (rutaValida(media_circuito + pathname, ImagenName + ".jpg")) {
                                            DownloadFile imagen_circuito = new DownloadFile(ImagenDowload, media_circuito + pathname, ImagenName, ".jpg");
                                            imagen_circuito.execute();
                                        }
                                        // InsertCircuitos returns -1 when nothing was inserted;
                                        // then no site is stored, resultado_id_sitio stays -1 and
                                        // the already-downloaded toast is shown below.
                                        if(resultado_id_circuito != -1){
                                            for (int i = 0; i < json_sitios.length(); i++) {
                                                if(cancelar_descarga) {
                                                    resultado_id_sitio = AppToTrip.InsertSitio(
                                                            json_sitios.getJSONObject(i).get("id_sitio").toString(),
                                                            json_circuitos.getJSONObject(0).get("id_circuito").toString(),
                                                            json_sitios.getJSONObject(i).get("nombre_sitio").toString(),
                                                            json_sitios.getJSONObject(i).get("descripcion_corta_sitio").toString(),
                                                            json_sitios.getJSONObject(i).get("latitud").toString(),
                                                            json_sitios.getJSONObject(i).get("longitud").toString(),
                                                            json_sitios.getJSONObject(i).get("indicaciones").toString(),
                                                            json_sitios.getJSONObject(i).get("orden").toString(),
                                                            "0"
                                                    );

                                                    String audiosNombre = ws.Movile_Audio("sitio", json_sitios.getJSONObject(i).get("id_sitio").toString(), "nombre_sitio", Lang);
                                                    String audiosIndicaciones = ws.Movile_Audio("sitio", json_sitios.getJSONObject(i).get("id_sitio").toString(), "indicaciones", Lang);
                                                    String audiosDescripcion = ws.Movile_Audio("sitio", json_sitios.getJSONObject(i).get("id_sitio").toString(), "descripcion_sitio", Lang);

                                                    String audioNombre = json_sitios.getJSONObject(i).get("nombre_sitio").toString().replace(" ", "_");
                                                    String audioindicaciones = json_sitios.getJSONObject(i).get("id_sitio").toString() + "_indicaciones_"+Lang;
                                                    String audiosdescripcion = json_sitios.getJSONObject(i).get("id_sitio").toString() + "_descripcion_sitio_"+Lang;

                                                    if (rutaValida(media_circuito + pathname, audioNombre + ".mp3")) {
                                                        DownloadFile archivo1 = new DownloadFile(audiosNombre, media_circuito + pathname, audioNombre,".mp3");
                                                        archivo1.execute();
                                                    }
                                                    if (rutaValida(media_circuito + pathname, audioindicaciones + ".mp3")) {
                                                        DownloadFile archivo2 = new DownloadFile(audiosIndicaciones, media_circuito + pathname, audioindicaciones,".mp3");
                                                        archivo2.execute();
                                                    }
                                                    if (rutaValida(media_circuito + pathname, audiosdescripcion + ".mp3")) {
                                                        DownloadFile archivo3 = new DownloadFile(audiosDescripcion, media_circuito + pathname, audiosdescripcion,".mp3");
                                                        archivo3.execute();
                                                    }

                                                    //se descarga la imagen del sitio y se guarda la ultima
                                                    String ImagenDowload_sitio = json_sitios.getJSONObject(i).get("imagen").toString();
                                                    String ImagenName_sitio = json_sitios.getJSONObject(i).get("nombre_sitio").toString().replace(" ", "_");

                                                    if (rutaValida(media_circuito + pathname, ImagenName_sitio + ".jpg")) {
                                                        DownloadFile imagen_sitio = new DownloadFile(ImagenDowload_sitio, media_circuito + pathname, ImagenName_sitio, ".jpg");
                                                        imagen_sitio.execute();
                                                    }

                                                    // The last site's image URL becomes ultima_imagen.
                                                    // AsyncTask.execute runs tasks one at a time, so
                                                    // when this image, queued last, finishes,
                                                    // DownloadFile can report the whole download
                                                    // finished.
                                                    if(json_sitios.length() - 1 == i) {
                                                        ultima_imagen = ImagenDowload_sitio;
                                                    }
                                                }
                                            }
                                        }

                                        if(cancelar_descarga) {
                                            if (resultado_id_sitio != -1) {
                                                // The bounds of all sites go as strings to
                                                // SimpleMapViewActivity, opened with request code
                                                // 70.
                                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                                try {
                                                    //list of your locations
                                                    for (int i = 0; i < json_sitios.length(); i++) {
                                                        builder.include(new LatLng(Double.valueOf(json_sitios.getJSONObject(i).get("latitud").toString()),
                                                                Double.valueOf(json_sitios.getJSONObject(i).get("longitud").toString())));
                                                    }


                                                    LatLngBounds bounds = builder.build();

                                                    Intent intent = new Intent(MainActivity.this, SimpleMapViewActivity.class);
                                                    intent.putExtra("Descarga", json_circuitos.getJSONObject(0).get("nombre_circuito").toString());
                                                    intent.putExtra("Nort1", String.valueOf(bounds.northeast.latitude));
                                                    intent.putExtra("Nort2", String.valueOf(bounds.northeast.longitude));
                                                    intent.putExtra("South1", String.valueOf(bounds.southwest.latitude));
                                                    intent.putExtra("South2", String.valueOf(bounds.southwest.longitude));
                                                    startActivityForResult(intent, 70);
                                                } catch (Exception e) {
                                                }
                                            } else {
                                                loder.setVisibility(View.VISIBLE);
                                                Toast.makeText(MainActivity.this, "Ya descargaste este circuito", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        Log.wtf("error",e.getMessage());
                                        loder.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                        , new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                loder.setVisibility(View.VISIBLE);
                            }
                        });
                VolleyRP.addToQueue(stringRequest, mRequest, MainActivity.this, vollet);
            }
        });
        dialog2.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog2.dismiss();
            }
        });
        dialog2.show();
    }

    /**
     * Shows the macro cards and one map marker per city: for each Table2 city row it scans all
     * Table1 rows, adds every circuit id of that city to ids, and places a marker labelled with
     * the city's count plus "+" at the city's first circuit. A polyline joins the city markers in
     * Table2 order, and the camera fits them with 150 px padding. Example: city rows with 3 and 2
     * circuits give markers "3+" and "2+".
     */
    private void GenerarMacroCircuitos() {//GENERA LA VISTA DE LOS MACROCIRCUITOS
        mMap.clear();
        LatLngBounds.Builder b = null;


        try {
            AdapterCircuitosMacro  adapter_macro = new AdapterCircuitosMacro(ObjetoCircuitosMacro, this);
            rv_circuitos.setAdapter(adapter_macro);
            loder.setVisibility(View.GONE);
            left_scroll.setVisibility(View.GONE);
            right_scroll.setVisibility(View.GONE);

            rv_circuitos.setVisibility(View.VISIBLE);
            LinearH.setVisibility(View.VISIBLE);

            b = new LatLngBounds.Builder();
            PolylineOptions polyLineOptions = new PolylineOptions().width(3).clickable(true).color(getResources().getColor(R.color.colorAccent));
            String con = "";

            for (int count_ciudad = 0; count_ciudad < Circuitos_Macro_Count.length(); count_ciudad++) {
                for (int index = 0; index < Circuitos_Macro.length(); index++) {
                    try {
                        if(Circuitos_Macro_Count.getJSONObject(count_ciudad).get("fk_ciudad").toString().equals(Circuitos_Macro.getJSONObject(index).get("fk_ciudad").toString())) {
                         ids = ids.concat(Circuitos_Macro.getJSONObject(index).get("id_circuito").toString() + ",");
                            // con holds the city of the last marker, so only the first matching
                            // row of each city adds a marker.
                            if (!Circuitos_Macro.getJSONObject(index).get("fk_ciudad").toString().equals(con)) {
                                con = Circuitos_Macro.getJSONObject(index).get("fk_ciudad").toString();


                                LatLng coordenadas1 = new LatLng(Double.parseDouble(Circuitos_Macro.getJSONObject(index).get("latitud").toString()), Double.parseDouble(Circuitos_Macro.getJSONObject(index).get("longitud").toString()));
                              Marker point =  mMap.addMarker(new MarkerOptions().position(coordenadas1).icon(BitmapDescriptorFactory.fromBitmap(makeBitmap1(this, Circuitos_Macro_Count.getJSONObject(count_ciudad).get("cantidad").toString()+"+", 1))));

                                point.setTag("Macro," + (index));
                                b.include(coordenadas1);
                                polyLineOptions.add(coordenadas1);

                            }
                        }
                    } catch (JSONException e) {
                    }

                }

            }

            mMap.addPolyline(polyLineOptions);


        } catch (Exception e) {

            Toast.makeText(this, getString(R.string.mantenimiento), Toast.LENGTH_SHORT).show();
            return;
        }


        try {
            // With no marker the builder throws on build, which is caught and leaves the camera
            // where it was.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(b.build(), 150);
            mMap.animateCamera(cu);

        } catch (Exception ex) {

        }

    }

    /**
     * Shows circuit cards from Tempo when a category filter matched, else from ObjetoCircuitos. In
     * macro mode it opens at PosicionSelect, draws the macro's markers and sets Back_Button to 1;
     * otherwise it starts at card 1 with circuit pins. Example: 4 circuits and PosicionSelect 3
     * show "4 de 4" and only the left arrow.
     */
    @SuppressLint("SetTextI18n")
    private void GenerarCircuitos(int PosicionSelect) {


        try {
            if (Tempo.isEmpty()) {

                adapter = new AdapterCircuitos(ObjetoCircuitos, this);
                rv_circuitos.setAdapter(adapter);

                rv_circuitos.setVisibility(View.VISIBLE);
                loder.setVisibility(View.GONE);
                LinearH.setVisibility(View.VISIBLE);

                right_scroll.setVisibility(View.GONE);
                left_scroll.setVisibility(View.GONE);


                // The right arrow appears only when there is a second card.
                if(ObjetoCircuitos.size() >= 2) {
                    right_scroll.setVisibility(View.VISIBLE);
                    left_scroll.setVisibility(View.GONE);
                }

                if (!ObjetoCircuitosMacro.isEmpty()) {
                    cantidad_tarjeta.setText((PosicionSelect+1)+" "+getResources().getString(R.string.de)+" " + String.valueOf(ObjetoCircuitos.size()));
                    GenerarMarcadoresIndicadorMacro(PosicionSelect);
                    rv_circuitos.scrollToPosition(PosicionSelect);



                    if(PosicionSelect == ObjetoCircuitos.size()-1){
                        right_scroll.setVisibility(View.GONE);
                        left_scroll.setVisibility(View.VISIBLE);
                    }else if(PosicionSelect == 0) {
                        right_scroll.setVisibility(View.VISIBLE);
                        left_scroll.setVisibility(View.GONE);
                    }else{
                        left_scroll.setVisibility(View.VISIBLE);
                        right_scroll.setVisibility(View.VISIBLE);
                    }

                   Back_Button =1;

                } else {
                    cantidad_tarjeta.setText("1 "+getResources().getString(R.string.de) + " " + String.valueOf(ObjetoCircuitos.size()));
                    GenerarMarcadoresIndicador(ObjetoCircuitos,PosicionSelect);
                }

            } else {

                adapter = new AdapterCircuitos(Tempo, this);
                rv_circuitos.setAdapter(adapter);
                rv_circuitos.setVisibility(View.VISIBLE);
                loder.setVisibility(View.GONE);
                LinearH.setVisibility(View.VISIBLE);
                cantidad_tarjeta.setText("1 "+getResources().getString(R.string.de) + " " + String.valueOf(Tempo.size()));

                right_scroll.setVisibility(View.GONE);
                left_scroll.setVisibility(View.GONE);
                if(Tempo.size() >= 2) {
                    right_scroll.setVisibility(View.VISIBLE);
                    left_scroll.setVisibility(View.GONE);
                }

                GenerarMarcadoresIndicador(Tempo,0);
            }
        }catch (Exception e){
          Toast.makeText(this,getString(R.string.mantenimiento),Toast.LENGTH_SHORT).show();
        }


    }


    /**
     * Draws every circuit of the macro as a marker numbered with its orden_macro, joined in row
     * order by a polyline, with the type 1 marker at position. Only that circuit enters the
     * bounds, so the camera closes in on it with 100 px padding; a position outside the rows
     * leaves the builder empty, build throws and the camera stays.
     */
    private void GenerarMarcadoresIndicadorMacro(int position) {
        mMap.clear();
        LatLngBounds.Builder b = new LatLngBounds.Builder();

        MarkerOptions marker = new MarkerOptions();

        PolylineOptions polyLineOptions;
        polyLineOptions = new PolylineOptions().width(3).clickable(true).color(getResources().getColor(R.color.colorAccent));


        try {


            for (int index = 0; index < Circuitos_Macro.length(); index++) {


                    LatLng coordenadas = new LatLng(Double.parseDouble(Circuitos_Macro.getJSONObject(index).get("latitud").toString()), Double.parseDouble(Circuitos_Macro.getJSONObject(index).get("longitud").toString()));
                    polyLineOptions.add(coordenadas);

                if(index == position){

                    b.include(coordenadas);
                    marker.icon(BitmapDescriptorFactory.fromBitmap(makeBitmap1(this, Circuitos_Macro.getJSONObject(index).get("orden_macro").toString(), 1)));

                }else{
                    marker.icon(BitmapDescriptorFactory.fromBitmap(makeBitmap1(this,Circuitos_Macro.getJSONObject(index).get("orden_macro").toString(), 2)));
                }
                marker.position(coordenadas);


                Marker point =  mMap.addMarker(marker);
                point.setTag("Circuitos," + (index));

            }

            mMap.addPolyline(polyLineOptions);

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(b.build(), 100);
            mMap.animateCamera(cu);
        } catch (Exception e) {


        }

    }
    /**
     * Draws a plain pin per circuit in list, with the type 1 pin, the open window and
     * posicion_circuito for the one at position. The bounds hold only that circuit, and the
     * padding is 20% of the screen width: 1080 px gives 216 px.
     */
    public void GenerarMarcadoresIndicador(List<Circuitos> list, final int position) {

        mMap.clear();
        LatLngBounds.Builder b = new LatLngBounds.Builder();

        LatLngBounds bounds = null;
        try {
            for (int index = 0; index < list.size(); index++) {

                if(position == index) {

                    b.include(list.get(index).getLatitud_Longitud());
                    posicion_circuito =  position;
                    Marker point = mMap.addMarker(new MarkerOptions().position(list.get(index).getLatitud_Longitud()).snippet(list.get(index).getDescripcion_Corta_Circuito()).title(list.get(index).getNombre_Circuito()).icon(BitmapDescriptorFactory.fromBitmap(makeBitmapV(1))));
                    point.setTag("Circuitos," + (index));

                    // showInfoWindow runs getInfoWindow, which sets MarkerType and the click
                    // action for this circuit.
                    point.showInfoWindow();

                }else{
                    Marker point = mMap.addMarker(new MarkerOptions().position(list.get(index).getLatitud_Longitud()).snippet(list.get(index).getDescripcion_Corta_Circuito()).title(list.get(index).getNombre_Circuito()).icon(BitmapDescriptorFactory.fromBitmap(makeBitmapV(2))));
                    point.setTag("Circuitos," + (index));
                }


            }

            bounds = b.build();
            final int zoomWidth = this.getResources().getDisplayMetrics().widthPixels;
            final int zoomHeight = this.getResources().getDisplayMetrics().heightPixels;
            final int zoomPadding;
                    zoomPadding = (int) (zoomWidth*0.20); // A 20% padding
            try {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, zoomWidth, zoomHeight, zoomPadding);
                mMap.animateCamera(cu);
            } catch (Exception ex) {

            }

        }catch(Exception e) {

        }



    }


    /**
     * Draws the sites in list order, each numbered with its orden, with a line from each site to
     * the one before it and the type 1 marker and open window at position. All sites enter the
     * bounds, and 50 px are added to the screen height for the fit; a failing site shows a toast
     * and the loop goes on.
     */
    public void GenerarMarcadoresRecorrido(List<Sitios> recorrido, final int position){

        mMap.clear();
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        LatLngBounds bounds = null;
        Marker point = null;

                    LatLng origen = null;

                    try{


                            for (int index = 0; index < recorrido.size(); index++) {

                                try {

                                    if (origen != null) {


                                        // origen is the previous site, so the first site draws no
                                        // line.
                                        mMap.addPolyline(new PolylineOptions().add(recorrido.get(index).getCoordenadas(), origen).width(3).clickable(true).color(getResources().getColor(R.color.colorAccentpress)));
                                    }


                                    if (position == index)

                                    {

                                        origen = recorrido.get(index).getCoordenadas();
                                        point = mMap.addMarker(new MarkerOptions().position(recorrido.get(index).getCoordenadas()).snippet(recorrido.get(index).getDescripcion_Corta_Sitio()).title(recorrido.get(index).getNombre_Sitio()).icon(BitmapDescriptorFactory.fromBitmap(makeBitmap1(MainActivity.this, recorrido.get(index).getOrden(), 1))));
                                        point.setTag("Sitios," + (index));
                                        b.include(point.getPosition());



                                        point.showInfoWindow();


                                    } else {

                                        origen = recorrido.get(index).getCoordenadas();
                                        point = mMap.addMarker(new MarkerOptions().position(recorrido.get(index).getCoordenadas()).snippet(recorrido.get(index).getDescripcion_Corta_Sitio()).title(recorrido.get(index).getNombre_Sitio()).icon(BitmapDescriptorFactory.fromBitmap(makeBitmap1(MainActivity.this, recorrido.get(index).getOrden(), 2))));
                                        point.setTag("Sitios," + (index));

                                        b.include(point.getPosition());

                                    }


                                }catch (Exception e){
                                    Toast.makeText(this, getResources().getString(R.string.No_Disponible), Toast.LENGTH_SHORT).show();
                                }

                            }


                        bounds = b.build();

                        final int zoomWidth = this.getResources().getDisplayMetrics().widthPixels;
                        final int zoomHeight = this.getResources().getDisplayMetrics().heightPixels;
                        final int zoomPadding;

                        zoomPadding = (int) (zoomWidth*0.20); // A 20% padding
                    try {


                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, zoomWidth, zoomHeight+50, zoomPadding);



                        mMap.animateCamera(cu);

                    } catch (Exception ex) {


                    }

                    }catch (Exception e){

                    }


    }

    /**
     * Renders a marker drawable (ic_marker1 for Tipo 1, else ic_marker2) into a bitmap and writes
     * txt on it in dark 15 dp text. A single character sits half the width left of the text's
     * right edge, longer text a third, and y is 28 px above the text height from the bottom.
     * Example: a 100 px bitmap and a 20 px digit give x = 100 - 20 - 50 + 5 = 35.
     */
    public Bitmap makeBitmap1(Context context,String txt, int Tipo) {

        Drawable d;
        if (Tipo == 1) {
            d = ContextCompat.getDrawable(this, R.drawable.ic_marker1);
        } else {
            d = ContextCompat.getDrawable(this, R.drawable.ic_marker2);
        }

        // The bitmap takes the drawable's intrinsic size, and setBounds makes the drawable fill
        // it.
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, c.getWidth(), c.getHeight());
        d.draw(c);
        float scale = context.getResources().getDisplayMetrics().density;

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.parseColor("#222222"));
        p.setTextSize(15.0f * scale);
        p.setShadowLayer(1.0f, 0.0f, 1.0f, Color.parseColor("#222222"));


        Rect bounds = new Rect();
        p.getTextBounds(txt, 0, txt.length(), bounds);

        int x,y = b.getHeight() - bounds.height() - 28;

        if(txt.length() == 1){
            x = b.getWidth() - bounds.width() - b.getWidth() / 2 + 5;
        }else{
            x = b.getWidth() - bounds.width() - (b.getWidth() / 3 + 5);
        }


        c.drawText(txt, x, y, p);

        return b;

    }

    /**
     * Same marker image without text; Tipo 2 picks ic_marker2 and any other value ic_marker1, the
     * same pairing as makeBitmap1.
     */
    public Bitmap makeBitmapV(int Tipo) {

        Drawable d;
        if (Tipo == 2) {
            d = ContextCompat.getDrawable(this, R.drawable.ic_marker2);
        } else {
            d = ContextCompat.getDrawable(this, R.drawable.ic_marker1);
        }

        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, c.getWidth(), c.getHeight());
        d.draw(c);
        return b;
    }

    /**
     * Opens the circuit screen with request code 101; its result hides the loader and, when the
     * user started the circuit there, switches to state 2.
     */
    public void Circuito_Info(String id,String macro) {
        Intent Circuito = new Intent(this, InfoCircuitoActivity.class);
        Circuito.putExtra("id", id);
        Circuito.putExtra("macro", macro);

        startActivityForResult(Circuito, 101);

    }


    /**
     * Keeps the card position and loads the sites for Orden; each row becomes a Sitios with rating
     * average and dislike count. A parse error is only logged, and SitiosGenerar still runs with
     * the sites read so far, because ObjetoRecorrido is replaced before the loop.
     */
    public void PintarRecorrido(String Orden, int posicion_circuito) {
        this.posicion_circuito = posicion_circuito;

            loder.setVisibility(View.VISIBLE);
            String url = ws.Movile_Consulta_Recorrido_Circuito(Orden,Lang);


        StringRequest stringRequest1 = new StringRequest(Request.Method.GET,
                url.replaceAll(" ", "%20"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.equals("")) {
                            try {
                                response = response.replace("\\\"", "\"");
                                JSONArray json = new JSONArray(response.substring(1, response.length() - 1));
                                ObjetoRecorrido = new ArrayList<>();
                                for (int index = 0; index < json.length(); index++) {

                                    ObjetoRecorrido.add(new Sitios(json.getJSONObject(index).get("id_sitio").toString(),
                                            json.getJSONObject(index).get("nombre_sitio").toString(),
                                            json.getJSONObject(index).get("descripcion_corta_sitio").toString(),
                                            new LatLng(Double.parseDouble(json.getJSONObject(index).get("latitud").toString()), Double.parseDouble(json.getJSONObject(index).get("longitud").toString())),
                                            json.getJSONObject(index).get("imagen").toString(),
                                            Integer.parseInt(json.getJSONObject(index).get("promedio").toString()),
                                            Integer.parseInt(json.getJSONObject(index).get("dislike").toString()),
                                            json.getJSONObject(index).get("orden").toString()));


                                }

                            } catch (JSONException e) {
                                Log.wtf("excepcion", e.getMessage());
                            }

                            SitiosGenerar();

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loder.setVisibility(View.INVISIBLE);
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_LONG).show();
                    }
                }
        );
         VolleyRP.addToQueue(stringRequest1, mRequest, this,vollet);
    }

    /**
     * Switches to site mode (Back_Button 2): site cards and the play button replace the circuit
     * cards, counter and arrows are hidden, and the first site is highlighted on the map.
     */
    private void SitiosGenerar() {
        Back_Button = 2;
        loder.setVisibility(View.INVISIBLE);
        rv_circuitos.setVisibility(View.INVISIBLE);
        rv_sitio.setVisibility(View.VISIBLE);

        play_circuito_sitio.setVisibility(View.VISIBLE);
        titulo_circuito.setVisibility(View.VISIBLE);
        LinearH.setVisibility(View.VISIBLE);


            AdapterSitios adapter = new AdapterSitios(ObjetoRecorrido, this);
            rv_sitio.setAdapter(adapter);

        cantidad_tarjeta.setVisibility(View.GONE);
        right_scroll.setVisibility(View.GONE);
        left_scroll.setVisibility(View.GONE);
        GenerarMarcadoresRecorrido(ObjetoRecorrido,0);

    }



    /**
     * Opens a site's info screen with request code 101, the same code as the circuit screen.
     */
    public void Sitio_Info(String id) {
        Intent Sitio = new Intent(this, InfoSitioActivity.class);
        Sitio.putExtra("id", id);
        startActivityForResult(Sitio, 101);

    }


    /**
     * Opens the arrival screen for a reached site with request code 90. entrada lets only one such
     * screen open until its OK result resets the flag; any dialog in customDialog is closed first,
     * and a null one throws and is ignored.
     */
    public void Sitio_Info_Finalizado(String id) {
        if (entrada) {
            entrada = false;
            try {
                customDialog.dismiss();
                customDialog.cancel();
            } catch (Exception e) {


            }
            Intent Sitio = new Intent(this, InfoSitioActivity.class);
            Sitio.putExtra("id", id);
            Sitio.putExtra("tipo","Recorrido");
            startActivityForResult(Sitio, 90);
        }
    }

    /////////////////////////////////////////Confirma la salida de la aplicacion////////////////////////////////////


    private void Confirmacion() {

        // Exit confirmation: accept finishes all activities of the task where supported, cancels
        // every notification and ends the process with System.exit(0); cancel enables the Back
        // button that BackButon disabled.
        final Dialog customDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setCancelable(false);
        customDialog.setContentView(R.layout.activity_mensajes);
        TextView titulo = (TextView) customDialog.findViewById(R.id.contenido);
        titulo.setText(getResources().getString(R.string.salir_App));
        View Aceptar = customDialog.findViewById(R.id.aceptar);
        Aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View k) {
                customDialog.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    finishAffinity();
                }

                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.cancelAll();
                System.exit(0);

            }
        });
        View Cancelar = customDialog.findViewById(R.id.cancelar);
        Cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View k) {
                customDialog.dismiss();
                Back.setClickable(true);
            }
        });
        customDialog.show();


    }



    /////////////////////////////////////////Permite la API de CAMARA tener acceso al celular////////////////////////////////////
    private void PermisosCamara() {

        // Asks for the camera only when no rationale is due; when
        // shouldShowRequestPermissionRationale is true nothing is requested.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            }

        }
    }

    private void PermisosStorage(){
        // Same rule for storage: the request is made only when no rationale is due.
        int CheckPermision = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (CheckPermision != PackageManager.PERMISSION_GRANTED)
        {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    /** Opens the device's gallery of images, where "Tomar un recuerdo" saves its photos. */
    private void AbrirGaleria(){
        startActivity(new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    //*dispatchTakePictureIntent(): es el responsable de:
    //- Lanzar Intent para Ir a la app de la Cámara.
    //- Indicarle el archivo donde se guardará la foto.*
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();

            } catch (IOException ex) {
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match the FileProvider declared for the app; the camera app
                // writes the full-size photo through this URI into the file, not into the returned
                // intent.
                Uri photoUri = FileProvider.getUriForFile(this, "cdi.jlge.com.circuitosturisticos.provider",
                        photoFile);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    //createImageFile(): Método utilizado en dispatchTakePictureIntent() para crear la imagen.*
    private File createImageFile() throws IOException {
        //Obtenemos fecha y hora concatenándola a 'JPEG_'.*
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_ss").format(new Date());
        // The stamp holds year, month, day and seconds only; createTempFile adds random digits, so
        // photos taken in the same second still get different files, and currentPhotoPath keeps
        // the path for onActivityResult.
        String imageFileName = "JPEG_" + timeStamp + "_";
        //Creando archivo.*
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        //Asignando ruta de archivo a variable global 'currentPhotoPath'.*
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

        /**
         * Request 101 hides the loader for any result, including a cancel; all other handling
         * needs RESULT_OK.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            super.onActivityResult(requestCode, resultCode, intent);
            if(requestCode==101){
                loder.setVisibility(View.GONE);
            }
            //Si la actividad terminó correctamente se procesa el resultado
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case REQUEST_TAKE_PHOTO:    /*Foto*/
                        try {
                            ContentResolver cr = getContentResolver();
                            //Definiendo Nombre y Fecha a la foto tomada con la camara
                            String nameFile="AppToTrip"+"_"+new SimpleDateFormat("yyyy_MM_dd_ss").format(new Date())+".jpg";
                            DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                            String date = df.format(new Date());
                            //Obteniendo la imagen como bitmap desde el archivo imageUri
                            Uri imageUri = Uri.fromFile(new File(currentPhotoPath));
                            // getBitmap decodes the full photo the camera wrote into
                            // currentPhotoPath's file.
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                            //Marcando la imagen que esta en el directorio
                            Bitmap photo=FotoMark(bitmap,this,date);
                            //Logica para guardar en la galeria del celular
                            saveTo(cr,MEDIA_DIRECTORY,nameFile, photo );

                        } catch (IOException e) {
                            Log.wtf("Camara", e.getMessage());
                        }
                // The toast follows the catch, so it appears even when reading or saving failed.
                Toast.makeText(this, R.string.recuerdo,Toast.LENGTH_SHORT).show();
                        break;

                    // Returning from a closed circuit rebuilds the adapter on the list the cards
                    // showed (Tempo when a category filter is active) and scrolls back to the
                    // circuit that was chosen before.
                    case 70://Cerrar Circuito
                        adapter = new AdapterCircuitos(Tempo.isEmpty() ? ObjetoCircuitos : Tempo,this);
                        rv_circuitos.setAdapter(adapter);
                        rv_circuitos.scrollToPosition(posicion_circuito);
                        break;
                    // Result of a filter screen: ciudad "cerca a mi" repeats the near-me search,
                    // "Ninguna" keeps the current city, and any other city and pais replace the
                    // current ones, keeping the old city in CiudadTemp.
                    case 80://Filtro por categoria y ciudad
                        /*************PRIMER METODO DE BUSQUEDA*****************/
                        if (!intent.getExtras().getString("ciudad").equals("cerca a mi")){
                       if(!intent.getExtras().getString("ciudad").equals("Ninguna")){
                           CiudadTemp=Ciudad;
                           Ciudad=intent.getExtras().getString("ciudad");
                           pais=intent.getExtras().getString("pais");
                           rv_circuitos.setVisibility(View.GONE);
                           rv_sitio.setVisibility(View.GONE);
                           play_circuito_sitio.setVisibility(View.GONE);
                           titulo_circuito.setVisibility(View.GONE);
                           LinearH.setVisibility(View.GONE);
                           loder.setVisibility(View.VISIBLE);
                           filters.setVisibility(View.GONE);
                           Consultar_Circuitos();
                       }
                            // The category filter runs 5 seconds later, and again when
                            // Consultar_Circuitos refills ObjetoCircuitos, so a slower request
                            // still ends filtered. This is skipped while EstadoUsuario is 2.
                            if(EstadoUsuario != 2 && !intent.getExtras().getString("categoria").equals("Ninguna")) {
                            Categoria = intent.getExtras().getString("categoria");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                        Categoria_Filter();
                                }
                                }, 5000);
                            }
                        } else{
                            loder.setVisibility(View.VISIBLE);
                            filters.setVisibility(View.GONE);
                            rv_sitio.setVisibility(View.GONE);
                            play_circuito_sitio.setVisibility(View.GONE);
                            LinearH.setVisibility(View.GONE);
                           if(CiudadTemp.equals("")){
                               Consultar_Circuitos();
                               if (!categoria.getSelectedItem().toString().equals(getResources().getString(R.string.categoria)) && EstadoUsuario != 2 && !categoria.getSelectedItem().toString().equals("Ninguna")) {
                                   Categoria = categoria.getSelectedItem().toString();
                                   new Handler().postDelayed(new Runnable() {
                                       @Override
                                       public void run() {
                                           Categoria_Filter();
                                       }
                                   }, 5000);
                               }
                           }else{
                               if (!ubicado.getText().toString().equals("No disponible ubicacion")) {

                                   try{
                                       int r=ubicado.getText().toString().indexOf(",");
                                       String cadena=ubicado.getText().toString();
                                       Ciudad=cadena.substring(0,r);
                                       pais=cadena.substring(r+1).trim();

                                   }
                                   catch (Exception e){
                                       Ciudad=CiudadTemp;
                                       pais=PaisTemp;
                                   }
                                   CiudadTemp="";
                                   PaisTemp="";
                                   Consultar_Circuitos();
                                   if (!categoria.getSelectedItem().toString().equals(getResources().getString(R.string.categoria)) && EstadoUsuario != 2 && !categoria.getSelectedItem().toString().equals("Ninguna")) {
                                       Categoria = categoria.getSelectedItem().toString();
                                       new Handler().postDelayed(new Runnable() {
                                           @Override
                                           public void run() {
                                               Categoria_Filter();
                                           }
                                       }, 5000);
                                   }
                               }else{
                                   intentos=0;
                                   SolicitarCoordenadas();
                               }

                           }

                       }
                        break;
                    // The arrival screen closed with OK: the site is reported finished with motivo
                    // "1", and entrada is reset so the next arrival can open its screen.
                    case 90://Salir de Sitio del circuito GPS
                        /*Generar reporte de sitio*/
                        Finalizar_Sitio("1");
                        entrada=true;
                        try{
                            customDialog.dismiss();
                            customDialog.cancel();
                        }catch (Exception e){

                        }
                        break;
                    case TRANSLATE:
                        AudioManager audio2 = (AudioManager) getSystemService(AUDIO_SERVICE);
                        audio2.setMode(AudioManager.MODE_NORMAL);
                        break;
                    // Circuit or site screen closed with OK: the state is re-read from
                    // preferences, and a circuit started there switches the screen to state 2.
                    case 101:
                        loder.setVisibility(View.GONE);
                        EstadoUsuario=Preferencias.getInt("Estado",0);
                        if(EstadoUsuario==2){
                            rv_circuitos.setVisibility(View.INVISIBLE);
                            IniciarEstado();
                        }
                        break;
                }
            }
        }

    /**
     * Copies each circuit of ObjetoCircuitos whose category equals Categoria into Tempo and shows
     * it; with no match Tempo stays empty and the full list is shown, since empty Tempo means
     * unfiltered elsewhere. Example: 5 circuits, 2 of them "Museos": Tempo has 2, the counter
     * reads "1 de 2" and the right arrow shows.
     */
    @SuppressLint("SetTextI18n")
    private void Categoria_Filter() {
        try{
         Tempo=new ArrayList<>();
        for (int i=0; i < ObjetoCircuitos.size();i++) {
            if (Categoria.equals(ObjetoCircuitos.get(i).getCategoria())){
                Tempo.add(new Circuitos(ObjetoCircuitos.get(i).getId_Circuito(), ObjetoCircuitos.get(i).getNombre_Circuito(), ObjetoCircuitos.get(i).getDescripcion_Corta_Circuito(), ObjetoCircuitos.get(i).getDescripcion_Circuito(), ObjetoCircuitos.get(i).getLatitud_Longitud(), ObjetoCircuitos.get(i).getCiudad(), ObjetoCircuitos.get(i).getPais(), ObjetoCircuitos.get(i).getImagen_Circuito(),ObjetoCircuitos.get(i).getCategoria(), ObjetoCircuitos.get(i).getTiempo_estimado(),ObjetoCircuitos.get(i).getCodigo_lenguaje(), ObjetoCircuitos.get(i).getCantidad_Sitio(), ObjetoCircuitos.get(i).getPromedio_Circuito(), ObjetoCircuitos.get(i).getPrecio(), ObjetoCircuitos.get(i).getCompra()));
            }
        }
            if(Tempo.isEmpty()){
                adapter = new AdapterCircuitos(ObjetoCircuitos,this);
                GenerarMarcadoresIndicador(ObjetoCircuitos, 0);
            }else{
                adapter = new AdapterCircuitos(Tempo,this);
                cantidad_tarjeta.setText("1 "+getResources().getString(R.string.de)+ " "+String.valueOf(Tempo.size()));
                right_scroll.setVisibility(View.GONE);
                left_scroll.setVisibility(View.GONE);
                if(Tempo.size()>=2){right_scroll.setVisibility(View.VISIBLE);
                    left_scroll.setVisibility(View.GONE);}
                    GenerarMarcadoresIndicador(Tempo, 0);
            }
            rv_circuitos.setAdapter(adapter);
        }catch (Exception e){

        }
        rv_circuitos.setVisibility(View.VISIBLE);
        LinearH.setVisibility(View.VISIBLE);
        loder.setVisibility(View.GONE);
    }

    /**
     * Confirms starting the circuit at position of the shown list. On accept, a bought circuit
     * (compra 1) starts through Iniciar_Circuito, and an unbought one priced "Free" is bought
     * first by Comprar_Circuito, which then starts it. The clicked button is enabled again on
     * either answer.
     */
    public void ComenzarCircuito(final int position, final View clickedView) {
        customDialog = new Dialog(MainActivity.this,R.style.Theme_Dialog_Translucent);
        //deshabilitamos el titulo por defecto
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //obligamos al usuario a pulsar los botones para cerrarlo
        customDialog.setCancelable(false);
        //establecemos el contenido de nuestro dialog
        customDialog.setContentView(R.layout.activity_mensajes);

        TextView contenido =  customDialog.findViewById(R.id.contenido);
        if(Tempo.isEmpty()){
            contenido.setText(this.getString(R.string.Iniciar_Circuito).concat(" "+ObjetoCircuitos.get(position).getNombre_Circuito()));
        }else{
            contenido.setText(this.getString(R.string.Iniciar_Circuito).concat(" "+Tempo.get(position).getNombre_Circuito()));
        }


        //Para la eleccion Si o No se utiliza Button
        //Boton Si
        customDialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                clickedView.setEnabled(true);
                clickedView.setClickable(true);
                loder.setVisibility(View.VISIBLE);
                if(Tempo.isEmpty()){
                    if(ObjetoCircuitos.get(position).getCompra()==1){//Circuito comprado
                        Iniciar_Circuito(ObjetoCircuitos.get(position).getId_Circuito());

                    }else{//Comprar
                        posicion_circuito=position;
                        if(ObjetoCircuitos.get(position).getPrecio().equals("Free")){//Es Gratis
                            /*Comprar Circuito*/
                                Comprar_Circuito(ObjetoCircuitos.get(posicion_circuito).getId_Circuito(),posicion_circuito, play_circuito_sitio);
                        }
                    }
                }else{//Tempo
                    if(Tempo.get(position).getCompra()==1){//Circuito Comprado
                        Iniciar_Circuito(Tempo.get(position).getId_Circuito());
                    }else{//Comprar
                        posicion_circuito=position;
                        if(Tempo.get(position).getPrecio().equals("Free")){//Es Gratis
                            Comprar_Circuito(Tempo.get(posicion_circuito).getId_Circuito(),posicion_circuito, play_circuito_sitio);
                        }
                    }
                }

            }
        });
        //Boton No
        customDialog.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                clickedView.setEnabled(true);
                clickedView.setClickable(true);
            }
        });

        //mostramos el dialog
        customDialog.show();
    }

    /**
     * Asks the server to assign the circuit to the user; on "Circuito Asignado" it stores Estado 2
     * and Id_Circuito and, in state 2, hides the circuit cards and loads the route through
     * IniciarEstado.
     */
    public void Iniciar_Circuito(final String id_circuito) {
        String URL = ws.Movile_Asignar_Circuito(id_circuito);
        StringRequest request =new StringRequest(Request.Method.GET, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(!response.equals("")){
                            try {
                                String newresponse = response.replace("\\\"", "'");
                                String aux = newresponse.substring(1, newresponse.length()-1);
                                final JSONObject jsonRespuesta = new JSONObject(aux);
                                final JSONArray array =  jsonRespuesta.getJSONArray("Table");

                                if(array.getJSONObject(0).get("resultado").toString().equals("Circuito Asignado")){
                                    SharedPreferences.Editor editor = Preferencias.edit();
                                    editor.putInt("Estado",2);
                                    editor.putString("Id_Circuito",id_circuito);
                                    editor.apply();

                                    // Read back from preferences, so EstadoUsuario matches what
                                    // was just stored.
                                    EstadoUsuario=Preferencias.getInt("Estado",0);
                                    if(EstadoUsuario==2){
                                        rv_circuitos.setVisibility(View.INVISIBLE);
                                        loder.setVisibility(View.GONE);
                                        IniciarEstado();
                                    }
                                }
                            } catch (JSONException e) {
                                loder.setVisibility(View.GONE);
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.No_Disponible), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loder.setVisibility(View.GONE);
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                    }
                });
        VolleyRP.addToQueue(request, mRequest, this, vollet);
    }

    //Instanace reproductor
    void setupNewMediaPlayer(){
        // Creates mediaPlayer with listeners that keep EstadoReproduccion and the scroll flags in
        // step: prepared starts playback and marks narration busy; completion releases the player,
        // installs a fresh one and frees scrolling. onError returns false, so MediaPlayer then
        // calls onCompletion too, which replaces the failed player.
        mediaPlayer=new MediaPlayer();

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                setupNewMediaPlayer();
                EstadoReproduccion=true;
                scrollCircuitos=true;scrollSitios=true;
            }

        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                EstadoReproduccion=false;
                try{
                    if (mCancel) {
                        // Playback was cancelled, so release the media.
                        mp.release();
                        mediaPlayer = null;
                        mCancel = false;
                    }
                }catch (Exception e){
                    EstadoReproduccion=true;
                }

            }

        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){


            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                EstadoReproduccion=true;
                scrollCircuitos=true;scrollSitios=true;
                return false;
            }

        });
    }

    /**
     * Starts the background music when enabled, at about 15% volume (1 - ln 50 / ln 100), then
     * shows a dialog with titulo and the text whose only button closes it and stops music and
     * narration.
     */
    public void LeerTrailer(String titulo, String reproducir) {

        try{
            if (EstadoTrailer){
                trailer=MediaPlayer.create(this,R.raw.trailer);
                final float volume = (float) (1 - (Math.log(50) / Math.log(MAX_VOLUME)));
                trailer.setVolume(volume, volume);
                trailer.start();
            }
        }catch (Exception e){

        }

        customDialog = new Dialog(MainActivity.this,R.style.Theme_Dialog_Translucent);
        //deshabilitamos el titulo por defecto
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //obligamos al usuario a pulsar los botones para cerrarlo
        customDialog.setCancelable(false);
        //establecemos el contenido de nuestro dialog
        customDialog.setContentView(R.layout.activity_mensajes);

        TextView contenido =  customDialog.findViewById(R.id.contenido);

        TextView titulo2= customDialog.findViewById(R.id.titulo);

        titulo2.setText(titulo);
        contenido.setText(reproducir);


        //Se oculta el boton Si y el boton No queda como Cerrar
        customDialog.findViewById(R.id.aceptar).setVisibility(View.GONE);
        Button cerrar=   customDialog.findViewById(R.id.cancelar);
        cerrar.setText(getResources().getString(R.string.cerrar));
        customDialog.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                // Flags are restored in both paths, because mediaPlayer may be null
                // when the close button is pressed.
                try{
                    scrollCircuitos=true;
                    scrollSitios=true;
                    EstadoReproduccion=true;

                    trailer.reset();
                    mediaPlayer.reset();

                }catch (Exception e){
                    scrollCircuitos=true;
                    scrollSitios=true;
                    EstadoReproduccion=true;
                }

            }
        });
        loder.setVisibility(View.GONE);
        //mostramos el dialog
        customDialog.show();
    }

    /**
     * First-entry step of a circuit: shows the circuit context while its audio plays. Closing
     * stops it, plays the "ira" clip, then the site name clip, and half a second later asks
     * whether to go to site id_Sitio.
     */
    public void Contexto(final String cadena, final int id_Sitio) {
        context = true;
        if (EstadoTrailer) {
            try {
                // create is static, so calling it through the trailer field builds a new player
                // from the raw resource. Volume: ln 50 / ln 100 ≈ 0.85, so 1 - 0.85 ≈ 0.15.
                trailer = trailer.create(this, R.raw.trailer);
                final float log1 = (float) (Math.log(MAX_VOLUME - 50) / Math.log(MAX_VOLUME));
                final float volume = 1 - log1;
                trailer.setVolume(volume, volume);
                trailer.start();
            } catch (Exception e) {
            }
        }

        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_mensajes);

        TextView contenido = (TextView) dialog.findViewById(R.id.contenido);

        contenido.setText(cadena);
        ((Button) dialog.findViewById(R.id.aceptar)).setText(getResources().getString(R.string.cerrar));
        dialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try {
                    EstadoReproduccion = true;
                    mediaPlayer.reset();
                    trailer.reset();
                } catch (Exception e) {
                }
                // A separate player for the intro clip; when it completes it is released and
                // mediaPlayer, already given the site name clip, is prepared and plays.
                final MediaPlayer mediaPlayer1 = new MediaPlayer();
                mediaPlayer1.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer1.setWakeMode(getApplicationContext(),
                        PowerManager.PARTIAL_WAKE_LOCK);
                try {
                    mediaPlayer1.setDataSource(ws.getUrl_audio_de() + "ira_" + Lang + ".mp3");
                } catch (IOException e) {

                }
                mediaPlayer1.prepareAsync();
                mediaPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                    }
                });
                // mediaPlayer was reset just above, so it is idle and accepts a new source.
                try {
                    mediaPlayer.setDataSource(ws.getUrl_audio_de() + "sitio_" + ObjetoRecorrido.get(id_Sitio).getId_Sitio() + "_nombre_sitio_" + Lang + ".mp3");
                } catch (IOException e) {
                }
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();

                    }
                });
                // once the intro audio ends, the site name audio is prepared and played
                mediaPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                        try {
                            mediaPlayer.prepareAsync();
                        } catch (IllegalStateException e) {

                        }
                    }
                });
                // context false pauses the back key and proximity checks while the next dialog is
                // pending.
                context = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        SiguenteSitio(Html.fromHtml(getString(R.string.ira)) + " " + ObjetoRecorrido.get(id_Sitio).getNombre_Sitio() + "?", "", id_Sitio);
                    }
                }, 500);


            }

        });

        dialog.findViewById(R.id.cancelar).setVisibility(View.GONE);
        reproduccion("circuito", ObjetoCircuitos.get(0).getId_Circuito(), "contexto", Lang);
        dialog.show();
    }

    /**
     * Drawer version: shows the circuit context with its audio; closing stops the audio and turns
     * proximity checks back on.
     */
    public void Contexto(final String mensaje) {

        if (EstadoTrailer) {
            try {
                trailer = trailer.create(this, R.raw.trailer);
                final float log1 = (float) (Math.log(MAX_VOLUME - 50) / Math.log(MAX_VOLUME));
                final float volume = 1 - log1;
                trailer.setVolume(volume, volume);
                trailer.start();
            } catch (Exception e) {
            }
        }

        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_mensajes);

        TextView contenido = (TextView) dialog.findViewById(R.id.contenido);

        contenido.setText(mensaje);
        ((Button) dialog.findViewById(R.id.aceptar)).setText(getResources().getString(R.string.cerrar));
        dialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try {
                    EstadoReproduccion = true;
                    mediaPlayer.reset();
                    trailer.reset();
                } catch (Exception e) {
                }
                // CamaraCercano needs both flags to test sites again.
                verificarcerca = true;
                verificarposicion = true;

            }

        });

        dialog.findViewById(R.id.cancelar).setVisibility(View.GONE);
        try {
            reproduccion("circuito", ObjetoCircuitos.get(0).getId_Circuito(), "contexto", Lang);
        } catch (Exception e) {
        }
        dialog.show();
    }

    /**
     * Redraws the route and picks the next site to visit. The estado of a site is 1 when it is
     * part of the loaded route and 0 otherwise. The return value is an index into ObjetoRecorrido
     * after any reversal made here, or -1 when no site has estado 1 (uno is 0).
     * Callers must use the returned index against the list as it stands after this call.
     */
    public int Camara_Sitio_Cerca() {
        // Clears the map and sets context false before working out the next site and redrawing the
        // route.
        Bitmap icono;
        mMap.clear();
        context = false;
        // uno counts finished sites (estado 1), cerca keeps the last finished index, mayorm the
        // last pending site that follows a finished one; menor and mayor count sites before and
        // after cerca.
        int uno = 0, cerca = 0, mayorm = 0, retorno = 0, mayor = 0, menor = 0;

        // Example with estados [1, 1, 0, 0]: uno 2, cerca 1, mayorm 2.
        for (int i = 0; i < ObjetoRecorrido.size(); i++) {
            if (ObjetoRecorrido.get(i).getEstado() == 1) {
                uno = uno + 1;
                cerca = i;
            }
            if (i >= 1) {
                if (ObjetoRecorrido.get(i - 1).getEstado() == 1) {
                    if (ObjetoRecorrido.get(i).getEstado() == 0) {
                        mayorm = i;
                    }
                }
            }
        }
        //contar los sitios por recorrer hasta el final y hasta el inicio
        if (uno == 1) {
            // One finished site: if it is the route's first (same orden), the next is mayorm; if
            // it is the last, the list is reversed so the walk goes backwards, and mayorm is found
            // again. Example: [0, 0, 0, 1] becomes [1, 0, 0, 0], so the next is index 1.
            if (ObjetoRecorrido.get(0).getOrden().equals(ObjetoRecorrido.get(cerca).getOrden())) {
                retorno = mayorm;
            } else if (ObjetoRecorrido.get(ObjetoRecorrido.size() - 1).getOrden().equals(ObjetoRecorrido.get(cerca).getOrden())) {
                Collections.reverse(ObjetoRecorrido);
                reverse = false;

                for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                    if (i >= 1) {
                        if (ObjetoRecorrido.get(i - 1).getEstado() == 1) {
                            if (ObjetoRecorrido.get(i).getEstado() == 0) {
                                mayorm = i;
                            }
                        }
                    }
                }
                retorno = mayorm;
            } else {
                // A finished site in the middle: with more sites after it than before, the walk
                // goes forward; otherwise the list is reversed. Example with 5 sites: index 1
                // finished has 1 before and 3 after, so index 2 is next; index 3 finished has 3
                // before and 1 after, so the list flips and index 2 of the new order is next.
                for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                    if (i < cerca) {
                        menor = menor + 1;
                    } else if (i > cerca) {
                        mayor = mayor + 1;
                    }
                }
                if (mayor > menor) {
                    retorno = mayorm;
                } else {
                    Collections.reverse(ObjetoRecorrido);
                    reverse = false;

                    for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                        if (i >= 1) {
                            if (ObjetoRecorrido.get(i - 1).getEstado() == 1) {
                                if (ObjetoRecorrido.get(i).getEstado() == 0) {
                                    mayorm = i;
                                }
                            }
                        }
                    }
                    retorno = mayorm;
                }
            }

        } else if (uno == 0) {
            // Nothing finished yet: the list is reversed once per circuit (primer), and -1 tells
            // Continuacuion there is no next site to announce.
            if (primer) {
                Collections.reverse(ObjetoRecorrido);
                primer = false;
            }
            retorno = -1;
        }

        if (uno > 1) {
            // With several finished sites, the last reached site replaces cerca when
            // id_sitio_select is not 0.
            if (id_sitio_select != 0) {
                cerca = id_sitio_select;
            }
            for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                if (i < cerca) {
                    menor = menor + 1;
                } else if (i > cerca) {
                    mayor = mayor + 1;
                }
            }
            // The list is reversed here only while reverse is set; mayorm is then recomputed for
            // the current order.
            if (mayor <= menor) {
                if (reverse) {
                    Collections.reverse(ObjetoRecorrido);
                    reverse = false;
                }
                for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                    if (i >= 1) {
                        if (ObjetoRecorrido.get(i - 1).getEstado() == 1) {
                            if (ObjetoRecorrido.get(i).getEstado() == 0) {
                                mayorm = i;
                            }
                        }
                    }
                }
            }
            retorno = mayorm;
        }


        // The drawing pass works on the list as reordered above, so the "recorrido,i" tags match
        // the returned index.
        try {
            Polyline linea;
            Marker sitio;
            mMap.clear();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            LatLng verificar = null;
            LatLng sitios;
            for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                builder.include(ObjetoRecorrido.get(i).getCoordenadas());
                // Before any site is finished, every site gets a type 2 marker and blue lines;
                // afterwards finished sites get type 1 markers with blue round-joint lines,
                // pending ones type 2 markers with grey bevel lines.
                if (uno == 0) {
                    sitios = ObjetoRecorrido.get(i).getCoordenadas();
                    if (verificar != null) {
                        //dibujar la LINEA
                        linea = mMap.addPolyline(new PolylineOptions().add(sitios, verificar).width(4).jointType(JointType.ROUND).color(Color.argb(127, 0, 0, 255)));
                        // The line's tag is the site's directions text, shown by the polyline
                        // click listener.
                        linea.setTag(ObjetoRecorrido.get(i).getIra());
                    }
                    verificar = ObjetoRecorrido.get(i).getCoordenadas();
                    icono = makeBitmap1(this, ObjetoRecorrido.get(i).getOrden(), 2);
                    //agregar marcador en los sitios
                    sitio = mMap.addMarker(new MarkerOptions().position(sitios).snippet(ObjetoRecorrido.get(i).getDescripcion_Corta_Sitio()).title(ObjetoRecorrido.get(i).getNombre_Sitio()).icon(BitmapDescriptorFactory.fromBitmap(icono)));
                    sitio.setTag("recorrido," + i);
                    // On first entry, the site with orden "1" starts the circuit context and the
                    // offer to go there; primeraentrada keeps it from running twice.
                    if (ObjetoRecorrido.get(i).getOrden().equals("1")) {
                        if (primeraentrada) {
                            final int id_Sitio = i;
                            primeraentrada = false;

                            try {
                                mediaPlayer.reset();
                                EstadoReproduccion = true;
                            } catch (Exception e) {
                            }
                            Contexto(ObjetoCircuitos.get(0).getContexto(), id_Sitio);
                        }

                    }
                } else {
                    sitios = ObjetoRecorrido.get(i).getCoordenadas();
                    //verificar si esta cargado el sitio en el recorrido
                    if (ObjetoRecorrido.get(i).getEstado() == 1) {
                        if (verificar != null) {
                            //dibujar la LINEA
                            linea = mMap.addPolyline(new PolylineOptions().add(sitios, verificar).width(4).jointType(JointType.ROUND).color(Color.argb(127, 0, 0, 255)));
                            linea.setTag(ObjetoRecorrido.get(i).getIra());
                        }
                        verificar = ObjetoRecorrido.get(i).getCoordenadas();
                        icono = makeBitmap1(this, ObjetoRecorrido.get(i).getOrden(), 1);
                        //agregar marcador en los sitios
                        sitio = mMap.addMarker(new MarkerOptions().position(sitios).snippet(ObjetoRecorrido.get(i).getDescripcion_Corta_Sitio()).title(ObjetoRecorrido.get(i).getNombre_Sitio()).icon(BitmapDescriptorFactory.fromBitmap(icono)));
                        sitio.setTag("recorrido," + i);
                    } else {
                        if (verificar != null) {
                            linea = mMap.addPolyline(new PolylineOptions().add(sitios, verificar).width(4).jointType(JointType.BEVEL).color(Color.DKGRAY));
                            linea.setTag(ObjetoRecorrido.get(i).getIra());
                        }
                        verificar = ObjetoRecorrido.get(i).getCoordenadas();
                        icono = makeBitmap1(this, ObjetoRecorrido.get(i).getOrden(), 2);
                        //agregar marcador en los sitios
                        sitio = mMap.addMarker(new MarkerOptions().snippet(ObjetoRecorrido.get(i).getDescripcion_Corta_Sitio()).title(ObjetoRecorrido.get(i).getNombre_Sitio()).position(sitios).icon(BitmapDescriptorFactory.fromBitmap(icono)));
                        sitio.setTag("recorrido," + i);
                    }
                }
            }

            // All sites, finished or not, are fitted with 150 px padding; a failure here is
            // ignored, so the index is still returned.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 150);
            mMap.animateCamera(cu);
        } catch (Exception e) {
        }
        return retorno;
    }

    /**
     * Announces the next site when returning to a running circuit: once per entry, and only for a
     * real index (not -1) with a connection. The "continuaren" clip starts 500 ms after it is
     * ready; when it ends, the site name clip set on mediaPlayer is prepared and plays, while the
     * dialog asks whether to continue there.
     */
    public void Continuacuion(int siguente) {
        context = false;
        if (primeraentrada) {
            primeraentrada = false;
            final int id_Sitio = siguente;

            if (id_Sitio != -1) {
                if (estaConectado) {

                    try {
                        trailer.reset();
                        mediaPlayer.reset();
                        EstadoReproduccion = true;
                    } catch (Exception e) {
                    }
                    deleteCache(this);

                    final MediaPlayer mediaPlayer1 = new MediaPlayer();
                    mediaPlayer1.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer1.setWakeMode(getApplicationContext(),
                            PowerManager.PARTIAL_WAKE_LOCK);
                    try {
                        mediaPlayer1.setDataSource(ws.getUrl_audio_de() + "continuaren_" + Lang + ".mp3");
                        // mediaPlayer was reset above, so setting the site name source is valid;
                        // it is prepared only after the intro ends.
                        mediaPlayer.setDataSource(ws.getUrl_audio_de() + "sitio_" + ObjetoRecorrido.get(id_Sitio).getId_Sitio() + "_nombre_sitio_" + Lang + ".mp3");
                        mediaPlayer1.prepareAsync();
                    } catch (IOException e) {
                    }
                    mediaPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            final MediaPlayer mp = mediaPlayer;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mp.start();
                                }
                            }, 500);
                        }
                    });

                    mediaPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                            try {
                                mediaPlayer.prepareAsync();
                            } catch (IllegalStateException e) {
                            }
                        }
                    });
                    SiguenteSitio(getString(R.string.continuaren) + "\n" + ObjetoRecorrido.get(id_Sitio).getNombre_Sitio(), "", id_Sitio);
                } else {
                    Toast.makeText(this, this.getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Asks whether to go to site id_sitios. Accept plays its directions through reproduccion_ira
     * and zooms to 22 on the site, which the map limits to its maximum; cancel stops the audio and
     * turns proximity checks back on.
     */
    public void SiguenteSitio(final String cadena, final String titulo, final int id_sitios) {
        if (EstadoTrailer) {
            try {
                trailer = trailer.create(this, R.raw.trailer);
                final float log1 = (float) (Math.log(MAX_VOLUME - 50) / Math.log(MAX_VOLUME));
                final float volume = 1 - log1;
                trailer.setVolume(volume, volume);
                trailer.start();
            } catch (Exception e) {
            }
        }

        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_mensajes);


        TextView contenido = (TextView) dialog.findViewById(R.id.contenido);
        TextView ts = (TextView) dialog.findViewById(R.id.titulo);
        ts.setText(titulo);
        contenido.setText(cadena);
        dialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                context = true;
                if (estaConectado) {

                    try {
                        trailer.reset();
                        EstadoReproduccion = true;
                        mediaPlayer.reset();
                    } catch (Exception e) {
                    }

                    try {
                        context = false;
                        reproduccion_ira("sitio", ObjetoRecorrido.get(id_sitios).getId_Sitio(), "indicaciones", Lang);
                    } catch (Exception e) {
                    }
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                }
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ObjetoRecorrido.get(id_sitios).getCoordenadas(), 22));

            }

        });
        dialog.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                context = true;
                verificarcerca = true;
                verificarposicion = true;
                try {
                    trailer.reset();
                    EstadoReproduccion = true;
                    mediaPlayer.reset();
                } catch (Exception e) {
                }
            }

        });
        dialog.show();
    }

    /**
     * Variant used after a site is finished: accept starts the directions and turns proximity
     * checks back on, while cancel only stops the audio and leaves those flags as they were.
     */
    public void SiguenteSitio1(final String cadena, final String titulo, final int id_sitios) {
        if (EstadoTrailer) {
            try {
                trailer = trailer.create(this, R.raw.trailer);
                final float log1 = (float) (Math.log(MAX_VOLUME - 50) / Math.log(MAX_VOLUME));
                final float volume = 1 - log1;
                trailer.setVolume(volume, volume);
                trailer.start();
            } catch (Exception e) {
            }
        }

        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_mensajes);


        TextView contenido = (TextView) dialog.findViewById(R.id.contenido);
        TextView ts = (TextView) dialog.findViewById(R.id.titulo);
        ts.setText(titulo);
        contenido.setText(cadena);
        dialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                if (estaConectado) {

                    try {
                        trailer.reset();
                        EstadoReproduccion = true;
                        mediaPlayer.reset();
                    } catch (Exception e) {
                    }

                    try {
                        context = false;
                        reproduccion_ira("sitio", ObjetoRecorrido.get(id_sitios).getId_Sitio(), "indicaciones", Lang);
                    } catch (Exception e) {
                    }
                    verificarcerca = true;
                    verificarposicion = true;
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                }
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ObjetoRecorrido.get(id_sitios).getCoordenadas(), 22));

            }

        });
        dialog.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                context = true;
                try {
                    trailer.reset();
                    EstadoReproduccion = true;
                    mediaPlayer.reset();
                } catch (Exception e) {
                }
            }

        });
        dialog.show();
    }

    /**
     * Stops narration, starts the background music when enabled, and asks whether to end the
     * circuit; accept stops the music if it still plays and calls Finalizar_Circuito.
     */
    private void ConfirmacionFinCircuito(){
        try {
            mediaPlayer.reset();
            EstadoReproduccion=true;
            trailer.reset();
        }catch (Exception e){}
        if(EstadoTrailer){
            try {
                trailer = MediaPlayer.create(this,R.raw.trailer);
                // logarithmic volume scale, level 50 of 100
                final float volume = (float) (1 - (Math.log(50)/Math.log(MAX_VOLUME)));
                trailer.setVolume(volume,volume);
                trailer.start();
            }catch (Exception e){}
        }
        final Dialog dialogo = new Dialog(this,R.style.Theme_Dialog_Translucent);
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogo.setCancelable(false);
        dialogo.setContentView(R.layout.activity_mensajes);
        TextView mensajes = (TextView)dialogo.findViewById(R.id.contenido);
        mensajes.setText(getResources().getString(R.string.finalizarcircuito));
        dialogo.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setClickable(false);
                dialogo.dismiss();
                // The trailer is stopped only if it is still playing.
                if(trailer!=null && trailer.isPlaying()){
                    trailer.reset();
                }
                Finalizar_Circuito();
            }
        });
        dialogo.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setClickable(false);
                dialogo.dismiss();
                if(trailer!=null && trailer.isPlaying()){
                    trailer.reset();
                }
            }
        });
        dialogo.show();
    }
    /**
     * Sends the circuit rating and comment; a first Table row reading "Registro Exitoso" shows the
     * thanks toast, and errors are silent.
     */
    private void Movile_Calificacion_Circuito(final String id_circuito, String calificacion, String comentario) {
        String url=ws.Movile_Calificacion_Circuito(ws.Token_id(),id_circuito,calificacion,comentario);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET,url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.equals("")){
                            try {
                                response = response.replace("\\\"", "'");
                                JSONObject jsonObject = new JSONObject(response.substring(1, response.length() - 1));
                                JSONArray array = jsonObject.getJSONArray("Table");
                                if (array.getJSONObject(0).get("resultado").toString().equals("Registro Exitoso")){
                                    Toast toast = Toast.makeText(MainActivity.this, getResources().getString( R.string.gracias) , Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        vollet.addToQueue(stringRequest, mRequest, this, vollet);
    }

    /**
     * Sends a survey answer; any non-empty reply counts as success.
     */
    private void Movile_Rta_Encuesta(String idEncuesta, String respuesta) {
        String url=ws.Movile_Respuesta_Encuesta(idEncuesta,respuesta);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET,url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.equals("")){
                            Toast toast = Toast.makeText(MainActivity.this, getResources().getString( R.string.gracias) , Toast.LENGTH_LONG);
                            toast.show();

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        vollet.addToQueue(stringRequest, mRequest, this, vollet);
    }

    /**
     * Rating dialog: the third layer of the stars drawable, the filled stars, is tinted blue. Zero
     * stars sends nothing, and an empty comment is sent as %20, an encoded space. Example: 4 stars
     * with no comment send rating "4" and comment "%20".
     */
    public void Calificacion_circuito(final String id_circuito){
        //tus datos para la calificación
        final Dialog customDialog = new Dialog(this,R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setContentView(R.layout.activity_mensajes);
        final TextView det=(TextView) customDialog.findViewById(R.id.contenido);
        det.setText(getResources().getString(R.string.calificacion));
        final RatingBar ranking_cal = (RatingBar) customDialog.findViewById(R.id.ranking_calificacion);
        LayerDrawable stars = (LayerDrawable) ranking_cal.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP);
        customDialog.findViewById(R.id.id_circuito_calificacion).setVisibility(View.VISIBLE);
        final EditText com_cal =(EditText) customDialog.findViewById(R.id.cmtrio_clfcion_crcto);
        ((Button)customDialog.findViewById(R.id.aceptar)).setText(getResources().getString(R.string.Enviar));
        customDialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                cal = (int) ranking_cal.getRating();
                if(cal!=0){
                    String comentario = com_cal.getText().toString();
                    if(comentario.equals("")){
                        comentario = "%20";
                    }
                    Movile_Calificacion_Circuito(id_circuito, String.valueOf(cal), comentario);
                }
            }
        });
        customDialog.findViewById(R.id.cancelar).setVisibility(View.GONE);
        customDialog.show();
    }
    /**
     * Open-answer survey for a site that cannot be cancelled; an empty answer only thanks the
     * user, any other text goes to Movile_Rta_Encuesta.
     */
    private void encuesta_sitio(String enunciado, String opciones, final String id_encuesta) {
        //tus datos para la encuesta
        final Dialog customDialog = new Dialog(this,R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setContentView(R.layout.activity_encuestas);
        TextView tit = (TextView) customDialog.findViewById(R.id.titulo);
        TextView op = (TextView) customDialog.findViewById(R.id.contenido);
        tit.setText(enunciado);
        customDialog.setCancelable(false);
        op.setText(opciones);
        customDialog.findViewById(R.id.id_encuesta_abierta).setVisibility(View.VISIBLE);
        final EditText com_cal = (EditText) customDialog.findViewById(R.id.cmtrio_clfcion_crcto);
        ((Button) customDialog.findViewById(R.id.aceptar)).setText(getResources().getString(R.string.Enviar));
        customDialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(com_cal.getWindowToken(), 0);
                customDialog.dismiss();
                if (com_cal.getText().toString().equals("")) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.gracias), Toast.LENGTH_SHORT).show();
                }else{
                    Movile_Rta_Encuesta(id_encuesta,com_cal.getText().toString());}
            }
        });
        customDialog.findViewById(R.id.cancelar).setVisibility(View.GONE);
        customDialog.show();
    }

    /**
     * Like sends "1", dislike "2"; both buttons close the dialog first.
     */
    public void Calificacion_sitio(final String id_sitio){
        //fin del sitios se calificara con un like o un dislike
        final Dialog dialogoSitio = new Dialog(MainActivity.this, R.style.Theme_Dialog_Translucent);
        dialogoSitio.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogoSitio.setContentView(R.layout.activity_mensajes);
        dialogoSitio.findViewById(R.id.id_circuito_calificacion).setVisibility(View.GONE);
        dialogoSitio.findViewById(R.id.sitio_calificacion).setVisibility(View.VISIBLE);
        dialogoSitio.findViewById(R.id.like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogoSitio.dismiss();
                Movile_Calificacion_Sitio(id_sitio,"1");
            }
        });
        dialogoSitio.findViewById(R.id.unlike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogoSitio.dismiss();
                Movile_Calificacion_Sitio(id_sitio,"2");
            }
        });
        dialogoSitio.findViewById(R.id.cancelar).setVisibility(View.GONE);
        dialogoSitio.findViewById(R.id.aceptar).setVisibility(View.GONE);
        dialogoSitio.show();
    }
    /**
     * Site ratings carry no comment, so %20 is sent in that slot.
     */
    private void Movile_Calificacion_Sitio(String idSitio, String calificacion) {
        String url=ws.Movile_Calificacion_Sitio(ws.Token_id(),idSitio,calificacion,"%20");
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET,url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.equals("")){
                            try {
                                response = response.replace("\\\"", "'");
                                JSONObject jsonObject = new JSONObject(response.substring(1, response.length() - 1));
                                JSONArray array = jsonObject.getJSONArray("Table");
                                if (array.getJSONObject(0).get("resultado").toString().equals("Registro Exitoso")){
                                    Toast toast = Toast.makeText(MainActivity.this, getResources().getString( R.string.gracias) , Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }catch (JSONException e) {
                                e.printStackTrace();
                                Toast toast = Toast.makeText(MainActivity.this, "error" + e, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        vollet.addToQueue(stringRequest,mRequest,this,vollet);
    }

    /**
     * Ends the running circuit, index 0 of ObjetoCircuitos, on the server. On "Circuito
     * Finalizado" the route flags return to their start values, preferences go back to Estado 1
     * with no Id_Circuito, the closing clip plays, the rating dialog opens for an unrated circuit,
     * and IniciarEstado shows the filters.
     */
    private void Finalizar_Circuito() {
        try {
            indicaciones.reset();
        }catch (Exception e){}
        // The id is taken before the request, while ObjetoCircuitos still holds the running
        // circuit.
        final String idCircuito = ObjetoCircuitos.get(0).getId_Circuito();
        String url=ws.Movile_Finalizar_Circuito(ObjetoCircuitos.get(0).getId_Circuito());
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET,url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.equals("")){
                            try {
                                response = response.replace("\\\"", "'");
                                JSONObject jsonObject = new JSONObject(response.substring(1, response.length() - 1));
                                JSONArray array = jsonObject.getJSONArray("Table");
                                if (array.getJSONObject(0).get("resultado").toString().equals("Circuito Finalizado")) {
                                    mMap.clear();
                                    primeraentrada = true;
                                    primer=true;
                                    verificarposicion=true;
                                    reverse=false;
                                    MainActivity.Back_Button=0;
                                    SharedPreferences.Editor editor = Preferencias.edit();
                                    editor.putInt("Estado",1);
                                    EstadoUsuario=1;
                                    titulo_circuito.setVisibility(View.GONE);
                                    editor.putString("Id_Circuito", "");
                                    editor.apply();
                                    if (estaConectado){
                                        MediaPlayer mediaPlayer = new MediaPlayer();
                                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                                        try {
                                            mediaPlayer.setDataSource(ws.getUrl_audio_de() + "finalizocircuito_" + Lang + ".mp3");
                                            mediaPlayer.prepareAsync();
                                        } catch (IOException e) {
                                        }
                                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                mp.start();
                                            }
                                        });
                                        if (ObjetoCircuitos.get(0).getEstado_Calificacion() == 0)
                                            Calificacion_circuito(idCircuito);
                                    }else{Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();}
                                    IniciarEstado();
                                }
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        vollet.addToQueue(stringRequest,mRequest,this,vollet);
    }


    /**
     * Asks to finish the site at id_sitio_select; accept reports it with motivo "2", while arrival
     * through the site screen reports "1".
     */
    public void ConfirmacionFinSitio() {
        try {
            EstadoReproduccion=true;
            trailer.reset();
            mediaPlayer.reset();
            indicaciones.reset();
        }catch (Exception e){}
        customDialog = new Dialog(this,R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setCancelable(true);
        customDialog.setContentView(R.layout.activity_mensajes);
        TextView conter = (TextView)customDialog.findViewById(R.id.contenido);
        conter.setText(getResources().getString(R.string.finalizarsitio)+" "+ObjetoRecorrido.get(id_sitio_select).getNombre_Sitio());
        customDialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                try {
                    EstadoReproduccion=true;
                    trailer.reset();
                    mediaPlayer.reset();
                }catch (Exception e){}
                Finalizar_Sitio("2");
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
     * Reports the site at id_sitio_select finished. "Sitio Finalizado" marks it estado 1, opens
     * its survey and rating when due, picks the next site with Camara_Sitio_Cerca and announces
     * it: the "siguientesitio" clip plays first and the next site's name follows. "Circuito
     * Finalizado" resets like Finalizar_Circuito.
     */
    private void Finalizar_Sitio(String motivo) {
        try {
            indicaciones.reset();
        }catch (Exception e){}
        // idSitio is read when the request is made, so the rating targets the finished site even
        // though Camara_Sitio_Cerca may reorder the list afterwards.
        final String idSitio = ObjetoRecorrido.get(id_sitio_select).getId_Sitio();
        String url=ws.Movile_Finalizar_Sitio(ObjetoRecorrido.get(id_sitio_select).getId_Sitio(),motivo);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET,url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.equals("")){
                            try {
                                response = response.replace("\\\"", "'");
                                JSONObject jsonObject = new JSONObject(response.substring(1, response.length() - 1));
                                JSONArray array = jsonObject.getJSONArray("Table");
                                if (array.getJSONObject(0).get("resultado").toString().equals("Sitio Finalizado")) {
                                    ObjetoRecorrido.get(id_sitio_select).setEstado(1);
                                    if (estaConectado) {
                                        if(ObjetoRecorrido.get(id_sitio_select).getEncuesta()==1)
                                            encuesta_sitio(ObjetoRecorrido.get(id_sitio_select).getEnunciado(), ObjetoRecorrido.get(id_sitio_select).getOpciones(),ObjetoRecorrido.get(id_sitio_select).getId_Encuesta());
                                        if (ObjetoRecorrido.get(id_sitio_select).getEstado_Calificacion() == 0)
                                            Calificacion_sitio(idSitio);
                                    }else{Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();}
                                    // The returned index refers to the list after
                                    // Camara_Sitio_Cerca's reordering.
                                    int posicion = Camara_Sitio_Cerca();
                                    if(posicion!=-2) {
                                        try {
                                            EstadoReproduccion=true;
                                            trailer.reset();
                                            mediaPlayer.reset();
                                        }catch (Exception e){}
                                        // This local mediaPlayer shadows the field, so the shared
                                        // player is reached as MainActivity.this.mediaPlayer.
                                        MediaPlayer mediaPlayer = new MediaPlayer();
                                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                                        try {
                                            // the site name goes to the shared player, played after the announcement
                                            MainActivity.this.mediaPlayer.setDataSource(ws.getUrl_audio_de() +"sitio_"+ ObjetoRecorrido.get(posicion).getId_Sitio() + "_nombre_sitio_" + Lang + ".mp3");
                                            mediaPlayer.setDataSource(ws.getUrl_audio_de() + "siguientesitio_" + Lang + ".mp3");
                                            mediaPlayer.prepareAsync();
                                        } catch (IOException e) {
                                        }
                                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                mp.start();
                                            }
                                        });
                                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                mp.release();
                                                try {
                                                    MainActivity.this.mediaPlayer.prepareAsync();
                                                }catch (final java.lang.IllegalStateException e){
                                                }
                                            }
                                        });
                                        context=false;
                                        SiguenteSitio1(ObjetoRecorrido.get(posicion).getNombre_Sitio()+"\n"+getString(R.string.siguientesitio),"", posicion);
                                    }
                                }else if (array.getJSONObject(0).get("resultado").toString().equals("Circuito Finalizado")) {
                                    mMap.clear();
                                    primeraentrada = true;
                                    primer=true;
                                    verificarposicion=true;
                                    reverse=false;
                                    MainActivity.Back_Button=0;
                                    titulo_circuito.setVisibility(View.GONE);
                                    SharedPreferences.Editor editor = Preferencias.edit();
                                    editor.putInt("Estado",1);
                                    EstadoUsuario=1;
                                    editor.putString("Id_Circuito", "");
                                    editor.apply();
                                    IniciarEstado();
                                    if (estaConectado){
                                        try {
                                            trailer.reset();
                                            EstadoReproduccion=true;
                                            mediaPlayer.reset();
                                        }catch (Exception e) {}
                                        MediaPlayer mediaPlayer = new MediaPlayer();
                                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                                        try {
                                            mediaPlayer.setDataSource(ws.getUrl_audio_de() + "finalizocircuito_" + Lang + ".mp3");
                                            mediaPlayer.prepareAsync();
                                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                                @Override
                                                public void onPrepared(MediaPlayer mp) {
                                                    mp.start();
                                                    EstadoReproduccion=true;
                                                }
                                            });
                                        } catch (IOException e) {
                                        }
                                        if (ObjetoCircuitos.get(0).getEstado_Calificacion() == 0)
                                            Calificacion_circuito(ObjetoCircuitos.get(0).getId_Circuito());
                                        if (ObjetoRecorrido.get(id_sitio_select).getEstado_Calificacion() == 0)
                                            Calificacion_sitio(idSitio);
                                    } else {
                                        Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }catch (JSONException e) {
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        vollet.addToQueue(stringRequest,mRequest,this,vollet);
    }

    /*Metodo usado para marcar una foto con el sitio y la localidad*/
    public Bitmap FotoMark(Bitmap src, Context context, String leyenda ) {
        // Stamps a photo with a caption: the date, in state 2 the names of route sites within 13
        // m, then the locality (or sub-admin area) and country of the last position. The bitmap is
        // copied mutable, halved in each dimension (4000×3000 becomes 2000×1500) and gets white 20
        // dp text 50 px from the right edge; a drawing failure shows a toast and returns the
        // bitmap as it stands.
        Geocoder geocoder = new Geocoder(this);
        try {
            if (EstadoUsuario == 2) {
                for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                    Location locationB = new Location("newlocation");
                    locationB.setLatitude(ObjetoRecorrido.get(i).getCoordenadas().latitude);
                    locationB.setLongitude(ObjetoRecorrido.get(i).getCoordenadas().longitude);

                    // Se anaden los sitios a 13 metros o menos del usuario
                    float distance = usuariolocation.distanceTo(locationB);
                    if (distance <= 13.0F) {
                        leyenda = leyenda.concat(" " + ObjetoRecorrido.get(i).getNombre_Sitio());
                    }
                }
            }
        } catch (Exception e) {

        }

        try {
            List<Address> addresses = geocoder.getFromLocation(usuariolocation.getLatitude(), usuariolocation.getLongitude(), 1); // Here 1 represent max location result to returned, by documents it recommended 1 to 5
            if (addresses != null) {
                if (addresses.size() > 0) {
                    try{
                        if(addresses.get(0).getLocality()!=null){
                            leyenda = leyenda.concat(" " + addresses.get(0).getLocality());
                        }else if(addresses.get(0).getSubAdminArea()!=null){
                            leyenda = leyenda.concat(" " + addresses.get(0).getSubAdminArea());
                        }
                    }catch (Exception e){

                    }
                    leyenda = leyenda.concat(" " + addresses.get(0).getCountryName());
                }
            }
        }catch (Exception ignored){

        }

        try {

            float scale = context.getResources().getDisplayMetrics().density;
            src = src.copy(Bitmap.Config.ARGB_8888, true);

            src = Bitmap.createScaledBitmap(src, src.getWidth() / 2, src.getHeight() / 2, false);
            Typeface typeface = ResourcesCompat.getFont(context, R.font.nunitoextralight);

            Canvas canvas = new Canvas(src);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(20 * scale);
            paint.setTypeface(typeface);
            paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
            Rect bounds = new Rect();
            paint.getTextBounds(leyenda, 0, leyenda.length(), bounds);
            canvas.drawText(leyenda, src.getWidth() - bounds.width() - 50, src.getHeight() - bounds.height() - 20, paint);

        } catch (Exception ignored) {
            Toast.makeText(this, getResources().getString(R.string.imagen_no_guardada), Toast.LENGTH_SHORT).show();
        }
        return src;
    }
    /**
     * Writes the bitmap as a JPEG at quality 100 into Ruta/Nombregen, creating the folder when
     * needed, then inserts a MediaStore row whose "_data" column points at the file so the gallery
     * lists it; the row is inserted even when writing failed.
     */
    public void saveTo(ContentResolver resolver, String Ruta, String Nombregen, Bitmap bitmap){

        File rutaDirec = new File(Ruta);

        if(!rutaDirec.exists()){
            rutaDirec.mkdirs();
        }

        File imagen = new File(Ruta, Nombregen);

        FileOutputStream fos;
        try{
            fos = new FileOutputStream(imagen);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, "Titulo");
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Descripci\u00f3n");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        // BUCKET_ID is the hash of the lower-cased file path.
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, imagen.toString().toLowerCase(Locale.getDefault()).hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, imagen.getName().toLowerCase(Locale.getDefault()));
        values.put("_data", imagen.getAbsolutePath());
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);


    }
    /**
     * Required by LocationListener; positions arrive only through onLocationChanged.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /*
    *Iniciar reproduccion de audio mp3 sin indicaciones
     */
    public void reproduccion(String tipo, String id, String campo, String idioma ){
        // Streams one narration clip into mediaPlayer: the app cache is cleared, the source comes
        // from Movile_Audio(tipo, id, campo, idioma), and prepareAsync lets the prepared listener
        // from setupNewMediaPlayer start it.
        deleteCache(this);
        // A player that is still playing is replaced, any other is reset, because setDataSource is
        // only valid on an idle player.
        if (mediaPlayer.isPlaying()) {
            setupNewMediaPlayer();
        } else {
            mediaPlayer.reset();
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            mediaPlayer.setDataSource(ws.Movile_Audio(tipo, id, campo,idioma));
            mediaPlayer.prepareAsync();
        } catch (IOException ex) {
            Toast.makeText(this,getString(R.string.Error)+ex,Toast.LENGTH_SHORT).show();
        }
    }

    /*
    *Iniciar reproduccion de audio mp3 con indicaciones
     */
    public void reproduccion_ira(String tipo, String id, String campo, String idioma ){
        // Plays a directions clip on a new indicaciones player, prepared after 500 ms. Completion
        // and error both free the narration state and turn proximity checks back on; mCancel makes
        // the prepared player be released instead of started. If setDataSource failed,
        // prepareAsync throws IllegalStateException, which is ignored.
        deleteCache(this);
        indicaciones = new MediaPlayer();
        indicaciones.setAudioStreamType(AudioManager.STREAM_MUSIC);
        indicaciones.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);


        try {
            indicaciones.setDataSource(ws.Movile_Audio(tipo, id, campo,idioma));
        } catch (IOException ex) {
            context = true;
            Toast.makeText(this,getString(R.string.Error)+ex,Toast.LENGTH_SHORT).show();
        }
        indicaciones.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                EstadoReproduccion=true;
                context = true;
                verificarcerca=true;
                verificarposicion=true;
            }
        });
        indicaciones.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                EstadoReproduccion = false;
                try {
                    if (mCancel) {
                        mp.release();
                        mCancel = false;
                    } else {
                        context = true;
                        mp.start();
                    }
                    context = true;
                } catch (Exception e) {
                    EstadoReproduccion = true;
                    context = true;
                    Toast.makeText(MainActivity.this, getString(R.string.Error) + e, Toast.LENGTH_SHORT).show();
                }
            }
        });
        indicaciones.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                EstadoReproduccion=true;
                context = true;
                verificarcerca=true;
                verificarposicion=true;
                return false;
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    indicaciones.prepareAsync();
                }catch (IllegalStateException ignored){
                }
            }
        }, 500);


    }

    /*
     * Metodo para descargar un recurso dependiendo de la url, directorio y archivo a nombrar
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {

        /**
         * One background download of urlstr to directory/name + formato; tasks started with
         * execute run one at a time, so their onPostExecute calls come in start order.
         */
        final String urlstr;
        final String directory;
        final String name;
        final String formato;
        String filename;
        //constructor de la clase
        DownloadFile( String urlstr,String directory, String name,String formato) {
            this.urlstr = urlstr;
            this.directory = directory;
            this.name = name;
            this.formato = formato;
        }


        //metodo que se invoca en ejecucion
        @Override
        protected String doInBackground(String... url) {
            // A cancelled download (cancelar_descarga false) skips fetching and returns urlstr
            // unchanged.
            if(cancelar_descarga) {
                try {
                    URL uri = new URL(urlstr);

                    URLConnection ucon = uri.openConnection();
                    ucon.connect();

                    //Tamano del archivo a descargar
                    int tamanoArchivo = ucon.getContentLength();
                    InputStream input = new BufferedInputStream(uri.openStream());

                    File carpeta = new File(directory);
                    //Comprobacion de la existencia del directorio en el dispositivo movil
                    if (!carpeta.isDirectory()) {
                        carpeta.mkdirs();
                    }

                    filename =  directory + "/" + name + formato;

                    OutputStream salida = new FileOutputStream(filename);
                    //Inicializacion de variables locales para la descarga de ficheros

                    byte datos[] = new byte[1024];
                    long tamanoDescargado = 0;

                    int count;
                    // Copies 1 KB at a time; progress is the byte count as a percentage of the
                    // reported length, so 1024 of 2048 bytes gives 50.
                    while ((count = input.read(datos)) != -1) {
                        tamanoDescargado += count;

                        publishProgress((int) (tamanoDescargado * 100 / tamanoArchivo));
                        salida.write(datos, 0, count);
                    }

                    salida.flush();
                    salida.close();
                    input.close();
                } catch (Exception e) {
                    // A file that could not be downloaded is reported to onPostExecute as null.
                    return null;
                }
            }
            return urlstr;
        }
        @Override
        protected void onPostExecute(String imagen) {
            // After a failed file the download is never reported as finished: ultima_imagen is
            // cleared, as when no download runs, and the loader is hidden.
            if (imagen == null) {
                ultima_imagen = "";
                loder.setVisibility(View.GONE);
            }
            // The download counts as finished when this task's URL is the last site image in
            // ultima_imagen and no cancel happened: notification 20 is removed, the finished one
            // posted and ultima_imagen cleared.
            if(ultima_imagen.equals(imagen)&& cancelar_descarga){
                loder.setVisibility(View.GONE);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(20);
                Toast.makeText(MainActivity.this,"Descarga Realizada",Toast.LENGTH_LONG).show();
                createNotificationFin();
                ultima_imagen ="";
            }
        }
    }

    /*
    *Funcion encargada de registrar la compra de un circuito e iniciarlo si procede
     */
    public void Comprar_Circuito(final String IdCircuito, final int position,View v ){
        // Registers the purchase of a circuit; on "compra realizada" it starts the circuit unless
        // one already runs or narration plays. A parse or network error enables the view v again
        // and shows the not-available toast.
        final View vista= v;
        String URL = ws.Movile_Comprar_Circuito(IdCircuito);
        StringRequest rq = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!response.equals("")) {
                    try {
                        String valores = response.replace("\\\"", "'");
                        JSONObject respuesta = new JSONObject(valores.substring(1, valores.length() - 1));
                        String resultado = respuesta.getJSONArray("Table").getJSONObject(0).get("resultado").toString();
                        if (resultado.equals("compra realizada")) {
                            if (EstadoUsuario == 2) {
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.bloqueo_ejecucion), Toast.LENGTH_SHORT).show();
                            } else {
                                if (estaConectado) {
                                    if (EstadoReproduccion) {
                                        Back_Button = 0;
                                        Iniciar_Circuito(IdCircuito);
                                    }
                                } else {
                                    Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        vista.setEnabled(true);
                        vista.setClickable(true);
                        loder.setVisibility(View.GONE);
                        Toast.makeText(MainActivity.this,getString(R.string.No_Disponible),Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                vista.setEnabled(true);
                vista.setClickable(true);
                loder.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this,getString(R.string.No_Disponible),Toast.LENGTH_SHORT).show();
            }
        });
        VolleyRP.addToQueue(rq, mRequest, this, vollet);
    }
    /*
    *Funcion encargada de vaciar la cache
     */
    public static void deleteCache(Context context) {
        // Deletes the app's cache directory with everything in it; errors are only printed.
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a file, or a folder depth first; it stops and returns false at the first child that
     * cannot be deleted, and returns false for null or a path that does not exist.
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
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Picasso callback for an info-window image: a shown window is hidden and shown again so its
     * image includes the loaded picture; a null or closed window is left alone, and load errors
     * are only logged.
     */
    public class MarkerCallback implements Callback {
        final Marker marker;

        MarkerCallback(Marker marker) {
            this.marker = marker;
        }

        @Override
        public void onError() {
            Log.e(getClass().getSimpleName(), "Error loading thumbnail!");
        }

        @Override
        public void onSuccess() {
            try {
                if (marker == null || !marker.isInfoWindowShown()) {
                    return;
                }
                marker.hideInfoWindow();
                marker.showInfoWindow();
            } catch (Exception ignored) {

            }
        }
    }

}
