/*
 * Shows macro-circuit cards with the same tarjeta_circuito layout as the regular circuit list,
 * hiding the price, rating, primary text, play and download controls on each bind. Only the info,
 * route and trailer buttons get listeners. Each is gated on the MainActivity flags estaConectado
 * and EstadoReproduccion, with a connection toast when offline. The Context must be a MainActivity
 * because onBindViewHolder casts it.
 */
package cdi.jlge.com.circuitosturisticos.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cdi.jlge.com.circuitosturisticos.MainActivity;
import cdi.jlge.com.circuitosturisticos.Modelos.Circuitos;
import cdi.jlge.com.circuitosturisticos.R;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterCircuitosMacro extends RecyclerView.Adapter<AdapterCircuitosMacro.CircuitoViewHolder> {


    private final Context context;
    private final ArrayList<Circuitos> circuitolista;


    public AdapterCircuitosMacro(ArrayList<Circuitos> circuitolista, Context context) {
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


    /**
     * One layout serves every row, so the view type is always 0.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Every bind sets the same views to GONE, so a recycled card never shows a control this list
     * does not use. The listeners are rebuilt each time to capture the current position.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final CircuitoViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final MainActivity mainActivity = (MainActivity) context;

        holder.texto_primario.setVisibility(View.GONE);
        holder.valor.setVisibility(View.GONE);
        holder.ranking_circuito.setVisibility(View.GONE);
        holder.play_circuito.setVisibility(View.GONE);
        holder.download_circuito.setVisibility(View.GONE);

        // Here the count is labelled as circuits, so "4" becomes "4 Circuitos". The label is a
        // fixed literal, not a string resource.
        holder.numero_sitios.setText(circuitolista.get(position).getCantidad_Sitio() + " Circuitos");
        holder.descripcion_corta.setText(circuitolista.get(position).getDescripcion_Circuito());

        holder.texto_title.setText(circuitolista.get(position).getNombre_Circuito());

        // The image URL goes to Picasso as stored, without the space replacement and Uri.encode
        // step the regular circuit adapter applies. A failed load shows desierto.
        Picasso.with(context)
                .load(circuitolista.get(position).getImagen_Circuito())
                .error(R.drawable.desierto)
                .fit()
                .into(holder.imageView);

        holder.info_circuito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainActivity.estaConectado) {
                    if (mainActivity.EstadoReproduccion) {
                        mainActivity.loder.setVisibility(View.VISIBLE);
                        // The second argument is "macro" here, while the regular circuit list
                        // passes an empty string for the same call.
                        mainActivity.Circuito_Info(circuitolista.get(position).getId_Circuito(), "macro");
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                }
            }
        });

        holder.recorrido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainActivity.estaConectado) {
                    if (mainActivity.EstadoReproduccion) {
                        // The title comes from this row, but the macro circuits are then loaded
                        // with a fixed argument of 0 rather than this row's id or position, after
                        // the loader is shown.
                        mainActivity.titulo_circuito.setText( circuitolista.get(position).getNombre_Circuito());
                        mainActivity.loder.setVisibility(View.VISIBLE);
                        mainActivity.Consulta_Circuitos_Macro(0);
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                }
            }
        });

        holder.trailer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // As in the regular list, the trailer clears scrollCircuitos and
                // EstadoReproduccion before playback. Info, route and trailer on these cards then
                // do nothing until the activity sets the flag again.
                if (mainActivity.estaConectado) {
                    if (mainActivity.EstadoReproduccion) {
                        mainActivity.scrollCircuitos = false;
                        mainActivity.EstadoReproduccion = false;
                        mainActivity.loder.setVisibility(View.VISIBLE);
                        mainActivity.reproduccion("circuito", circuitolista.get(position).getId_Circuito(), "descripcion_circuito", mainActivity.Lang);
                        mainActivity.LeerTrailer(circuitolista.get(position).getNombre_Circuito(), circuitolista.get(position).getDescripcion_Circuito());
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * The count follows the shared list directly, so the owner must notify the adapter after
     * changing that list for the rows to match.
     */
    @Override
    public int getItemCount() {
        return circuitolista.size();
    }


    /**
     * Looks up one card's views once in the constructor. download_circuito and play_circuito are
     * kept here only so each bind can hide them.
     */
    static class CircuitoViewHolder extends RecyclerView.ViewHolder {

        final TextView texto_primario, descripcion_corta,
                texto_title, valor, numero_sitios;

        final FloatingActionButton trailer, download_circuito, play_circuito, recorrido;
        final RatingBar ranking_circuito;
        final ImageView imageView;
        final Button info_circuito;

        protected CircuitoViewHolder(View itemView) {
            super(itemView);
            info_circuito = (Button) itemView.findViewById(R.id.info_circuito);
            imageView = (ImageView) itemView.findViewById(R.id.imagen);
            texto_primario = (TextView) itemView.findViewById(R.id.texto_primario);
            descripcion_corta = (TextView) itemView.findViewById(R.id.descripcion_corta);
            texto_title = (TextView) itemView.findViewById(R.id.texto_title);
            valor = (TextView) itemView.findViewById(R.id.valor);

            trailer = (FloatingActionButton) itemView.findViewById(R.id.trailer);
            download_circuito = (FloatingActionButton) itemView.findViewById(R.id.download_circuito);
            play_circuito = (FloatingActionButton) itemView.findViewById(R.id.play_circuito);
            recorrido = (FloatingActionButton) itemView.findViewById(R.id.recorrido);
            ranking_circuito = (RatingBar) itemView.findViewById(R.id.ranking);
            numero_sitios = (TextView) itemView.findViewById(R.id.numero_sitios);
        }

    }

}
