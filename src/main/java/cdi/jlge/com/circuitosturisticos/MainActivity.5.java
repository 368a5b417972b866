package cdi.jlge.com.circuitosturisticos;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import cdi.jlge.com.circuitosturisticos.Modelos.Circuitos;
import cdi.jlge.com.circuitosturisticos.Modelos.Sitios;
import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import cdi.jlge.com.circuitosturisticos.Services.VolleyRP;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback, LocationListener{





   public boolean primeraentrada;

    public static int Back_Button = 0;
    public ArrayList<Circuitos> ObjetoCircuitos, ObjetoCircuitosMacro;
    ArrayList<Circuitos> Tempo;
    public MediaPlayer indicaciones, trailer, mediaPlayer;
    public ArrayList<Sitios> ObjetoRecorrido;

    public NavigationView navigation;
    public FloatingActionButton play_circuito_sitio;
    public TextView cantidad_tarjeta, titulo_circuito, left_scroll, right_scroll; //Campos de inicio
    public RelativeLayout  LinearH, filters;
    public ProgressBar loder;

    public Button cerca_src;

    public LogicaWS ws;
    private SharedPreferences Preferencias;
    public String Lang, Ciudad, Categoria,pais,CiudadTemp;
    public String[] ListaCiudad;

    public int EstadoUsuario;

    private RequestQueue mRequest;
    private VolleyRP vollet;



    public boolean camera;


    TextView ubicado;
    FloatingActionButton Back;

    private RecyclerView rv_circuitos, rv_sitio;
    int intentos;

    boolean context, consultaEjecutandose;

    final BroadcastReceiver networkStateReceiver;
    final BroadcastReceiver gps;

    /**
     * Back key handling follows the same states as the on-screen back button. Back_Button 0 is the
     * top level, 1 a list opened from a grouped (macro) list, and 2 a circuit's site list. The key
     * is only handled while context is true.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && context) {
            if (Back_Button == 0) {
                // State 2 is an active tour. With no query running, players are reset and the user
                // confirms ending the tour; with a query running, it is flagged as a first entry
                // and the tour state is built again.
                if(EstadoUsuario==2){
                    if(!consultaEjecutandose){
                        // Any player may not be set up yet, so failures while resetting are
                        // ignored and the confirmation still shows.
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
                // Going back from sites restores the circuit list. Tempo, when not empty, holds
                // the list shown before and is used in place of ObjetoCircuitos.
                ArrayList<Circuitos> circuitosArrayList = ObjetoCircuitos;
                try {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) rv_circuitos.getLayoutManager();
                    if (!Tempo.isEmpty()) {
                        circuitosArrayList = Tempo;
                    }
                    // With more than one card, only the right scroll hint is shown, because the
                    // list starts at its first card.
                    if (circuitosArrayList.size() > 1) {
                        right_scroll.setVisibility(View.VISIBLE);
                        left_scroll.setVisibility(View.GONE);
                    }
                    // With no macro grouping, back leads to the top level; with one, it leads to
                    // the grouped list in state 1. The counter always restarts at "1 of n".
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
        // Returning false lets the system run its own back handling as well.
        return false;
    }


    /**
     * Wires the floating back button. It follows the same state rules as onKeyDown, but the view
     * is made unclickable while a step runs, so repeated taps cannot stack transitions.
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
                            // On the confirmation path the button stays unclickable; clickability
                            // is given back by the confirmation flow, not here.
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
     * Finds the city and country for a location with a Spanish-locale geocoder, shows them, and
     * shows cerca_src when "city - country" matches an entry in ListaCiudad.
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

                    // The city falls back from locality to admin area to sub-admin area, taking
                    // the first one that is not null.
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

                    // The match below turns the shown ", " into " - ", so ListaCiudad entries must
                    // use the form "City - Country".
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
                // camera asks for a single state start after the first successful lookup; it is
                // cleared first, so this runs only once.
                if (camera) {
                    camera = false;
                    IniciarEstado();

                }
            } catch (Exception e) {
                loder.setVisibility(View.GONE);
                filters.setVisibility(View.VISIBLE);
                // On a geocoder failure, coordinates are requested and the lookup tried exactly
                // once more; intentos keeps the retry from recursing without end.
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
            // One second later, the longer address form is tried in every case; Ubicado does
            // nothing once cerca_src is visible.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Ubicado(geocoder, location);
                }
            }, 1000);
        }

    /**
     * Builds a fuller address from sub-admin area, admin area, locality and country, skipping
     * parts equal to one already added. Example: sub-admin "X", admin "Y", locality "X", country
     * "Z" gives "X, Y, Z". It only runs while no nearby city matched.
     */
    private void Ubicado(Geocoder geocoder,Location location){
        if(cerca_src.getVisibility()==View.GONE){
            try {
                List<Address> list = geocoder.getFromLocation(
                        location.getLatitude(), location.getLongitude(), 1);

                // An empty result list makes get(0) throw, which shows the location problem text.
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
     * Both receivers are unregistered to match their registration, and notification 20 is
     * cancelled so it does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(gps);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(20);
    }


    /**
     * EstadoUsuario 1 is browsing: tour menu items are hidden and filters shown. State 2 is an
     * active tour: browse controls are hidden, tour items are shown, context is set to false so
     * back input is ignored, and the user's tour is loaded. Other values change nothing.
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

    private void Consultar_Circuitos() {
        String url = ws.Movile_Consulta_Circuitos(Ciudad, Lang,pais);
        // Spaces in city or country names are encoded as %20 so the GET URL stays valid.
        StringRequest CircuitoRequest = new StringRequest(Request.Method.GET, url.replaceAll(" ", "%20"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Single quotes are swapped for an acute accent before any parsing, so text fields
                // built from this response never carry a plain apostrophe.
                String CircuitoResponse = response.replace("'", "´");
                if (!CircuitoResponse.equals("")) {
                    try {
                        CircuitoResponse = CircuitoResponse.replace("\\\"", "\"");
                        // The body is wrapped in one extra character at each end, so both are cut
                        // before parsing; escaped quotes were turned back into plain quotes just
                        // above so the inner text parses as a JSON array.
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
                        // Circuits are only drawn here when no category filter is set; with a
                        // category, ObjetoCircuitos is filled but left for other code to show.
                        if (Categoria.equals("Ninguna") || Categoria.equals("")) {
                            GenerarCircuitos(0);
                        }
                    } catch (Exception ex) {
                        // A body that did not parse as circuits is read again as a result message;
                        // the not-found text shows the error, and any other message retries once
                        // with CiudadTemp, which is cleared first so the retry cannot loop.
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
        // Requests go through VolleyRP and not straight onto the queue.
        VolleyRP.addToQueue(CircuitoRequest, mRequest, this, vollet);
    }



    private void Consultar_Circuitos_Persona() {
        String url = ws.Movile_Consulta_Circuitos_Persona(ws.Token_id(), Preferencias.getString("Id_Circuito", ""), Lang);
        StringRequest CircuitoRequest = new StringRequest(Request.Method.GET, url.replaceAll(" ", "%20"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String CircuitoResponse = response.replace("'", "´");
                if (!CircuitoResponse.equals("")) {
                    try {
                        CircuitoResponse = CircuitoResponse.replace("\\\"", "\"");
                        // The personal tour response is one object holding two tables: "Table"
                        // gives the circuit rows and "Table1" the site rows of the route, both
                        // unwrapped the same way as the public list.
                        JSONObject CircuitoJson = new JSONObject(CircuitoResponse.substring(1, CircuitoResponse.length() - 1));
                        JSONArray Circuito = CircuitoJson.getJSONArray("Table");
                        JSONArray Recorrido = CircuitoJson.getJSONArray("Table1");
                        ObjetoCircuitos = new ArrayList<>();
                        ObjetoRecorrido = new ArrayList<>();
                        for (int i = 0; i < Circuito.length(); i++) {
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

                        // The nearest site is worked out only after both lists are filled, since
                        // it reads ObjetoRecorrido, and the result picks where the tour goes on.
                        int e= Camara_Sitio_Cerca();
                        Continuacuion(e);
                        // Reads the first circuit row, so an empty "Table" throws here; only
                        // JSONException is caught below.
                        titulo_circuito.setText(ObjetoCircuitos.get(0).getNombre_Circuito());
                        titulo_circuito.setVisibility(View.VISIBLE);

                    } catch (JSONException ex) {
                        Log.wtf("error", ex.getMessage());
                    }
                }

            }

        }, new Response.ErrorListener() {
            // Network failures on the personal tour are ignored and leave the screen as it was.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            // Each request to this endpoint sends a JSON content type header.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json; charset=utf-8");
                return params;
            }
        };
        VolleyRP.addToQueue(CircuitoRequest, mRequest, this, vollet);
    }


}
