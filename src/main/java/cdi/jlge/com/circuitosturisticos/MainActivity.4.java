package cdi.jlge.com.circuitosturisticos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import cdi.jlge.com.circuitosturisticos.Modelos.Circuitos;
import cdi.jlge.com.circuitosturisticos.Modelos.Sitios;
import cdi.jlge.com.circuitosturisticos.Services.MapWrapperLayout;
import cdi.jlge.com.circuitosturisticos.Services.OnInfoWindowElemTouchListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.squareup.picasso.Picasso;
import java.util.ArrayList;
import java.util.Objects;

public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback, LocationListener {

    private boolean mLocationPermissionGranted;
    public String[] ListaCiudad;
    private Location mLastKnownLocation;
    private GoogleMap mMap;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private RecyclerView rv_circuitos;
    public ArrayList<Circuitos> ObjetoCircuitos;
    public static int Back_Button = 0;
    public MediaPlayer mediaPlayer;
    public ArrayList<Circuitos> ObjetoCircuitosMacro;
    public boolean estaConectado;
    public TextView left_scroll;
    public TextView right_scroll;
    public TextView cantidad_tarjeta;
    public String MarkerType;
    public int id_sitio_select;
    private RecyclerView rv_sitio;
    public ArrayList<Sitios> ObjetoRecorrido;
    private Location usuariolocation;
    public String Categoria;
    public Button cerca_src;
    int intentos;
    public MediaPlayer indicaciones;
    public TextView reintentar;
    public boolean EstadoReproduccion;
    LinearLayout conexion;
    TextView ubicado;
    ArrayList<Circuitos> Tempo;
    ProgressBar progress_net;
    public ProgressBar loder;

    public void scroll_left_rigth() {
        left_scroll.setOnClickListener(prueba(-1));

        right_scroll.setOnClickListener(prueba(1));
    }

    private View.OnClickListener prueba(final int pos) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) rv_circuitos.getLayoutManager();
                try {
                    // Moves one card from the first fully visible one; pos is -1 for the left
                    // arrow and +1 for the right. The index is read before the scroll takes
                    // effect, so the counter and markers below add pos to it again.
                    rv_circuitos.scrollToPosition(layoutManager.findFirstCompletelyVisibleItemPosition() + pos);
                    // Updates only when the list is idle (state 0); during a running scroll the
                    // first visible position is still changing and the counter would be off by
                    // one.
                    if (rv_circuitos.getScrollState() == 0) {
                        ArrayList<Circuitos> Gente;

                        // Tempo is the filtered list when not empty; otherwise the full
                        // ObjetoCircuitos is what the cards show.
                        if(Tempo.isEmpty()) {
                            Gente=ObjetoCircuitos;
                        } else {
                            Gente=Tempo;
                        }

                        // With one card or none there is nothing to page through, so the counter
                        // and arrows are left as they are.
                        if (Gente.size() > 1) {
                            if (layoutManager != null) {
                                // The counter is 1-based: first visible index 2 plus pos 1 shows
                                // "4 de N".
                                cantidad_tarjeta.setText(String.valueOf(layoutManager.findFirstCompletelyVisibleItemPosition() + 1 + pos).concat(" "+getResources().getString(R.string.de)+" "+String.valueOf(Gente.size())));
                                // Back_Button 1 marks the macro view, which draws its own markers;
                                // plain circuit markers are drawn only at level 0 with no macros
                                // loaded.
                                if (Back_Button==1){
                                    GenerarMarcadoresIndicadorMacro(layoutManager.findFirstCompletelyVisibleItemPosition() + pos);
                                } else {
                                    if(Back_Button==0 && ObjetoCircuitosMacro.isEmpty()) {
                                        GenerarMarcadoresIndicador(Gente,layoutManager.findFirstCompletelyVisibleItemPosition()+pos);
                                    }
                                }
                                // The arrow at the matching end is hidden: at the last card only
                                // left stays, at index 0 only right stays.
                                int ultimo_circuito = layoutManager.findFirstCompletelyVisibleItemPosition() + pos;
                                if (ultimo_circuito == Gente.size() - 1) {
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

    @Override
    public void onMapReady(final GoogleMap googleMap) {

        mMap = googleMap;
        final MapWrapperLayout mapWrapperLayout = findViewById(R.id.map_relative_layout);
        // Offset in dp handed to the wrapper so touches on the info window button line up with the
        // window drawn above the marker.
        mapWrapperLayout.init(mMap, getPixelsFromDp(this, 59 + 0));
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker arg0) {
                // Returning null below makes the map fall back to getInfoContents; this method is
                // used only for its side effects on API 19 and above, since Objects.equals needs
                // it.
                if (Build.VERSION.SDK_INT >= 19) {
                    // Markers tagged "placegogle" get no list sync or click handling.
                    if (!Objects.equals(arg0.getTag(), "placegogle")){

                        try {
                            // Circuit markers react only when no category filter is set ("Ninguna"
                            // or empty).
                            if (Categoria.equals("Ninguna") || Categoria.equals("")) {
                                // Tags have the form "<Type>,<index>"; the text after the first
                                // comma is the list index of the card to show.
                                if(arg0.getTag().toString().indexOf("Circuitos")!=-1){
                                    int pos1 = arg0.getTag().toString().indexOf(",");
                                    final String posicionL = arg0.getTag().toString().substring(pos1 + 1);
                                    rv_circuitos.scrollToPosition(Integer.parseInt(posicionL));
                                    MarkerType = "Circuito";

                                    // The info window click listener is replaced on every window
                                    // shown, so it always acts for the last opened marker.
                                    mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                        @Override
                                        public void onInfoWindowClick(Marker marker) {
                                            // Opening circuit info needs a connection and
                                            // EstadoReproduccion; marker clicks set it to true.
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
                            if(arg0.getTag().toString().indexOf("Sitios")!=-1) {
                                int pos1 = arg0.getTag().toString().indexOf(",");
                                final String posicionL = arg0.getTag().toString().substring(pos1 + 1);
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
                            if (arg0.getTag().toString().indexOf("recorrido")!=-1) {
                                MarkerType="Recorrido";
                                int pos1 = arg0.getTag().toString().indexOf(",");
                                final String posicionL = arg0.getTag().toString().substring(pos1 + 1);
                                // Stored so getInfoContents, which runs right after, knows which
                                // stop of ObjetoRecorrido to draw.
                                id_sitio_select=Integer.parseInt(posicionL);
                                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                                    @Override
                                    public void onInfoWindowClick(Marker marker) {
                                        if(estaConectado) {
                                            try{
                                                // Any narration or directions audio is stopped
                                                // before the new stop is loaded; players that are
                                                // not yet created throw and are ignored.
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
                            if (arg0.getTag().toString().indexOf("Macro")!=-1) {
                                loder.setVisibility(View.VISIBLE);
                            }
                        }catch (Exception ignored){}
                    }
                }
                // Null lets the map call getInfoContents for the body of the window.
                return null;
            }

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
                // MarkerType is set by getInfoWindow just before, so the layout follows the marker
                // type last opened.
                if ("Recorrido".equals(MarkerType)) {
                    // Estado 0 means the stop is not yet finished; only then is the finish button
                    // active and wired.
                    if(ObjetoRecorrido.get(id_sitio_select).getEstado()==0){
                        button.setVisibility(View.VISIBLE);
                        // Views inside an info window are drawn as a bitmap and get no clicks; the
                        // wrapper passes touches to this listener instead.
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
                    // When the image arrives, MarkerCallback reopens the window, since the
                    // rendered bitmap does not update by itself.
                    Picasso.with(getApplicationContext())
                            .load(ObjetoRecorrido.get(id_sitio_select).getImagen_Sitio())
                            .placeholder(R.drawable.desierto)
                            .error(R.drawable.desierto)
                            .into(image, new MarkerCallback(marker));
                    // Registered with the wrapper only while the finish button is active, so
                    // touches reach it.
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

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Any marker tap allows playback again and stops current audio first.
                EstadoReproduccion=true;
                try {
                    mediaPlayer.reset();
                    indicaciones.reset();
                } catch (Exception ignored){
                }
                try {
                    // Same "<Type>,<index>" tag rule as in getInfoWindow; the card list, counter
                    // and arrows follow the tapped marker.
                    if(marker.getTag().toString().indexOf("Circuitos")!=-1) {
                        int pos1 = marker.getTag().toString().indexOf(",");
                        final String posicionL = marker.getTag().toString().substring(pos1 + 1);
                        rv_circuitos.scrollToPosition(Integer.parseInt(posicionL));
                        ArrayList<Circuitos> Gente;
                        if(Tempo.isEmpty()) {
                            Gente=ObjetoCircuitos;
                        } else {
                            Gente=Tempo;
                        }
                        if (Gente.size()>1){
                            // 1-based counter: tag index 0 shows "1 de N".
                            cantidad_tarjeta.setText(String.valueOf(Integer.parseInt(posicionL)+1).concat(" "+getResources().getString(R.string.de)+" "+String.valueOf(Gente.size())));
                            if (Back_Button==1){
                                GenerarMarcadoresIndicadorMacro(Integer.parseInt(posicionL));
                            } else {
                                if(Back_Button==0 && ObjetoCircuitosMacro.isEmpty()) {
                                    GenerarMarcadoresIndicador(Gente, Integer.parseInt(posicionL));
                                }
                            }
                            int ultimo_circuito = Integer.parseInt(posicionL);
                            if (ultimo_circuito == Gente.size()-1) {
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
                        // Keeps the current zoom and recentres on the tapped stop, then redraws
                        // route markers with that stop picked.
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ObjetoRecorrido.get(Integer.parseInt(posicionL)).getCoordenadas(),mMap.getCameraPosition().zoom));
                        GenerarMarcadoresRecorrido(ObjetoRecorrido,Integer.parseInt(posicionL));
                    }
                } catch (Exception ignored) {
                }

                try {
                    if(marker.getTag().toString().indexOf("Macro")!=-1) {
                        int pos1= marker.getTag().toString().indexOf(",");
                        // A macro marker opens its circuits instead of an info window; returning
                        // true stops the map's default window and camera move.
                        marker.hideInfoWindow();
                        final String posicionL = marker.getTag().toString().substring(pos1 + 1);
                        loder.setVisibility(View.VISIBLE);
                        Consulta_Circuitos_Macro(Integer.parseInt(posicionL));
                        // Existing markers are cleared so that Consulta_Circuitos_Macro can draw
                        // the circuits of the macro.
                        mMap.clear();
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ObjetoCircuitosMacro.get(Integer.parseInt(posicionL)).getLatitud_Longitud(),mMap.getCameraPosition().zoom));
                        return true;
                    }
                } catch (Exception ignored) {
                }

                // False keeps the map's default behaviour: centre on the marker and show its info
                // window.
                return false;
            }
        });
        // Permission is checked before enabling the location layer; if it is still missing,
        // updateLocationUI asks again.
        getLocationPermission();
        updateLocationUI();
        getLastLocation();
    }
    /**
     * Picasso callback that refreshes an open info window once its image has loaded.
     */
    public class MarkerCallback implements com.squareup.picasso.Callback {
        final Marker marker;
        MarkerCallback(Marker marker) {
            this.marker=marker;
        }
        @Override
        public void onError() {
            Log.e(getClass().getSimpleName(), "Error loading thumbnail!");
        }
        @Override
        public void onSuccess() {
            try {
                // hide then show is the way to make the map redraw the window with the new bitmap;
                // done only if it is still open.
                if (marker != null && marker.isInfoWindowShown()) {
                    marker.hideInfoWindow();
                    marker.showInfoWindow();
                }
            } catch (Exception ignored) { }
        }
    }

    public void getLastLocation() {

        FusedLocationProviderClient mFusedLocationClient= LocationServices.getFusedLocationProviderClient(this);
        // Without fine or coarse location there is nothing to read, so nothing happens.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission
                .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission
                        .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // The last location may be null, for example right after location is turned on;
                // then the camera stays put.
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
            // Request code 1 is handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
    }

    private final LocationCallback locationCallback;

    private void SolicitarCoordenadas() {
        final LocationManager manager = (LocationManager) this.getSystemService( Context.LOCATION_SERVICE );
        // Updates are asked for only with GPS on; otherwise the user is told to turn location on.
        if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            LocationRequest locationRequest = LocationRequest.create();
            Looper looper = Looper.myLooper();

            if (ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission
                    .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission
                            .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return ;
            }
            // Results are delivered on the calling thread's looper through locationCallback.
            mFusedLocationProviderClient.requestLocationUpdates(locationRequest,locationCallback,looper);
        } else {
            Toast.makeText(this, getResources().getString(R.string.activarpermisolocation), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {

        // Reset first so that only a grant in this result, with code 1, turns it on again.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case 101:
                break;
            case 102:
                //Finish validation Storage Permission
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // A negative result means denied; storage permission is asked for before the
                    // photo intent.
                    if(ContextCompat.checkSelfPermission(MainActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE) < 0) {
                        PermisosStorage();
                    }
                    dispatchTakePictureIntent();
                }
                break;
            case 1:
                //Finish validation Location Permission; if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
                break;
            default: {
                // Only unknown request codes refresh the map's location layer here.
                updateLocationUI();
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void updateLocationUI() {
        // Called before the map is ready too; nothing to do until onMapReady sets mMap.
        if (mMap == null) {
            return;
        }
        try {
            // The map's own location button is always off; only the blue dot depends on the
            // permission.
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
            // setMyLocationEnabled throws SecurityException if the permission was revoked in
            // between.
            Log.e("Exception: %s", e.getMessage());
        }
    }

    public void onConnectionLost() {
        estaConectado=false;
        conexion.setVisibility(View.VISIBLE);
    }

    public void onConnectionFound(){
        estaConectado=true;
        conexion.setVisibility(View.GONE);
        reintentar.setVisibility(View.VISIBLE);
        progress_net.setVisibility(View.INVISIBLE);
        // Lists are loaded only once; a city list of one entry or none counts as not loaded yet.
        if(ListaCiudad==null || ListaCiudad.length<=1){
            CargarCiudades();
            CargarCategorias();
            CargarMacros();
        }
        // Location is asked for again when the last attempt failed or the nearby button is hidden.
        if (ubicado.getText().toString().equals(getResources().getString(R.string.problema_ubicacion)) || cerca_src.getVisibility()==View.GONE) {
            SolicitarCoordenadas();
            final Handler handler = new Handler();
            // The address is shown after 5 seconds so location updates have time to fill
            // usuariolocation; intentos restarts the retry count.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    intentos=0;
                    MostrarDireccion(usuariolocation);
                }
            }, 5000);
        }
    }
}
