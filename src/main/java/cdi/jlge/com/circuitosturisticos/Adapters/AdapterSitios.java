/*
 * Shows tourist sites as cards in a RecyclerView, one card per entry of the list passed in, with
 * image, numbered title, short description and like and dislike counts. The context must be a
 * MainActivity: each bind casts it and gives the card's listeners access to its connectivity flag,
 * playback flag and navigation methods. Tapping the image opens the site's details, and tapping
 * the trailer button starts its narration. Both actions run only while MainActivity reports a
 * connection; otherwise a short Toast is shown.
 */
package cdi.jlge.com.circuitosturisticos.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cdi.jlge.com.circuitosturisticos.MainActivity;
import cdi.jlge.com.circuitosturisticos.Modelos.Sitios;
import cdi.jlge.com.circuitosturisticos.R;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterSitios extends RecyclerView.Adapter<AdapterSitios.SitioViewHolder> {

    /**
     * The list is kept by reference, not copied, and is read again on every bind and every click,
     * so rows reflect its contents at that moment.
     */
    private final ArrayList<Sitios> sitiolista;
    /**
     * Must be a MainActivity, since onBindViewHolder casts it; it also supplies Picasso's context
     * and the Toast string resources.
     */
    private final Context context;

    public AdapterSitios(ArrayList<Sitios> sitiolista, Context context) {

        this.sitiolista = sitiolista;
        this.context = context;

    }

    @NonNull
    @Override
    public SitioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // attachToRoot is false because RecyclerView attaches the row itself; inflating against
        // parent still applies its layout params.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tarjeta_sitio, parent, false);
        return new SitioViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull final SitioViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final MainActivity mainActivity = (MainActivity) context;

        holder.descripcion_corta.setText(sitiolista.get(position).getDescripcion_Corta_Sitio());
        // The title joins the site's order string, " de ", the list size and the name, so order
        // "3" in a list of 10 sites named "Plaza" gives "3 de 10 Plaza".
        holder.texto_title.setText(sitiolista.get(position).getOrden().concat(" de ").
                concat(String.valueOf(sitiolista.size())).concat(" "+sitiolista.get(position).getNombre_Sitio()));
        holder.dislikes_site.setText(String.valueOf(sitiolista.get(position).getDislike()));
        holder.likes_sitio.setText(String.valueOf(sitiolista.get(position).getLike()));
        // fit() sizes the bitmap to the ImageView after layout; when the URL fails to load, the
        // desierto drawable is shown.
        Picasso.with(context)
                .load(sitiolista.get(position).getImagen_Sitio())
                .error(R.drawable.desierto)
                .fit()
                .centerInside()
                .into(holder.imageView);

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener keeps the position captured at bind time and looks up that entry's
                // id only when the image is tapped.
                if(mainActivity.estaConectado)
                mainActivity.Sitio_Info(sitiolista.get(position).getId_Sitio());
                else
                    Toast.makeText(context,context.getResources().getString(R.string.Conexion),Toast.LENGTH_SHORT).show();
            }
        });

        holder.trailer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mainActivity.estaConectado) {
                    // Narration starts only while EstadoReproduccion is true; clearing it before
                    // the calls makes further taps do nothing until the flag is true again, and
                    // scrollSitios is cleared along with it.
                    if (mainActivity.EstadoReproduccion) {
                        mainActivity.scrollSitios = false;
                        mainActivity.EstadoReproduccion = false;
                        mainActivity.reproduccion("sitio", sitiolista.get(position).getId_Sitio(), "descripcion_corta_sitio", mainActivity.Lang);
                        mainActivity.LeerTrailer(sitiolista.get(position).getNombre_Sitio(),sitiolista.get(position).getDescripcion_Corta_Sitio());
                    }
                }else
                    Toast.makeText(context,context.getResources().getString(R.string.Conexion),Toast.LENGTH_SHORT).show();

            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the RecyclerView shows no rows instead of throwing.
        return (sitiolista == null) ? 0 : sitiolista.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every card uses the same layout, so a single view type is reported.
        return 0;
    }

    static class SitioViewHolder extends RecyclerView.ViewHolder {
        final TextView descripcion_corta;
        final TextView texto_title;
        final FloatingActionButton trailer;
        final ImageView imageView;
        final TextView dislikes_site;
        final TextView likes_sitio;

        SitioViewHolder(@NonNull View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.imagen);
            descripcion_corta = itemView.findViewById(R.id.descripcion_corta);
            texto_title = itemView.findViewById(R.id.texto_title);
            trailer = itemView.findViewById(R.id.trailer);
            dislikes_site = itemView.findViewById(R.id.dislikes_site);
            likes_sitio = itemView.findViewById(R.id.likes_site);
        }

    }

}
