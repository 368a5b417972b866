package cdi.jlge.com.circuitosturisticos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: runs the replacement service, launches the app as the launcher does, with Robolectric as the
 * device, and prints each screen that it reaches with its visible texts. The host's part only: the e-mail that an
 * earlier sign-in left on the device (-Dcorreo), permissions granted, GPS on (ConServicio).
 * mvn -q test -Dtest=Inicio [-Dcorreo=viajero@example.com]
 */
public class Inicio extends ConServicio {

    @Test
    public void iniciar() throws Exception {
        if (System.getProperty("correo") != null) {
            app.getSharedPreferences("PreferenciasUsuario", Context.MODE_PRIVATE).edit().putString("Correo", System.getProperty("correo")).commit();
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int pantalla = 0; intent != null && pantalla < 2; pantalla++) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = null;
            for (long fin = System.currentTimeMillis() + (pantalla == 0 ? 15000 : 3000); intent == null && System.currentTimeMillis() < fin; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(activity).getNextStartedActivity();
            }
            System.out.println("== " + activity.getClass().getSimpleName());
            imprimir(activity.getWindow().getDecorView());
        }
    }

    private static void imprimir(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) imprimir(((ViewGroup) v).getChildAt(i));
    }
}
