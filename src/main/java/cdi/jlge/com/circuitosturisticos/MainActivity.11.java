package cdi.jlge.com.circuitosturisticos;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;
import cdi.jlge.com.circuitosturisticos.Modelos.Circuitos;
import cdi.jlge.com.circuitosturisticos.Modelos.Sitios;
import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import cdi.jlge.com.circuitosturisticos.Services.VolleyRP;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.DescribeVoicesRequest;
import com.amazonaws.services.polly.model.DescribeVoicesResult;
import com.amazonaws.services.polly.model.Voice;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Callback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        OnMapReadyCallback, LocationListener  {

    public LogicaWS ws;
    boolean context;
    public MediaPlayer indicaciones;
    public boolean estaConectado;
    public String ultima_imagen;
    public static int Back_Button =0;
    private Location usuariolocation;
    public int EstadoUsuario;
    public ProgressBar loder;
    public ArrayList<Circuitos> ObjetoCircuitos;
    public ArrayList<Sitios> ObjetoRecorrido;
    private RequestQueue mRequest;
    private VolleyRP vollet;
    public boolean verificarposicion;
    boolean verificarcerca;
    public boolean EstadoReproduccion;
    public MediaPlayer mediaPlayer;
    public static boolean cancelar_descarga=false;
    private List<Voice> voices;
    /*
    *Voice
     */
    private AmazonPollyPresigningClient client;
    boolean mCancel;

    /*Metodo usado para marcar una foto con el sitio y la localidad*/
    public Bitmap FotoMark(Bitmap src, Context context, String dest ) {
        Geocoder geocoder = new Geocoder(this);
        try {
            if (EstadoUsuario == 2) {
                for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                    Location locationB = new Location("newlocation");
                    locationB.setLatitude(ObjetoRecorrido.get(i).getCoordenadas().latitude);
                    locationB.setLongitude(ObjetoRecorrido.get(i).getCoordenadas().longitude);

                    // Se anaden los sitios a 13 metros o menos del usuario
                    float distance = usuariolocation.distanceTo(locationB);
                    // Only sites within 13 metres of the last known user position are added to the
                    // caption. This is checked only while EstadoUsuario is 2, and a null position
                    // or list is swallowed by the catch.
                    if (distance <= 13.0F) {
                        dest = dest.concat(" " + ObjetoRecorrido.get(i).getNombre_Sitio());
                    }
                }
            }
        } catch (Exception e) {

        }

        try {
            // Only the first geocoder result is used. The locality is preferred, and the sub-admin
            // area is used when there is no locality. The country name is always appended when a
            // result exists, even if it is null, which adds the text "null".
            List<Address> addresses = geocoder.getFromLocation(usuariolocation.getLatitude(), usuariolocation.getLongitude(), 1); // Here 1 represent max location result to returned, by documents it recommended 1 to 5
            if (addresses != null) {
                if (addresses.size() > 0) {
                    try{
                        if(addresses.get(0).getLocality()!=null){
                            dest = dest.concat(" " + addresses.get(0).getLocality());
                        }else if(addresses.get(0).getSubAdminArea()!=null){
                            dest = dest.concat(" " + addresses.get(0).getSubAdminArea());
                        }
                    }catch (Exception e){

                    }
                    dest = dest.concat(" " + addresses.get(0).getCountryName());
                }
            }
        }catch (Exception ignored){

        }

        try {

            float scale = context.getResources().getDisplayMetrics().density;
            // Copying to a mutable ARGB_8888 bitmap is required before drawing, because a Canvas
            // cannot wrap an immutable bitmap.
            src = src.copy(Bitmap.Config.ARGB_8888, true);

            // Halving both sides cuts the pixel count to a quarter. For example 4000x3000 becomes
            // 2000x1500, and the text is drawn on this smaller image.
            src = Bitmap.createScaledBitmap(src, src.getWidth() / 2, src.getHeight() / 2, false);
            Typeface typeface = ResourcesCompat.getFont(context, R.font.nunitoextralight);

            Canvas canvas = new Canvas(src);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            // The text size is in dp, so 20 becomes 40 px on a density-2.0 screen.
            paint.setTextSize(20 * scale);
            paint.setTypeface(typeface);
            paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
            Rect bounds = new Rect();
            paint.getTextBounds(dest, 0, dest.length(), bounds);
            // The text is anchored to the bottom-right with a 50 px right margin. The y value is a
            // baseline, so the text sits about bounds.height() + 20 px above the bottom edge. Long
            // captions can start at a negative x and be clipped on the left.
            canvas.drawText(dest, src.getWidth() - bounds.width() - 50, src.getHeight() - bounds.height() - 20, paint);

        } catch (Exception ignored) {
            // On any drawing failure the user is told the image was not saved. The bitmap is still
            // returned, either unmarked or partly processed.
            Toast.makeText(this, getResources().getString(R.string.imagen_no_guardada), Toast.LENGTH_SHORT).show();
        }
        return src;
    }
    public void saveTo(ContentResolver resolver, String Ruta, String Nombregen, Bitmap bitmap){

        File rutaDirec = new File(Ruta);

        if(!rutaDirec.exists()){
            rutaDirec.mkdirs();
        }

        File imagen = new File(Ruta, Nombregen);

        FileOutputStream fos;
        try{
            fos = new FileOutputStream(imagen);
            // JPEG quality 100 is used. A failed write is only logged, and the MediaStore row
            // below is still inserted for that path.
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
        // The bucket id is the hash of the lower-cased full file path, not of the folder, so each
        // image gets its own bucket.
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, imagen.toString().toLowerCase(Locale.getDefault()).hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, imagen.getName().toLowerCase(Locale.getDefault()));
        // The raw "_data" column points the media entry at the file already written to disk.
        values.put("_data", imagen.getAbsolutePath());
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);


    }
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
    public void reproduccion(String dato1, String dato2, String dato3, String dato4 ){
        deleteCache(this);
        // A player that is still playing is replaced instead of reset, because setDataSource is
        // only valid on an idle player.
        if (mediaPlayer.isPlaying()) {
            setupNewMediaPlayer();
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            // Preparation is asynchronous, so playback must be started by a prepared listener
            // attached elsewhere.
            mediaPlayer.setDataSource(ws.Movile_Audio(dato1, dato2, dato3,dato4));
            mediaPlayer.prepareAsync();
        } catch (IOException ex) {
            Toast.makeText(this,getString(R.string.Error)+ex,Toast.LENGTH_SHORT).show();
        }
    }

    /*
    *Iniciar reproduccion de audio mp3 con indicaciones
     */
    public void reproduccion_ira(String dato1, String dato2, String dato3, String dato4 ){
        deleteCache(this);
        indicaciones = new MediaPlayer();
        indicaciones.setAudioStreamType(AudioManager.STREAM_MUSIC);
        indicaciones.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);


        try {
            indicaciones.setDataSource(ws.Movile_Audio(dato1, dato2, dato3,dato4));
        } catch (IOException ex) {
            context = true;
            Toast.makeText(this,getString(R.string.Error)+ex,Toast.LENGTH_SHORT).show();
        }
        // Completion and error both set the flags that let playback and proximity checks run
        // again. The completion listener also releases the player.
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
                    // mCancel makes a cancel that arrives during preparation release the player
                    // instead of starting it, and the flag is then reset for the next call.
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
        // prepareAsync is delayed by 500 ms. If setDataSource failed, the player is not
        // initialised and the IllegalStateException is ignored.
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
            // The download runs only while cancelar_descarga is true, and onPostExecute checks the
            // same flag. The flag therefore means "downloads allowed", and clearing it stops any
            // task that has not started its body.
            if(cancelar_descarga) {
                try {
                    URL uri = new URL(urlstr);

                    URLConnection ucon = uri.openConnection();
                    ucon.connect();

                    //Tamano del archivo a descargar
                    int tamanoArchivo = ucon.getContentLength();
                    // A second stream is opened from the URL rather than from ucon, so the size
                    // read above and the bytes read here come from two separate requests.
                    InputStream input = new BufferedInputStream(uri.openStream());

                    File carpeta = new File(directory);
                    //Comprobacion de la existencia del directorio en el dispositivo movil
                    if (!carpeta.isDirectory()) {
                        carpeta.mkdirs();
                    }

                    // The name is directory + "/" + name + formato, so formato must carry its own
                    // dot. For example "/sdcard/x", "foto", ".jpg" gives "/sdcard/x/foto.jpg".
                    filename =  directory + "/" + name + formato;

                    OutputStream salida = new FileOutputStream(filename);
                    //Inicializacion de variables locales para la descarga de ficheros

                    byte datos[] = new byte[1024];
                    long tamanoDescargado = 0;

                    int count;
                    while ((count = input.read(datos)) != -1) {
                        tamanoDescargado += count;

                        // Percent done for the progress callback. tamanoArchivo is -1 when the
                        // server sends no length, which makes the value negative, and 0 for an
                        // empty body, which throws ArithmeticException and lands in the silent
                        // catch with both streams left open. Example: 512 of 2048 bytes gives
                        // 512*100/2048 = 25.
                        publishProgress((int) (tamanoDescargado * 100 / tamanoArchivo));
                        salida.write(datos, 0, count);
                    }

                    salida.flush();
                    salida.close();
                    input.close();
                } catch (Exception ignored) {
                }
            }
            return urlstr;
        }
        @Override
        protected void onPostExecute(String imagen) {
            // Only the task whose URL matches ultima_imagen closes the progress notification (id
            // 20) and hides the loader. Clearing ultima_imagen afterwards stops a second task with
            // the same URL from repeating the finish notification.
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
        final View vista= v;
        String URL = ws.Movile_Comprar_Circuito(IdCircuito);
        StringRequest rq = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply is a JSON string wrapped in quotes with escaped inner quotes. Escaped
                // quotes become single quotes and the outer quotes are cut off before parsing. An
                // empty reply does nothing and leaves the view disabled.
                if (!response.equals("")) {
                    try {
                        String s;
                        String x = response.replace("\\\"", "'");
                        s = x.substring(1, x.length() - 1);
                        JSONObject respuesta = new JSONObject(s);
                        String resultado = respuesta.getJSONArray("Table").getJSONObject(0).get("resultado").toString();
                        // The circuit starts only after a confirmed purchase, when the user is not
                        // already on a tour (state 2), the device is connected, and no playback is
                        // in progress.
                        if (resultado.equals("compra realizada")) {
                            if (EstadoUsuario == 2) {
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.bloqueo_ejecucion), Toast.LENGTH_SHORT).show();
                            } else {
                                if (estaConectado) {
                                    if (EstadoReproduccion) {
                                        Back_Button = 0;
                                        String IDcircuito = ObjetoCircuitos.get(position).getId_Circuito();
                                        Iniciar_Circuito(IDcircuito);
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
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is a depth-first delete. It stops at the first child that fails and returns false,
     * leaving the remaining entries. The cache directory itself is deleted too.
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

    @SuppressLint("StaticFieldLeak")
    private class GetPollyVoices extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void aVoid) {

        }
        @Override
        protected Void doInBackground(Void... voids) {
            // Voices are fetched at most once. A service error leaves voices null, so a later run
            // tries again.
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
    }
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
                // Picasso's success callback redraws an open info window by hiding and showing it,
                // so the loaded image appears. Closed windows are left alone.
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
