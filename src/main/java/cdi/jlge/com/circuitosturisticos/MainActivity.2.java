package cdi.jlge.com.circuitosturisticos;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * This is the main activity of the application, shows circuits, POI points, and filter the data need it.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback, LocationListener {
    public ArrayList<Sitios> ObjetoRecorrido;
    public ArrayList<Circuitos> ObjetoCircuitos;
    public ArrayList<Circuitos> ObjetoCircuitosMacro;
    public LogicaWS ws;
    private VolleyRP vollet;
    public TextView cantidad_tarjeta;
    TextView mostrar_macro, ubicado;
    ImageView filters_cancel;
    public Spinner categoria;
    public String pais;
    private RecyclerView rv_circuitos, rv_sitio;
    public ProgressBar loder;
    public Button buscar;
    public TextView titulo_circuito;
    public RelativeLayout filters, LinearH;
    public String Ciudad = "";
    public String CiudadTemp = "";
    AutoCompleteTextView ciudad, macro;
    public Button cerca_src;
    public FloatingActionButton play_circuito_sitio;
    JSONArray Circuitos_Macro_Count, Circuitos_Macro;
    public int EstadoUsuario;
    public static int Back_Button;
    public String[] ListaMacro, ListaCiudad;
    public String Categoria;
    ArrayList<Circuitos> Tempo;
    public String Lang;
    public boolean estaConectado;
    String ids;
    final MediaPlayer noty = new MediaPlayer();
    String PaisTemp;
    int intentos;
    //maps
    private GoogleMap mMap;
    private RequestQueue mRequest;

    /**
     * Sends a GET to the given URL through VolleyRP; the response is only printed and errors are
     * ignored.
     */
    private void Registro_FCM(String url) {
        // Spaces in the URL are percent-encoded before queuing, since Volley sends the string as
        // given.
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
     * Requests the notification for the current language and, on the first time a given circuit
     * name is seen, plays its short description audio.
     */
    private void Notificacion(){
        VolleyRP.addToQueue(new StringRequest(Request.Method.GET, ws.Movile_Notificacion(Lang).replaceAll(" ", "%20"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!response.equals("")) {

                    // Single quotes are replaced first so that the following step, which turns
                    // escaped double quotes into single quotes, leaves the only single quotes in
                    // the text as former escaped quotes.
                    String temporal = response.replace("'", "´");
                    String valores = temporal.replace("\\\"", "'");
                    //List of values read from the json response.
                    JSONArray obj = null;
                    try {
                        // The response is expected to arrive wrapped in one extra character at
                        // each end (a quoted JSON string), so the first and last characters are
                        // cut before parsing; a response of one character makes substring throw,
                        // which the outer catch swallows.
                        obj = new JSONArray(valores.substring(1, valores.length() - 1));

                        // Only users whose EstadoUsuario is 1 get the notification audio; other
                        // users still have the response parsed but nothing is done with it.
                        if(EstadoUsuario==1) {
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            String nom_circuito = sharedPref.getString("noty", "%");

                            // Audio is set up only when the first circuit's name differs from the
                            // one stored under "noty", or when nothing was stored yet ("%" is the
                            // default), so the same notification is not played twice across
                            // launches.
                            if (!nom_circuito.equals(obj.getJSONObject(0).get("nombre_circuito").toString()) || nom_circuito.equals("%")) {
                                MainActivity.deleteCache(MainActivity.this);
                                try {
                                    // If setDataSource fails, the IOException is ignored and the
                                    // later prepareAsync runs on a player with no source, which
                                    // throws inside the posted runnable rather than here.
                                    noty.setDataSource(ws.getUrl_audio_de()+"circuito_" + obj.getJSONObject(0).get("id_circuito").toString() + "_descripcion_corta_circuito_"+Lang+".mp3");
                                } catch (IOException e1) {
                                }

                                //Set the value and keep avaliable this in all application
                                SharedPreferences.Editor edito = sharedPref.edit();
                                // The name is stored before playback starts, so a failed or
                                // interrupted playback still counts as already notified.
                                edito.putString("noty", obj.getJSONObject(0).get("nombre_circuito").toString());
                                edito.apply();


                                noty.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                noty.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

                                noty.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer player) {
                                        player.start();
                                    }
                                });

                                noty.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                    @Override
                                    public void onCompletion(MediaPlayer player) {
                                        // The player is released after one playback; noty is final
                                        // and never recreated in this class, so it cannot be
                                        // prepared or played again in this activity instance.
                                        player.release();
                                    }
                                });

                                final Handler handler = new Handler();
                                final Runnable r = new Runnable() {
                                    public void run() {
                                        noty.prepareAsync();
                                    }
                                };

                                // Preparation starts five seconds after the response is handled,
                                // on the handler of the thread that created it.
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
                filters.setVisibility(View.GONE);
                try {
                    hideKeyboard();
                } catch (Exception ignored) {
                }
            }
        });

        // An empty click listener keeps taps on the filter panel from passing through to views
        // underneath it.
        filters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        cerca_src.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (estaConectado) {


                    try {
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

                    // An empty CiudadTemp means no previous city was saved by the search button,
                    // so circuits are queried for the current Ciudad as it is.
                    if (CiudadTemp.equals("")) {

                        Consultar_Circuitos();

                        // The placeholder entry of the category spinner means no category; any
                        // other entry except "Ninguna" is applied five seconds later by
                        // Categoria_Filter, after the circuit query has had time to return.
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
                            int q_string = ubicado.getText().toString().indexOf(",");
                            Ciudad = ubicado.getText().toString().substring(0, q_string);
                            pais = ubicado.getText().toString().substring((q_string+1)).trim();
                        }catch (Exception e){
                            Ciudad = CiudadTemp;
                            pais = PaisTemp;
                        }

                        // The saved values are cleared so the next nearby search does not restore
                        // a stale city.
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

                        // With no usable location, the retry counter is reset before asking for
                        // coordinates again.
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
                // The nearby button is disabled while the city drop-down is open and re-enabled
                // when an item is picked or the list is dismissed.
                cerca_src.setClickable(false);
                ciudad.showDropDown();
                ciudad.setCursorVisible(true);
                v.setFocusableInTouchMode(true);
                v.requestFocus();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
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
                // When the macro list is empty, the macros are requested again and the user is
                // told they are not available yet.
                if (ListaMacro.length >= 1) {
                    // The link's own text decides the direction of the toggle: the macro label
                    // shows the macro search, otherwise the normal filters are restored.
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
                // Spaces in the chosen macro name are encoded before it is used in the query.
                Consultar_Circuitos_Macro(selectedItem.replaceAll(" ", "%20"));
            }
        });
        macro.setOnDismissListener(new AutoCompleteTextView.OnDismissListener() {
            @Override
            public void onDismiss() {
                cerca_src.setClickable(true);
            }
        });

        // Filter sources are loaded after every view and listener has been bound.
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
                try {
                    if (ListaCiudad != null) {
                        for (String s : ListaCiudad) {
                            // City entries use "city - region" while the located text uses "city,
                            // region", so the separator is converted before comparing; a match
                            // shows the nearby button.
                            if (s.equals(ubicado.getText().toString().replace(", ", " - "))) {
                                cerca_src.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    hideKeyboard();
                } catch (Exception ignored) {
                }
                if (estaConectado) {
                    // Searching with both the city field and the category on their placeholder
                    // values is rejected without touching the map.
                    if (ciudad.getText().toString().equals(getResources().getString(R.string.ciudades)) && categoria.getSelectedItem().toString().equals(getResources().getString(R.string.categoria))) {
                        loder.setVisibility(View.GONE);
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.conconsulta), Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            filters.setVisibility(View.GONE);
                            loder.setVisibility(View.VISIBLE);
                            LinearH.setVisibility(View.GONE);
                            mMap.clear();
                            // The city text is expected as "city - region": for "Lima - Peru" the
                            // dash is at 5, the city is characters 0 to 3 ("Lima") and the region
                            // starts at 7 ("Peru"). Text with no dash makes substring throw and
                            // the catch shows the city-not-found message.
                            int q_string = ciudad.getText().toString().indexOf("-");
                            String Ciud_city = ciudad.getText().toString().substring(0, q_string - 1);
                            String macro_region = ciudad.getText().toString().substring(q_string + 2);
                            String temp = "Ninguna";
                            if (categoria.getSelectedItem().toString().equals(getResources().getString(R.string.categoria))) {
                                Tempo = new ArrayList<>();
                                Categoria = "Ninguna";
                            } else {
                                temp = categoria.getSelectedItem().toString();
                            }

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
                                // The previous city is kept in CiudadTemp and the chosen country
                                // in PaisTemp so the nearby search can fall back to them.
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
                                // chosen category is applied five seconds later through
                                // Categoria_Filter.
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
}
