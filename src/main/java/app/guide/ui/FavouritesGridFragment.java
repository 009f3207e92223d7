/*
 * Shows one page of channels as a checkbox grid for picking favourites, passing the Parcelable
 * channel list from the "object" argument to FavouriteChannelGridAdapter.
 */
package app.guide.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dalleren.guidatv.entities.ListaCanali;
import com.dalleren.guidatv.se.R;

public class FavouritesGridFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(
                R.layout.fragment_seleziona_preferiti_grid, container, false);

        // getArguments is not null-checked, so this fragment must be created with an arguments
        // bundle.
        Bundle args = getArguments();
        ListaCanali canali = args.getParcelable("object");

        GridView gridview = rootView.findViewById(R.id.gridview);

        gridview.setAdapter(new FavouriteChannelGridAdapter(getActivity(), canali));


        return rootView;
    }
}
