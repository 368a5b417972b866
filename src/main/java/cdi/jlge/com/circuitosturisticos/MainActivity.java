package cdi.jlge.com.circuitosturisticos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cdi.jlge.com.circuitosturisticos.Adapters.AdapterCircuitos;
import cdi.jlge.com.circuitosturisticos.Modelos.AdminSqlLiteOpenHelper;
import cdi.jlge.com.circuitosturisticos.Modelos.Circuitos;
import cdi.jlge.com.circuitosturisticos.Modelos.Sitios;
import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import cdi.jlge.com.circuitosturisticos.Services.VolleyRP;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.Voice;
import com.android.volley.RequestQueue;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Main screen: a map with two horizontal card carousels, one for circuits and one for the sites of
 * a route, plus a navigation drawer, a search filter panel, and receivers that react to
 * connectivity and GPS changes.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        OnMapReadyCallback, LocationListener {

    static final int TRANSLATE=100;
    public ArrayList<Circuitos> ObjetoCircuitos;
    public ArrayList<Sitios> ObjetoRecorrido;
    public Button cerca_src;
    public NavigationView navigation;
    public MediaPlayer mediaPlayer, trailer;
    public ProgressBar loder;
    ProgressBar progress_net;
    public TextView username;
    public TextView email;
    public RelativeLayout LinearH;
    public boolean estaConectado=true;
    public boolean camera=true;
    public int id_sitio_select;
    public String Ciudad;
    public MediaPlayer indicaciones;
    public TextView reintentar;
    public TextView cantidad_tarjeta;
    public boolean primeraentrada=true;
    public LogicaWS ws;
    public boolean primer = true;
    public FloatingActionButton btn_search;
    public AdminSqlLiteOpenHelper AppToTrip;
    public TextView titulo_circuito,right_scroll,left_scroll;
    JSONArray Circuitos_Macro;
    JSONArray Circuitos_Macro_Count;
    public boolean verificarposicion = true;
    public RelativeLayout filters;
    ImageView filters_cancel;
    FloatingActionButton Back;
    public FloatingActionButton Menu, MyUbicacion;
    TextView ubicado;
    public Button buscar;
    AutoCompleteTextView macro;
    public Spinner categoria;
    public String[] ListaMacro, ListaCiudad, ListaCategoria;
    public ArrayList<Circuitos> ObjetoCircuitosMacro;
    ArrayList<Circuitos> Tempo;
    public boolean EstadoReproduccion = true;
    public FloatingActionButton play_circuito_sitio;
    int posicion_circuito;
    private SharedPreferences Preferencias;
    public int EstadoUsuario;
    private AdapterCircuitos adapter;
    public String Lang;
    private RequestQueue mRequest;
    private VolleyRP vollet;
    public String CiudadTemp ="";
    AutoCompleteTextView ciudad;
    public String MarkerType ="";
    /**
     * Base folder for app media on external storage: the public Pictures directory plus
     * "ApptoTrip", ending in a separator so file names can be appended directly.
     */
    public final  String MEDIA_DIRECTORY =  Environment.getExternalStorageDirectory().getAbsolutePath() +
            File.separator + Environment.DIRECTORY_PICTURES + File.separator + "ApptoTrip" + File.separator;
    static final int REQUEST_TAKE_PHOTO = 1; //Accion de tomar foto
    public String currentPhotoPath;
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 101;
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    public String pais;
    TextView mostrar_macro;
    public boolean scrollCircuitos = true,scrollSitios=true;
    LinearLayout conexion;
    public  boolean reverse = false;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 102;
    boolean mCancel = false;
    public LocationRequest mLocationRequest;
    String PaisTemp = "";
    static final int INICIARCIRCUITO= 101;
    public Dialog customDialog=null;
    public static int Back_Button ;
    public static boolean cancelar_descarga = false;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private static final int DEFAULT_ZOOM = 15;
    private boolean mLocationPermissionGranted;
    private GoogleMap mMap;
    private AmazonPollyPresigningClient client;

    // Region of Amazon Polly.
    private static final Regions MY_REGION = Regions.US_EAST_1;

    // Cognito Caching Credentials Provider
    public CognitoCachingCredentialsProvider credentialsProvider;

    private List<Voice> voices;
    private static final int MAX_VOLUME = 100;
    /**
     * Location request timing in milliseconds: updates about every 10 seconds, never faster than
     * every 5 seconds.
     */
    public final long UPDATE_INTERVAL = 10000;
    public final long FASTEST_INTERVAL = 5000;
    public String pathname="";
    public String ultima_imagen="";
    String ids = "";

    private Location usuariolocation;

    public SupportMapFragment mapFragment;
    public String Categoria = "";
    private Location mLastKnownLocation;
    public Vibrator vibrator;
    private DrawerLayout drawerLayout;
    private RecyclerView rv_circuitos;
    private RecyclerView rv_sitio;
    boolean entrada = true;
    boolean EstadoTrailer = true;
    boolean verificarcerca = false;
    boolean consultaEjecutandose = false;
    boolean context = true;
    int cal = 0;
    int intentos = 0;
    final MediaPlayer noty = new MediaPlayer();
    final String media_circuito = Environment.getExternalStorageDirectory().getAbsolutePath() +
            File.separator + Environment.DIRECTORY_PICTURES + File.separator + "ApptoTrip" + File.separator +"circuitos"+ File.separator;

    // Seguir la ubicacion del usuario; conserva el zoom si ya esta cerca, si no acerca al zoom por defecto
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // Keep the user's own zoom while they are already at street level (13 or closer);
            // otherwise zoom in to 15, the same value as DEFAULT_ZOOM.
            if (mMap.getCameraPosition().zoom >= 13) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locationResult.getLastLocation().getLatitude(),
                        locationResult.getLastLocation().getLongitude()), mMap.getCameraPosition().zoom));
            } else {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locationResult.getLastLocation().getLatitude(),
                        locationResult.getLastLocation().getLongitude()), 15));
            }
        }
    };

    // Receptor de cambios de conexion a internet
    final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "noConnectivity" extra is read as connected, so only an explicit true
            // counts as a lost connection.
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
            // Only provider changes are handled; any other intent on this receiver is ignored.
            if (intent != null && intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                // Wait 5 seconds so the provider can settle, then retry only if the label still
                // shows the location-problem text, so a working fix is not restarted.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //On saving, restore the last know location

        if (savedInstanceState != null) {

            // Restore the last location before setLocationProvider runs, so the saved position is
            // already available to it.
            mLastKnownLocation = savedInstanceState.getParcelable("location");
        }
        // setear layout donde se alojara el mapa
        setContentView(R.layout.activity_main);
        // This runs after setContentView, so the layout exists first.
        setLocationProvider();


        AppToTrip =  new AdminSqlLiteOpenHelper(this);
        ws = new LogicaWS(this);
        //Validar Conexion a internet
        IntentFilter ii=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Both receivers are registered here, in onCreate, so connectivity and GPS changes are
        // followed for as long as the activity lives.
        registerReceiver(networkStateReceiver,ii);
        //Validar cambios del GPS
        IntentFilter ii2=new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(gps,ii2);
        try {
            // There may be no action bar, for example with a theme that has none; any failure to
            // hide it is ignored.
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
        sn.attachToRecyclerView(rv_circuitos);
        LinearLayoutManager llm = new LinearLayoutManager(MainActivity.this,LinearLayoutManager.HORIZONTAL,false);
        this.rv_circuitos.setLayoutManager(llm);
        ObjetoCircuitosMacro=new ArrayList<>();
        reintentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.reintentar.setVisibility(View.INVISIBLE);
                MainActivity.this.progress_net.setVisibility(View.VISIBLE);
                // After 3 seconds, if still offline, restore the retry label, hide the spinner and
                // show the connection toast. If the connection came back, nothing is reset here.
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

        // Missing preferences fall back to empty name and email and state 0.
        Preferencias = getSharedPreferences("PreferenciasUsuario", Context.MODE_PRIVATE);
        View headerView = navigation.getHeaderView(0);
        navigation.setNavigationItemSelectedListener(this);
        navigation.setItemIconTintList(null);
        LinearH =  (RelativeLayout)findViewById(R.id.LinearH);



        username = (TextView) headerView.findViewById(R.id.username);
        email = (TextView) headerView.findViewById(R.id.email);

        username.setText(Preferencias.getString("Nombre", ""));
        email.setText(Preferencias.getString("Correo", ""));
        EstadoUsuario = Preferencias.getInt("Estado", 0);

        this.Lang = Locale.getDefault().getLanguage();
        this.vollet = VolleyRP.getInstance(this);
        this.mRequest = this.vollet.getRequestQueue();
        loder = (ProgressBar)findViewById(R.id.loder);
        cantidad_tarjeta = (TextView)findViewById(R.id.cantidad_tarjeta);
        titulo_circuito = (TextView)findViewById(R.id.titulo_circuito);
        right_scroll = (TextView)findViewById(R.id.right_scroll);
        left_scroll = (TextView)findViewById(R.id.left_scroll);
        InicializarAmazon();

        //Ubicado
        ubicado=(TextView)findViewById(R.id.ubicado);
        filtrosinicializacion(); // Inicializar los filtros
        setupNewMediaPlayer();

    /*Botones*/
        play_circuito_sitio = (FloatingActionButton)findViewById(R.id.play_circuito_sitio);
        MyUbicacion = (FloatingActionButton)findViewById(R.id.MyUbicacion);
        Menu = (FloatingActionButton)findViewById(R.id.Menu);

        play_circuito_sitio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disable the button at once so a second tap cannot start the circuit twice. The
                // blocked and offline branches turn it back on.
                MainActivity.this.play_circuito_sitio.setClickable(false);
                MainActivity.this.play_circuito_sitio.setEnabled(false);

                // State 2 means the user is blocked from running circuits; only a toast is shown.
                if (EstadoUsuario == 2){
                    MainActivity.this.play_circuito_sitio.setClickable(true);
                    MainActivity.this.play_circuito_sitio.setEnabled(true);
                    Toast.makeText(MainActivity.this,getResources().getString(R.string.bloqueo_ejecucion),Toast.LENGTH_SHORT).show();
                }else if(estaConectado){
                    if(EstadoReproduccion==true){
                        ComenzarCircuito(posicion_circuito,play_circuito_sitio);
                    }
                }else{  //Sin conexion
                    MainActivity.this.play_circuito_sitio.setClickable(true);
                    MainActivity.this.play_circuito_sitio.setEnabled(true);
                    Toast.makeText(MainActivity.this,getResources().getString(R.string.Conexion),Toast.LENGTH_SHORT).show();
                }
            }
        });

        rv_circuitos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                 // State 0 is SCROLL_STATE_IDLE, so the counter and markers update once, when the
                 // snap settles, not on every frame.
                 if(newState==0){
                     try {
                         LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                         // The temporary list takes priority when it has items. Any exception in
                         // this block, such as a null list, is swallowed and the scroll is
                         // ignored.
                         ArrayList<Circuitos> lista =  Tempo.isEmpty()==true? ObjetoCircuitos:Tempo;
                         // With zero or one card there is nothing to page through, so the counter
                         // and arrows are left unchanged.
                         if (lista.size()>1 ){
                             if (layoutManager!= null) {
                                 int firstVisiblePosition = (layoutManager).findFirstCompletelyVisibleItemPosition();
                                 // findFirstCompletelyVisibleItemPosition returns -1 when no card
                                 // is fully visible; the check skips that case. Example: position
                                 // 2 of 10 circuits shows "3 de 10". The total always comes from
                                 // ObjetoCircuitos.
                                 if (firstVisiblePosition + 1 != 0) {
                                     cantidad_tarjeta.setText(String.valueOf(firstVisiblePosition + 1).concat(" "+getResources().getString(R.string.de)+" "+ObjetoCircuitos.size()));
                                 }
                                 // Back_Button 1 draws the macro markers. At 0, circuit markers
                                 // are drawn only when no macro list is loaded.
                                 if (Back_Button == 1 ) {
                                     GenerarMarcadoresIndicadorMacro(firstVisiblePosition);
                                 }else if(Back_Button == 0 ){
                                     if(ObjetoCircuitosMacro.isEmpty()){
                                         GenerarMarcadoresIndicador(lista,firstVisiblePosition);
                                     }
                                 }
                                 int lastVisiblePosition = firstVisiblePosition;
                                 // Arrows: on the last card hide the right arrow, on the first
                                 // hide the left, in between show both.
                                 if (lastVisiblePosition == lista.size()-1){
                                     right_scroll.setVisibility(View.GONE);
                                     left_scroll.setVisibility(View.VISIBLE);
                                 }else if(lastVisiblePosition==0){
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
        rv_circuitos.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // While scrolling is turned off, an active drag is intercepted so the list does
                // not move. Returning true also keeps the cards from getting those touch events.
                if (!scrollCircuitos){

                    return rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING;
                }else{
                    return false;
                }
            }
        });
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
                    // For a user in state 2, mark a query as running and hide the context-reading
                    // menu item before the filters open.
                    if (EstadoUsuario==2){
                        consultaEjecutandose=true;
                       navigation.getMenu().findItem(R.id.contexto_leer).setVisible(false);

                    }
                      filters.setVisibility(View.VISIBLE);

                }else{
                    Toast.makeText(MainActivity.this,getResources().getText(R.string.Conexion),Toast.LENGTH_LONG).show();
                }
            }
        });

        MyUbicacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SolicitarCoordenadas();
            }
        });


        Menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The drawer is not opened while the filter panel is showing, so the two never
              // overlap.
              if(filters.getVisibility()!= View.VISIBLE){
                  MainActivity.this.drawerLayout.openDrawer(Gravity.START);
              }
            }
        });


        //Registro de firebase
        try {
            FirebaseApp.initializeApp(MainActivity.this);
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // If the token could not be fetched, nothing is registered.
                if (!task.isSuccessful()) {
                    return;
                }
                String token = task.getResult().getToken();
                final String url = ws.Movile_Registro_FCM(token);

                // Registration is sent 3 seconds later, on the main thread's handler.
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
      Notificacion();
      BackButon();
    }












}
