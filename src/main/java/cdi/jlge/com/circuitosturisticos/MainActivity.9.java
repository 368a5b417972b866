package cdi.jlge.com.circuitosturisticos;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import cdi.jlge.com.circuitosturisticos.Modelos.Circuitos;
import cdi.jlge.com.circuitosturisticos.Modelos.Sitios;
import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback, LocationListener {
    private GoogleMap mMap;
    public LogicaWS ws;
    boolean EstadoTrailer;
    public boolean estaConectado, reverse, primeraentrada, primer, verificarposicion;
    boolean verificarcerca;
    public boolean EstadoReproduccion;
    public ArrayList<Circuitos> ObjetoCircuitos;
    public ArrayList<Sitios> ObjetoRecorrido;
    public String Lang;
    public MediaPlayer mediaPlayer, trailer;
    public int id_sitio_select;
    boolean context;


    /**
     * Shows the circuit context text in a modal dialog and starts the circuit context audio.
     * Closing it chains an intro clip, then the site name clip, then the "go to" dialog for
     * id_Sitio. id_Sitio is an index into ObjetoRecorrido in its current order, not a site id.
     */
    public void Contexto(final String cadena, final int id_Sitio) {
        context = true;
        if (EstadoTrailer) {
            try {
                trailer = trailer.create(this, R.raw.trailer);
                // Logarithmic volume for a slider value of 50 out of 100: log(50)/log(100) is
                // about 0.849, so the trailer plays at about 0.151 on both channels.
                final float log1 = (float) (Math.log(100 - 50) / Math.log(100));
                final float volume = 1 - log1;
                trailer.setVolume(volume, volume);
                trailer.start();
            } catch (Exception e) {
            }
        }

        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled, so the accept button is the only way out and its
        // listener always runs.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_mensajes);

        TextView contenido = (TextView) dialog.findViewById(R.id.contenido);

        contenido.setText(cadena);
        ((Button) dialog.findViewById(R.id.aceptar)).setText(getResources().getString(R.string.cerrar));
        dialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try {
                    EstadoReproduccion = true;
                    // Both players are reset so that no earlier audio overlaps the new sequence.
                    // The shared mediaPlayer must be in the idle state before setDataSource below.
                    mediaPlayer.reset();
                    trailer.reset();
                } catch (Exception e) {
                }
                final MediaPlayer mediaPlayer1 = new MediaPlayer();
                mediaPlayer1.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer1.setWakeMode(getApplicationContext(),
                        PowerManager.PARTIAL_WAKE_LOCK);
                try {
                    mediaPlayer1.setDataSource(ws.getUrl_audio_de() + "ira_" + Lang + ".mp3");
                } catch (IOException e) {

                }
                // Preparing asynchronously keeps network audio off the UI thread. Playback starts
                // only in onPrepared.
                mediaPlayer1.prepareAsync();
                mediaPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                    }
                });
                try {
                    // The shared mediaPlayer only receives its source here. It is not prepared
                    // until the intro clip completes, so the two clips never play at once.
                    mediaPlayer.setDataSource(ws.getUrl_audio_de() + "sitio_" + ObjetoRecorrido.get(id_Sitio).getId_Sitio() + "_nombre_sitio_" + Lang + ".mp3");
                } catch (IOException e) {
                }
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();

                    }
                });
                // once the intro audio ends, the site name audio is prepared and played
                mediaPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The intro player is created for each click and released here, so it is
                        // never reused.
                        mp.release();
                        try {
                            mediaPlayer.prepareAsync();
                        } catch (IllegalStateException e) {

                        }
                    }
                });
                // Cleared before the delayed dialog, so the next SiguenteSitio starts with context
                // false until its own buttons set it.
                context = false;
                // The 500 ms delay lets this dialog dismiss before the next one opens.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        SiguenteSitio(Html.fromHtml(getString(R.string.ira)) + " " + ObjetoRecorrido.get(id_Sitio).getNombre_Sitio() + "?", "", id_Sitio);
                    }
                }, 500);


            }

        });

        dialog.findViewById(R.id.cancelar).setVisibility(View.GONE);
        // Uses the first circuit in ObjetoCircuitos, so the list must hold at least one entry when
        // this runs.
        reproduccion("circuito", ObjetoCircuitos.get(0).getId_Circuito(), "contexto", Lang);
        dialog.show();
    }

    /**
     * Variant without a follow-up site: closing it only turns position and proximity checks back
     * on.
     */
    public void Contexto(final String mensaje) {

        if (EstadoTrailer) {
            try {
                trailer = trailer.create(this, R.raw.trailer);
                final float log1 = (float) (Math.log(100 - 50) / Math.log(100));
                final float volume = 1 - log1;
                trailer.setVolume(volume, volume);
                trailer.start();
            } catch (Exception e) {
            }
        }

        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_mensajes);

        TextView contenido = (TextView) dialog.findViewById(R.id.contenido);

        contenido.setText(mensaje);
        ((Button) dialog.findViewById(R.id.aceptar)).setText(getResources().getString(R.string.cerrar));
        dialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try {
                    EstadoReproduccion = true;
                    mediaPlayer.reset();
                    trailer.reset();
                } catch (Exception e) {
                }
                // These flags resume the nearby-site and position checks that stay off while the
                // dialog is open.
                verificarcerca = true;
                verificarposicion = true;

            }

        });

        dialog.findViewById(R.id.cancelar).setVisibility(View.GONE);
        try {
            // Unlike the two-argument overload, a failure here is swallowed, so the dialog still
            // shows with an empty ObjetoCircuitos.
            reproduccion("circuito", ObjetoCircuitos.get(0).getId_Circuito(), "contexto", Lang);
        } catch (Exception e) {
        }
        dialog.show();
    }

    /**
     * Redraws the route and picks the next site to visit. The estado of a site is 1 when it is
     * part of the loaded route and 0 otherwise. The return value is an index into ObjetoRecorrido
     * after any reversal made here, or -1 when exactly zero or one sites... only when uno is 0.
     * Callers must use the returned index against the list as it stands after this call.
     */
    public int Camara_Sitio_Cerca() {
        Bitmap icono;
        mMap.clear();
        context = false;
        int uno = 0, cerca = 0, mayorm = 0, retorno = 0, mayor = 0, menor = 0;

        // uno counts sites with estado 1, and cerca ends as the last such index. mayorm ends as
        // the last index whose predecessor has estado 1 and which itself has estado 0. Example:
        // estados [1,1,0,0] give uno=2, cerca=1 and mayorm=2.
        for (int i = 0; i < ObjetoRecorrido.size(); i++) {
            if (ObjetoRecorrido.get(i).getEstado() == 1) {
                uno = uno + 1;
                cerca = i;
            }
            if (i >= 1) {
                if (ObjetoRecorrido.get(i - 1).getEstado() == 1) {
                    if (ObjetoRecorrido.get(i).getEstado() == 0) {
                        mayorm = i;
                    }
                }
            }
        }
        //contar los sitios por recorrer hasta el final y hasta el inicio
        if (uno == 1) {
            if (ObjetoRecorrido.get(0).getOrden().equals(ObjetoRecorrido.get(cerca).getOrden())) {
                retorno = mayorm;
            } else if (ObjetoRecorrido.get(ObjetoRecorrido.size() - 1).getOrden().equals(ObjetoRecorrido.get(cerca).getOrden())) {
                // Reversing changes every index, so mayorm must be recomputed on the new order.
                // The old value would point at the wrong site.
                Collections.reverse(ObjetoRecorrido);
                reverse = false;

                for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                    if (i >= 1) {
                        if (ObjetoRecorrido.get(i - 1).getEstado() == 1) {
                            if (ObjetoRecorrido.get(i).getEstado() == 0) {
                                mayorm = i;
                            }
                        }
                    }
                }
                retorno = mayorm;
            } else {
                for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                    if (i < cerca) {
                        menor = menor + 1;
                    } else if (i > cerca) {
                        mayor = mayor + 1;
                    }
                }
                // For a site in the middle, the code goes toward the side with more sites left.
                // Example: with 5 sites and cerca=1, menor=1 and mayor=3, so the list keeps its
                // order.
                if (mayor > menor) {
                    retorno = mayorm;
                } else {
                    Collections.reverse(ObjetoRecorrido);
                    reverse = false;

                    for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                        if (i >= 1) {
                            if (ObjetoRecorrido.get(i - 1).getEstado() == 1) {
                                if (ObjetoRecorrido.get(i).getEstado() == 0) {
                                    mayorm = i;
                                }
                            }
                        }
                    }
                    retorno = mayorm;
                }
            }

        } else {
            // primer allows only one reversal in this branch, so repeated calls do not flip the
            // order back and forth.
            if (primer) {
                Collections.reverse(ObjetoRecorrido);
                primer = false;
            }
            retorno = -1;
        }

        if (uno > 1) {
            // A selected site, when nonzero, replaces the last visited one as the pivot for
            // choosing direction.
            if (id_sitio_select != 0) {
                cerca = id_sitio_select;
            }
            for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                if (i < cerca) {
                    menor = menor + 1;
                } else if (i > cerca) {
                    mayor = mayor + 1;
                }
            }
            // The list is reversed only while reverse is still true, so it flips at most once
            // until reverse is set again.
            if (mayor <= menor) {
                if (reverse) {
                    Collections.reverse(ObjetoRecorrido);
                    reverse = false;
                }
                for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                    if (i >= 1) {
                        if (ObjetoRecorrido.get(i - 1).getEstado() == 1) {
                            if (ObjetoRecorrido.get(i).getEstado() == 0) {
                                mayorm = i;
                            }
                        }
                    }
                }
            }
            retorno = mayorm;
        }


        try {
            Polyline linea;
            Marker sitio;
            mMap.clear();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            LatLng verificar = null;
            LatLng sitios;
            for (int i = 0; i < ObjetoRecorrido.size(); i++) {
                // With no visited site, every marker gets style 2. The site whose order is "1"
                // opens the context dialog once, guarded by primeraentrada.
                if (uno == 0) {
                    sitios = ObjetoRecorrido.get(i).getCoordenadas();
                    if (verificar != null) {
                        //dibujar la LINEA
                        linea = mMap.addPolyline(new PolylineOptions().add(sitios, verificar).width(4).jointType(JointType.ROUND).color(Color.argb(127, 0, 0, 255)));
                        // Each segment is tagged with the "ira" value of the site it leads to,
                        // that is the later site in list order.
                        linea.setTag(ObjetoRecorrido.get(i).getIra());
                    }
                    verificar = ObjetoRecorrido.get(i).getCoordenadas();
                    icono = makeBitmap1(this, ObjetoRecorrido.get(i).getOrden(), 2);
                    //agregar marcador en los sitios
                    sitio = mMap.addMarker(new MarkerOptions().position(sitios).snippet(ObjetoRecorrido.get(i).getDescripcion_Corta_Sitio()).title(ObjetoRecorrido.get(i).getNombre_Sitio()).icon(BitmapDescriptorFactory.fromBitmap(icono)));
                    // The tag holds the list index in the current, possibly reversed, order. A
                    // later reversal makes old tags point to different sites.
                    sitio.setTag("recorrido," + i);
                    if (ObjetoRecorrido.get(i).getOrden().equals("1")) {
                        if (primeraentrada) {
                            final int id_Sitio = i;
                            primeraentrada = false;

                            try {
                                mediaPlayer.reset();
                                EstadoReproduccion = true;
                            } catch (Exception e) {
                            }
                            // The id passed is the list index i, which Contexto uses with
                            // ObjetoRecorrido.get.
                            Contexto(ObjetoCircuitos.get(0).getContexto(), id_Sitio);
                        }

                    }
                } else {
                    sitios = ObjetoRecorrido.get(i).getCoordenadas();
                    //verificar si esta cargado el sitio en el recorrido
                    if (ObjetoRecorrido.get(i).getEstado() == 1) {
                        if (verificar != null) {
                            //dibujar la LINEA
                            linea = mMap.addPolyline(new PolylineOptions().add(sitios, verificar).width(4).jointType(JointType.ROUND).color(Color.argb(127, 0, 0, 255)));
                            linea.setTag(ObjetoRecorrido.get(i).getIra());
                        }
                        verificar = ObjetoRecorrido.get(i).getCoordenadas();
                        icono = makeBitmap1(this, ObjetoRecorrido.get(i).getOrden(), 1);
                        //agregar marcador en los sitios
                        sitio = mMap.addMarker(new MarkerOptions().position(sitios).snippet(ObjetoRecorrido.get(i).getDescripcion_Corta_Sitio()).title(ObjetoRecorrido.get(i).getNombre_Sitio()).icon(BitmapDescriptorFactory.fromBitmap(icono)));
                        sitio.setTag("recorrido," + i);
                    } else {
                        if (verificar != null) {
                            linea = mMap.addPolyline(new PolylineOptions().add(sitios, verificar).width(4).jointType(JointType.BEVEL).color(Color.DKGRAY));
                            linea.setTag(ObjetoRecorrido.get(i).getIra());
                        }
                        verificar = ObjetoRecorrido.get(i).getCoordenadas();
                        icono = makeBitmap1(this, ObjetoRecorrido.get(i).getOrden(), 2);
                        //agregar marcador en los sitios
                        sitio = mMap.addMarker(new MarkerOptions().snippet(ObjetoRecorrido.get(i).getDescripcion_Corta_Sitio()).title(ObjetoRecorrido.get(i).getNombre_Sitio()).position(sitios).icon(BitmapDescriptorFactory.fromBitmap(icono)));
                        sitio.setTag("recorrido," + i);
                    }
                }
            }

            // The 150 px padding keeps markers away from the screen edges. Any failure while
            // drawing is swallowed, so the return value is still delivered.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 150);
            mMap.animateCamera(cu);
        } catch (Exception e) {
        }
        return retorno;
    }

    /**
     * Resumes an interrupted tour once: primeraentrada makes later calls do nothing. A value of
     * -1, as returned by Camara_Sitio_Cerca, is ignored.
     */
    public void Continuacuion(int siguente) {
        context = false;
        if (primeraentrada) {
            primeraentrada = false;
            final int id_Sitio = siguente;

            if (id_Sitio != -1) {
                if (estaConectado) {

                    try {
                        trailer.reset();
                        mediaPlayer.reset();
                        EstadoReproduccion = true;
                    } catch (Exception e) {
                    }
                    deleteCache(this);

                    final MediaPlayer mediaPlayer1 = new MediaPlayer();
                    mediaPlayer1.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer1.setWakeMode(getApplicationContext(),
                            PowerManager.PARTIAL_WAKE_LOCK);
                    try {
                        mediaPlayer1.setDataSource(ws.getUrl_audio_de() + "continuaren_" + Lang + ".mp3");
                        // The site name source is set in the same try as the intro. If the first
                        // call throws, neither clip is prepared.
                        mediaPlayer.setDataSource(ws.getUrl_audio_de() + "sitio_" + ObjetoRecorrido.get(id_Sitio).getId_Sitio() + "_nombre_sitio_" + Lang + ".mp3");
                        mediaPlayer1.prepareAsync();
                    } catch (IOException e) {
                    }
                    mediaPlayer1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            final MediaPlayer mp = mediaPlayer;
                            // Starting 500 ms after preparation gives the dialog opened below time
                            // to appear before the audio.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mp.start();
                                }
                            }, 500);
                        }
                    });

                    mediaPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                            try {
                                // The site name clip is prepared only after the intro finishes. A
                                // player left in a bad state by the reset above is ignored.
                                mediaPlayer.prepareAsync();
                            } catch (IllegalStateException e) {
                            }
                        }
                    });
                    SiguenteSitio(getString(R.string.continuaren) + "\n" + ObjetoRecorrido.get(id_Sitio).getNombre_Sitio(), "", id_Sitio);
                } else {
                    Toast.makeText(this, this.getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Asks whether to go to the site at index id_sitios. Accept plays the directions and zooms to
     * the site. Cancel only re-enables the position and proximity checks.
     */
    public void SiguenteSitio(final String cadena, final String titulo, final int id_sitios) {
        if (EstadoTrailer) {
            try {
                trailer = trailer.create(this, R.raw.trailer);
                final float log1 = (float) (Math.log(100 - 50) / Math.log(100));
                final float volume = 1 - log1;
                trailer.setVolume(volume, volume);
                trailer.start();
            } catch (Exception e) {
            }
        }

        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_mensajes);


        TextView contenido = (TextView) dialog.findViewById(R.id.contenido);
        TextView ts = (TextView) dialog.findViewById(R.id.titulo);
        ts.setText(titulo);
        contenido.setText(cadena);
        dialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // context is set and then cleared just before the directions play, so it is true
                // only while connecting fails or the audio setup is in progress.
                context = true;
                if (estaConectado) {

                    try {
                        trailer.reset();
                        EstadoReproduccion = true;
                        mediaPlayer.reset();
                    } catch (Exception e) {
                    }

                    try {
                        context = false;
                        reproduccion_ira("sitio", ObjetoRecorrido.get(id_sitios).getId_Sitio(), "indicaciones", Lang);
                    } catch (Exception e) {
                    }
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                }
                // The zoom happens even without a connection. Level 22 is close to the maximum
                // zoom the map accepts.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ObjetoRecorrido.get(id_sitios).getCoordenadas(), 22));

            }

        });
        dialog.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                context = true;
                verificarcerca = true;
                verificarposicion = true;
                try {
                    trailer.reset();
                    EstadoReproduccion = true;
                    mediaPlayer.reset();
                } catch (Exception e) {
                }
            }

        });
        dialog.show();
    }

    /**
     * Same as SiguenteSitio except for when the checks resume: here accept re-enables position and
     * proximity checks (only when connected), and cancel leaves them off.
     */
    public void SiguenteSitio1(final String cadena, final String titulo, final int id_sitios) {
        if (EstadoTrailer) {
            try {
                trailer = trailer.create(this, R.raw.trailer);
                final float log1 = (float) (Math.log(100 - 50) / Math.log(100));
                final float volume = 1 - log1;
                trailer.setVolume(volume, volume);
                trailer.start();
            } catch (Exception e) {
            }
        }

        final Dialog dialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.activity_mensajes);


        TextView contenido = (TextView) dialog.findViewById(R.id.contenido);
        TextView ts = (TextView) dialog.findViewById(R.id.titulo);
        ts.setText(titulo);
        contenido.setText(cadena);
        dialog.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                if (estaConectado) {

                    try {
                        trailer.reset();
                        EstadoReproduccion = true;
                        mediaPlayer.reset();
                    } catch (Exception e) {
                    }

                    try {
                        context = false;
                        reproduccion_ira("sitio", ObjetoRecorrido.get(id_sitios).getId_Sitio(), "indicaciones", Lang);
                    } catch (Exception e) {
                    }
                    verificarcerca = true;
                    verificarposicion = true;
                } else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                }
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ObjetoRecorrido.get(id_sitios).getCoordenadas(), 22));

            }

        });
        dialog.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                context = true;
                try {
                    trailer.reset();
                    EstadoReproduccion = true;
                    mediaPlayer.reset();
                } catch (Exception e) {
                }
            }

        });
        dialog.show();
    }

}
