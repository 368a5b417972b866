package cdi.jlge.com.circuitosturisticos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cdi.jlge.com.circuitosturisticos.Adapters.AdapterCircuitos;
import cdi.jlge.com.circuitosturisticos.Modelos.Circuitos;
import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import cdi.jlge.com.circuitosturisticos.Services.VolleyRP;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements  NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback, LocationListener {
    /********Componentes**********/
    public Spinner categoria;
    public FloatingActionButton play_circuito_sitio;
    private RecyclerView rv_sitio,rv_circuitos;
    public ArrayList<Circuitos> ObjetoCircuitos;
    private AdapterCircuitos adapter;
    public MediaPlayer mediaPlayer,trailer;
    public Dialog customDialog;
    boolean entrada;
    public String Categoria,pais,CiudadTemp;
    String PaisTemp;
    /********Componente y variables para dar Tarjeta********/
    public TextView cantidad_tarjeta,right_scroll,left_scroll,titulo_circuito;
    TextView ubicado;
    //Tarjeta
    ArrayList <Circuitos> Tempo;
    int posicion_circuito;
    public int EstadoUsuario;
    boolean mCancel,EstadoTrailer;
    public RelativeLayout filters,LinearH;
    public String Ciudad,currentPhotoPath;
    public ProgressBar loder;
    private SharedPreferences Preferencias;
    private RequestQueue mRequest;
    private VolleyRP vollet;
    public LogicaWS ws;
    public boolean EstadoReproduccion;
    public boolean scrollCircuitos;
    public boolean scrollSitios;
    int intentos;
    /*Variable Camara*/
    public final String MEDIA_DIRECTORY;

    /**
     * Asks for storage permission with request code 101, only while it is not granted and Android
     * does not want a rationale shown. When a rationale is wanted, nothing is requested.
     */
    private void PermisosStorage(){
        int CheckPermision = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (CheckPermision != PackageManager.PERMISSION_GRANTED)
        {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},101);
            }
        }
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
                // The authority string has to match the FileProvider declared for this package.
                // Read permission is granted so the camera app can use the content URI.
                Uri photoUri = FileProvider.getUriForFile(this, "cdi.jlge.com.circuitosturisticos.provider",
                        photoFile);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(takePictureIntent, 1);
            }
        }
    }

    //createImageFile(): Método utilizado en dispatchTakePictureIntent() para crear la imagen.*
    private File createImageFile() throws IOException {
        //Obtenemos fecha y hora concatenándola a 'JPEG_'.*
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_ss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        //Creando archivo.*
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        //Asignando ruta de archivo a variable global 'currentPhotoPath'.*
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            super.onActivityResult(requestCode, resultCode, intent);
            // Request 101 hides the loader whatever the result code, so a cancelled result does
            // not leave the spinner showing. Case 101 below handles only RESULT_OK.
            if(requestCode==101){
                loder.setVisibility(View.GONE);
            }
            //Si la actividad terminó correctamente se procesa el resultado
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case 1:    /*Foto*/
                        try {
                            ContentResolver cr = getContentResolver();
                            //Definiendo Nombre y Fecha a la foto tomada con la camara
                            String nameFile="AppToTrip"+"_"+new SimpleDateFormat("yyyy_MM_dd_ss").format(new Date())+".jpg";
                            DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                            String date = df.format(new Date());
                            //Obteniendo la imagen como bitmap desde el archivo imageUri
                            Uri imageUri = Uri.fromFile(new File(currentPhotoPath));
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                            //Marcando la imagen que esta en el directorio
                            Bitmap photo=FotoMark(bitmap,this,date);
                            //Logica para guardar en la galeria del celular
                            saveTo(cr,MEDIA_DIRECTORY,nameFile, photo );

                        } catch (IOException e) {
                            Log.wtf("Camara", e.getMessage());
                        }
                // The toast is shown even when reading or saving the photo failed and the
                // IOException was logged.
                Toast.makeText(this, R.string.recuerdo,Toast.LENGTH_SHORT).show();
                        break;

                    // Returning from a closed circuit rebuilds the adapter on the full list and
                    // scrolls back to the circuit that was chosen before.
                    case 70://Cerrar Circuito
                        adapter = new AdapterCircuitos(ObjetoCircuitos,this);
                        rv_circuitos.setAdapter(adapter);
                        rv_circuitos.scrollToPosition(posicion_circuito);
                        break;
                    // Filter result: "cerca a mi" goes back to location-based search, and any
                    // other city other than "Ninguna" replaces Ciudad and pais. The previous city
                    // is kept in CiudadTemp so the near-me branch can tell a filtered city from
                    // the default one.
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
                            // The category filter runs 5 seconds later, giving Consultar_Circuitos
                            // time to refill ObjetoCircuitos. If the request is slower,
                            // Categoria_Filter works on the old list. This is skipped while
                            // EstadoUsuario is 2.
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
                           // An empty CiudadTemp means no city filter was applied since the last
                           // near-me search, so the current Ciudad is simply queried again.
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
                               // The location label is expected as "City, Country". The text
                               // before the first comma becomes Ciudad and the trimmed rest
                               // becomes pais.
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
                                   // Both temp values are cleared so the next near-me request
                                   // takes the empty-CiudadTemp branch.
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
                                   // The retry counter is reset before asking for coordinates
                                   // again, because the label shows no usable location.
                                   intentos=0;
                                   SolicitarCoordenadas();
                               }

                           }

                       }
                        break;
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
                    case 100:
                        // Restores normal audio routing after request 100 returns.
                        AudioManager audio2 = (AudioManager) getSystemService(AUDIO_SERVICE);
                        audio2.setMode(AudioManager.MODE_NORMAL);
                        break;
                    case 101:
                        loder.setVisibility(View.GONE);
                        // After request 101 the stored state decides the view. A value of 2 hides
                        // the circuit list and resumes the active circuit.
                        EstadoUsuario=Preferencias.getInt("Estado",0);
                        if(EstadoUsuario==2){
                            rv_circuitos.setVisibility(View.INVISIBLE);
                            IniciarEstado();
                        }
                        break;
                }
            }
        }

    @SuppressLint("SetTextI18n")
    private void Categoria_Filter() {
        try{
         Tempo=new ArrayList<>();
        // Builds Tempo from the circuits whose category equals Categoria exactly. A null Categoria
        // throws, which the catch swallows, and the views are still made visible below.
        for (int i=0; i < ObjetoCircuitos.size();i++) {
            if (Categoria.equals(ObjetoCircuitos.get(i).getCategoria())){
                Circuitos seleccionado;
                Tempo.add(seleccionado=new Circuitos(ObjetoCircuitos.get(i).getId_Circuito(), ObjetoCircuitos.get(i).getNombre_Circuito(), ObjetoCircuitos.get(i).getDescripcion_Corta_Circuito(), ObjetoCircuitos.get(i).getDescripcion_Circuito(), ObjetoCircuitos.get(i).getLatitud_Longitud(), ObjetoCircuitos.get(i).getCiudad(), ObjetoCircuitos.get(i).getPais(), ObjetoCircuitos.get(i).getImagen_Circuito(),ObjetoCircuitos.get(i).getCategoria(), ObjetoCircuitos.get(i).getTiempo_estimado(),ObjetoCircuitos.get(i).getCodigo_lenguaje(), ObjetoCircuitos.get(i).getCantidad_Sitio(), ObjetoCircuitos.get(i).getPromedio_Autor(), ObjetoCircuitos.get(i).getPrecio(), ObjetoCircuitos.get(i).getCompra()));
            }
        }
            // No matches falls back to the full list, and an empty Tempo then tells
            // ComenzarCircuito to index ObjetoCircuitos instead.
            if(Tempo.isEmpty()){
                adapter = new AdapterCircuitos(ObjetoCircuitos,this);
                GenerarMarcadoresIndicador(ObjetoCircuitos, 0);
            }else{
                adapter = new AdapterCircuitos(Tempo,this);
                cantidad_tarjeta.setText("1 "+getResources().getString(R.string.de)+ " "+String.valueOf(Tempo.size()));
                right_scroll.setVisibility(View.GONE);
                left_scroll.setVisibility(View.GONE);
                // The card counter starts at "1 of N". The right arrow shows only when there are
                // at least 2 cards, and the left arrow stays hidden on the first card.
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

    public void ComenzarCircuito(final int position, final View clickedView) {
        customDialog = new Dialog(MainActivity.this,R.style.Theme_Dialog_Translucent);
        //deshabilitamos el titulo por defecto
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //obligamos al usuario a pulsar los botones para cerrarlo
        customDialog.setCancelable(false);
        //establecemos el contenido de nuestro dialog
        customDialog.setContentView(R.layout.activity_mensajes);

        TextView contenido =  customDialog.findViewById(R.id.contenido);
        // Position indexes Tempo when a category filter is active and ObjetoCircuitos otherwise.
        // This must match the list the adapter was given.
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
                    // A getCompra value of 1 means the circuit is already owned, so it starts
                    // directly. Otherwise only circuits priced exactly "Free" are acquired; any
                    // other price leaves the loader showing and does nothing else.
                    if(ObjetoCircuitos.get(position).getCompra()==1){//Circuito comprado
                        Iniciar_Circuito(ObjetoCircuitos.get(position).getId_Circuito());

                    }else{//Comprar
                        // The position is saved so the 70 result and Comprar_Circuito can find the
                        // same card again.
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

    public void Iniciar_Circuito(final String id_circuito) {
        String URL = ws.Movile_Asignar_Circuito(id_circuito);
        StringRequest request =new StringRequest(Request.Method.GET, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(!response.equals("")){
                            try {
                                // Escaped quotes inside the payload are turned into single quotes
                                // first, so the string can be parsed once the outer quote pair is
                                // removed.
                                String newresponse = response.replace("\\\"", "'");
                                // The body arrives wrapped in one leading and one trailing
                                // character, which are cut off before parsing. A body shorter than
                                // 2 characters makes substring throw
                                // StringIndexOutOfBoundsException, which the JSONException handler
                                // does not catch.
                                String aux = newresponse.substring(1, newresponse.length()-1);
                                final JSONObject jsonRespuesta = new JSONObject(aux);
                                final JSONArray jsonObject =  jsonRespuesta.getJSONArray("Table");

                                // Only the exact text "Circuito Asignado" in the first row of
                                // "Table" switches the user into the running-circuit state. Any
                                // other result leaves the loader visible and shows no message.
                                if(jsonObject.getJSONObject(0).get("resultado").toString().equals("Circuito Asignado")){
                                    SharedPreferences.Editor editor = Preferencias.edit();
                                    editor.putInt("Estado",2);
                                    editor.putString("Id_Circuito",id_circuito);
                                    editor.apply();

                                    // The state is read back from preferences instead of using the
                                    // literal 2, so this check and the 101 result branch both
                                    // follow the stored "Estado" value.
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
        mediaPlayer=new MediaPlayer();

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished player is released and replaced, so mediaPlayer always points to a
                // usable instance. Playback and scrolling are unlocked again.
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
                    // Prepare is asynchronous. If a cancel arrived meanwhile, the player is
                    // released right after starting and the field is set to null; later calls on
                    // mediaPlayer must allow for that.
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
                // Returning false lets MediaPlayer also call the completion listener, which
                // replaces the player.
                return false;
            }

        });
    }

    public void LeerTrailer(String titulo, String reproducir) {

        try{
            // The trailer plays only when EstadoTrailer is set. Failures are ignored so the dialog
            // still opens.
            if (EstadoTrailer){
                trailer=MediaPlayer.create(this,R.raw.trailer);
                // Volume curve for the trailer: 1 - ln(50)/ln(100) is about 1 - 0.849 = 0.151, so
                // the trailer plays at roughly 15% on both channels.
                final float volume = (float) (1 - (Math.log(50) / Math.log(100)));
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
                // Flags are restored in both paths, because trailer or mediaPlayer may be null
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
}
