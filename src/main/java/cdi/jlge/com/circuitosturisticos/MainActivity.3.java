package cdi.jlge.com.circuitosturisticos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cdi.jlge.com.circuitosturisticos.Adapters.AdapterCircuitos;
import cdi.jlge.com.circuitosturisticos.Bappbel.Bappbel;
import cdi.jlge.com.circuitosturisticos.Modelos.AdminSqlLiteOpenHelper;
import cdi.jlge.com.circuitosturisticos.Modelos.Circuitos;
import cdi.jlge.com.circuitosturisticos.Modelos.Sitios;
import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import cdi.jlge.com.circuitosturisticos.Services.VolleyRP;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.DescribeVoicesRequest;
import com.amazonaws.services.polly.model.DescribeVoicesResult;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        OnMapReadyCallback, LocationListener {
    private GoogleMap mMap;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private Location mLastKnownLocation;
    private Location usuariolocation;
    public boolean primeraentrada;
    public LocationRequest mLocationRequest;
    public boolean estaConectado;
    public boolean EstadoReproduccion;
    boolean EstadoTrailer;
    public SupportMapFragment mapFragment;
    public RelativeLayout filters;
    public Button cerca_src;
    TextView mostrar_macro;
    public ArrayList<Sitios> ObjetoRecorrido ;
    public ArrayList<Circuitos> ObjetoCircuitos;
    public Spinner categoria;
    AutoCompleteTextView ciudad,macro;
    public AdminSqlLiteOpenHelper AppToTrip;
    public LogicaWS ws;
    public String Lang;
    TextView ubicado;
    boolean context,verificarcerca;
    public int EstadoUsuario;
    boolean consultaEjecutandose;
    public boolean verificarposicion;
    public MediaPlayer mediaPlayer,trailer,indicaciones;
    public String ultima_imagen;
    public int id_sitio_select;
    public NavigationView navigation;
    ArrayList<Circuitos> Tempo;
    private DrawerLayout drawerLayout;
    private AdapterCircuitos adapter;
    public String [] ListaCiudad,ListaMacro,ListaCategoria;
    private RequestQueue mRequest;
    private VolleyRP vollet;
    public Vibrator vibrator;
    private AmazonPollyPresigningClient client;
    public CognitoCachingCredentialsProvider credentialsProvider;
    private static final Regions MY_REGION = Regions.US_EAST_1;

    @SuppressLint("StaticFieldLeak")
    private class GetPollyVoices extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Voices are fetched once; later runs return early when a list is already held.
            if (voices != null) {
                return null;
            }

            DescribeVoicesRequest describeVoicesRequest = new DescribeVoicesRequest();
            DescribeVoicesResult describeVoicesResult;
            try {
                // Any runtime failure from the voice service is swallowed and voices stay null, so
                // the next run tries again.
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
                                response = response.replace("\\\"", "'");
                                // The body is parsed only after stripping the first and last
                                // character, so the response is expected to be a JSON array
                                // wrapped in one outer character pair; escaped quotes are turned
                                // into single quotes first so the inner text parses.
                                JSONArray jsonArr = new JSONArray(response.substring(1, response.length() - 1));
                                ListaCiudad = new String[jsonArr.length()];
                                // This placeholder is overwritten at once by the loop, which
                                // starts at index 0; with an empty array the assignment throws and
                                // the catch leaves the list unset.
                                ListaCiudad[0]=getResources().getString(R.string.ciudades);
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    String add = jsonArr.getJSONObject(i).get("nombre_ciudad").toString() + " - " + jsonArr.getJSONObject(i).get("nombre_pais").toString();
                                    ListaCiudad[i] = add;
                                }
                                //CARGAR SPINNERS
                                ArrayAdapter<String> adapter2 = new ArrayAdapter<>(MainActivity.this, R.layout.spinner_text, ListaCiudad);
                                adapter2.setDropDownViewResource(R.layout.spinner_text_color);
                                ciudad.setAdapter(adapter2);
                                ciudad.setCursorVisible(false);
                                ciudad.setFocusableInTouchMode(false);
                                ciudad.setFocusable(false);
                                if(ListaCiudad!=null) {
                                    for (String aListaCiudad : ListaCiudad) {
                                        // The located address uses ", " between city and country
                                        // while list entries use " - ", so the separator is
                                        // swapped before comparing; a match shows the
                                        // nearby-search button.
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
                                ListaMacro = new String[jsonArr.length()];
                                // As with cities, the loop starts at 0 and replaces this
                                // placeholder, and an empty array makes this line throw.
                                ListaMacro[0]=getResources().getString(R.string.macro);
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    String add =jsonArr.getJSONObject(i).get("nombre_macro").toString();
                                    ListaMacro[i] = add;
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
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ciudad.getWindowToken(), 0);
    }
    private void CargarCategorias()
    {
        Tempo = new ArrayList<>();
        // The list starts with just the placeholder so the spinner has something to show if the
        // request fails or returns nothing.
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
                                // One extra slot is reserved so the placeholder at index 0
                                // survives and server categories fill indexes 1 to n; an empty
                                // array gives a one-entry list.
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
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Voice loading starts after creation on a background task, since the network call must
        // not run on the main thread.
        new GetPollyVoices().execute();
    }
    private void InicializarAmazon(){
        try {
            // Provider creation failing is only reported by a toast; client then stays unset, and
            // the voice task's runtime-exception catch absorbs the resulting failure.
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
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mapbox:
                if(estaConectado){
                    if(AppToTrip.ConsultaCircuitos().getCount()==0){
                        Toast.makeText(MainActivity.this,"no has descargado ningun circuito",Toast.LENGTH_LONG).show();
                    }else {
                        // An empty last-image value is used as the sign that no circuit download
                        // is running; otherwise map navigation is refused.
                        if(ultima_imagen.equals("")){
                            try {

                                // Players are reset inside a try so a failure skips setting the
                                // playback flag, and the map activity is then not opened unless
                                // the flag was already set.
                                trailer.reset();
                                mediaPlayer.reset();
                                indicaciones.reset();
                                EstadoReproduccion = true;
                            } catch (Exception ignored) {

                            }
                            if (EstadoReproduccion) {
                                Intent intent = new Intent(MainActivity.this, SimpleMapViewActivity.class);
                                intent.putExtra("Descarga","0");
                                // Request code 70 identifies this map screen's result when it
                                // returns.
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
                if (EstadoReproduccion)
                ConfirmacionFinCircuito();
                break;
            case R.id.siguiente_sitio:
                 if (estaConectado){
                    // Restarting the state clears the running-query flag and re-enables context
                    // reading before the next site is chosen.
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
                        if (EstadoReproduccion)
                        {
                            // Context is read from the first circuit only; an empty circuit list
                            // throws and the outer catch shows a toast.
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
                    // In user state 2 a circuit is in progress, so opening the search marks a
                    // query as running and hides the circuit-only menu items.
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
                int WriteExtralStroragePermission =
                        ContextCompat.checkSelfPermission(
                                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int CameraPermission =
                        ContextCompat.checkSelfPermission(
                                this, Manifest.permission.CAMERA);
                // A denied permission check returns a negative value, so storage is asked for
                // first, then camera, and the camera opens only when both are granted.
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
                Intent intent = new Intent(this, Bappbel.class);
                startActivityForResult(intent, 100);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
                break;
            case R.id.sonido_fondo:
                // Toggles background sound on each tap.
                if(EstadoTrailer)
                    EstadoTrailer =false;
                else
                    EstadoTrailer =true;
                break;
            case R.id.galeria:
                int galeria =
                        ContextCompat.checkSelfPermission(
                                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (galeria<0){PermisosStorage();}
                break;
            case R.id.terminos:
                try {
                    if (estaConectado) {
                        Uri uri = Uri.parse("https://www.viajes.example/politica-de-privacidad");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        // Each branch breaks on its own; if starting the browser throws, the catch
                        // shows a toast and control falls through to default, which also breaks.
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
        // Every handled item closes the drawer and reports the selection as consumed.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }
    //MAPS
    private void setLocationProvider() {
        mFusedLocationProviderClient
                = LocationServices.getFusedLocationProviderClient(this);
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Updates are requested every 10 seconds and accepted as often as every 5 seconds, at
        // balanced power accuracy.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

        SettingsClient client = LocationServices.getSettingsClient(this);
        // The settings check result is not used; updates are requested regardless of it.
        client.checkLocationSettings(builder.build());
        // Necessary permission check...
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
     LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(mLocationRequest, new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Each fused update is routed through the same handler used by the
                // LocationListener interface.
                onLocationChanged(locationResult.getLastLocation());
            }
        },  Looper.myLooper());
    }//configuracion de mapa
    @Override
    public void onLocationChanged(Location location) {
        // Proximity checks need a loaded route, an active circuit (state 2), position checking
        // enabled and the context flag; the last location is stored in every case.
        if(ObjetoRecorrido!=null)
        if(EstadoUsuario==2 && verificarposicion)
            if(context)
        CamaraCercano(location);
        usuariolocation = location;
        // The address is looked up only while the label still shows the loading text, so it is
        // resolved once per loading cycle.
        if(ubicado.getText().toString().equals(getResources().getString(R.string.cargando)))
            MostrarDireccion(usuariolocation);
    }//Actualizacion de posison
    private void CamaraCercano(Location location) {
        int i=0;

        if(EstadoUsuario==2) {
          for (i=0;i<ObjetoRecorrido.size();i++){
                if (verificarcerca)
              if(ObjetoRecorrido.get(i).getEstado()==0){

                  Location loc=new Location("newlocation");
                  loc.setLatitude(ObjetoRecorrido.get(i).getCoordenadas().latitude);
                  loc.setLongitude(ObjetoRecorrido.get(i).getCoordenadas().longitude);
                  // A site counts as reached within 13 metres; position checking is then switched
                  // off so the same arrival is not handled again on the next update.
                  if (location.distanceTo(loc)<=13){
                      id_sitio_select=i;
                      verificarposicion = false;
                      vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                      boolean hasVibrator = vibrator.hasVibrator();
                      if (hasVibrator) {
                          // Vibrates for 500 ms only on devices that have a vibrator.
                          vibrator.vibrate(500);
                      }
                      // Players are reset in separate tries so a failure resetting the first two
                      // still lets the directions player be reset.
                      try{
                          EstadoReproduccion=true;
                          mediaPlayer.reset();
                          trailer.reset();
                      }catch (Exception ignored) {}
                      try{
                          EstadoReproduccion=true;
                          indicaciones.reset();
                      }catch (Exception ignored) {}
                      // The loop keeps going after a match, so several sites within 13 metres in
                      // the same update are each handled.
                      Sitio_Info_Finalizado(ObjetoRecorrido.get(i).getId_Sitio());
                  }
                }
            }
        }
    }//Proximidad

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Camera and last location are saved only once the map exists; super is called only inside
        // this check, so without a map the base state is not saved.
        if (mMap != null) {
            outState.putParcelable("camera_position", mMap.getCameraPosition());
            outState.putParcelable("location", mLastKnownLocation);
            super.onSaveInstanceState(outState);
        }
    }
    public static int getPixelsFromDp(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels rounding to nearest; e.g. 10 dp at density 2.625 gives 26.25 +
        // 0.5, cast to 26.
        return (int) (dp * scale + 0.5f);
    }
}
