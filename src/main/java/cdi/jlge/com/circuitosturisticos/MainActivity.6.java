package cdi.jlge.com.circuitosturisticos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationListener;
import android.support.design.widget.NavigationView;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import cdi.jlge.com.circuitosturisticos.Modelos.AdminSqlLiteOpenHelper;
import cdi.jlge.com.circuitosturisticos.Modelos.Circuitos;
import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import cdi.jlge.com.circuitosturisticos.Services.VolleyRP;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen that lists circuits, downloads a circuit's texts, audio and images into local
 * storage and the database, and removes a downloaded circuit again on cancel.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback,LocationListener {

    final String media_circuito;

    /**
     * Static flag read by the download loop: true while a download may go on. Accepting the dialog
     * sets it to true; the notification's cancel action sets it to false in onResume, and from
     * then on the loop stops inserting sites.
     */
    public static boolean cancelar_descarga  = false;

    public LogicaWS ws;
    public AdminSqlLiteOpenHelper AppToTrip;
    JSONArray Circuitos_Macro;
    JSONArray Circuitos_Macro_Count;
    public ArrayList<Circuitos> ObjetoCircuitos;
    public ArrayList<Circuitos> ObjetoCircuitosMacro;

    public ProgressBar loder;
    public RelativeLayout filters;
    private RequestQueue mRequest;
    String ids;

    public String Lang;
    public String Categoria;
    public String ultima_imagen;
    public String pathname;

    int posicion_circuito;
    private DrawerLayout drawerLayout;

    private VolleyRP vollet;


    /**
     * Asks for the circuits of the first macro circuit in ObjetoCircuitosMacro, so
     * Consultar_Circuitos_Macro must have filled that list first. The parameter i is passed on to
     * GenerarCircuitos once the list is rebuilt.
     */
    public  void Consulta_Circuitos_Macro(final int i){
        try {
            String id_macro_circuito = ObjetoCircuitosMacro.get(0).getId_Circuito();
            // The service id is the macro id and ids joined by a dash, e.g. "12" and "5" give
            // "12-5".
            String id = id_macro_circuito + "-" + ids;
            String circuitos_movile = ws.Movile_Consulta_Circuitos_Macro(Lang,id);
            // Only spaces are escaped in the URL; other characters are sent as built by ws.
            StringRequest stringRequest = new StringRequest(Request.Method.GET,circuitos_movile.replaceAll(" ", "%20"),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Single quotes are swapped for an acute accent before parsing, and
                            // the same is done in every response handler in this class.
                            response = response.replace("'","´");
                            if(!response.equals("")) {
                                try {
                                    // The service returns JSON wrapped as a quoted string with
                                    // escaped quotes. Unescaping the quotes and cutting the first
                                    // and last character leaves the raw array, e.g. "[{\"a\":1}]"
                                    // becomes [{"a":1}].
                                    String resultado = response.replace("\\\"","\"");
                                    JSONArray json= new JSONArray(resultado.substring(1,resultado.length()-1));
                                    // The list is replaced, not appended to, so each response
                                    // shows only the latest result set.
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
                                      // The list is only drawn when no category filter is active,
                                      // either "Ninguna" or empty. With a filter the list is still
                                      // filled but not shown here.
                                      if (Categoria.equals("Ninguna") || Categoria.equals("")) {
                                          // The i here is the method parameter, because the loop
                                          // variable of the same name is scoped to the for
                                          // statement.
                                          GenerarCircuitos(i);
                                      }
                                } catch (Exception e) {
                                    // A malformed item, such as a non-numeric promedio or compra,
                                    // or a missing key, drops the whole response and only hides
                                    // the loader.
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
            // The request goes through VolleyRP with this activity's queue. The response arrives
            // later on the main thread, so callers must not expect ObjetoCircuitos to be filled
            // when this returns.
            VolleyRP.addToQueue(stringRequest, mRequest, this, vollet);
        }catch (Exception e){
            // Any failure while building the request, such as an empty macro list, is reported as
            // maintenance rather than thrown.
            Toast.makeText(this,getString(R.string.mantenimiento),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads one macro circuit's details. The response object carries three arrays: Table for the
     * circuits turned into ObjetoCircuitosMacro, plus Table1 and Table2, which are kept as raw
     * JSON.
     */
    private void Consultar_Circuitos_Macro(String ids) {
        String id_circuito = ids;
        String lenguaje = Lang;

        String circuitos_movile = ws.Movile_Consulta_Macro_Detalle(id_circuito,lenguaje);
        StringRequest stringRequest = new StringRequest(Request.Method.GET,circuitos_movile.replaceAll(" ", "%20"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        response = response.replace("'","´");
                        if(!response.equals("")) {
                            try {
                                String resultado = response.replace("\\\"","\"");
                                // Same unwrapping as in Consulta_Circuitos_Macro, but the payload
                                // here is an object, not an array.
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
                                // Runs only after the list is fully rebuilt. A parse error skips
                                // it silently and leaves the fields as they were.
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
     * Shared network failure handler: hides the loader and shows the connection message.
     */
    public void error() {
        loder.setVisibility(View.GONE);
        Toast.makeText(this,getResources().getString(R.string.Conexion),Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The cancel and finish notifications relaunch this activity with extras. Those extras are
        // read here and then removed, so a later resume does not repeat the action.
        Intent intentF = getIntent();
        try {
            // When the extra is absent getStringExtra gives null, equals throws, and the empty
            // catch turns that into "nothing to do".
            String descarga = intentF.getStringExtra("descarga_status");
            String descarga_cancelar = intentF.getStringExtra("nombre_descarga");
            if(descarga.equals("Cancelar")){
                // Setting the flag to false makes any running download loop skip the rest of its
                // sites.
                cancelar_descarga = false;
                // The helper is created again because the activity may have been recreated by the
                // notification intent, which clears the task.
                AppToTrip = new AdminSqlLiteOpenHelper(this);
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes the ongoing download notification, and any other notification from this
                // app.
                notificationManager.cancelAll();
                loder.setVisibility(View.GONE);
                ultima_imagen = "";
                getIntent().removeExtra("descarga_status");
                getIntent().removeExtra("nombre_descarga");
                // The " - (Beta)" suffix is stripped so the name matches the folder and row saved
                // during download.
                BorrarCircuito(descarga_cancelar.replace(" - (Beta)",""));
                Toast.makeText(this,"Descarga Cancelada circuito "+ descarga_cancelar,Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){

        }
        // Handled separately from the cancel case, so a missing cancel extra does not stop this
        // check.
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
     * Deletes the circuit row, then its media folder. The name's spaces become underscores to
     * match the folder name used when downloading.
     */
    public void BorrarCircuito(String circuitos){
        int respuesta = AppToTrip.EliminarCircuito(circuitos);

        // Files are only touched when the database delete did not return -1 and the folder
        // resolves inside media_circuito.
        if(respuesta!=-1 && rutaValida(media_circuito.concat("/"), circuitos.replace(" ", "_"))) {
            //se encarga de borrar archivos y carpetas desde la memoria
            File file = new File(media_circuito.concat("/") + circuitos.replace(" ", "_"));
            // listFiles returns null if the folder does not exist, so this expects the folder to
            // be there when the row was found.
            File[] archivos = file.listFiles();
            for (File archivo : archivos) {
                if (archivo.isDirectory()) {
                    borrarDirectorio(archivo);
                }
                // A subfolder is emptied first, because File.delete cannot remove a folder that
                // still has entries.
                archivo.delete();
            }
            file.delete();
        }
    }

    /**
     * True only when carpeta/nombre, after ".." and links are resolved, lies under media_circuito.
     * The appended separator keeps a sibling such as "media2" from passing for "media". An I/O
     * error counts as invalid.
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
     * Recursively empties dir but leaves dir itself, so the caller deletes it. dir must be an
     * existing folder, or listFiles gives null.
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
     * Ongoing download notification whose "Cancelar" action reopens this activity with the cancel
     * extras that onResume handles.
     */
    private void createNotification(String descarga) {
        Intent cancelar = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        cancelar.putExtra("descarga_status","Cancelar");
        cancelar.putExtra("nombre_descarga",descarga);
        // Request code 0 and FLAG_UPDATE_CURRENT are shared with createNotificationFin. Both
        // target this activity, so the newer call replaces the extras of the older PendingIntent.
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
        // A zero maximum with indeterminate set to false shows no progress bar, only the text.
        mBuilder.setProgress(0, 0, false);

        NotificationManager mNotifyManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on. Creating the same id again updates it and
        // makes no copy.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(
                    "10001", "NOTIFICATION_CHANNEL_NAME", importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            mBuilder.setChannelId("10001");
            mNotifyManager.createNotificationChannel(notificationChannel);
        }
        // Id 20 is also used by createNotificationFin, so the finish notice replaces this one
        // instead of stacking.
        mNotifyManager.notify(20, mBuilder.build());
    }

    /**
     * Finish notice. Tapping it reopens this activity with Descarga_Realizada, and onResume then
     * opens the drawer.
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
     * bounds. position indexes ObjetoCircuitos.
     */
    @SuppressLint("SetTextI18n")
    public void Consultar_Descarga_Circuitos(final String id_circuito, final int position) {
        final Dialog dialog2 = new Dialog(this,R.style.Theme_Dialog_Translucent);
        dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog2.setCancelable(false);
        dialog2.setContentView(R.layout.activity_mensajes);
        // Capitalises every lowercase d in the button text, not only the first letter.
        String contenido = getResources().getString(R.string.dialog_positive_button).replace("d", "D")+ " " + ObjetoCircuitos.get(position).getNombre_Circuito();
        ((TextView) dialog2.findViewById(R.id.contenido)).setText(contenido);
        dialog2.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog2.dismiss();
                // Saved in a field because the response handler reads the circuit image and name
                // from ObjetoCircuitos through it later.
                posicion_circuito = position;
                // Must be true before the request, or the site loop below inserts nothing.
                cancelar_descarga = true;
                Toast.makeText(MainActivity.this,"No cierres la app para que se descarguen todos los recursos", Toast.LENGTH_SHORT).show();
                createNotification(ObjetoCircuitos.get(position).getNombre_Circuito());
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
                                        // "0" means no site image has been recorded yet. It
                                        // becomes the last site's image URL once the loop reaches
                                        // the final site.
                                        ultima_imagen ="0";
                                        loder.setVisibility(View.VISIBLE);
                                        // Normally one circuit is expected. pathname and
                                        // resultado_id_circuito keep the values from the last
                                        // item.
                                        for( int i = 0; i < json_circuitos.length(); i++) {
                                            resultado_id_circuito = AppToTrip.InsertCircuitos(json_circuitos.getJSONObject(i).get("id_circuito").toString(),
                                                    json_circuitos.getJSONObject(i).get("nombre_circuito").toString(),
                                                    json_circuitos.getJSONObject(i).get("contexto").toString().replaceAll("(\r\n|\n)", "<br />")
                                            );
                                            String audioDownload = ws.Movile_Audio("circuito",json_circuitos.getJSONObject(i).get("id_circuito").toString(), "nombre_circuito", Lang);
                                            String audioContexto = ws.Movile_Audio("circuito",json_circuitos.getJSONObject(i).get("id_circuito").toString(), "contexto", Lang);
                                            String audiodescripcion = "http://audios-circuitos.example/produccion_audios/siguientesitio_" + Lang + ".mp3";
                                            String audioIra = "http://audios-circuitos.example/produccion_audios/ira_" + Lang + ".mp3";

                                            String NameArchivo = json_circuitos.getJSONObject(i).get("nombre_circuito").toString().replace(" ", "_");
                                            pathname=NameArchivo;
                                            // Only the first file name is checked against the
                                            // folder, and all four audio downloads share that
                                            // check.
                                            if (rutaValida(media_circuito + pathname, NameArchivo + ".mp3")) {
                                            // Each DownloadFile runs on its own, so downloads
                                            // finish in no set order and this method does not wait
                                            // for them.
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

                                        // The image and name come from the list entry chosen in
                                        // the dialog, not from the response.
                                        String ImagenDowload = ObjetoCircuitos.get(posicion_circuito).getImagen_Circuito();
                                        String ImagenName = ObjetoCircuitos.get(posicion_circuito).getNombre_Circuito().replace(" - (Beta)", "").replace(" ", "_");
                                        if (rutaValida(media_circuito + pathname, ImagenName + ".jpg")) {
                                            DownloadFile imagen_circuito = new DownloadFile(ImagenDowload, media_circuito + pathname, ImagenName, ".jpg");
                                            imagen_circuito.execute();
                                        }
                                        // Sites are stored only if the circuit insert did not
                                        // return -1.
                                        if(resultado_id_circuito != -1){
                                            for (int i = 0; i < json_sitios.length(); i++) {
                                                // Checked on every site, so a cancel stops the loop
                                                // from inserting any further sites.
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
                                                    // Indication and description audio files are named
                                                    // by site id and language, e.g. site 7 in "es" gives
                                                    // 7_indicaciones_es.mp3. Name audio uses the site
                                                    // name instead.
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

                                                    // Only the final site's image URL is kept.
                                                    if(json_sitios.length() - 1 == i) {
                                                        ultima_imagen = ImagenDowload_sitio;
                                                    }
                                                }
                                            }
                                        }

                                        // Skipped entirely after a cancel, so the map is not
                                        // opened for a cancelled download.
                                        if(cancelar_descarga) {
                                            // This holds only the last site insert. -1 there is
                                            // reported as a circuit that was already downloaded.
                                            if (resultado_id_sitio != -1) {
                                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                                try {
                                                    //list of your locations
                                                    for (int i = 0; i < json_sitios.length(); i++) {
                                                        // LatLngBounds.Builder.build throws when no point
                                                        // was added, and the catch below swallows that,
                                                        // leaving the map unopened.
                                                        builder.include(new LatLng(Double.valueOf(json_sitios.getJSONObject(i).get("latitud").toString()),
                                                                Double.valueOf(json_sitios.getJSONObject(i).get("longitud").toString())));
                                                    }


                                                    LatLngBounds bounds = builder.build();

                                                    Intent intent = new Intent(MainActivity.this, SimpleMapViewActivity.class);
                                                    intent.putExtra("Descarga", json_circuitos.getJSONObject(0).get("nombre_circuito").toString());
                                                    // Bounds are passed as strings: Nort1 and Nort2 are
                                                    // the northeast latitude and longitude, South1 and
                                                    // South2 the southwest ones.
                                                    intent.putExtra("Nort1", String.valueOf(bounds.northeast.latitude));
                                                    intent.putExtra("Nort2", String.valueOf(bounds.northeast.longitude));
                                                    intent.putExtra("South1", String.valueOf(bounds.southwest.latitude));
                                                    intent.putExtra("South2", String.valueOf(bounds.southwest.longitude));
                                                    // Request code 70 identifies this map launch when
                                                    // its result comes back.
                                                    startActivityForResult(intent, 70);
                                                } catch (Exception e) {
                                                }
                                            } else {
                                                loder.setVisibility(View.VISIBLE);
                                                Toast.makeText(MainActivity.this, "Ya descargaste este circuito", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // Parse errors are only logged. The loader stays visible,
                                        // and so does the ongoing notification.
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
}
