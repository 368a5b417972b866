/*
 * Runs an offline guided tour on a Mapbox map, either downloading a map region for a circuit or
 * walking the user through a downloaded circuit's sites. Intent extras choose the start: a
 * "Descarga" value other than "0" downloads tiles for the given corners and closes with RESULT_OK
 * once done. Otherwise the "Estado" preference picks a mode: 0 or 1 shows a carousel of downloaded
 * circuits, and 2 resumes the circuit stored under "Nombre_Circuito". In a tour, fused location
 * fixes are checked against each unfinished site, and reaching one plays audio, opens dialogs and
 * marks the site finished in the database. The ObjetoRecorrido list (whose order may be reversed),
 * id_sitio_select, the context and verificar* flags, and the mediaPlayer, indicaciones and trailer
 * players are shared state that every dialog callback reads and resets.
 */
package cdi.jlge.com.circuitosturisticos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cdi.jlge.com.circuitosturisticos.Adapters.AdapterCircuitosOffline;
import cdi.jlge.com.circuitosturisticos.Modelos.AdminSqlLiteOpenHelper;
import cdi.jlge.com.circuitosturisticos.Modelos.Circuitos;
import cdi.jlge.com.circuitosturisticos.Modelos.Sitios;
import cdi.jlge.com.circuitosturisticos.Services.OnInfoWindowElemTouchListener;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.mapbox.android.core.permissions.PermissionsListener;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

public class SimpleMapViewActivity extends AppCompatActivity implements PermissionsListener {

    /**
     * Used only in the jingle volume formula, which with 100 gives about 0.15 of full volume.
     */
    private static final int MAX_VOLUME = 100;
    /**
     * Charset and JSON key for the metadata stored with each offline region. downloadRegion writes
     * them and getRegionName reads them back, so BorrarCircuito can match a region to a circuit
     * name; both sides must keep the same values.
     */
    public static final String JSON_CHARSET = "UTF-8";
    public static final String JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME";
    /**
     * Set in the createOfflineRegion callback and then driven by launchDownload; null until a
     * download has been requested.
     */
    private OfflineRegion offlineRegion;
    /**
     * Database helper behind every circuit and site query and update made here.
     */
    AdminSqlLiteOpenHelper AppToTrip;
    /**
     * Obtained only after the map style has loaded, so it is null until then; BorrarCircuito
     * relies on it being set.
     */
    private OfflineManager offlineManager;
    private MapboxMap mapboxMap;
    private MapView mapView;
    private PermissionsManager permissionsManager;
    private LocationCallback locationCallback;
    RelativeLayout LinearH;
    private ProgressBar progressBar;
    public FloatingActionButton MyUbicacion;
    /**
     * MarkerType becomes "Recorridos" once route markers are drawn. Lang is the device language
     * code and is appended to localized audio file names, such as ira_<Lang>.mp3.
     */
    public String MarkerType = "", Lang;
    /**
     * The back key and the on-screen back button act only while this is 0; every assignment shown
     * here puts it back to 0.
     */
    public int Back_Button = 0;
    public RecyclerView rv_circuitos;
    /**
     * In list mode this holds every downloaded circuit; in tour mode it holds only the active
     * circuit, which is always read at index 0 to build media paths.
     */
    public ArrayList<Circuitos> ObjetoCircuitos;
    /**
     * Sites of the active circuit. Indexes into it, such as id_sitio_select, are only valid for
     * the list's current order, which Collections.reverse may flip.
     */
    public ArrayList<Sitios> ObjetoRecorrido;
    private SharedPreferences Preferencias;
    /**
     * Mirrors the "Estado" preference: 0 or 1 means circuit list mode, and 2 means a tour is
     * running. Download mode loads no tour, so there a saved 2 reads as 1 and stays saved.
     */
    public int EstadoUsuario;
    /**
     * mediaPlayer carries the context and site narration, indicaciones carries directions audio,
     * and trailer plays the short R.raw.trailer jingle; most transitions reset them inside try
     * blocks, because any of them may be null or released.
     */
    public MediaPlayer mediaPlayer, indicaciones, trailer;
    /**
     * primeraentrada allows the circuit context dialog only once per tour, and EstadoReproduccion
     * is true while no narration is considered playing. verificarposicion gates proximity checks
     * and goes false after an arrival, and reverse is cleared whenever the list is reversed.
     */
    public boolean reverse = false, primeraentrada = true, EstadoReproduccion = true, verificarcerca = true, verificarposicion = true;
    /**
     * When true, the next prepared narration or directions player is released instead of being
     * left playing, and the flag is cleared.
     */
    public boolean mCancel = false;
    /**
     * Cleared while a route is redrawn or a circuit starts; location checks and the back key act
     * only while it is true. Directions dialogs and directions audio events set it back to true.
     */
    public boolean context = true;
    Intent intent;
    public final boolean EstadoTrailer = true;
    /**
     * id_sitio_select is the index in ObjetoRecorrido of the site currently being shown, confirmed
     * or finished.
     */
    int posicion, id_sitio_select;
    /**
     * Shared by the dialogs that assign it; Contexto, Descripcion and ConfirmacionFinCircuito use
     * their own local dialogs instead.
     */
    public Dialog customDialog = null;
    /**
     * Root of the circuit media, ending in a separator. Each circuit has a subfolder named after
     * it, with spaces turned into underscores, holding files such as <Site>.jpg, <Site>.mp3,
     * contexto.mp3, ira_<lang>.mp3, siguientesitio_<lang>.mp3, <id>_indicaciones_<lang>.mp3 and
     * <id>_descripcion_sitio_<lang>.mp3.
     */
    public final String media_circuito = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator  + Environment.DIRECTORY_PICTURES+ File.separator + "ApptoTrip" + File.separator + "circuitos" + File.separator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Mapbox instance has to be created with the access token before the layout containing
        // the MapView is inflated.
        Mapbox.getInstance(this, getString(R.string.mapbox_access_token));
        setContentView(R.layout.simplemapviewactivity);
        try {
            // requireNonNull throws when there is no action bar, and the empty catch lets the
            // screen go on without hiding anything.
            Objects.requireNonNull(getSupportActionBar()).hide();
        }
        catch (Exception ignored){
        }
        AppToTrip = new AdminSqlLiteOpenHelper(this);
        Lang = Locale.getDefault().getLanguage();
        intent = getIntent();
        // mediaPlayer has to exist before any dialog or info window calls reset or setDataSource
        // on it.
        setupNewMediaPlayer();
        Inicializar_Variables();
        // Map setup runs last because its callbacks use the views, preferences and state set up by
        // Inicializar_Variables.
        Inicializacion_Mapa(savedInstanceState);
    }

    private void Inicializacion_Mapa(Bundle savedInstanceState) {
        mapView = findViewById(R.id.mapView);
        // MapView needs every lifecycle call forwarded, starting with onCreate, before getMapAsync
        // can deliver a map.
        this.mapView.onCreate(savedInstanceState);
        this.mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull final MapboxMap map) {
                mapboxMap = map;
                // Everything that needs a loaded style waits for this callback: the location
                // component, the offline manager and the start of either the download or the tour.
                mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11", new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        enableLocationComponent(style);
                        offlineManager = OfflineManager.getInstance(SimpleMapViewActivity.this);
                        map.setInfoWindowAdapter(new MapboxMap.InfoWindowAdapter() {
                            @Nullable
                            @Override
                            @SuppressLint("ClickableViewAccessibility")
                            public View getInfoWindow(@NonNull Marker marker) {
                                // A new view is inflated for every marker, and Metodo_InfoWindow
                                // fills it; no parent is passed, because the map places the
                                // returned view itself.
                                ViewGroup info = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_info_contents, null);
                                Metodo_InfoWindow(info, marker);
                                return info;
                            }
                        });
                        // The "Descarga" extra must be present, since a missing extra makes
                        // getStringExtra return null and this equals call throw. Its value is used
                        // as the region name stored in the metadata.
                        if (!intent.getStringExtra("Descarga").equals("0")) {
                            progressBar.setVisibility(View.VISIBLE);
                            // Corner coordinates arrive as strings and are parsed here, and
                            // non-numeric text throws NumberFormatException. The bounds builder
                            // includes both points, so it does not matter which corner is which.
                            LatLng north_sur = new LatLng(Double.valueOf(intent.getStringExtra("Nort1")), Double.valueOf(intent.getStringExtra("Nort2")));
                            LatLng sur_south = new LatLng(Double.valueOf(intent.getStringExtra("South1")), Double.valueOf(intent.getStringExtra("South2")));
                            downloadRegion(intent.getStringExtra("Descarga"), north_sur, sur_south);
                        } else {
                            IniciarEstado();
                        }
                    }
                });
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void Metodo_InfoWindow(ViewGroup info, final Marker marker) {
        String image;
        try {
            // Opening an info window stops the jingle and the narration; the catch covers players
            // that are null or already released.
            trailer.reset();
            mediaPlayer.reset();
        } catch (Exception ignored) {
        }
        posicion = MarkerType.indexOf("Recorridos");
        // Titles have the form "<orden>-<name>", for example "3-Museo", which gives a dash
        // position of 1 and an orden of 3.
        posicion = marker.getTitle().indexOf("-");
        int orden = Integer.parseInt(marker.getTitle().substring(0, posicion));
        // orden is first used as a fallback index and is then replaced by the list index whose
        // getOrden matches. The two differ once the list is reversed; if no site matches, the raw
        // order number stays as the index.
        id_sitio_select = orden;
        for (int i = 0; i < ObjetoRecorrido.size(); i++) {
            if (ObjetoRecorrido.get(i).getOrden().equals(String.valueOf(orden))) {
                id_sitio_select = i;
            }
        }
        {
            // Builds <media_circuito>/<Circuit_Name>/<Site_Name>.jpg from the active circuit and
            // the selected site, with spaces turned into underscores.
            String Nom_Circuito = ObjetoCircuitos.get(0).getNombre_Circuito().replace(" ", "_");
            String Nom_Sitio = ObjetoRecorrido.get(id_sitio_select).getNombre_Sitio().replace(" ", "_");
            image = media_circuito + "/" + Nom_Circuito + "/" + Nom_Sitio + ".jpg";
        }
        ImageView imageView = info.findViewById(R.id.imagen);
        TextView titulo = info.findViewById(R.id.title);
        final Button more = info.findViewById(R.id.more);
        TextView description = info.findViewById(R.id.snippet);
        titulo.setText(marker.getTitle());
        description.setText(marker.getSnippet());
        File filenew = new File(image);
        final int estadositio = ObjetoRecorrido.get(id_sitio_select).getEstado();
        // Only unfinished sites (state 0) show and wire the button; finished sites get an info
        // window without it.
        if (estadositio == 0) {
            more.setVisibility(View.VISIBLE);
            // Confirming the button opens the finish-site confirmation and stops any directions
            // audio playing.
            OnInfoWindowElemTouchListener infoWindowMusicButtonListener = new OnInfoWindowElemTouchListener(more) {
                @Override
                protected void onClickConfirmed(View v) {
                    ConfirmacionFinSitio();
                    try {
                        indicaciones.reset();
                    } catch (Exception ignored) {
                    }
                }
            };
            more.setOnTouchListener(infoWindowMusicButtonListener);
        }
        // Picasso loads the local image file and shows R.drawable.desierto while loading or when
        // the file cannot be read.
        Picasso.with(getApplicationContext())
                .load(filenew)
                .placeholder(R.drawable.desierto)
                .error(R.drawable.desierto)
                .into(imageView);
        imageView.setVisibility(View.VISIBLE);
    }

    private void Inicializar_Variables() {
        MyUbicacion = findViewById(R.id.MyUbicacion);
        progressBar = findViewById(R.id.loder);
        // Private preferences that keep the mode ("Estado") and the active circuit name across
        // restarts; a missing "Estado" reads as 0, which means list mode.
        Preferencias = getSharedPreferences("Preferencias_Usuario_Offline", Context.MODE_PRIVATE);
        EstadoUsuario = Preferencias.getInt("Estado", 0);
        if (EstadoUsuario == 2 && !intent.getStringExtra("Descarga").equals("0")) {
            EstadoUsuario = 1;
        }
        LinearH = findViewById(R.id.LinearH);
        rv_circuitos = findViewById(R.id.tarjetas_circuitos);
        // Snapping makes the horizontal carousel of circuit cards settle on one card at a time.
        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(rv_circuitos);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_circuitos.setLayoutManager(linearLayoutManager);

        MyUbicacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // mapboxMap is null before onMapReady, and the last known location is null
                    // before the first fix; either case throws and the catch ignores the tap.
                    Location myubicacion = mapboxMap.getLocationComponent().getLastKnownLocation();
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myubicacion.getLatitude(), myubicacion.getLongitude())));
                }
                catch (Exception ignored){
                }
            }
        });
        // Wires the on-screen back button with the same mode-dependent confirmations as the back
        // key.
        BackButon();
    }

    private void IniciarEstado() {
        // Dispatches on the mode. 0 and 1 show the circuit list, 2 resumes the tour, and any other
        // value does nothing. It runs after the map loads and again after a circuit is started,
        // finished or deleted.
        switch (EstadoUsuario) {
            case 0:
            case 1:
                LinearH.setVisibility(View.VISIBLE);
                CargarCircuitos();
                break;
            case 2:
                LinearH.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                CargarEjecucion();
                break;
        }
    }

    private void CargarEjecucion() {
        try {
            // The circuit name saved by IniciarCircuito identifies which tour to resume.
            String circuitoant = Preferencias.getString("Nombre_Circuito", "");
            Cursor cursor = AppToTrip.ConsultaCircuitoMarcador(circuitoant);
            ObjetoCircuitos = new ArrayList<>();
            ObjetoRecorrido = new ArrayList<>();
            // Circuit rows supply columns 0 to 2 in tour mode, the same as in CargarCircuitos.
            if (cursor.moveToFirst()) {
                do {
                    ObjetoCircuitos.add(new Circuitos(cursor.getString(0), cursor.getString(1), cursor.getString(2), 0));
                } while (cursor.moveToNext());
            }
            {
                // get(0) throws when no circuit matched the saved name, and the catch below then
                // falls back to list mode.
                Cursor cursorcir = AppToTrip.ConsultaSitio(ObjetoCircuitos.get(0).getId_Circuito());
                if (cursorcir.moveToFirst()) {
                    do {
                        // Columns 4 and 5 are parsed as latitude and longitude, and column 8 as
                        // the site state; a parse failure also falls back to list mode.
                        ObjetoRecorrido.add(new Sitios(cursorcir.getString(0), cursorcir.getString(2), cursorcir.getString(3), new LatLng(Double.parseDouble(cursorcir.getString(4)), Double.parseDouble(cursorcir.getString(5))), cursorcir.getString(6), cursorcir.getString(7), Integer.parseInt(cursorcir.getString(8))));
                    } while (cursorcir.moveToNext());
                }
            }
            // The route is drawn and the next site offered only on API 23 or later. The list is
            // reversed first, and Camara_Sitio_Cerca then works out the order from which sites are
            // finished.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Collections.reverse(ObjetoRecorrido);
                int id_sitio = Camara_Sitio_Cerca();
                // -1 means no site is finished yet. In that case Camara_Sitio_Cerca has already
                // opened the context dialog for the site ordered "1", so no continue dialog is
                // shown.
                if (id_sitio != -1) {
                    String mensajeancor = getString(R.string.continuaren) + "\n" + ObjetoRecorrido.get(id_sitio).getNombre_Sitio();
                    SiguenteSitio(mensajeancor, "", id_sitio);
                }
            }
        } catch (Exception e) {
            // Any failure while loading the tour saves list mode and reloads the list, so a broken
            // tour cannot keep reopening on each start.
            Back_Button = 0;
            Preferencias.edit().putInt("Estado", 1).apply();
            EstadoUsuario = 1;
            IniciarEstado();
        }
    }

    private void CargarCircuitos() {
        ObjetoCircuitos = new ArrayList<>();
        Cursor cursor = AppToTrip.ConsultaCircuitos();
        // Loads every downloaded circuit; IniciarCircuito and BorrarCircuito take a position into
        // this list as it is filled here.
        if (cursor.moveToFirst()) {
            do {
                ObjetoCircuitos.add(new Circuitos(cursor.getString(0), cursor.getString(1), cursor.getString(2), 0));
            } while (cursor.moveToNext());
        }
        if (ObjetoCircuitos.size() > 0) {
            AdapterCircuitosOffline adapter = new AdapterCircuitosOffline(ObjetoCircuitos, SimpleMapViewActivity.this);
            rv_circuitos.setAdapter(adapter);
            rv_circuitos.setVisibility(View.VISIBLE);
            LinearH.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            // With nothing downloaded, the screen closes with RESULT_OK and a toast instead of
            // showing an empty carousel.
            setResult(RESULT_OK, new Intent());
            Toast.makeText(this, "no has descargado ningun circuito", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @SuppressWarnings({"MissingPermission"})
    private void enableLocationComponent(@NonNull Style loadedMapStyle) {
        // Without permission, the request goes through PermissionsManager, and onPermissionResult
        // calls this method again with the current style once access is granted.
        if (PermissionsManager.areLocationPermissionsGranted(this)) {
            LocationComponent locationComponent = mapboxMap.getLocationComponent();
            LocationComponentActivationOptions locationComponentActivationOptions = LocationComponentActivationOptions.builder(this, loadedMapStyle)
                    .build();
            // The component has to be activated with the loaded style before it can be enabled or
            // given camera and render modes.
            locationComponent.activateLocationComponent(locationComponentActivationOptions);
            // Returns before enabling anything unless fine or coarse location is granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            locationComponent.setLocationComponentEnabled(true);
            // TRACKING keeps the camera on the user's position, and COMPASS draws the position
            // with a bearing indicator.
            locationComponent.setCameraMode(CameraMode.TRACKING);
            locationComponent.setRenderMode(RenderMode.COMPASS);
            // Starts the fused-location updates that drive the proximity checks, separately from
            // the map's own location display.
            setLocationProvider();
        } else {
            permissionsManager = new PermissionsManager(this);
            permissionsManager.requestLocationPermissions(this);
        }
    }

    @SuppressWarnings({"MissingPermission"})
    private void setLocationProvider() {
        LocationRequest locationRequest = new LocationRequest();
        // High accuracy (GPS) is needed for the 14 m arrival radius used in CamaraCercano.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000); // 10 seconds
        locationRequest.setFastestInterval(5000); // 5 seconds

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        settingsClient.checkLocationSettings(locationSettingsRequest);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Updates are delivered on the calling thread's looper, which is the main thread here, so
        // the callback can open dialogs directly.
        LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(locationRequest, locationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location location = locationResult.getLastLocation();
                // Proximity is checked only during a tour, and only while verificarposicion and
                // context are both true, so no new arrival fires while a dialog or redraw is in
                // progress.
                if (EstadoUsuario == 2 && verificarposicion && context) {
                    CamaraCercano(location);
                }
            }
        }, Looper.myLooper());
    }

    private void CamaraCercano(Location location) {
        if (EstadoUsuario == 2) {
            // Every unfinished site is compared with the fix. For example, a fix 10 m from the
            // site at index 2 selects index 2, since distanceTo returns metres and the limit is
            // 14.
            for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                if (verificarposicion) {
                    if (ObjetoRecorrido.get(i).getEstado() == 0) {
                        Location sitio = new Location("newlocation");
                        sitio.setLatitude(ObjetoRecorrido.get(i).getCoordenadas_Map().getLatitude());
                        sitio.setLongitude(ObjetoRecorrido.get(i).getCoordenadas_Map().getLongitude());
                        double distancia = location.distanceTo(sitio);
                        if (distancia <= 14) {
                            id_sitio_select = i;
                            // After an arrival, the rest of this fix and later fixes are ignored
                            // until the next-site dialog, Contexto's close button or a circuit
                            // reset sets verificarposicion back to true.
                            verificarposicion = false;
                            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            if (Objects.requireNonNull(v).hasVibrator()) {
                                v.vibrate(500);
                            }
                            // Narration and the jingle are stopped before the description audio of
                            // the reached site starts.
                            try {
                                EstadoReproduccion = true;
                                mediaPlayer.reset();
                                trailer.reset();
                            } catch (Exception ignored) {
                            }
                            try {
                                EstadoReproduccion = true;
                                indicaciones.reset();
                            } catch (Exception ignored) {
                            }
                            String descripcioncortasitio = ObjetoRecorrido.get(i).getDescripcion_Corta_Sitio();
                            // Descripcion plays the site's description and shows its text; closing
                            // that dialog finishes the site.
                            Descripcion(descripcioncortasitio, i);
                            Toast.makeText(this, "Llegaste al sitio " + ObjetoRecorrido.get(id_sitio_select).getNombre_Sitio(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // permissionsManager is set only in enableLocationComponent's request branch, which is
        // where the request that produces this result is made.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {
        Toast.makeText(this, "tiene permiso", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPermissionResult(boolean granted) {
        // Granted: the location component is enabled on the current style. Denied: the screen
        // closes, because the tour depends on location.
        if (granted) {
            mapboxMap.getStyle(new Style.OnStyleLoaded() {
                @Override
                public void onStyleLoaded(@NonNull Style style) {
                    enableLocationComponent(style);
                }
            });
        } else {
            Toast.makeText(this, "no tiene permiso", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * The lifecycle overrides from here on forward each callback to the MapView, which needs all
     * of them to manage its rendering and resources.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Location updates end with the screen, so a closed screen opens no dialogs.
        if (locationCallback != null) {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    private void downloadRegion(final String regionName, final LatLng north, final LatLng sur) {
        mapboxMap.getStyle(new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(@NonNull Style style) {
                // Region creation needs the style to be loaded. The progress bar stays visible
                // until the download completes or fails and finish closes the screen.
                progressBar.setVisibility(View.VISIBLE);
                LatLngBounds bounds = (new LatLngBounds.Builder())
                        .include(north)
                        .include(sur)
                        .build();
                // Tiles are saved for zoom levels 15 to 25 within the two corners, at a pixel
                // ratio of 2.
                OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                        "mapbox://styles/mapbox/streets-v11",
                        bounds,
                        15,
                        25,
                        2.0f
                );
                // Metadata is a UTF-8 JSON object holding the region name under
                // JSON_FIELD_REGION_NAME. If building it fails, the region is created with null
                // metadata.
                byte[] metadata = null;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(JSON_FIELD_REGION_NAME, regionName);
                    String json = jsonObject.toString();
                    metadata = json.getBytes(JSON_CHARSET);
                } catch (Exception ignored) {
                }
                offlineManager.createOfflineRegion(
                        definition,
                        metadata,
                        new OfflineManager.CreateOfflineRegionCallback() {
                            @Override
                            public void onCreate(OfflineRegion offlineRegion) {
                                // The new region is kept in the field so that launchDownload can
                                // observe it and activate it.
                                SimpleMapViewActivity.this.offlineRegion = offlineRegion;
                                launchDownload();
                            }
                            @Override
                            public void onError(String error) {
                                Descarga_Fallida(R.string.mapbox_offline_error_region_definition_invalid);
                            }
                        }
                );
            }
        });
    }

    private void launchDownload() {
        // The observer is attached before the region is activated, so every status change of the
        // download is received.
        offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
            @Override
            public void onStatusChanged(OfflineRegionStatus status) {
                // Once the download completes, the screen returns RESULT_OK to the caller and
                // closes.
                if (status.isComplete()) {
                    Intent resultIntent = new Intent();
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    return;
                } else if (status.isRequiredResourceCountPrecise()) {
                }
            }
            @Override
            public void onError(OfflineRegionError error) {
                Descarga_Fallida(R.string.No_Disponible);
            }
            @Override
            public void mapboxTileCountLimitExceeded(long limit) {
                Descarga_Fallida(R.string.mapbox_offline_error_region_definition_invalid);
            }
        });
        offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
    }

    /** A failed region or download is shown and closes the screen without RESULT_OK. */
    private void Descarga_Fallida(int mensaje) {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(SimpleMapViewActivity.this, getString(mensaje), Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Draws a numbered marker. tipo 1 uses ic_marker1, which Camara_Sitio_Cerca passes for
     * finished sites, and any other value uses ic_marker2. The bitmap takes the drawable's
     * intrinsic size, and the text is 15 dp, scaled by screen density.
     */
    public Bitmap makeBitmap1(Context context, String text, int tipo) {
        Drawable drawable;
        if (tipo == 1) {
            drawable = ContextCompat.getDrawable(SimpleMapViewActivity.this, R.drawable.ic_marker1);
        } else {
            drawable = ContextCompat.getDrawable(SimpleMapViewActivity.this, R.drawable.ic_marker2);
        }
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor("#BBB0B9"));
        textPaint.setTextSize(15 * scale);
        textPaint.setShadowLayer(1f, 0f, 1f, Color.parseColor("#BBB0B9"));
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        float posi = 0;
        // One character: x = (W - w) - W/2 + 5, with integer division; W 96 and text width 20 give
        // 76 - 48 + 5 = 33. Longer text: x = (W - w) - (W/3 + 5); W 96 and width 30 give 66 - 37 =
        // 29.
        if (text.length() == 1) {
            posi = 5;
            posi = (float) (bitmap.getWidth() - bounds.width()) - bitmap.getWidth() / 2 + posi;
        } else {
            posi = 5;
            posi = (bitmap.getWidth() - bounds.width()) - (bitmap.getWidth() / 3 + posi);
        }
        // drawText treats y as the baseline; a height of 120 and text height 22 give y = 78.
        float height = bitmap.getHeight() - bounds.height() - 20;
        canvas.drawText(text, posi, height, textPaint);
        return bitmap;
    }

    /**
     * Asks the user to confirm finishing the site at id_sitio_select. Accepting runs
     * Finalizar_Sitio, while cancelling, or back, since the dialog is cancelable, only closes it.
     */
    public void ConfirmacionFinSitio() {
        try {
            EstadoReproduccion = true;
            trailer.reset();
            mediaPlayer.reset();
        } catch (Exception ignored) {
        }
        customDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setCancelable(true);
        customDialog.setContentView(R.layout.activity_mensajes);
        TextView body = customDialog.findViewById(R.id.contenido);
        body.setText(getResources().getString(R.string.finalizarsitio).concat(" " + ObjetoRecorrido.get(id_sitio_select).getNombre_Sitio()));
        customDialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                customDialog.dismiss();
                try {
                    EstadoReproduccion = true;
                    trailer.reset();
                    mediaPlayer.reset();
                } catch (Exception ignored) {
                }
                Finalizar_Sitio();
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

    private void Finalizar_Sitio() {
        String id_sitio = ObjetoRecorrido.get(id_sitio_select).getId_Sitio();
        // The site is marked finished in memory only when ActualizarSitio's result, as a string,
        // equals "1"; any other result leaves everything unchanged.
        if (String.valueOf(AppToTrip.ActualizarSitio(id_sitio, "1")).equals("1")) {
            ObjetoRecorrido.get(id_sitio_select).setEstado(1);
            {
                // The counter starts at -1, so it ends at one less than the number of unfinished
                // sites. Two unfinished sites give 1, and -1 means every site is now finished.
                int incompletos = -1;
                for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                    if (ObjetoRecorrido.get(i).getEstado() == 0) {
                        incompletos++;
                    }
                }
                if (incompletos != -1) {
                    // A site was just marked finished, so Camara_Sitio_Cerca counts at least one
                    // finished site and returns a list index rather than -1; it also redraws the
                    // route in the new order.
                    int id_sitio_mas_cerca = Camara_Sitio_Cerca();
                    if (id_sitio_mas_cerca != -2) {
                        try {
                            EstadoReproduccion = true;
                            trailer.reset();
                            mediaPlayer.reset();
                        } catch (Exception ignored) {
                        }
                        MediaPlayer fin_sitio = new MediaPlayer();
                        fin_sitio.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        fin_sitio.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                        String Nom_Circuito = ObjetoCircuitos.get(0).getNombre_Circuito().replace(" ", "_");
                        String Nom_Sitio = ObjetoRecorrido.get(id_sitio_mas_cerca).getNombre_Sitio().replace(" ", "_");
                        try {
                            Uri mp3_sitio = Uri.parse(media_circuito + "/" + Nom_Circuito + "/" + Nom_Sitio + ".mp3");
                            Uri mp3_sigsitio = Uri.parse(media_circuito + "/" + Nom_Circuito + "/" + "siguientesitio_" + Lang + ".mp3");
                            // mediaPlayer was reset just above, which leaves it idle, so it can
                            // take the next site's narration as its data source; fin_sitio plays
                            // the "next site" announcement.
                            mediaPlayer.setDataSource(String.valueOf(mp3_sitio));
                            fin_sitio.setDataSource(String.valueOf(mp3_sigsitio));
                            fin_sitio.prepareAsync();
                        } catch (IOException e) {
                        }
                        fin_sitio.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                        // The site audio is prepared once the "next site" announcement finishes
                        fin_sitio.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                                try {
                                    mediaPlayer.prepareAsync();
                                } catch (IllegalStateException e) {
                                }
                            }
                        });
                        // The dialog shows the next site's name; accepting it starts the
                        // directions audio and zooms to that site.
                        String descripcioncortasitio = ObjetoRecorrido.get(id_sitio_mas_cerca).getNombre_Sitio() + "\n" + getString(R.string.siguientesitio);
                        SiguenteSitio(descripcioncortasitio, "", id_sitio_mas_cerca);
                    }
                } else {
                    // Every site is finished. The map, flags and saved mode go back to list mode,
                    // and all sites are set to 0 in the database so the circuit can be walked
                    // again.
                    mapboxMap.clear();
                    primeraentrada = true;
                    verificarposicion = true;
                    reverse = false;
                    Back_Button = 0;
                    Preferencias.edit().putInt("Estado", 1).apply();
                    Preferencias.edit().putString("Nombre_Circuito", " ").apply();
                    EstadoUsuario = 1;
                    for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                        String id_Siti = ObjetoRecorrido.get(i).getId_Sitio();
                        AppToTrip.ActualizarSitio(id_Siti, "0");
                    }
                    Toast.makeText(this, getResources().getString(R.string.finalizocircuito), Toast.LENGTH_SHORT).show();
                    IniciarEstado();
                }
            }
        }
    }

    // Redraws the route on the map and returns the index of the next site to visit (-1 when no site is finished yet)
    public int Camara_Sitio_Cerca() {
        // Clearing context pauses proximity checks and the back key until a directions dialog or
        // its audio sets it true again. The first pass counts finished sites, keeps the last
        // finished index, and records the last unfinished site that follows a finished one. States
        // [1,1,0,0] give a count of 2, last finished index 1 and next index 2.
        mapboxMap.clear();
        context = false;
        int posicion_siguiente = 0, posicion_mas_cerca = 0, contador = 0;
        for (int i = 0; i < ObjetoRecorrido.size(); i++) {
            if (ObjetoRecorrido.get(i).getEstado() == 1) {
                contador++;
                posicion_mas_cerca = i;
            }
            if (i >= 1) {
                if (ObjetoRecorrido.get(i - 1).getEstado() == 1 && ObjetoRecorrido.get(i).getEstado() == 0) {
                    posicion_siguiente = i;
                }
            }
        }
        // With one finished site that is not first in the list, the list is reversed whenever that
        // site is last or has no more sites after it than before it. For 5 sites with index 3
        // finished, 3 before and 1 after cause a reversal, which moves it to index 1 and makes the
        // next site index 2.
        if (contador == 1) {
            if (!ObjetoRecorrido.get(0).getOrden().equals(ObjetoRecorrido.get(posicion_mas_cerca).getOrden())) {
                if (ObjetoRecorrido.get(ObjetoRecorrido.size() - 1).getOrden().equals(ObjetoRecorrido.get(posicion_mas_cerca).getOrden())) {
                    Collections.reverse(ObjetoRecorrido);
                    reverse = false;
                    for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                        if (i >= 1) {
                            if (ObjetoRecorrido.get(i - 1).getEstado() == 1 && ObjetoRecorrido.get(i).getEstado() == 0) {
                                posicion_siguiente = i;
                            }
                        }
                    }
                } else {
                    // This branch handles a single finished site in the middle of the list. With
                    // index 1 finished in 5 sites, 1 before and 3 after leave the order unchanged,
                    // and the next site stays index 2.
                    int adelantar = 0;
                    int atrazar = 0;
                    for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                        if (i < posicion_mas_cerca) {
                            atrazar++;
                        } else if (i > posicion_mas_cerca) {
                            adelantar++;
                        }
                    }
                    if (adelantar <= atrazar) {
                        Collections.reverse(ObjetoRecorrido);
                        reverse = false;
                        for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                            if (i >= 1) {
                                if (ObjetoRecorrido.get(i - 1).getEstado() == 1 && ObjetoRecorrido.get(i).getEstado() == 0) {
                                    posicion_siguiente = i;
                                }
                            }
                        }
                    }
                }
            }
        } else if (contador > 1) {
            // With several finished sites, the selected site is the reference point, or the last
            // finished site when the selection is index 0. The list is reversed only when the
            // reverse flag is set, and the next site is then rescanned.
            int sitio_referencia = id_sitio_select;
            if (sitio_referencia == 0) {
                sitio_referencia = posicion_mas_cerca;
            }
            int adelantar = 0;
            int atrazar = 0;
            for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                if (i < sitio_referencia) {
                    atrazar++;
                } else if (i > sitio_referencia) {
                    adelantar++;
                }
            }
            if (adelantar <= atrazar) {
                if (reverse) {
                    Collections.reverse(ObjetoRecorrido);
                    reverse = false;
                }
                for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                    if (i >= 1) {
                        if (ObjetoRecorrido.get(i - 1).getEstado() == 1 && ObjetoRecorrido.get(i).getEstado() == 0) {
                            posicion_siguiente = i;
                        }
                    }
                }
            }
        } else {
            // No finished site at all: -1 tells callers that the tour has not started, and the
            // drawing below opens the context dialog instead.
            posicion_siguiente = -1;
        }
        try {
            LatLng previousmaker = null;
            LatLng currentmarker;
            LatLngBounds.Builder boundsbuilder = new LatLngBounds.Builder();
            for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                // Before any site is finished, every site gets an ic_marker2 icon and a
                // half-transparent blue segment to the previous one, in list order.
                if (contador == 0) {
                    currentmarker = new LatLng(ObjetoRecorrido.get(i).getCoordenadas_Map());
                    if (previousmaker != null) {
                        mapboxMap.addPolyline(new PolylineOptions()
                                .add(currentmarker, previousmaker)
                                .width(3)
                                .color(0x7F0000FF));
                    }
                    Icon icon = IconFactory.getInstance(SimpleMapViewActivity.this).fromBitmap(makeBitmap1(SimpleMapViewActivity.this, ObjetoRecorrido.get(i).getOrden(), 2));
                    previousmaker = new LatLng(ObjetoRecorrido.get(i).getCoordenadas_Map());
                    mapboxMap.addMarker(new MarkerOptions().position(currentmarker).snippet(ObjetoRecorrido.get(i).getDescripcion_Corta_Sitio()).icon(icon).title(ObjetoRecorrido.get(i).getOrden() + "-".concat(ObjetoRecorrido.get(i).getNombre_Sitio())));
                    MarkerType = "Recorridos";
                    // The context dialog opens only once per tour, when the site ordered "1" is
                    // drawn while primeraentrada is still true.
                    if (ObjetoRecorrido.get(i).getOrden().equals("1") && primeraentrada) {
                        primeraentrada = false;
                        try {
                            mediaPlayer.reset();
                            EstadoReproduccion = true;
                        } catch (Exception ignored) {
                        }
                        Contexto(ObjetoCircuitos.get(0).getContexto(), i);
                    }
                } else {
                    currentmarker = new LatLng(ObjetoRecorrido.get(i).getCoordenadas_Map());
                    // Once a site is finished, finished sites get ic_marker1 and a blue segment to
                    // the previous site, and unfinished sites get ic_marker2 and an opaque dark
                    // grey segment.
                    if (ObjetoRecorrido.get(i).getEstado() == 1) {
                        if (previousmaker != null) {
                            mapboxMap.addPolyline(new PolylineOptions()
                                    .add(currentmarker, previousmaker)
                                    .width(3)
                                    .color(0x7F0000FF));
                        }
                        Icon icon = IconFactory.getInstance(SimpleMapViewActivity.this).fromBitmap(makeBitmap1(SimpleMapViewActivity.this, ObjetoRecorrido.get(i).getOrden(), 1));
                        previousmaker = new LatLng(ObjetoRecorrido.get(i).getCoordenadas_Map());
                        mapboxMap.addMarker(new MarkerOptions().position(currentmarker).icon(icon).snippet(ObjetoRecorrido.get(i).getDescripcion_Corta_Sitio()).title(ObjetoRecorrido.get(i).getOrden() + "-".concat(ObjetoRecorrido.get(i).getNombre_Sitio())));
                        MarkerType = "Recorridos";
                    } else {
                        if (previousmaker != null) {
                            mapboxMap.addPolyline(new PolylineOptions()
                                    .add(currentmarker, previousmaker)
                                    .width(3)
                                    .color(0xFF444444));
                        }
                        Icon icon = IconFactory.getInstance(SimpleMapViewActivity.this).fromBitmap(makeBitmap1(SimpleMapViewActivity.this, ObjetoRecorrido.get(i).getOrden(), 2));
                        previousmaker = new LatLng(ObjetoRecorrido.get(i).getCoordenadas_Map());
                        mapboxMap.addMarker(new MarkerOptions().position(currentmarker).icon(icon).snippet(ObjetoRecorrido.get(i).getDescripcion_Corta_Sitio()).title(ObjetoRecorrido.get(i).getOrden() + "-".concat(ObjetoRecorrido.get(i).getNombre_Sitio())));
                        MarkerType = "Recorridos";
                    }
                }
                boundsbuilder.include(currentmarker);
            }
            // Fits the camera to the bounds with 150 px of padding; any exception from drawing or
            // the camera is ignored, and the computed index is still returned.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsbuilder.build(), 150);
            mapboxMap.animateCamera(cu);
        } catch (Exception ignored) {
        }
        return posicion_siguiente;
    }

    public void Contexto(String contexto, final int position) {
        try {
            // The jingle volume is 1 - ln(50)/ln(100), about 1 - 3.912/4.605, which gives roughly
            // 0.15.
            trailer = MediaPlayer.create(this, R.raw.trailer);
            final float volume = (float) (1 - (Math.log(MAX_VOLUME - 50) / Math.log(MAX_VOLUME)));
            trailer.setVolume(volume, volume);
            trailer.start();
        } catch (Exception ignored) {
        }
        // A non-cancelable dialog shows the circuit context, and its cancel button is hidden, so
        // closing it is the only way forward.
        final Dialog customDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setCancelable(false);
        customDialog.setContentView(R.layout.activity_mensajes);
        TextView body = customDialog.findViewById(R.id.contenido);
        body.setText(contexto);
        Button aceptar = customDialog.findViewById(R.id.aceptar);
        aceptar.setText(getResources().getString(R.string.cerrar));

        customDialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                customDialog.dismiss();
                try {
                    EstadoReproduccion = true;
                    mediaPlayer.reset();
                    trailer.reset();
                } catch (Exception ignored) {
                }
                // On close, indicaciones plays ira_<lang>.mp3. Its completion listener prepares
                // mediaPlayer, so the first site's narration follows the directions.
                indicaciones = new MediaPlayer();
                String Nom_Circuito = ObjetoCircuitos.get(0).getNombre_Circuito().replace(" ", "_");
                try {
                    Uri mp3_sitio = Uri.parse(media_circuito + "/" + Nom_Circuito + "/" + "ira_" + Lang + ".mp3");
                    // Turning the Uri back into a string gives the same path, which is what
                    // setDataSource receives.
                    String ira = String.valueOf(Uri.parse(String.valueOf(mp3_sitio)));
                    indicaciones.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    indicaciones.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                    indicaciones.setDataSource(ira);
                    indicaciones.prepareAsync();
                } catch (IOException ignored) {
                }
                indicaciones.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                try {
                    String Nom_Sitio = ObjetoRecorrido.get(position).getNombre_Sitio().replace(" ", "_");
                    Uri mp3_sitio = Uri.parse(media_circuito + "/" + Nom_Circuito + "/" + Nom_Sitio + ".mp3");
                    String mp3_sitios = String.valueOf(Uri.parse(String.valueOf(mp3_sitio)));
                    mediaPlayer.setDataSource(mp3_sitios);
                } catch (IOException e) {
                }
                // This replaces the prepared listener set by setupNewMediaPlayer, so preparing
                // only starts the player and leaves EstadoReproduccion unchanged.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                indicaciones.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                        try {
                            mediaPlayer.prepareAsync();
                        } catch (IllegalStateException e) {
                        }
                    }
                });
                // After the context, the usual next-site dialog is shown for the site ordered "1",
                // and proximity checks are turned back on.
                SiguenteSitio(Html.fromHtml(getString(R.string.ira)) + " " + ObjetoRecorrido.get(position).getNombre_Sitio(), "", position);
                verificarcerca = true;
                verificarposicion = true;
            }
        });
        customDialog.findViewById(R.id.cancelar).setVisibility(View.GONE);
        try {
            String Nom_Circuito = ObjetoCircuitos.get(0).getNombre_Circuito().replace(" ", "_");
            // Context narration starts through reproduccion while the dialog is open; it fails
            // silently when contexto.mp3 is missing.
            String audio = String.valueOf(Uri.parse(media_circuito + "/" + Nom_Circuito + "/" + "contexto" + ".mp3"));
            reproduccion(audio);
        } catch (Exception ignored) {
        }
        customDialog.show();
    }

    public void Descripcion(String descripcion, final int position) {
        try {
            trailer = MediaPlayer.create(this, R.raw.trailer);
            final float volume = (float) (1 - (Math.log(MAX_VOLUME - 50) / Math.log(MAX_VOLUME)));
            trailer.setVolume(volume, volume);
            trailer.start();
        } catch (Exception ignored) {
        }
        // The site's description audio, <id>_descripcion_sitio_<lang>.mp3, uses its own player,
        // which releases itself when playback ends.
        final MediaPlayer descripcion_sitio = new MediaPlayer();
        String Nom_Circuito = ObjetoCircuitos.get(0).getNombre_Circuito().replace(" ", "_");
        String sitio = ObjetoRecorrido.get(position).getId_Sitio();
        Uri mp3_sitio = Uri.parse(media_circuito + "/" + Nom_Circuito + "/" + sitio + "_descripcion_sitio_" + Lang + ".mp3");
        String sit = String.valueOf(Uri.parse(String.valueOf(mp3_sitio)));
        descripcion_sitio.setAudioStreamType(AudioManager.STREAM_MUSIC);
        descripcion_sitio.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            descripcion_sitio.setDataSource(sit);
            descripcion_sitio.prepareAsync();
            descripcion_sitio.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            descripcion_sitio.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        } catch (IOException e) {
        }
        final Dialog customDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The site is finished straight from this dialog's close button, without the confirmation
        // used by the info window button.
        customDialog.setCancelable(false);
        customDialog.setContentView(R.layout.activity_mensajes);
        TextView body = customDialog.findViewById(R.id.contenido);
        body.setText(descripcion);
        Button aceptar = customDialog.findViewById(R.id.aceptar);
        aceptar.setText(getResources().getString(R.string.cerrar));

        customDialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                customDialog.dismiss();
                try {
                    // If the description already finished and released its player, reset throws,
                    // and the catch ignores it.
                    descripcion_sitio.reset();
                } catch (Exception ignored) {
                }
                id_sitio_select = position;
                Finalizar_Sitio();
            }
        });
        customDialog.findViewById(R.id.cancelar).setVisibility(View.GONE);
        customDialog.show();
    }

    /**
     * If the current player is busy, a new one takes its place; the new player has to be idle for
     * setDataSource. Playback starts in setupNewMediaPlayer's prepared listener.
     */
    public void reproduccion(String musica) {
        if (mediaPlayer.isPlaying()) {
            setupNewMediaPlayer();
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            mediaPlayer.setDataSource(musica);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
        }
    }

    /**
     * Creates the narration player and its listeners. When playback ends, the player is released
     * and replaced by a fresh idle one, so the field can be reused right away.
     */
    void setupNewMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                setupNewMediaPlayer();
                EstadoReproduccion = true;
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                EstadoReproduccion = false;
                try {
                    // A pending cancel releases the player right after it starts and sets the
                    // field to null, then clears the flag.
                    if (mCancel) {
                        mp.release();
                        mediaPlayer = null;
                        mCancel = false;
                    }
                } catch (Exception e) {
                    EstadoReproduccion = true;
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                EstadoReproduccion = true;
                // Returning false makes MediaPlayer also call the completion listener, which
                // releases the failed player and installs a new one.
                return false;
            }
        });
    }

    /**
     * Offers the next site with a message and an optional title; accepting it plays that site's
     * directions and zooms to it, and both buttons set context and verificarposicion back to true.
     */
    public void SiguenteSitio(String descripcion, String titulo, final int position) {
        try {
            trailer = MediaPlayer.create(this, R.raw.trailer);
            final float volume = (float) (1 - (Math.log(MAX_VOLUME - 50) / Math.log(MAX_VOLUME)));
            trailer.setVolume(volume, volume);
            trailer.start();
        } catch (Exception ignored) {
        }
        customDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setCancelable(false);
        customDialog.setContentView(R.layout.activity_mensajes);
        TextView body = customDialog.findViewById(R.id.contenido);
        TextView titulo_mensaje = customDialog.findViewById(R.id.titulo);
        titulo_mensaje.setText(titulo);
        body.setText(descripcion);
        customDialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                customDialog.dismiss();
                try {
                    trailer.reset();
                    EstadoReproduccion = true;
                    // A site narration still waiting for its announcement to end keeps its source.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.reset();
                    }
                } catch (Exception ignored) {
                }
                String audio;
                {
                    String Nom_Circuito = ObjetoCircuitos.get(0).getNombre_Circuito().replace(" ", "_");
                    String sitio = ObjetoRecorrido.get(position).getId_Sitio();
                    // media_circuito already ends with a separator, so the path is
                    // <media_circuito><Circuit>/<id>_indicaciones_<lang>.mp3.
                    Uri mp3_sitio = Uri.parse(media_circuito + Nom_Circuito + "/" + sitio + "_indicaciones_" + Lang + ".mp3");
                    String sitmp3 = String.valueOf(Uri.parse(String.valueOf(mp3_sitio)));
                    audio = sitmp3;
                }
                final String finAudio = audio;
                // The handler is bound to the main looper, and the directions start 500 ms after
                // the dialog closes.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reproduccion_ira(Uri.parse(finAudio));
                    }
                }, 500);
                // Zoom 19 centres the map closely on the next site.
                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ObjetoRecorrido.get(position).getCoordenadas_Map(), 19));
                context = true;
                verificarposicion = true;
            }
        });
        customDialog.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                context = true;
                verificarposicion = true;
                try {
                    trailer.reset();
                    EstadoReproduccion = true;
                    mediaPlayer.reset();
                } catch (Exception ignored) {
                }
            }
        });
        customDialog.show();
    }

    public void reproduccion_ira(Uri uri) {
        // Every directions clip gets a new player. If the file cannot be opened, a No_Disponible
        // toast is shown and no playback starts.
        indicaciones = new MediaPlayer();
        indicaciones.setAudioStreamType(AudioManager.STREAM_MUSIC);
        indicaciones.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            indicaciones.setDataSource(String.valueOf(uri));
            indicaciones.prepareAsync();
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.No_Disponible), Toast.LENGTH_SHORT).show();
        }
        indicaciones.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                context = true;
                EstadoReproduccion = true;
            }
        });
        indicaciones.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                EstadoReproduccion = false;
                // context is set true on every outcome: prepared, finished, failed or cancelled.
                // This ensures proximity checks and the back key resume even without audio.
                context = true;
                try {
                    if (!mCancel) {
                        mp.start();
                    } else {
                        mp.release();
                        mCancel = false;
                    }
                    context = true;
                } catch (Exception e) {
                    context = true;
                    EstadoReproduccion = true;
                    Toast.makeText(SimpleMapViewActivity.this, getString(R.string.No_Disponible), Toast.LENGTH_SHORT).show();
                }
            }
        });
        indicaciones.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                EstadoReproduccion = true;
                context = true;
                return false;
            }
        });
    }

    /**
     * Exit confirmation for list mode. Accept closes the screen, and cancel only closes the
     * dialog.
     */
    private void Confirmacion() {
        customDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setCancelable(false);
        customDialog.setContentView(R.layout.activity_mensajes);
        TextView body = customDialog.findViewById(R.id.contenido);
        body.setText(getResources().getString(R.string.salir_App));
        customDialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                customDialog.dismiss();
                finish();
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back acts only while context is true and Back_Button is 0. In list mode it asks to exit,
        // and in a tour it asks to end the circuit; false is returned for every key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && context && Back_Button == 0) {
            switch (EstadoUsuario) {
                case 0:
                case 1:
                    Confirmacion();
                    break;
                case 2:
                    ConfirmacionFinCircuito();
                    break;
            }
        }
        return false;
    }

    private void ConfirmacionFinCircuito() {
        // Stops narration and the jingle before playing the jingle again for this prompt.
        try {
            mediaPlayer.reset();
            EstadoReproduccion = true;
            trailer.reset();
        } catch (Exception ignored) {
        }
        try {
            trailer = MediaPlayer.create(this, R.raw.trailer);
            final float volume = (float) (1 - (Math.log(MAX_VOLUME - 50) / Math.log(MAX_VOLUME)));
            trailer.setVolume(volume, volume);
            trailer.start();
        } catch (Exception ignored) {
        }
        final Dialog customDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setCancelable(false);
        customDialog.setContentView(R.layout.activity_mensajes);
        TextView body = customDialog.findViewById(R.id.contenido);
        body.setText(getResources().getString(R.string.finalizarcircuito));
        customDialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Making the button unclickable stops a second tap from running the action twice
                // while the dialog closes.
                v.setClickable(false);
                customDialog.dismiss();
                if (trailer.isPlaying()) {
                    trailer.reset();
                }
                Finalizar_Circuito();
            }
        });
        customDialog.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setClickable(false);
                customDialog.dismiss();
                if (trailer.isPlaying()) {
                    trailer.reset();
                }
            }
        });
        customDialog.show();
    }

    /**
     * Abandons the tour: the route, flags and saved mode go back to list mode, every site is set
     * to unfinished in the database, all audio stops, and the circuit list reloads.
     */
    private void Finalizar_Circuito() {
        mapboxMap.clear();
        primeraentrada = true;
        verificarposicion = true;
        reverse = false;
        Back_Button = 0;
        Preferencias.edit().putInt("Estado", 1).apply();
        Preferencias.edit().putString("Nombre_Circuito", " ").apply();
        EstadoUsuario = 1;
        for (int i = 0; i < ObjetoRecorrido.size(); i++) {
            String id_Siti = ObjetoRecorrido.get(i).getId_Sitio();
            AppToTrip.ActualizarSitio(id_Siti, "0");
        }
        try {
            trailer.reset();
            mediaPlayer.reset();
            indicaciones.reset();
        } catch (Exception ignored) {
        }
        Toast.makeText(this, getResources().getString(R.string.finalizocircuito), Toast.LENGTH_SHORT).show();
        IniciarEstado();
    }

    public void BackButon() {
        FloatingActionButton back = findViewById(R.id.BackButon);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rules as the back key, except that context is not checked.
                if (Back_Button == 0) {
                    if (EstadoUsuario == 0 || EstadoUsuario == 1) {
                        Confirmacion();
                    } else if (EstadoUsuario == 2) {
                        ConfirmacionFinCircuito();
                    }
                }
            }
        });
    }

    public void IniciarCircuito(int position) {
        // Saving mode 2 and the circuit name lets CargarEjecucion resume this tour later; position
        // indexes ObjetoCircuitos as filled by CargarCircuitos.
        context = false;
        Preferencias.edit().putInt("Estado", 2).apply();
        Preferencias.edit().putString("Nombre_Circuito", ObjetoCircuitos.get(position).getNombre_Circuito()).apply();
        EstadoUsuario = 2;
        LinearH.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        IniciarEstado();
    }

    public void BorrarCircuito(final int posicion) {
        try {
            // A result of -1 from EliminarCircuito stops the deletion, leaving the media files and
            // the offline region in place.
            Integer Borrado = AppToTrip.EliminarCircuito(ObjetoCircuitos.get(posicion).getNombre_Circuito());
            if (Borrado.intValue() != -1) {
                try {
                    // listFiles returns null when the circuit folder is missing, and the loop then
                    // throws into the inner catch; the offline region is deleted either way.
                    File archivos = new File(media_circuito.concat("/") + ObjetoCircuitos.get(posicion).getNombre_Circuito().replace(" ", "_"));
                    for (File del : archivos.listFiles()) {
                        if (del.isDirectory()) {
                            borrarDirectorio(del);
                        }
                        del.delete();
                    }
                    archivos.delete();
                } catch (Exception ignored) {
                }
                offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
                    @Override
                    public void onList(OfflineRegion[] offlineRegions) {
                        if ((offlineRegions == null) || (offlineRegions.length == 0)) {
                            return;
                        }
                        // The region whose stored name equals the circuit name is chosen, and if
                        // several match, the last one is deleted. The list reloads only after a
                        // successful delete.
                        int i = -1;
                        for (int j = 0; j < offlineRegions.length; j++) {
                            String nombre = getRegionName(offlineRegions[j]);
                            String comparar = ObjetoCircuitos.get(posicion).getNombre_Circuito();
                            if (nombre.equals(comparar)) {
                                i = j;
                            }
                        }
                        if (i != -1) {
                            offlineRegions[i].delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                                @Override
                                public void onDelete() {
                                    progressBar.setVisibility(View.VISIBLE);
                                    IniciarEstado();
                                    Toast.makeText(getApplicationContext(), getString(R.string.borrado), Toast.LENGTH_LONG).show();
                                }
                                @Override
                                public void onError(String error) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    Toast.makeText(getApplicationContext(), getString(R.string.mapbox_offline_error_region_definition_invalid), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    @Override
                    public void onError(String error) {
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes children depth-first before their parent directory; the directory passed in is left
     * for the caller to delete. listFiles returns null for a path that is not a directory, and the
     * loop then throws.
     */
    public static void borrarDirectorio(File directory) {
        for (File archivos : directory.listFiles()) {
            if (archivos.isDirectory()) {
                borrarDirectorio(archivos);
            }
            archivos.delete();
        }
    }

    @SuppressLint("StringFormatInvalid")
    private String getRegionName(OfflineRegion offlineRegion) {
        String regionName;
        try {
            // Reads back the JSON name written by downloadRegion. Null or unparsable metadata
            // falls back to R.string.region_name formatted with the region ID.
            byte[] metadata = offlineRegion.getMetadata();
            String json = new String(metadata, JSON_CHARSET);
            JSONObject jsonObject = new JSONObject(json);
            regionName = jsonObject.getString(JSON_FIELD_REGION_NAME);
        } catch (Exception exception) {
            regionName = String.format(
                    getString(R.string.region_name),
                    offlineRegion.getID());

        }
        return regionName;
    }

}
