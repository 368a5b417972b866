/*
 * Registration screen: the button handler trims the name and e-mail and rejects an empty field or
 * a badly formed address with a toast. Otherwise it sends a GET to the URL that LogicaWS builds,
 * through the app-wide Volley queue. On a JSON reply whose resultado equals the success message,
 * it stores name, e-mail and Estado 1 in PreferenciasUsuario and opens MainActivity. Any other
 * reply, including text that fails to parse as JSON, shows the account-exists toast, and a Volley
 * error shows the connection toast.
 */
package cdi.jlge.com.circuitosturisticos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cdi.jlge.com.circuitosturisticos.Services.LogicaWS;
import cdi.jlge.com.circuitosturisticos.Services.VolleyRP;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account with a name and an e-mail (Movile_Insert_Persona, as LoginActivity.Registrar does) and opens
 * the main screen.
 */
public class RegisterActivity extends AppCompatActivity {
    private EditText nombre, correo;
    private LogicaWS ws;
    private VolleyRP vollet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        nombre = (EditText) findViewById(R.id.txtNombreRegistro);
        correo = (EditText) findViewById(R.id.txtCorreoRegistro);
        ws = new LogicaWS(this);
        vollet = VolleyRP.getInstance(this);
        findViewById(R.id.btnRegistrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are trimmed before the emptiness check, so a field holding only
                // spaces counts as empty.
                String Nombre = nombre.getText().toString().trim(), Correo = correo.getText().toString().trim();
                if (Nombre.equals("") || Correo.equals("")) {
                    Toast.makeText(RegisterActivity.this, R.string.Campo_Vacio, Toast.LENGTH_SHORT).show();
                } else if (!LoginActivity.isEmailValid(Correo)) {
                    Toast.makeText(RegisterActivity.this, R.string.Formato_Correo, Toast.LENGTH_SHORT).show();
                } else {
                    Registrar(Nombre, Correo);
                }
            }
        });
    }

    private void Registrar(final String Nombre, final String Correo) {
        // The three remaining fields of the insert are given the literal "%20", and the token
        // comes from ws.Token_id().
        String url = ws.Movile_Insert_Persona(Nombre, "%20", Correo, "%20", ws.Token_id(), "%20");
        StringRequest so = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Turns every backslash-quote pair into a bare quote, e.g.
                    // {\"resultado\":\"x\"} becomes {"resultado":"x"}, so the text can be parsed
                    // as JSON.
                    response = response.replaceAll("[\\\\][\"]", "\"");
                    // Only the text from the first { to the last } inclusive is parsed, so
                    // anything the reply wraps around the object is dropped.
                    JSONObject jsonObject = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));
                    // An exact match on the success text is required; a different resultado, or a
                    // missing key (get throws JSONException), falls through to the toast at the
                    // end.
                    if (jsonObject.get("resultado").equals("Usuario registrado exitosamente")) {
                        SharedPreferences.Editor editor = getSharedPreferences("PreferenciasUsuario", Context.MODE_PRIVATE).edit();
                        editor.putString("Nombre", Nombre);
                        editor.putString("Correo", Correo);
                        editor.putInt("Estado", 1);
                        editor.apply();
                        Toast.makeText(RegisterActivity.this, R.string.cuenta_creada, Toast.LENGTH_SHORT).show();
                        // CLEAR_TOP plus finish() leaves this screen off the back stack once the
                        // account exists.
                        startActivity(new Intent(RegisterActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                        // The return skips the failure toast below.
                        return;
                    }
                } catch (JSONException ignored) {
                }
                Toast.makeText(RegisterActivity.this, R.string.cuenta_ya_existe, Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(RegisterActivity.this, R.string.Conexion, Toast.LENGTH_SHORT).show();
            }
        });
        // Volley delivers both callbacks on the main thread, which the toasts and startActivity
        // inside them need.
        VolleyRP.addToQueue(so, vollet.getRequestQueue(), this, vollet);
    }
}
