/*
 * Binds study-aid listings to list rows and chooses, for each row, which overflow menu ids and
 * which detail text apply. getView sorts a listing in a fixed order: a listing that holds a local
 * study aid first, then one whose author matches the user id kept in CredentialStore, and
 * otherwise a pinned one. The click listener builds a PopupMenu from the chosen ids and passes any
 * selection to the fragment together with the listing.
 */
package com.obdevan.android.library.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obdevan.android.library.R;
import com.obdevan.android.library.fragments.BaseCreationHomeFragment;
import com.obdevan.android.library.model.StudyAidListing;

import java.util.ArrayList;

/**
 * Rows of the home list: each study aid's title, whose or where it is, and an overflow menu with
 * the items for study aids saved only on the device, the user's own, or others' pinned ones.
 */
public class StudyAidCreationListAdapter extends ArrayAdapter<StudyAidListing> {

    /**
     * Layout inflated for a row when the list has no view to recycle.
     */
    private final int resource;
    private final ArrayList<Integer> overflowMenuItemsForOwned;
    private final ArrayList<Integer> overflowMenuItemsForPinned;
    private final ArrayList<Integer> overflowMenuItemsForOffline;
    private final BaseCreationHomeFragment fragment;
    private final String currentUserName;

    public StudyAidCreationListAdapter(Context context, int resource, ArrayList<StudyAidListing> listings,
            ArrayList<Integer> overflowMenuItemsForOwned, ArrayList<Integer> overflowMenuItemsForPinned,
            ArrayList<Integer> overflowMenuItemsForOffline, BaseCreationHomeFragment fragment, String currentUserName) {
        super(context, resource, listings);
        this.resource = resource;
        this.overflowMenuItemsForOwned = overflowMenuItemsForOwned;
        this.overflowMenuItemsForPinned = overflowMenuItemsForPinned;
        this.overflowMenuItemsForOffline = overflowMenuItemsForOffline;
        this.fragment = fragment;
        this.currentUserName = currentUserName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is; the title, the details and the click listener are
        // all set again for each position, so nothing from an earlier listing remains.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        final StudyAidListing listing = getItem(position);
        final ArrayList<Integer> overflowMenuItems;
        String details;
        // The order matters: a listing that holds a local study aid counts as saved on the device
        // even when its author id matches the user's.
        if (listing.getStudyAid() != null) {
            overflowMenuItems = overflowMenuItemsForOffline;
            details = getContext().getString(R.string.saved_on_device);
        } else if (listing.getAuthorId() == CredentialStore.getUserId(getContext())) {
            overflowMenuItems = overflowMenuItemsForOwned;
            details = getContext().getString(R.string.by_author, currentUserName);
        } else {
            overflowMenuItems = overflowMenuItemsForPinned;
            details = getContext().getString(R.string.pinned);
        }
        ((TextView) view.findViewById(R.id.tv_title)).setText(listing.getTitle());
        ((TextView) view.findViewById(R.id.tv_details)).setText(details);
        view.findViewById(R.id.btn_overflow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu menu = new PopupMenu(getContext(), v);
                for (int item : overflowMenuItems) {
                    // Each integer serves as both the item id and the string resource for the
                    // item's title (groupId, itemId, order, titleRes), so the lists must hold
                    // string resource ids.
                    menu.getMenu().add(0, item, 0, item);
                }
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        fragment.onOverflowMenuItemSelected(listing, item.getItemId());
                        return true;
                    }
                });
                menu.show();
            }
        });
        return view;
    }
}
