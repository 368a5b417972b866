/*
 * Splash screen that lets the user in only once GPS is on, the storage and fine-location
 * permissions have been handled and the device is online. It then asks a web service about the
 * saved e-mail and opens either the login or the main screen. onCreate shows the GPS dialog or
 * asks for storage, and onResume and the storage callback lead into VerificarPermisos.
 * VerificarPermisos asks for location or runs obtenerShare, Verificar and Pasar. The flag
 * estaConectado is shared with the connectivity receiver: every step checks it, and a lost
 * connection hides the loader and can offer the stored circuits instead.
 */
package cdi.jlge.com.circuitosturisticos;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cdi.jlge.com.circuitosturisticos.Modelos.AdminSqlLiteOpenHelper;
import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import cdi.jlge.com.circuitosturisticos.Services.VolleyRP;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity1 extends AppCompatActivity {

    /**
     * Request code for the location prompt; the storage prompt uses the literal 225, and
     * onRequestPermissionsResult tells the two apart by these values.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    /**
     * Local database helper; whether ConsultaCircuitos returns any rows decides if the descargas
     * button may appear.
     */
    public AdminSqlLiteOpenHelper AppToTrip;

    /**
     * Starts true so the first pass runs before any broadcast arrives; onConnectionLost clears it
     * and onConnectionFound sets it again.
     */
    private boolean estaConectado = true;
    private ProgressBar loder;
    /**
     * Set by the web-service response: "0" sends Pasar to LoginActivity, "1" or "2" to
     * MainActivity.
     */
    private String EstadoUsuario = "";

    private LogicaWS ws;

    private RequestQueue mRequest;
    private VolleyRP vollet;
    private SharedPreferences Preferencias;
    private LinearLayout conexion;
    /**
     * Stays null unless GPS() ran, and onResume reads that to know whether the GPS dialog was
     * shown.
     */
    private Dialog customDialog = null;
    private boolean firstTime = true;
    Button descargas;

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        AppToTrip = new AdminSqlLiteOpenHelper(this);

        conexion = (LinearLayout) findViewById(R.id.conexion);
        loder = (ProgressBar) findViewById(R.id.loder);
        reintentar = (TextView) findViewById(R.id.reintentar);
        descargas = (Button) findViewById(R.id.descargas);
        TextView tx = (TextView) findViewById(R.id.version);
        ImageView sl = findViewById(R.id.sl);
        ws = new LogicaWS(this);
        tx.setText(ws.VersionName());
        vollet = VolleyRP.getInstance(this);
        mRequest = vollet.getRequestQueue();
        // Private preferences file holding Nombre, Correo, Estado and Id_Circuito between
        // launches.
        Preferencias = getSharedPreferences("PreferenciasUsuario", Context.MODE_PRIVATE);

        getSupportActionBar().hide();

        IntentFilter networkStateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered for the activity's whole life and unregistered in onDestroy; its callbacks
        // drive estaConectado and the offline banner.
        registerReceiver(networkStateReceiver, networkStateFilter);


        // Picks the splash image by device language; any language not listed keeps the image set
        // in the layout.
        if ("es".equals(Locale.getDefault().getLanguage())) {
            sl.setImageDrawable(getResources().getDrawable(R.drawable.sl_espanol));
        } else if ("fr".equals(Locale.getDefault().getLanguage())) {
            sl.setImageDrawable(getResources().getDrawable(R.drawable.sl_frances));
        } else if ("en".equals(Locale.getDefault().getLanguage())) {
            sl.setImageDrawable(getResources().getDrawable(R.drawable.sl_ingles));
        } else if ("it".equals(Locale.getDefault().getLanguage())) {
            sl.setImageDrawable(getResources().getDrawable(R.drawable.sl_italiano));
        } else if ("ja".equals(Locale.getDefault().getLanguage())) {
            sl.setImageDrawable(getResources().getDrawable(R.drawable.sl_japones));
        } else if ("pt".equals(Locale.getDefault().getLanguage())) {
            sl.setImageDrawable(getResources().getDrawable(R.drawable.sl_portugues));
        } else if ("ru".equals(Locale.getDefault().getLanguage())) {
            sl.setImageDrawable(getResources().getDrawable(R.drawable.sl_ruso));
        } else if ("tr".equals(Locale.getDefault().getLanguage())) {
            sl.setImageDrawable(getResources().getDrawable(R.drawable.sl_turco));
        } else if ("de".equals(Locale.getDefault().getLanguage())) {
            sl.setImageDrawable(getResources().getDrawable(R.drawable.sl_aleman));
        }

        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );
        // Read once here; the retry listener below captures this same value, so it is not read
        // again after onCreate.
        final boolean  gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!gpsEnabled) {
            GPS();
        } else {
            try {
                // If the storage check throws, the flow goes straight on to the location check.
                checkExternalStoragePermission();
            } catch (Exception e) {
                VerificarPermisos();
            }
        }

        // Retry restarts the flow from the GPS dialog or from the location check.
        reintentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!gpsEnabled) {
                    GPS();
                } else {
                    try {
                        VerificarPermisos();
                    } catch (Exception e) {
                        VerificarPermisos();
                    }
                }
            }
        });

        descargas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the map screen with Descarga set to "0"; onResume and the connectivity
                // callbacks keep this button visible only while offline and when circuits are
                // stored.
                Intent i = new Intent(SplashActivity1.this, SimpleMapViewActivity.class);
                i.putExtra("Descarga", "0");
                startActivity(i);
            }
        });

    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkExternalStoragePermission() {
        // Prompts only when storage is missing; the answer comes back as request code 225, and
        // that case continues to VerificarPermisos whether or not it was granted.
        if (ContextCompat.checkSelfPermission(SplashActivity1.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SplashActivity1.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    225);
        }
    }

    /**
     * Continues only when fine location is held; otherwise asks for it and the result callback
     * continues.
     */
    private void VerificarPermisos() {
        if (checkPermission()) {
            loder.setVisibility(View.VISIBLE);
            if (estaConectado) {
                obtenerShare();
            } else {
                loder.setVisibility(View.INVISIBLE);
            }
        } else {
            requestPermission();
        }
    }

    /**
     * Sends a GET to the person-lookup URL built from the e-mail and the token, with spaces
     * encoded as %20, and turns the reply into EstadoUsuario before calling Pasar.
     */
    private void Verificar(String Correo) {
        if (estaConectado) {
            String Token = ws.Token_id();
            String url = ws.Movile_Consulta_Personas(Correo, Token);
            StringRequest eventoReq = new StringRequest(com.android.volley.Request.Method.GET, url.replaceAll(" ", "%20"), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // An empty body does nothing: no navigation, and the loader keeps spinning.
                    if (!response.equals("")) {
                        // All preferences are wiped before parsing; only estado 1 or 2 writes the
                        // user back, so any other reply leaves them empty.
                        Preferencias.edit().clear().apply();
                        String Lista = response;
                        try {
                            // Turns each backslash-quote pair into a plain quote, e.g. {\"Table\"}
                            // becomes {"Table"}.
                            Lista = Lista.replaceAll("[\\\\][\"]", "\"");
                            try {
                                // Drops any text before the first brace; with no brace indexOf
                                // gives -1, substring throws, and the catch leaves Lista
                                // unchanged.
                                int i = Lista.indexOf("{");
                                Lista = Lista.substring(i);
                            } catch (Exception ignored) {

                            }
                            JSONObject result = new JSONObject(Lista);
                            JSONArray evento = result.getJSONArray("Table");
                            // A first row whose resultado is "no se hizo" means the user is
                            // unknown and goes to login. A row without resultado makes get throw a
                            // JSONException, which leads to the catch below. Any other resultado
                            // value leads to no navigation.
                            if (evento.getJSONObject(0).get("resultado").equals("no se hizo")) {
                                EstadoUsuario = "0";
                                Pasar();
                            }
                        } catch (JSONException ex) {
                            // sin "resultado": la respuesta trae los datos del usuario
                            try {
                                JSONObject result = new JSONObject(Lista);
                                JSONArray evento = result.getJSONArray("Table");
                                // Estado 1 saves the user. Estado 2 first stores fk_circuito from
                                // the first row of Table1. Any other estado writes nothing and
                                // does not navigate.
                                if (evento.getJSONObject(0).getInt("estado") == 1) {
                                    GuardarUsuario(evento.getJSONObject(0).get("nombres_persona").toString(), Correo, Integer.parseInt(evento.getJSONObject(0).get("estado").toString()));
                                    EstadoUsuario = "1";
                                    Pasar();
                                } else if (evento.getJSONObject(0).getInt("estado") == 2) {
                                    JSONArray evento1 = result.getJSONArray("Table1");
                                    SharedPreferences.Editor editor1 = Preferencias.edit();
                                    editor1.putString("Id_Circuito", evento1.getJSONObject(0).get("fk_circuito").toString());
                                    editor1.apply();
                                    GuardarUsuario(evento.getJSONObject(0).get("nombres_persona").toString(), Correo, Integer.parseInt(evento.getJSONObject(0).get("estado").toString()));
                                    EstadoUsuario = "2";
                                    Pasar();
                                }
                            } catch (JSONException e) {
                                // Unparseable user data sends the user to login.
                                EstadoUsuario = "0";
                                Pasar();
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any network or server error also sends the user to login.
                    EstadoUsuario = "0";
                    Pasar();
                }
            });
            VolleyRP.addToQueue(eventoReq, mRequest, SplashActivity1.this, vollet);
        } else {
            loder.setVisibility(View.INVISIBLE);
            Toast.makeText(SplashActivity1.this, R.string.Conexion, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * apply writes in the background, so the values are committed after this returns and before
     * MainActivity reads them only in the usual case.
     */
    private void GuardarUsuario(String Nombre, String Correo, int Estado) {
        SharedPreferences.Editor editor = Preferencias.edit();
        editor.putString("Nombre", Nombre);
        editor.putString("Correo", Correo);
        editor.putInt("Estado", Estado);
        editor.apply();

    }

    private void obtenerShare() {
        try {
            // With no saved e-mail, "%20" is sent as the e-mail; anything thrown while the request
            // is set up sends the user to login.
            Verificar(Preferencias.getString("Correo", "%20"));
        } catch (Exception ignored) {
            EstadoUsuario = "0";
            Pasar();
        }
    }


    /**
     * CLEAR_TOP and finish take the splash out of the back stack; when offline it only hides the
     * loader and waits for reconnection.
     */
    private void Pasar() {
        if (estaConectado) {
            if (EstadoUsuario.equals("0")) {
                startActivity(new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            } else {
                startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        } else {
            loder.setVisibility(View.INVISIBLE);
        }
    }

    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_CODE);
    }


    private void GPS() {
        // Dialog that cannot be cancelled; its single button opens the location settings, and
        // returning from there fires onResume.
        customDialog = new Dialog(SplashActivity1.this, R.style.Theme_Dialog_Translucent);
        //deshabilitamos el título por defecto
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //obligamos al usuario a pulsar los botones para cerrarlo
        customDialog.setCancelable(false);
        //establecemos el contenido de nuestro dialog
        customDialog.setContentView(R.layout.activity_mensajes);

        TextView contenido = (TextView) customDialog.findViewById(R.id.contenido);
        TextView Titulo = (TextView) customDialog.findViewById(R.id.titulo);

        Titulo.setText(getResources().getString(R.string.ubicacion));
        contenido.setText(getResources().getString(R.string.permisos));
        // The layout has two buttons: aceptar is hidden, and cancelar is relabelled OK and acts as
        // the only action.
        customDialog.findViewById(R.id.aceptar).setVisibility(View.GONE);
        Button ok = (Button) customDialog.findViewById(R.id.cancelar);
        ok.setText(getResources().getString(R.string.ok));
        customDialog.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                customDialog.dismiss();

                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });


        customDialog.show();
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onResume() {
        super.onResume();
        // The first resume runs the location flow directly, unless onCreate asked for storage (no
        // GPS dialog, customDialog, was shown and storage is not held): then the 225 callback runs
        // it. Later resumes, such as returning from settings or from a permission prompt, re-check
        // storage, which continues the flow only through the 225 callback when a prompt was shown.
        if (firstTime) {
            firstTime = false;
            if (customDialog != null || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                VerificarPermisos();
            }
        } else {
            try {
                checkExternalStoragePermission();
            } catch (Exception e) {
                VerificarPermisos();
            }
        }
        // The button shows only when circuits are stored and the device is offline; with zero
        // circuits it is always hidden.
        if (AppToTrip.ConsultaCircuitos().getCount() == 0) {
            descargas.setVisibility(View.GONE);
        } else {
            if (!estaConectado) {
                descargas.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty result means the prompt was interrupted, and nothing happens.
                if (grantResults.length > 0) {
                    boolean locationAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                    if (locationAccepted) {
                        // Location granted: go on to the web-service lookup and show the loader.
                        obtenerShare();
                        loder.setVisibility(View.VISIBLE);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The rationale dialog re-asks with the same code, so the answer comes
                            // back here again. When the system says no rationale is needed, e.g.
                            // after "don't ask again", nothing follows until retry is tapped.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                showMessageOKCancel(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                                PERMISSION_REQUEST_CODE);
                                    }
                                });
                                Snackbar.make(getWindow().getDecorView().getRootView(), "permisos ubicacion", Snackbar.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }
                }
                break;
            case 225:
                // The storage answer, granted or not, moves the flow on to the location check.
                VerificarPermisos();
                break;
        }
    }

    private void showMessageOKCancel(DialogInterface.OnClickListener okListener) {
        // Not cancellable and with only an OK button, so the user must go through the re-request
        // in okListener.
        new AlertDialog.Builder(SplashActivity1.this)
                .setCancelable(false)
                .setTitle("Permisos")
                .setMessage(getString(R.string.permisolocation))
                .setPositiveButton("OK", okListener)
                .create()
                .show();
    }

    TextView reintentar;

    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_NO_CONNECTIVITY is true only when no network is left, so a missing extra
            // counts as connected.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (!noConnectivity) {
                onConnectionFound();
            } else {
                onConnectionLost();
            }
        }
    };

    /**
     * Stops the visible progress and shows the offline banner, with the downloads shortcut when
     * local circuits exist.
     */
    private void onConnectionLost() {
        estaConectado = false;
        loder.setVisibility(View.INVISIBLE);
        conexion.setVisibility(View.VISIBLE);
        if (AppToTrip.ConsultaCircuitos().getCount() != 0) {
            descargas.setVisibility(View.VISIBLE);
        }
    }

    private void onConnectionFound() {
        // The flow restarts only on a change from offline to online. For example, a connected
        // broadcast while estaConectado is already true just hides the banner and button, so no
        // second request is sent.
        if (!estaConectado) {
            estaConectado = true;
            loder.setVisibility(View.VISIBLE);
            VerificarPermisos();
        }
        estaConectado = true;
        descargas.setVisibility(View.GONE);
        conexion.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(networkStateReceiver);
    }

}
