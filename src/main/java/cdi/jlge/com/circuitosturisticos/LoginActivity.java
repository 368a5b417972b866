/*
 * Signs a user in by typed e-mail, Google or Facebook, checks each identity against a web service,
 * and saves the returned name, e-mail and state in the "PreferenciasUsuario" shared preferences
 * before opening MainActivity. Google and Facebook sign-ins both end in Verificar, which looks the
 * person up by e-mail and calls Registrar to create the account when the service answers "no se
 * hizo". The typed e-mail path goes through Login, which only looks the person up. A broadcast
 * receiver keeps estaConectado and the offline banner in step with connectivity, and Registrar,
 * Login and Verificar each check that flag before queueing a Volley request.
 */
package cdi.jlge.com.circuitosturisticos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import cdi.jlge.com.circuitosturisticos.Services.VolleyRP;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Request code for the Google sign-in intent; onActivityResult compares against it to tell the
     * Google result apart from Facebook's.
     */
    private final int RC_SIGN_IN = 100;
    private TextView reintentar;
    private LogicaWS ws;
    private EditText correo;
    private ProgressBar pBar;
    private GoogleSignInClient mGoogleSignInClient;
    private VolleyRP vollet;
    private RequestQueue mRequest;
    private SharedPreferences Preferencias;
    private CallbackManager callbackManager;
    /**
     * Starts true, so actions are allowed before the first connectivity broadcast arrives;
     * onConnectionLost and onConnectionFound change it afterwards.
     */
    private boolean estaConectado = true;
    ProgressBar progress_net;
    LinearLayout conexion;
    /**
     * Sent as the birthday argument in Registrar's URL. It keeps the URL-encoded space unless the
     * Facebook profile supplied a birthday, so Google sign-ups send it unchanged.
     */
    String Birthday = "%20";

    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to false, so a broadcast that lacks it counts as a connection
            // found.
            if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                 onConnectionFound();
            } else {
                 onConnectionLost();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(networkStateReceiver, intentFilter);

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        correo = (EditText) findViewById(R.id.correo);
        vollet = VolleyRP.getInstance(this);
        mRequest = vollet.getRequestQueue();
        conexion = (LinearLayout) findViewById(R.id.conexion);
        progress_net = (ProgressBar) findViewById(R.id.progress_net);
        reintentar = (TextView) findViewById(R.id.reintentar);
        // Retry link: hides itself and shows a spinner, then after 3000 ms restores both and shows
        // a toast if still offline. If a connection arrives first, onConnectionFound resets these
        // views.
        reintentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reintentar.setVisibility(View.INVISIBLE);
                progress_net.setVisibility(View.VISIBLE);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is read when the delayed task runs, not when the link was
                        // tapped.
                        if (!estaConectado) {
                            reintentar.setVisibility(View.VISIBLE);
                            progress_net.setVisibility(View.INVISIBLE);
                            Toast.makeText(LoginActivity.this, R.string.Conexion, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 3000);

            }
        });

        pBar = (ProgressBar) findViewById(R.id.pBar);
        // Holds Nombre, Correo and Estado from GuardarUsuario, plus Id_Circuito for users whose
        // state is 2.
        Preferencias = getSharedPreferences("PreferenciasUsuario", Context.MODE_PRIVATE);
        ws = new LogicaWS(this);
        register();

        callbackManager = CallbackManager.Factory.create();

        // Drops any earlier Facebook session, so the login button always starts a new sign-in.
        LoginManager.getInstance().logOut();
        LoginButton loginButton = (LoginButton)findViewById(R.id.login_button);
        loginButton.setLoginText(getResources().getString(R.string.facebook));
        // If the icon resource is missing, the button keeps its default look.
        try {
            loginButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_facebook), null, null, null);
        } catch (Resources.NotFoundException ignored) {}
        FacebookSdk.sdkInitialize(getApplicationContext());
        // The e-mail permission matters because Verificar identifies the person by e-mail.
        loginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The spinner stays up while the profile request and the server lookup run; the
                // failure branches below hide it again.
                pBar.setVisibility(View.VISIBLE);
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject me, GraphResponse response) {
                                Log.v("LoginActivity Response ", response.toString());
                                // A failed request brings no profile.
                                if (me == null) {
                                    pBar.setVisibility(View.INVISIBLE);
                                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.No_Disponible), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // A birthday is optional; if it is absent, the earlier value of
                                // Birthday is kept.
                                try {
                                    Birthday = me.getString("birthday");
                                } catch (JSONException ignored) {}
                                try {
                                    String name = me.getString("name");
                                    String email = me.getString("email");
                                    Log.v("Email = ", " " + email);
                                    Verificar(name, email);

                                } catch (JSONException e) {
                                    // An account that shares no e-mail cannot sign in.
                                    Log.wtf("Formato Login", e.getMessage());
                                    pBar.setVisibility(View.INVISIBLE);
                                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.No_Disponible), Toast.LENGTH_LONG).show();
                                }

                            }
                        });

                Bundle parameters = new Bundle();
                // Asks the Graph API for the fields the callback reads, including name, email and
                // birthday.
                parameters.putString("fields", "id,name,email,gender, birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                pBar.setVisibility(View.INVISIBLE);

                Toast.makeText(LoginActivity.this, getResources().getString(R.string.cancelado), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException exception) {
                pBar.setVisibility(View.INVISIBLE);
                // Only this exact message text gets the connection toast; every other Facebook
                // error gets the generic one.
                if (exception.getMessage().equals("CONNECTION_FAILURE: CONNECTION_FAILURE")) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.Conexion), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.No_Disponible), Toast.LENGTH_LONG).show();
                }
            }

        });
        logear();
        ingresar_google();
    }

    /**
     * Underlines the whole text of the create-account link and makes it open RegisterActivity.
     */
    private void register() {
        TextView register = (TextView) findViewById(R.id.crear_cuenta);
        SpannableString content = new SpannableString(register.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        register.setText(content);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent= new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);

            }
        });

    }

    /**
     * Launches Google sign-in only while connected; the result returns through onActivityResult
     * with RC_SIGN_IN.
     */
    public void ingresar_google() {
        Button ingresar_google = (Button) findViewById(R.id.ingresar_google);
        ingresar_google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
if (estaConectado) {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
} else {
    Toast.makeText(LoginActivity.this, R.string.Conexion, Toast.LENGTH_SHORT).show();
}
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is handed to the Facebook callback manager first, whatever its request
        // code, so the LoginButton callbacks can fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        }
    }

    /**
     * A failed sign-in throws ApiException, which is caught and leaves the screen unchanged.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (!account.getEmail().equals(Preferencias.getString("Correo", ""))) {
                 pBar.setVisibility(View.VISIBLE);
                    Verificar(account.getGivenName(), account.getEmail());
            } else {
               startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
               finish();

            }

        } catch (ApiException e) {

        }
    }

    /**
     * Creates the person with a GET URL built by LogicaWS, sending the URL-encoded space for two
     * fields plus the current Birthday. When the service replies "Usuario registrado
     * exitosamente", it saves the user with state 1 and opens MainActivity. On any other reply, an
     * unreadable reply or a network error, it signs out of both providers so the user can try
     * again.
     */
    private void Registrar(final String Nombre, final String Correo) {
        if (estaConectado) {
            String url;
            url = ws.Movile_Insert_Persona(Nombre, "%20", Correo, "%20", ws.Token_id(), Birthday);

            StringRequest so = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            // An empty reply does nothing, so the spinner stays visible.
                            if (!response.equals("")) {

                                try {

                                    // The service returns JSON with escaped quotes. The code
                                    // unescapes them and keeps the text from the first '{' to the
                                    // last '}'. For example, "{\"resultado\":\"x\"}" becomes
                                    // {"resultado":"x"}.
                                    response = response.replaceAll("[\\\\][\"]", "\"");
                                    // With no '{' in the reply, indexOf gives -1 and substring
                                    // throws StringIndexOutOfBoundsException, which the catch
                                    // below handles.
                                    JSONObject jsonObject = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));

                                    if (jsonObject.get("resultado").equals("Usuario registrado exitosamente")) {
                                        GuardarUsuario(Nombre, Correo, 1);
                                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.cuenta_creada), Toast.LENGTH_SHORT).show();
                                        startActivity(new Intent(LoginActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                        finish();
                                    } else {
                                         pBar.setVisibility(View.INVISIBLE);
                                         Toast.makeText(LoginActivity.this, getResources().getString(R.string.cuenta_ya_existe), Toast.LENGTH_SHORT).show();
                                         // Signs out of Google and Facebook so the next tap starts
                                         // a fresh sign-in.
                                         mGoogleSignInClient.signOut();
                                         LoginManager.getInstance().logOut();
                                         FacebookSdk.sdkInitialize(getApplicationContext());

                                    }

                                } catch (JSONException | StringIndexOutOfBoundsException e) {
                                     pBar.setVisibility(View.INVISIBLE);
                                     Toast.makeText(LoginActivity.this, getResources().getString(R.string.cuenta_ya_existe), Toast.LENGTH_SHORT).show();
                                     mGoogleSignInClient.signOut();
                                     LoginManager.getInstance().logOut();
                                     FacebookSdk.sdkInitialize(getApplicationContext());

                                }

                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    pBar.setVisibility(View.INVISIBLE);
                    // The text of the Volley error is appended to the maintenance message.
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.mantenimiento) + error, Toast.LENGTH_SHORT).show();
                    mGoogleSignInClient.signOut();
                    LoginManager.getInstance().logOut();
                    FacebookSdk.sdkInitialize(getApplicationContext());
                }
            });

            VolleyRP.addToQueue(so, mRequest, this, vollet);
        } else {
            pBar.setVisibility(View.INVISIBLE);
            Toast.makeText(this, R.string.Conexion, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up the typed e-mail and never registers. The first parse handles the not-found reply;
     * a found person's row has no "resultado" key, so get throws JSONException and the catch
     * parses the same reply again as a person row.
     */
    private void Login(final String Correo) {
        if (estaConectado) {
            String url;

            url = ws.Movile_Consulta_Personas(Correo, ws.Token_id());

            StringRequest so = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (!response.equals("")) {
                                try {
                                    response = response.replaceAll("[\\\\][\"]", "\"");
                                    response = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                                    JSONObject jsonObject = new JSONObject(response);
                                    JSONArray m_jArry = jsonObject.getJSONArray("Table");

                                    // "no se hizo" means no person has this e-mail. Any other
                                    // "resultado" value leaves the spinner showing.
                                    if (m_jArry.getJSONObject(0).get("resultado").equals("no se hizo")) {
                                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.cuenta_no_encontrada), Toast.LENGTH_SHORT).show();
                                        pBar.setVisibility(View.INVISIBLE);


                                    }

                                } catch (JSONException | StringIndexOutOfBoundsException e) {
                                    // If the exception came from substring, response here is
                                    // unescaped but untrimmed. State 1 saves the user and opens
                                    // MainActivity; state 2 also stores Id_Circuito from the first
                                    // row of Table1. Any other state leaves the screen as it is.
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        JSONArray m_jArry = jsonObject.getJSONArray("Table");
                                        if (m_jArry.getJSONObject(0).getInt("estado") == 1) {
                                            // The same "estado" field is read again as a string
                                            // and parsed to get the saved state.
                                            GuardarUsuario(m_jArry.getJSONObject(0).get("nombres_persona").toString(), Correo, Integer.parseInt(m_jArry.getJSONObject(0).get("estado").toString()));
                                            // apply() has already updated the in-memory
                                            // preferences, so the toast shows the e-mail just
                                            // saved.
                                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.Correo).concat(" ") + Preferencias.getString("Correo", ""), Toast.LENGTH_SHORT).show();
                                            startActivity(new Intent(LoginActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                            finish();
                                        } else if (m_jArry.getJSONObject(0).getInt("estado") == 2) {
                                            SharedPreferences.Editor editor = Preferencias.edit();
                                            JSONArray m_jArry1 = jsonObject.getJSONArray("Table1");
                                            // Id_Circuito is written in its own edit, before
                                            // GuardarUsuario writes the user fields.
                                            editor.putString("Id_Circuito", m_jArry1.getJSONObject(0).get("fk_circuito").toString());
                                            editor.apply();
                                            GuardarUsuario(m_jArry.getJSONObject(0).get("nombres_persona").toString(), Correo, Integer.parseInt(m_jArry.getJSONObject(0).get("estado").toString()));
                                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.Correo).concat(" ") + Preferencias.getString("Correo", ""), Toast.LENGTH_SHORT).show();
                                            startActivity(new Intent(LoginActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                            finish();
                                        }
                                    } catch (JSONException e1) {
                                        pBar.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors here only hide the spinner; no toast is shown and no provider
                    // is signed out.
                    pBar.setVisibility(View.INVISIBLE);
                }
            });

            VolleyRP.addToQueue(so, mRequest, this, vollet);
        } else {
            pBar.setVisibility(View.INVISIBLE);
            Toast.makeText(this, R.string.Conexion, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does the same lookup as Login for Google and Facebook users, but calls Registrar with the
     * provider's name when the service answers "no se hizo". It trims only from the first '{'
     * onward, and a reply that cannot be read in either shape signs the user out of both
     * providers.
     */
    private void Verificar(final String givenName, final String Correo) {
        if (estaConectado) {
            String url;
            url = ws.Movile_Consulta_Personas(Correo, ws.Token_id());

            StringRequest so = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            if (!response.equals("")) {
                                try {
                                    response = response.replaceAll("[\\\\][\"]", "\"");
                                    try {
                                        // With no '{', substring(-1) throws and the error is
                                        // swallowed, so the whole unescaped reply is parsed; that
                                        // parse then fails into the catch below.
                                        response = response.substring(response.indexOf("{"));
                                    } catch (Exception ignored) {

                                    }
                                    JSONObject jsonObject = new JSONObject(response);
                                    JSONArray m_jArry = jsonObject.getJSONArray("Table");

                                    // A found person's row has no "resultado" key, so get throws
                                    // and control passes to the catch, which reads "estado".
                                    if (m_jArry.getJSONObject(0).get("resultado").equals("no se hizo")) {
                                        Registrar(givenName, Correo);
                                    }

                                } catch (JSONException e) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        JSONArray m_jArry = jsonObject.getJSONArray("Table");
                                        if (m_jArry.getJSONObject(0).getInt("estado") == 1) {
                                            GuardarUsuario(m_jArry.getJSONObject(0).get("nombres_persona").toString(), Correo, Integer.parseInt(m_jArry.getJSONObject(0).get("estado").toString()));
                                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.Correo).concat(" ") + Preferencias.getString("Correo", ""), Toast.LENGTH_SHORT).show();
                                            startActivity(new Intent(LoginActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                            finish();
                                        } else if (m_jArry.getJSONObject(0).getInt("estado") == 2) {
                                            SharedPreferences.Editor editor = Preferencias.edit();
                                            JSONArray m_jArry1 = jsonObject.getJSONArray("Table1");
                                            editor.putString("Id_Circuito", m_jArry1.getJSONObject(0).get("fk_circuito").toString());
                                            editor.apply();
                                            GuardarUsuario(m_jArry.getJSONObject(0).get("nombres_persona").toString(), Correo, Integer.parseInt(m_jArry.getJSONObject(0).get("estado").toString()));
                                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.Correo).concat(" ") + Preferencias.getString("Correo", ""), Toast.LENGTH_SHORT).show();
                                            startActivity(new Intent(LoginActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                            finish();
                                        }
                                    } catch (JSONException e1) {
                                        // The reply fits neither shape, so the user gets the
                                        // not-found toast and is signed out of both providers.
                                        Log.wtf("Error",e1.getMessage());
                                        pBar.setVisibility(View.INVISIBLE);
                                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.cuenta_no_encontrada), Toast.LENGTH_SHORT).show();
                                        mGoogleSignInClient.signOut();
                                        LoginManager.getInstance().logOut();
                                        FacebookSdk.sdkInitialize(getApplicationContext());

                                    }

                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    pBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.mantenimiento) + error, Toast.LENGTH_SHORT).show();
                    mGoogleSignInClient.signOut();
                    LoginManager.getInstance().logOut();
                    FacebookSdk.sdkInitialize(getApplicationContext());
                }
            });

            VolleyRP.addToQueue(so, mRequest, this, vollet);
        } else {
            pBar.setVisibility(View.INVISIBLE);
            Toast.makeText(this, R.string.Conexion, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Correo saved here is what handleSignInResult compares against to skip the server on a later
     * Google sign-in.
     */
    private void GuardarUsuario(String Nombre, String Correo, int Estado) {
        SharedPreferences.Editor editor = Preferencias.edit();
        editor.putString("Nombre", Nombre);
        editor.putString("Correo", Correo);
        editor.putInt("Estado", Estado);
        editor.apply();
    }

    /**
     * The typed e-mail button checks, in order, the connection, the format through isEmailValid,
     * and then that the field is not empty, before calling Login.
     */
    public void logear() {
        Button ingresar = (Button) findViewById(R.id.ingresar);
        ingresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner is shown before any check, and each failing branch hides it again.
                pBar.setVisibility(View.VISIBLE);
                if (estaConectado) {
                if (isEmailValid(correo.getText().toString().trim())) {
                    if (!correo.getText().toString().equals("")) {
                        // The trimmed text is sent, matching the text that passed the format
                        // check.
                        Login(correo.getText().toString().trim());
                    } else {
                        pBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(LoginActivity.this, R.string.Campo_Vacio, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    pBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(LoginActivity.this, R.string.Formato_Correo, Toast.LENGTH_SHORT).show();
                }
                } else {
                    pBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(LoginActivity.this, R.string.Conexion, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    static boolean isEmailValid(String Correo) {
        Pattern pattern = Pattern.compile("^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$",   //Patrón de Email
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(Correo);
        return matcher.matches();
    }

    /**
     * Shows the offline banner; Registrar, Login, Verificar and the Google button refuse to
     * proceed while the flag is false.
     */
    private void onConnectionLost() {
        estaConectado = false;
        conexion.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the retry views, so a pending 3-second retry check finds the flag true and leaves
     * them alone.
     */
    private void onConnectionFound() {
        estaConectado = true;
        conexion.setVisibility(View.GONE);
        reintentar.setVisibility(View.VISIBLE);
        progress_net.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(networkStateReceiver);
    }

}
