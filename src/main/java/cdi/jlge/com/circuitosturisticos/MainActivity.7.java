package cdi.jlge.com.circuitosturisticos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.os.Build;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cdi.jlge.com.circuitosturisticos.Adapters.AdapterCircuitos;
import cdi.jlge.com.circuitosturisticos.Adapters.AdapterCircuitosMacro;
import cdi.jlge.com.circuitosturisticos.Adapters.AdapterSitios;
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
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Map screen that switches between macro-circuit, circuit and site views on one GoogleMap.
 * Back_Button records which view is showing (1 after a macro circuit is opened, 2 after a route is
 * drawn).
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback,LocationListener {

    private GoogleMap mMap;

    ArrayList<Circuitos> Tempo;
    private RecyclerView rv_circuitos;
    private AdapterCircuitos adapter;
    private RecyclerView rv_sitio;


    //MACRO CIRCUITOS
    AutoCompleteTextView macro;
    JSONArray Circuitos_Macro;
    JSONArray Circuitos_Macro_Count;


    public static int Back_Button =0;

    FloatingActionButton Back;

    //web service
    private RequestQueue mRequest;
    boolean entrada;
    public LogicaWS ws;
    public String Lang;



    public ArrayList<Sitios> ObjetoRecorrido;
    public ArrayList<Circuitos> ObjetoCircuitos;
    public ArrayList<Circuitos> ObjetoCircuitosMacro;




    private VolleyRP vollet;
    public Dialog customDialog;



    public TextView titulo_circuito,cantidad_tarjeta,right_scroll,left_scroll;
    public RelativeLayout LinearH;
    public ProgressBar loder;

    public FloatingActionButton play_circuito_sitio;

    /**
     * Draws one numbered marker per city and joins them with a polyline. Circuitos_Macro_Count
     * holds one row per fk_ciudad with its "cantidad"; Circuitos_Macro holds the circuits. Both
     * must be loaded before this runs, and ids must be non-null, or the outer catch shows the
     * maintenance toast and returns.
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

            // Nested scan is O(cities × circuits). Every circuit of a matching city is appended to
            // ids as "id," (for example "4,7,"), but a marker is added only the first time a city
            // is seen in a row. That holds as long as rows of the same city arrive together.
            for (int count_ciudad = 0; count_ciudad < Circuitos_Macro_Count.length(); count_ciudad++) {
                for (int index = 0; index < Circuitos_Macro.length(); index++) {
                    try {
                        if(Circuitos_Macro_Count.getJSONObject(count_ciudad).get("fk_ciudad").toString().equals(Circuitos_Macro.getJSONObject(index).get("fk_ciudad").toString())) {
                         ids = ids.concat(Circuitos_Macro.getJSONObject(index).get("id_circuito").toString() + ",");
                            if (!Circuitos_Macro.getJSONObject(index).get("fk_ciudad").toString().equals(con)) {
                                con = Circuitos_Macro.getJSONObject(index).get("fk_ciudad").toString();


                                LatLng coordenadas1 = new LatLng(Double.parseDouble(Circuitos_Macro.getJSONObject(index).get("latitud").toString()), Double.parseDouble(Circuitos_Macro.getJSONObject(index).get("longitud").toString()));
                              // The marker label is the city's circuit count with "+", for example
                              // "3+".
                              Marker point =  mMap.addMarker(new MarkerOptions().position(coordenadas1).icon(BitmapDescriptorFactory.fromBitmap(makeBitmap1(this, Circuitos_Macro_Count.getJSONObject(count_ciudad).get("cantidad").toString()+"+", 1))));

                                // The tag keeps the index into Circuitos_Macro, not the city
                                // index, so a click handler can read back that circuit row.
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


        // build() throws when nothing was included (no cities), so the camera move is simply
        // skipped in that case.
        try {
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(b.build(), 150);
            mMap.animateCamera(cu);

        } catch (Exception ex) {

        }

    }

    /**
     * Shows the circuit cards. When Tempo is non-empty it takes priority over ObjetoCircuitos and
     * selection always starts at 0. PosicionSelect is used only on the macro branch.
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


                // Arrows start hidden and only the right arrow shows when there are two or more
                // cards to scroll to.
                if(ObjetoCircuitos.size() >= 2) {
                    right_scroll.setVisibility(View.VISIBLE);
                    left_scroll.setVisibility(View.GONE);
                }

                // A non-empty ObjetoCircuitosMacro means we came from the macro view, so the
                // counter, markers and scroll follow the chosen position. For example,
                // PosicionSelect 2 of 5 shows "3 de 5".
                if (!ObjetoCircuitosMacro.isEmpty()) {
                    cantidad_tarjeta.setText((PosicionSelect+1)+" "+getResources().getString(R.string.de)+" " + String.valueOf(ObjetoCircuitos.size()));
                    GenerarMarcadoresIndicadorMacro(PosicionSelect);
                    rv_circuitos.scrollToPosition(PosicionSelect);



                    // The last card shows only the left arrow, the first only the right, and any
                    // middle card shows both.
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
                    // Outside macro mode the counter always reads "1", even when PosicionSelect is
                    // not 0, while markers highlight PosicionSelect.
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
     * Redraws every macro circuit, labelled by orden_macro, joined in array order. Only the
     * selected circuit goes into the bounds, so the camera centres on it. A position outside range
     * leaves the builder empty, so build() throws and the catch skips the camera move.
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

                // Style 1 marks the selected circuit and style 2 all others, and both use
                // makeBitmap1 so each shows its order number.
                if(index == position){

                    b.include(coordenadas);
                    marker.icon(BitmapDescriptorFactory.fromBitmap(makeBitmap1(this, Circuitos_Macro.getJSONObject(index).get("orden_macro").toString(), 1)));

                }else{
                    marker.icon(BitmapDescriptorFactory.fromBitmap(makeBitmap1(this,Circuitos_Macro.getJSONObject(index).get("orden_macro").toString(), 2)));
                }
                marker.position(coordenadas);


                // The one MarkerOptions is reused. This works because the icon and position are
                // reset before every addMarker.
                Marker point =  mMap.addMarker(marker);
                point.setTag("Circuitos," + (index));

            }

            mMap.addPolyline(polyLineOptions);

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(b.build(), 100);
            mMap.animateCamera(cu);
        } catch (Exception e) {


        }

    }
    int posicion_circuito;
    /**
     * Draws plain circuit markers and highlights the one at position. posicion_circuito is set
     * only when position is within the list.
     */
    public void GenerarMarcadoresIndicador(List<Circuitos> list, final int position) {

        mMap.clear();
        LatLngBounds.Builder b = new LatLngBounds.Builder();

        LatLngBounds bounds = null;
        try {
            for (int index = 0; index < list.size(); index++) {

                if(position == index) {

                    // Bounds include only the selected circuit. An out-of-range position leaves
                    // the builder empty, build() throws, and the whole camera step is skipped.
                    b.include(list.get(index).getLatitud_Longitud());
                    posicion_circuito =  Integer.parseInt(String.valueOf(position));
                    Marker point = mMap.addMarker(new MarkerOptions().position(list.get(index).getLatitud_Longitud()).snippet(list.get(index).getDescripcion_Corta_Circuito()).title(list.get(index).getNombre_Circuito()).icon(BitmapDescriptorFactory.fromBitmap(makeBitmapV(1))));
                    point.setTag("Circuitos," + (index));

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
                    // Padding is taken from the full screen size. For example, a 1080 px width
                    // gives a padding of 216 px on each side.
                    zoomPadding = (int) (zoomWidth*0.20); // A 20% padding
            try {
                // The explicit width and height overload is used, so it works even if the map has
                // not been laid out yet. A padding too large for the bounds makes it throw, and
                // that is swallowed.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, zoomWidth, zoomHeight, zoomPadding);
                mMap.animateCamera(cu);
            } catch (Exception ex) {

            }

        }catch(Exception e) {

        }



    }


    /**
     * Draws a route's sites in list order, with a segment from each site to the one before it.
     * Unlike the circuit view, every site is included in the bounds, so the whole route is framed.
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

                                    // origen is the previous site, so segments are drawn before
                                    // the current marker and the first site gets no segment.
                                    if (origen != null) {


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


                        // The height is padded by 50 px beyond the screen, which shifts the
                        // framing slightly.
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, zoomWidth, zoomHeight+50, zoomPadding);



                        mMap.animateCamera(cu);

                    } catch (Exception ex) {


                    }

                    }catch (Exception e){

                    }


    }

    /**
     * Draws the marker drawable (1 = selected, otherwise unselected) into a bitmap and paints txt
     * on it at 15 sp size. txt must be non-null. The drawable is loaded from this activity, while
     * only the text scale comes from context.
     */
    public Bitmap makeBitmap1(Context context,String txt, int Tipo) {

        Drawable d;
        if (Tipo == 1) {
            d = ContextCompat.getDrawable(this, R.drawable.ic_marker1);
        } else {
            d = ContextCompat.getDrawable(this, R.drawable.ic_marker2);
        }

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

        // Baseline y sits 28 px above the text height from the bottom. A single character is
        // centred near the middle, while longer labels shift left by about a third of the width,
        // so labels of more than about two characters may clip.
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
     * Same marker art with no text. Here 2 means unselected and any other value means selected,
     * which is the reverse of how makeBitmap1 tests its argument.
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
     * Comma-joined circuit ids built by GenerarMacroCircuitos. It starts null, so it must be set
     * before that method runs.
     */
    String ids;

    /**
     * Request code 101 is shared with Sitio_Info. Results cannot tell the two apart by code.
     */
    public void Circuito_Info(String id,String macro) {
        Intent Circuito = new Intent(this, InfoCircuitoActivity.class);
        Circuito.putExtra("id", id);
        Circuito.putExtra("macro", macro);

        startActivityForResult(Circuito, 101);

    }


    /**
     * Fetches the sites of a circuit and, on success, switches to the route view. Spaces in the
     * URL are replaced by %20, since Volley will not encode them.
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
                                // The response is a JSON array sent as a quoted, escaped string.
                                // Escaped quotes are unescaped, then the outer quote characters
                                // are removed. For example, "[{\"a\":1}]" becomes [{"a":1}].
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
     * Switches the UI to the site list. Back_Button 2 marks this view, and the first site is
     * highlighted.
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



    public void Sitio_Info(String id) {
        Intent Sitio = new Intent(this, InfoSitioActivity.class);
        Sitio.putExtra("id", id);
        startActivityForResult(Sitio, 101);

    }


    /**
     * entrada acts as a one-shot guard, so repeated calls open only one finished-site screen until
     * something sets it true again. A missing dialog is ignored. Request code 90 tells this result
     * apart from the 101 results.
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
                // finishAffinity closes every activity in the task, but only exists from
                // JELLY_BEAN on. Notifications are then cleared and the process ends, so nothing
                // after exit runs.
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
                // Back is made clickable again here, so the exit prompt can be reopened.
                Back.setClickable(true);
            }
        });
        customDialog.show();


    }



    /////////////////////////////////////////Permite la API de CAMARA tener acceso al celular////////////////////////////////////
    private void PermisosCamara() {

        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            // Permission is asked for only when no rationale is due. After the user has declined
            // once, nothing is requested or shown.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 102);
            }

        }
    }

}
