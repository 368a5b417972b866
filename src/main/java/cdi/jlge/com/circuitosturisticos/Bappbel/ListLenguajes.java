/*
 * Fills a language list for the Bappbel screen, building each row from list_lenguajes_bpp with the
 * language's name and its flag drawable. Row views come only from getView, so the layout handed to
 * the ArrayAdapter constructor is not used for these rows.
 */
package cdi.jlge.com.circuitosturisticos.Bappbel;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cdi.jlge.com.circuitosturisticos.Modelos.Lenguages;
import cdi.jlge.com.circuitosturisticos.R;

import java.util.ArrayList;

class ListLenguajes extends ArrayAdapter<Lenguages> {

    private final Activity activity;
    private final ArrayList<Lenguages> lenguajes;

    public ListLenguajes(Activity activity, ArrayList<Lenguages> Lenguaje) {
        super(activity, R.layout.activity_main_bpp, Lenguaje);
        this.activity = activity;
        this.lenguajes = Lenguaje;

    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {


        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // Each call inflates a new row with no parent, and the recycled view passed in is not
        // reused.
        View item =layoutInflater.inflate(R.layout.list_lenguajes_bpp,null,true);

        TextView Nombre = item.findViewById(R.id.Nombre);
        Nombre.setText(lenguajes.get(position).getLenguaje());

        ImageView Bandera = item.findViewById(R.id.Bandera);
        // getBandera is used as a drawable resource id, so it must name an existing drawable.
        Bandera.setImageResource(lenguajes.get(position).getBandera());

        return item;
    }
}
