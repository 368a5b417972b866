package cdi.jlge.com.circuitosturisticos;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import cdi.jlge.com.circuitosturisticos.Modelos.Circuitos;
import cdi.jlge.com.circuitosturisticos.Modelos.Sitios;
import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import cdi.jlge.com.circuitosturisticos.Services.VolleyRP;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,OnMapReadyCallback,LocationListener{

    public Dialog customDialog;
    public String Lang;
    public boolean primeraentrada;
    boolean context;
    public static int Back_Button;
    public MediaPlayer trailer,mediaPlayer,indicaciones;
    public int EstadoUsuario;
    public TextView titulo_circuito;
    public ArrayList<Sitios> ObjetoRecorrido;
    public ArrayList<Circuitos> ObjetoCircuitos;
    public boolean EstadoReproduccion;
    private SharedPreferences Preferencias;
    public int id_sitio_select;
    public boolean estaConectado,reverse,verificarposicion;
    private GoogleMap mMap;
    boolean EstadoTrailer;
    public boolean primer;
    private RequestQueue mRequest;
    private VolleyRP vollet;
    int cal;
    public LogicaWS ws;

    private void ConfirmacionFinCircuito(){
        try {
            mediaPlayer.reset();
            EstadoReproduccion=true;
            trailer.reset();
        }catch (Exception e){}
        if(EstadoTrailer){
            try {
                trailer = MediaPlayer.create(this,R.raw.trailer);
                // logarithmic volume scale, level 50 of 100
                final float volume = (float) (1 - (Math.log(50)/Math.log(100)));
                // With level 50 on a log scale of 100, the volume is 1 - ln50/ln100 ≈ 1 - 0.849 ≈
                // 0.15, applied to both channels.
                trailer.setVolume(volume,volume);
                trailer.start();
            }catch (Exception e){}
        }
        final Dialog dialogo = new Dialog(this,R.style.Theme_Dialog_Translucent);
        dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be dismissed with back, so the user has to choose either accept or
        // cancel.
        dialogo.setCancelable(false);
        dialogo.setContentView(R.layout.activity_mensajes);
        TextView mensajes = (TextView)dialogo.findViewById(R.id.contenido);
        mensajes.setText(getResources().getString(R.string.finalizarcircuito));
        dialogo.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button stops a second tap from sending Finalizar_Circuito twice.
                v.setClickable(false);
                dialogo.dismiss();
                // The trailer is stopped only if it is still playing. It is never created when
                // EstadoTrailer is false, and trailer.isPlaying() is then called on whatever
                // player the field holds.
                if(trailer.isPlaying()){
                    trailer.reset();
                }
                Finalizar_Circuito();
            }
        });
        dialogo.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setClickable(false);
                dialogo.dismiss();
                if(trailer.isPlaying()){
                    trailer.reset();
                }
            }
        });
        dialogo.show();
    }
    private void Movile_Calificacion_Circuito(final String id_circuito, String calificacion, String comentario) {
        // This call includes the user's token. The comment has to be URL-safe, and the empty case
        // is handled by the caller.
        String url=ws.Movile_Calificacion_Circuito(ws.Token_id(),id_circuito,calificacion,comentario);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET,url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.equals("")){
                            try {
                                // The body arrives as a quoted string with escaped inner quotes.
                                // Each \" becomes a single quote, which org.json accepts as a
                                // string delimiter, and the substring drops the outer quotes. For
                                // example "{\"Table\":[...]}" parses as {'Table':[...]}. A body
                                // shorter than two characters throws here.
                                response = response.replace("\\\"", "'");
                                JSONObject jsonObject = new JSONObject(response.substring(1, response.length() - 1));
                                JSONArray array = jsonObject.getJSONArray("Table");
                                // Only the exact result "Registro Exitoso" shows the thanks toast.
                                // Other results, and network errors, give the user no feedback.
                                if (array.getJSONObject(0).get("resultado").toString().equals("Registro Exitoso")){
                                    Toast toast = Toast.makeText(MainActivity.this, getResources().getString( R.string.gracias) , Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        vollet.addToQueue(stringRequest, mRequest, this, vollet);
    }

    private void Movile_Rta_Encuesta(String idEncuesta, String respuesta) {
        String url=ws.Movile_Respuesta_Encuesta(idEncuesta,respuesta);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET,url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any non-empty body counts as success, and the body is not parsed.
                        if (!response.equals("")){
                            Toast toast = Toast.makeText(MainActivity.this, getResources().getString( R.string.gracias) , Toast.LENGTH_LONG);
                            toast.show();

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        vollet.addToQueue(stringRequest, mRequest, this, vollet);
    }

    public void Calificacion_circuito(final String id_circuito){
        //tus datos para la calificación
        final Dialog customDialog = new Dialog(this,R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setContentView(R.layout.activity_mensajes);
        final TextView det=(TextView) customDialog.findViewById(R.id.contenido);
        det.setText(getResources().getString(R.string.calificacion));
        final RatingBar ranking_cal = (RatingBar) customDialog.findViewById(R.id.ranking_calificacion);
        LayerDrawable stars = (LayerDrawable) ranking_cal.getProgressDrawable();
        // Layer 2 of the rating bar's layer drawable is tinted blue.
        stars.getDrawable(2).setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP);
        customDialog.findViewById(R.id.id_circuito_calificacion).setVisibility(View.VISIBLE);
        final EditText com_cal =(EditText) customDialog.findViewById(R.id.cmtrio_clfcion_crcto);
        ((Button)customDialog.findViewById(R.id.aceptar)).setText(getResources().getString(R.string.Enviar));
        customDialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                // The float rating is truncated, so 3.5 stars is sent as 3. A rating of 0 sends
                // nothing, and the dialog closes anyway.
                cal = (int) ranking_cal.getRating();
                if(cal!=0){
                    String comentario = com_cal.getText().toString();
                    if(comentario.equals("")){
                        // An empty comment is sent as an encoded space, so the comment part of the
                        // URL is never empty.
                        comentario = "%20";
                    }
                    Movile_Calificacion_Circuito(id_circuito, String.valueOf(cal), comentario);
                }
            }
        });
        // The rating dialog has only one button, so closing it without stars just discards the
        // rating.
        customDialog.findViewById(R.id.cancelar).setVisibility(View.GONE);
        customDialog.show();
    }
    private void encuesta_sitio(String enunciado, String opciones, final String id_encuesta) {
        //tus datos para la encuesta
        final Dialog customDialog = new Dialog(this,R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setContentView(R.layout.activity_encuestas);
        TextView tit = (TextView) customDialog.findViewById(R.id.titulo);
        TextView op = (TextView) customDialog.findViewById(R.id.contenido);
        tit.setText(enunciado);
        // The survey cannot be dismissed except through its only button.
        customDialog.setCancelable(false);
        op.setText(opciones);
        customDialog.findViewById(R.id.id_encuesta_abierta).setVisibility(View.VISIBLE);
        final EditText com_cal = (EditText) customDialog.findViewById(R.id.cmtrio_clfcion_crcto);
        ((Button) customDialog.findViewById(R.id.aceptar)).setText(getResources().getString(R.string.Enviar));
        customDialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before dismissing, because otherwise it stays open over
                // the activity.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(com_cal.getWindowToken(), 0);
                customDialog.dismiss();
                // An empty answer is not sent, but the user still sees the thanks message.
                if (com_cal.getText().toString().equals("")) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.gracias), Toast.LENGTH_SHORT).show();
                }else{
                    Movile_Rta_Encuesta(id_encuesta,com_cal.getText().toString());}
            }
        });
        customDialog.findViewById(R.id.cancelar).setVisibility(View.GONE);
        customDialog.show();
    }

    public void Calificacion_sitio(final String id_sitio){
        //fin del sitios se calificara con un like o un dislike
        final Dialog dialogoSitio = new Dialog(MainActivity.this, R.style.Theme_Dialog_Translucent);
        dialogoSitio.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogoSitio.setContentView(R.layout.activity_mensajes);
        dialogoSitio.findViewById(R.id.id_circuito_calificacion).setVisibility(View.GONE);
        dialogoSitio.findViewById(R.id.sitio_calificacion).setVisibility(View.VISIBLE);
        dialogoSitio.findViewById(R.id.like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogoSitio.dismiss();
                // A like is sent as "1".
                Movile_Calificacion_Sitio(id_sitio,"1");
            }
        });
        dialogoSitio.findViewById(R.id.unlike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogoSitio.dismiss();
                // A dislike is sent as "2".
                Movile_Calificacion_Sitio(id_sitio,"2");
            }
        });
        dialogoSitio.findViewById(R.id.cancelar).setVisibility(View.GONE);
        dialogoSitio.findViewById(R.id.aceptar).setVisibility(View.GONE);
        dialogoSitio.show();
    }
    private void Movile_Calificacion_Sitio(String idSitio, String i) {
        // Site ratings carry no comment, so the encoded space fills that part of the URL.
        String url=ws.Movile_Calificacion_Sitio(ws.Token_id(),idSitio,i,"%20");
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET,url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.equals("")){
                            try {
                                response = response.replace("\\\"", "'");
                                // This unwraps the quoted response the same way as the circuit
                                // rating call. Any reply with a different wrapper fails with a
                                // JSONException and shows the error toast.
                                JSONObject jsonObject = new JSONObject(response.substring(1, response.length() - 1));
                                JSONArray array = jsonObject.getJSONArray("Table");
                                if (array.getJSONObject(0).get("resultado").toString().equals("Registro Exitoso")){
                                    Toast toast = Toast.makeText(MainActivity.this, getResources().getString( R.string.gracias) , Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }catch (JSONException e) {
                                e.printStackTrace();
                                Toast toast = Toast.makeText(MainActivity.this, "error" + e, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        vollet.addToQueue(stringRequest,mRequest,this,vollet);
    }

    private void Finalizar_Circuito() {
        // A previous directions clip may be playing or may be null, so it is stopped first and any
        // error is ignored.
        try {
            indicaciones.reset();
        }catch (Exception e){}
        // The first element of ObjetoCircuitos is taken as the active circuit. An empty list
        // throws here, before any request is made.
        final String idCircuito = ObjetoCircuitos.get(0).getId_Circuito();
        String url=ws.Movile_Finalizar_Circuito(ObjetoCircuitos.get(0).getId_Circuito());
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET,url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.equals("")){
                            try {
                                response = response.replace("\\\"", "'");
                                // This uses the same unwrapping of the quoted response as the
                                // rating calls. Only the literal "Circuito Finalizado" in the
                                // first row of Table resets the tour state.
                                JSONObject jsonObject = new JSONObject(response.substring(1, response.length() - 1));
                                JSONArray array = jsonObject.getJSONArray("Table");
                                if (array.getJSONObject(0).get("resultado").toString().equals("Circuito Finalizado")) {
                                    mMap.clear();
                                    primeraentrada = true;
                                    primer=true;
                                    verificarposicion=true;
                                    reverse=false;
                                    MainActivity.Back_Button=0;
                                    // The idle state is persisted as Estado 1 with an empty
                                    // Id_Circuito, so a restart does not resume the finished
                                    // circuit.
                                    SharedPreferences.Editor editor = Preferencias.edit();
                                    editor.putInt("Estado",1);
                                    EstadoUsuario=1;
                                    titulo_circuito.setVisibility(View.GONE);
                                    editor.putString("Id_Circuito", "");
                                    editor.apply();
                                    // The closing audio and the rating prompt need a connection.
                                    // Offline, only a message is shown, but the local reset has
                                    // already happened.
                                    if (estaConectado){
                                        MediaPlayer mediaPlayer = new MediaPlayer();
                                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                                        try {
                                            mediaPlayer.setDataSource(ws.getUrl_audio_de() + "finalizocircuito_" + Lang + ".mp3");
                                            mediaPlayer.prepareAsync();
                                        } catch (IOException e) {
                                        }
                                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                mp.start();
                                            }
                                        });
                                        // The circuit rating is offered only when its
                                        // Estado_Calificacion is 0.
                                        if (ObjetoCircuitos.get(0).getEstado_Calificacion() == 0)
                                            Calificacion_circuito(idCircuito);
                                    }else{Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();}
                                    // The activity state is refreshed after the finish audio has
                                    // been queued.
                                    IniciarEstado();
                                }
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        vollet.addToQueue(stringRequest,mRequest,this,vollet);
    }


    public void ConfirmacionFinSitio() {
        try {
            EstadoReproduccion=true;
            trailer.reset();
            mediaPlayer.reset();
            indicaciones.reset();
        }catch (Exception e){}
        // The field is replaced on each call, so the click handlers dismiss the dialog created
        // here.
        customDialog = new Dialog(this,R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Unlike the circuit confirmation, this prompt can be dismissed with back, and then
        // nothing is sent.
        customDialog.setCancelable(true);
        customDialog.setContentView(R.layout.activity_mensajes);
        TextView conter = (TextView)customDialog.findViewById(R.id.contenido);
        // id_sitio_select must be a valid index into ObjetoRecorrido. It names the site shown in
        // the prompt and the one later finished.
        conter.setText(getResources().getString(R.string.finalizarsitio)+" "+ObjetoRecorrido.get(id_sitio_select).getNombre_Sitio());
        customDialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                try {
                    EstadoReproduccion=true;
                    trailer.reset();
                    mediaPlayer.reset();
                }catch (Exception e){}
                // The reason code "2" is what a confirmation by the user sends.
                Finalizar_Sitio("2");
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

    private void Finalizar_Sitio(String motivo) {
        try {
            indicaciones.reset();
        }catch (Exception e){}
        // The id is captured before the request, so the rating later uses this site even if
        // id_sitio_select changes.
        final String idSitio = ObjetoRecorrido.get(id_sitio_select).getId_Sitio();
        String url=ws.Movile_Finalizar_Sitio(ObjetoRecorrido.get(id_sitio_select).getId_Sitio(),motivo);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET,url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.equals("")){
                            try {
                                response = response.replace("\\\"", "'");
                                // The response is unwrapped as in the rating calls. The first
                                // row's resultado picks a branch: "Sitio Finalizado" moves on to
                                // the next site, "Circuito Finalizado" closes the whole circuit,
                                // and any other value does nothing.
                                JSONObject jsonObject = new JSONObject(response.substring(1, response.length() - 1));
                                JSONArray array = jsonObject.getJSONArray("Table");
                                if (array.getJSONObject(0).get("resultado").toString().equals("Sitio Finalizado")) {
                                    // The site is marked as done locally before the next nearby
                                    // site is searched.
                                    ObjetoRecorrido.get(id_sitio_select).setEstado(1);
                                    if (estaConectado) {
                                        // The survey is shown only for sites with Encuesta set to
                                        // 1. The rating prompt follows only while the site is
                                        // unrated.
                                        if(ObjetoRecorrido.get(id_sitio_select).getEncuesta()==1)
                                            encuesta_sitio(ObjetoRecorrido.get(id_sitio_select).getEnunciado(), ObjetoRecorrido.get(id_sitio_select).getOpciones(),ObjetoRecorrido.get(id_sitio_select).getId_Encuesta());
                                        if (ObjetoRecorrido.get(id_sitio_select).getEstado_Calificacion() == 0)
                                            Calificacion_sitio(idSitio);
                                    }else{Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();}
                                    int posicion = Camara_Sitio_Cerca();
                                    // A value of -2 from Camara_Sitio_Cerca skips the announcement
                                    // and the call to SiguenteSitio1. Any other value is used as
                                    // an index into ObjetoRecorrido.
                                    if(posicion!=-2) {
                                        try {
                                            // Resetting the shared players first puts mediaPlayer
                                            // back in the idle state, so setDataSource below is
                                            // accepted.
                                            EstadoReproduccion=true;
                                            trailer.reset();
                                            mediaPlayer.reset();
                                        }catch (Exception e){}
                                        // This local player shadows the mediaPlayer field. Code
                                        // below that means the shared player must write
                                        // MainActivity.this.mediaPlayer.
                                        MediaPlayer mediaPlayer = new MediaPlayer();
                                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                                        try {
                                            // the site name goes to the shared player, played after the announcement
                                            MainActivity.this.mediaPlayer.setDataSource(ws.getUrl_audio_de() +"sitio_"+ ObjetoRecorrido.get(posicion).getId_Sitio() + "_nombre_sitio_" + Lang + ".mp3");
                                            mediaPlayer.setDataSource(ws.getUrl_audio_de() + "siguientesitio_" + Lang + ".mp3");
                                            mediaPlayer.prepareAsync();
                                        } catch (IOException e) {
                                        }
                                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                mp.start();
                                            }
                                        });
                                        // After the "next site" announcement ends, its own player
                                        // is released and the shared player, which already holds
                                        // the site name, is prepared. Preparing fails with
                                        // IllegalStateException if the shared player was never
                                        // given a data source, and that case is ignored.
                                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                mp.release();
                                                try {
                                                    MainActivity.this.mediaPlayer.prepareAsync();
                                                }catch (final java.lang.IllegalStateException e){
                                                }
                                            }
                                        });
                                        // context is cleared before SiguenteSitio1 gets the next
                                        // site's name, the prompt text and the index.
                                        context=false;
                                        SiguenteSitio1(ObjetoRecorrido.get(posicion).getNombre_Sitio()+"\n"+getString(R.string.siguientesitio),"", posicion);
                                    }
                                }else if (array.getJSONObject(0).get("resultado").toString().equals("Circuito Finalizado")) {
                                    mMap.clear();
                                    primeraentrada = true;
                                    primer=true;
                                    verificarposicion=true;
                                    reverse=false;
                                    MainActivity.Back_Button=0;
                                    titulo_circuito.setVisibility(View.GONE);
                                    SharedPreferences.Editor editor = Preferencias.edit();
                                    editor.putInt("Estado",1);
                                    EstadoUsuario=1;
                                    editor.putString("Id_Circuito", "");
                                    editor.apply();
                                    IniciarEstado();
                                    if (estaConectado){
                                        try {
                                            trailer.reset();
                                            EstadoReproduccion=true;
                                            mediaPlayer.reset();
                                        }catch (Exception e) {}
                                        // This local player also hides the field. The shared
                                        // mediaPlayer was reset just above, and the finish clip
                                        // plays on this separate instance.
                                        MediaPlayer mediaPlayer = new MediaPlayer();
                                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
                                        try {
                                            mediaPlayer.setDataSource(ws.getUrl_audio_de() + "finalizocircuito_" + Lang + ".mp3");
                                            mediaPlayer.prepareAsync();
                                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                                @Override
                                                public void onPrepared(MediaPlayer mp) {
                                                    mp.start();
                                                    EstadoReproduccion=true;
                                                }
                                            });
                                        } catch (IOException e) {
                                        }
                                        if (ObjetoCircuitos.get(0).getEstado_Calificacion() == 0)
                                            Calificacion_circuito(ObjetoCircuitos.get(0).getId_Circuito());
                                        // When a circuit ends this way, the rating prompt for the
                                        // circuit and for the final site can both open.
                                        if (ObjetoRecorrido.get(id_sitio_select).getEstado_Calificacion() == 0)
                                            Calificacion_sitio(idSitio);
                                    } else {
                                        Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }catch (JSONException e) {
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        vollet.addToQueue(stringRequest,mRequest,this,vollet);
    }

}
