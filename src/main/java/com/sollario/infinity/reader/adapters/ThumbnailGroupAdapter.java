/*
 * Adapts pageGroups to rows, where each group holds one or two page lists and each row contains
 * nested ListViews backed by ThumbnailAdapters. In single-page mode a row shows the group's first
 * list. In double-page mode the left and right lists show the first and second lists, and a side
 * with no pages is hidden. rightToLeftReader reverses the order of the groups, and selectedGroup
 * highlights the first thumbnail on each side of that group. The colour, rootDir and click
 * listener are copied into the child adapters.
 */
package com.sollario.infinity.reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.sollario.infinity.R;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

public class ThumbnailGroupAdapter extends BaseAdapter {
    /**
     * Nested as group, then side (0 left, 1 right), then the pages on that side.
     */
    public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
    public String rootDir;
    public String highlightColour;
    /**
     * -1 selects no group; it is compared with the displayed position, not with the reversed
     * index.
     */
    public int selectedGroup = -1;
    public Listeners.ThumbClickListener pageClickListener;
    public boolean rightToLeftReader;
    public boolean isDoublePaged;

    @Override
    public int getCount() {
        return pageGroups != null? pageGroups.size():0;
    }

    @Override
    public ArrayList<ArrayList<ReaderPage>> getItem(int position) {
        // With 5 groups, position 0 reads index 4 and position 4 reads index 0.
        if(rightToLeftReader){
            //if right to left, flip.. ex. if viewin page 1 with 5 items, show page 5, etc...
            return pageGroups.get((getCount()-position-1));
        }
        return pageGroups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // There are two view types so that single and double rows are never reused as each other;
        // all rows share the type set by isDoublePaged.
        return 2;
    }
    @Override
    public int getItemViewType(int position) {
        return isDoublePaged? 1: 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if(!isDoublePaged) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_thumbnailgroup, parent, false);
                }

                ThumbnailGroupHolder thumbnailHolder = (ThumbnailGroupHolder) convertView.getTag();
                ListView listView;
                if (thumbnailHolder != null) {
                    listView = thumbnailHolder.listView;

                } else {
                    //inflate and set up the holder
                    listView = (ListView) convertView.findViewById(R.id.thumbnails_listView);
                    thumbnailHolder = new ThumbnailGroupHolder();
                    thumbnailHolder.listView = listView;
                    convertView.setTag(thumbnailHolder);
                }

                // Single mode makes a new child adapter on every bind, while double mode reuses
                // the adapters stored in the holder.
                ThumbnailAdapter adapter = new ThumbnailAdapter();
                adapter.highlightColour = highlightColour;
                // This is the displayed position, so in right-to-left mode a click reports the
                // displayed group, not the index in pageGroups.
                adapter.pageGroup = position;
                adapter.pageClickListener = pageClickListener;
                // Only the first side is shown here; any second side of the group is ignored.
                adapter.thumbnails = getItem(position).get(0);
                adapter.rootDir = rootDir;

                if (selectedGroup == position) {
                    adapter.selectedItem = 0;
                } else {
                    adapter.selectedItem = -1;
                }
                listView.setAdapter(adapter);
            }
            else{
                if(convertView == null){
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_doublethumbnailgroup, parent, false);
                }

                // The view types keep single rows out of this branch, so a tag that is present
                // here is always a DoubleThumbHolder.
                DoubleThumbHolder thumbnailHolder = (DoubleThumbHolder)convertView.getTag();
                ListView leftListView;
                ThumbnailAdapter leftAdapter;
                ListView rightListView;
                ThumbnailAdapter rightAdapter;
                if(thumbnailHolder != null) {
                    leftListView = thumbnailHolder.leftList;
                    leftAdapter = thumbnailHolder.leftAdapter;
                    rightListView = thumbnailHolder.rightList;
                    rightAdapter = thumbnailHolder.rightAdapter;
                }
                else{
                    leftListView = (ListView) convertView.findViewById(R.id.thumbnails_listView_left);
                    //setup adapter
                    leftAdapter = new ThumbnailAdapter();
                    // The colour, listener and rootDir are copied only when the row is first
                    // created; later changes to these fields do not reach rows that are reused.
                    leftAdapter.highlightColour = highlightColour;
                    leftAdapter.pageClickListener = pageClickListener;
                    leftAdapter.rootDir = rootDir;

                    //inflate and set up the holder
                    thumbnailHolder = new DoubleThumbHolder();
                    thumbnailHolder.leftAdapter = leftAdapter;
                    thumbnailHolder.leftList = leftListView;

                    //right
                    rightListView = (ListView) convertView.findViewById(R.id.thumbnails_listView_right);
                    rightAdapter = new ThumbnailAdapter();
                    rightAdapter.highlightColour = highlightColour;
                    rightAdapter.pageClickListener = pageClickListener;
                    rightAdapter.rootDir = rootDir;

                    thumbnailHolder.rightAdapter = rightAdapter;
                    thumbnailHolder.rightList = rightListView;

                    convertView.setTag(thumbnailHolder);
                }

                //run adapter based on paired stuff
                ArrayList<ArrayList<ReaderPage>> items = getItem(position);

                // Each group must contain at least one side, because items.get(0) is read without
                // a check.
                leftAdapter.thumbnails = items.get(0);
                leftAdapter.pageGroup = position;
                if(selectedGroup == position){
                    leftAdapter.selectedItem = 0;
                }
                else{
                    leftAdapter.selectedItem = -1;
                }
                leftAdapter.notifyDataSetChanged();
                leftListView.setAdapter(leftAdapter);
                // A left side with no pages is hidden, and the visibility is set only when it
                // actually changes.
                if(leftAdapter.thumbnails.size() > 0) {
                    if(leftListView.getVisibility() != View.VISIBLE) {
                        leftListView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(leftListView.getVisibility() != View.GONE) {
                        leftListView.setVisibility(View.GONE);
                    }
                }

                // With only one side, the right adapter gets null, which it counts as zero rows,
                // so the right list is hidden below.
                if(items.size() > 1) {
                    rightAdapter.thumbnails = items.get(1);
                    rightAdapter.pageGroup = position;
                }
                else{
                    rightAdapter.thumbnails = null;
                }
                if(selectedGroup == position){
                    rightAdapter.selectedItem = 0;
                }
                else{
                    rightAdapter.selectedItem = -1;
                }
                rightAdapter.notifyDataSetChanged();
                rightListView.setAdapter(rightAdapter);
                if(rightAdapter.thumbnails!= null && rightAdapter.thumbnails.size() > 0) {
                    if(rightListView.getVisibility() != View.VISIBLE) {
                        rightListView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(rightListView.getVisibility() != View.GONE) {
                        rightListView.setVisibility(View.GONE);
                    }
                }

            }

        }
        catch (Exception ex){
            // Any failure is only printed, and the row is returned as far as it was bound.
            ex.printStackTrace();
        }
        return convertView;
    }


    static class ThumbnailGroupHolder{
        public ListView listView;
    }

    static class DoubleThumbHolder{
        public ListView leftList;
        public ListView rightList;
        public ThumbnailAdapter leftAdapter;
        public ThumbnailAdapter rightAdapter;
    }
}
