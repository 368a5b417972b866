/*
 * Fills each card of a circuit list from a list of Circuitos and wires its buttons to a
 * MainActivity, which must be the Context passed in because every bind casts it. onBindViewHolder
 * reads shared activity flags (estaConectado, EstadoReproduccion, EstadoUsuario, ultima_imagen) to
 * decide whether a tap opens info, draws the route, plays a trailer, starts the circuit or starts
 * a download. Taps made while estaConectado is false show a connection toast instead. The trailer
 * handler clears EstadoReproduccion. Every other action except download checks that flag, so those
 * actions do nothing until the activity sets it back.
 */
package cdi.jlge.com.circuitosturisticos.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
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

public class AdapterCircuitos extends RecyclerView.Adapter<AdapterCircuitos.CircuitoViewHolder> {


    private final Context context;
    private final ArrayList<Circuitos> circuitolista;
    /**
     * Characters that Uri.encode leaves as they are when the image URL is escaped. '%' is among
     * them, so the "%20" already put in for spaces is not encoded a second time.
     */
    final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";

    public AdapterCircuitos(ArrayList<Circuitos> circuitolista, Context context) {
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
     * Every row uses the same card layout, so a single view type of 0 is reported.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Binds one Circuitos to a recycled card: text and rating first, then the image, then one
     * listener per button. The listeners are rebuilt on every bind so each captures this row's
     * position and replaces the one left from the previous row.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final CircuitoViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final MainActivity mainActivity = (MainActivity) context;
        // An empty getTiempo_estimado value leaves only the category. Otherwise it is appended
        // after " - ", so category "A" and value "B" show "A - B".
        if (!circuitolista.get(position).getTiempo_estimado().equals("")) {
            holder.texto_primario.setText((circuitolista.get(position).getCategoria() + " - " + circuitolista.get(position).getTiempo_estimado()));
        } else {
            holder.texto_primario.setText((circuitolista.get(position).getCategoria()));
        }

        holder.descripcion_corta.setText(circuitolista.get(position).getDescripcion_Corta_Circuito());
        holder.valor.setText(circuitolista.get(position).getPrecio());
        holder.ranking_circuito.setRating(circuitolista.get(position).getPromedio_Circuito());

        holder.texto_title.setText(circuitolista.get(position).getNombre_Circuito());
        // The count string gets a space and the localized sitios text, so "5" becomes "5 "
        // followed by that resource string.
        holder.numero_sitios.setText(circuitolista.get(position).getCantidad_Sitio().concat(" " + context.getResources().getString(R.string.sitios)));

        Picasso.with(context)
                .load(Uri.encode(circuitolista.get(position).getImagen_Circuito().replace(" ", "%20"), ALLOWED_URI_CHARS))
                .error(R.drawable.desierto)
                .fit()
                .into(holder.imageView);

        // Tapping the image sends the same info request as the info button, with the loader shown
        // first, but it is gated only on EstadoReproduccion, not on estaConectado.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainActivity.EstadoReproduccion) {
                    mainActivity.loder.setVisibility(View.VISIBLE);
                    mainActivity.Circuito_Info(circuitolista.get(position).getId_Circuito(), "");
                }
            }
        });

        holder.info_circuito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainActivity.estaConectado) {
                    if (mainActivity.EstadoReproduccion) {
                        mainActivity.loder.setVisibility(View.VISIBLE);
                        mainActivity.Circuito_Info(circuitolista.get(position).getId_Circuito(), "");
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
                        mainActivity.titulo_circuito.setText( circuitolista.get(position).getNombre_Circuito());
                        mainActivity.PintarRecorrido(circuitolista.get(position).getId_Circuito(), position);
                    }
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Starting the trailer clears scrollCircuitos and EstadoReproduccion before requesting
        // playback. Until the activity restores the flag, every card action that tests
        // EstadoReproduccion is ignored.
        holder.trailer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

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

        holder.play_circuito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled first so repeated taps are ignored while this click is
                // handled. Every branch that does not hand the button to ComenzarCircuito
                // re-enables it itself.
                holder.play_circuito.setClickable(false);
                holder.play_circuito.setEnabled(false);
                // An EstadoUsuario of 2 blocks starting any circuit and shows the
                // bloqueo_ejecucion message. The same value also keeps the download button hidden
                // further down.
                if (mainActivity.EstadoUsuario == 2) {
                    holder.play_circuito.setClickable(true);
                    holder.play_circuito.setEnabled(true);
                    Toast.makeText(context, context.getResources().getString(R.string.bloqueo_ejecucion), Toast.LENGTH_SHORT).show();
                } else {

                    if (mainActivity.estaConectado) {
                        if (mainActivity.EstadoReproduccion) {
                            // ComenzarCircuito receives the button and is left to re-enable it.
                            mainActivity.ComenzarCircuito(position, holder.play_circuito);
                        } else {
                            holder.play_circuito.setClickable(true);
                            holder.play_circuito.setEnabled(true);
                        }
                    } else {
                        holder.play_circuito.setClickable(true);
                        holder.play_circuito.setEnabled(true);
                        Toast.makeText(context, context.getResources().getString(R.string.Conexion), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        holder.download_circuito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty ultima_imagen is taken as no download running. Otherwise the tap only
                // shows a toast saying a circuit is already being downloaded.
                if (mainActivity.ultima_imagen.equals("")) {
                    mainActivity.Consultar_Descarga_Circuitos(circuitolista.get(position).getId_Circuito(), position);
                } else {
                    Toast.makeText(context, "Se esta descargando un circuito actualmente", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Offer the download only for circuits not yet stored locally; a recycled holder is hidden
        // first, so it does not keep VISIBLE from an earlier row.
        holder.download_circuito.setVisibility(View.GONE);
        if ((mainActivity.AppToTrip.ConsultaCircuitosId(circuitolista.get(position).getId_Circuito())).getCount() == 0) {
            // Users with EstadoUsuario 2 never get the button, even for circuits not stored
            // locally, in line with the play block above.
            if (mainActivity.EstadoUsuario != 2) {
                holder.download_circuito.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public int getItemCount() {
        return circuitolista.size();
    }


    /**
     * Holds the views of one tarjeta_circuito card. They are looked up once per inflated view in
     * the constructor, so later binds reuse them instead of searching the view tree again.
     */
    static class CircuitoViewHolder extends RecyclerView.ViewHolder {

        final TextView texto_primario, descripcion_corta,
                texto_title, valor, numero_sitios;

        final FloatingActionButton trailer, download_circuito, play_circuito, recorrido;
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
            download_circuito = (FloatingActionButton) itemView.findViewById(R.id.download_circuito);
            play_circuito = (FloatingActionButton) itemView.findViewById(R.id.play_circuito);
            recorrido = (FloatingActionButton) itemView.findViewById(R.id.recorrido);
            ranking_circuito = (RatingBar) itemView.findViewById(R.id.ranking);
            numero_sitios = (TextView) itemView.findViewById(R.id.numero_sitios);
        }

    }

}
