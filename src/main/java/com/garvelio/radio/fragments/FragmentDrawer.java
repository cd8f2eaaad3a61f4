package com.garvelio.radio.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.gospelidea.ipuaradio.R;

/**
 * The navigation drawer: a list of the items of R.array.nav_items. A click reports the item's
 * position to the listener, then closes the drawer.
 */
public class FragmentDrawer extends Fragment {

    public interface OnItemClickListener {
        void onNavigationItemClick(View view, int position);
    }

    public interface NavigationDrawer {
        void closeDrawer();
    }

    private OnItemClickListener itemListener;
    private NavigationDrawer navigationDrawer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.nav_items)));
        list.setOnItemClickListener((parent, view, position, id) -> {
            itemListener.onNavigationItemClick(view, position);
            navigationDrawer.closeDrawer();
        });
        return list;
    }

    /**
     * The toolbar's navigation button opens the drawer. It opens even while the drawer is locked
     * closed, as the lock only stops swipes.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        View drawerView = requireActivity().findViewById(fragmentId);
        toolbar.setNavigationOnClickListener(v -> drawerLayout.openDrawer(drawerView));
    }

    public <L extends OnItemClickListener & NavigationDrawer> void setDrawerListener(L listener) {
        itemListener = listener;
        navigationDrawer = listener;
    }
}
