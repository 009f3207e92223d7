/*
 * Shows one page of channels as a grid and opens a channel's schedule on tap. The channel list
 * arrives as a Parcelable under the "object" argument and is given to ChannelGridAdapter. The
 * click listener also captures it, so both read the same list. A tapped cell's index picks the
 * channel whose number goes to CanalePalinsestoActivity as "idCanale".
 */
package app.guide.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalleren.guidatv.CanalePalinsestoActivity;
import com.dalleren.guidatv.entities.ListaCanali;
import com.dalleren.guidatv.se.R;

public class ChannelGridFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(R.layout.fragment_canali_grid, container, false);

        Bundle args = getArguments();
        // getArguments is not null-checked, so this fragment must be created with an arguments
        // bundle holding this key.
        final ListaCanali canali = args.getParcelable("object");

        GridView gridview = rootView.findViewById(R.id.gridview);
        gridview.setAdapter(new ChannelGridAdapter(getActivity(), canali));


        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getActivity(), CanalePalinsestoActivity.class);
                intent.putExtra("idCanale", canali.get(i).getNumber());
                startActivity(intent);
            }
        });

        return rootView;
    }
}
