/*
 * Lists circuits stored on the device inside a SimpleMapViewActivity, which must be the Context
 * because onBindViewHolder casts it. Each card shows the title, the getContexto text and a cover
 * image read from a local file. It hides the text, price, count, trailer, route, info and rating
 * views and shows the delete button. Delete and play both open the same non-cancelable
 * confirmation dialog built from activity_mensajes. Only its accept button passes the row position
 * to BorrarCircuito or IniciarCircuito on the activity.
 */
package cdi.jlge.com.circuitosturisticos.Adapters;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cdi.jlge.com.circuitosturisticos.Modelos.Circuitos;
import cdi.jlge.com.circuitosturisticos.R;
import cdi.jlge.com.circuitosturisticos.SimpleMapViewActivity;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class AdapterCircuitosOffline extends RecyclerView.Adapter<AdapterCircuitosOffline.CircuitoViewHolder> {

    private final Context context;
    private final ArrayList<Circuitos> circuitolista;


    public AdapterCircuitosOffline(ArrayList<Circuitos> circuitolista, Context context) {
        this.circuitolista = circuitolista;
        this.context = context;
    }

    @NonNull
    @Override
    public CircuitoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        final View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tarjeta_circuito, parent, false);


        return new CircuitoViewHolder(view);
    }


    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Visibility is set on every bind and a new listener is built per button, so a recycled card
     * takes this row's state and position.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final CircuitoViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final SimpleMapViewActivity mapActivity = (SimpleMapViewActivity) context;
        // Cover image stored locally inside the downloaded circuit's folder
        String route = mapActivity.media_circuito + circuitolista.get(position).getNombre_Circuito().replace(" ", "_") + "/" + circuitolista.get(position).getNombre_Circuito().replace(" - (Beta)", "").replace(" ", "_") + ".jpg";

        // The folder keeps the full name with spaces turned into underscores, while the file name
        // first drops " - (Beta)". So "Ruta Sur - (Beta)" gives media_circuito +
        // "Ruta_Sur_-_(Beta)/Ruta_Sur.jpg".
        final File image = new File(route);

        holder.texto_primario.setVisibility(View.GONE);
        holder.valor.setVisibility(View.GONE);
        holder.numero_sitios.setVisibility(View.GONE);
        holder.trailer.setVisibility(View.GONE);
        holder.recorrido.setVisibility(View.GONE);
        holder.drop_circuito.setVisibility(View.VISIBLE);
        holder.info_circuito.setVisibility(View.GONE);
        holder.ranking_circuito.setVisibility(View.GONE);

        holder.descripcion_corta.setText(circuitolista.get(position).getContexto());

        holder.texto_title.setText(circuitolista.get(position).getNombre_Circuito());

        // Loaded from the local file rather than a URL; if it is missing or unreadable Picasso
        // shows desierto. centerInside after fit keeps the whole picture inside the view without
        // cropping.
        Picasso.with(context)
                .load(image)
                .error(R.drawable.desierto)
                .fit()
                .centerInside()
                .into(holder.imageView);


        // Asks for confirmation before deleting. The dialog is not cancelable, so it closes only
        // through aceptar or cancelar.
        holder.drop_circuito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog customDialog1 = new Dialog(context, R.style.Theme_Dialog_Translucent);
                customDialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                customDialog1.setCancelable(false);
                customDialog1.setContentView(R.layout.activity_mensajes);
                // The message is a fixed Spanish literal with the circuit name inserted, not a
                // string resource.
                String texto = "Seguro desea borrar el circuito " + circuitolista.get(position).getNombre_Circuito() + " ?";
                ((TextView) customDialog1.findViewById(R.id.contenido)).setText(texto);
                customDialog1.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tapped button is made unclickable before dismissing, so a quick
                        // second tap cannot call BorrarCircuito again for the same position.
                        view.setClickable(false);
                        customDialog1.dismiss();
                        mapActivity.BorrarCircuito(position);
                    }
                });

                customDialog1.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancelling only closes the dialog; the list and the activity are left
                        // unchanged.
                        view.setClickable(false);
                        customDialog1.dismiss();
                    }
                });
                customDialog1.show();
            }
        });

        // Starting a stored circuit follows the same confirmation pattern, and IniciarCircuito
        // runs only after aceptar.
        holder.play_circuito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog customDialog1 = new Dialog(context, R.style.Theme_Dialog_Translucent);
                customDialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                customDialog1.setCancelable(false);
                customDialog1.setContentView(R.layout.activity_mensajes);
                String texto = "Quieres iniciar el circuito " + circuitolista.get(position).getNombre_Circuito() + " ?";
                ((TextView) customDialog1.findViewById(R.id.contenido)).setText(texto);
                customDialog1.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Making the tapped button unclickable first keeps a double tap from
                        // calling IniciarCircuito twice.
                        view.setClickable(false);
                        customDialog1.dismiss();
                        mapActivity.IniciarCircuito(position);
                    }
                });

                customDialog1.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.setClickable(false);
                        customDialog1.dismiss();
                    }
                });
                customDialog1.show();
            }
        });

    }

    @Override
    public int getItemCount() {
        return circuitolista.size();
    }


    /**
     * Looks up one card's views once. Unlike the other adapters, this holder binds drop_circuito,
     * the delete button, and not download_circuito.
     */
    static class CircuitoViewHolder extends RecyclerView.ViewHolder {

        final TextView texto_primario, descripcion_corta,
                texto_title, valor, numero_sitios;

        final FloatingActionButton trailer, drop_circuito, play_circuito, recorrido;
        final RatingBar ranking_circuito;
        final Button info_circuito;
        final ImageView imageView;

        protected CircuitoViewHolder(View itemView) {
            super(itemView);
            info_circuito = (Button) itemView.findViewById(R.id.info_circuito);
            imageView = (ImageView) itemView.findViewById(R.id.imagen);
            texto_primario = (TextView) itemView.findViewById(R.id.texto_primario);
            descripcion_corta = (TextView) itemView.findViewById(R.id.descripcion_corta);
            texto_title = (TextView) itemView.findViewById(R.id.texto_title);
            valor = (TextView) itemView.findViewById(R.id.valor);

            trailer = (FloatingActionButton) itemView.findViewById(R.id.trailer);
            drop_circuito = (FloatingActionButton) itemView.findViewById(R.id.drop_circuito);
            play_circuito = (FloatingActionButton) itemView.findViewById(R.id.play_circuito);
            recorrido = (FloatingActionButton) itemView.findViewById(R.id.recorrido);
            ranking_circuito = (RatingBar) itemView.findViewById(R.id.ranking);
            numero_sitios = (TextView) itemView.findViewById(R.id.numero_sitios);
        }

    }

}
