/*
 * Adapts a list of ReaderPage items to thumbnail rows. Each row loads the page's preview URL into
 * a NetworkImageView through the shared Volley ImageLoader, and the row at selectedItem gets a
 * highlight that can be tinted. Rows are reused through a ThumbnailHolder tag, which caches the
 * image view and records the position it currently shows. The single click listener reads that
 * position and reports it with pageGroup to pageClickListener. Callers set the public fields
 * directly and then attach the adapter.
 */
package com.sollario.infinity.reader.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.sollario.infinity.R;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.io.File;
import java.util.ArrayList;

public class ThumbnailAdapter extends BaseAdapter {
    protected final static String TAG = "ThumbnailAdapter";
    public ArrayList<ReaderPage> thumbnails;
    public String rootDir;
    public String highlightColour;
    /**
     * -1 selects no row, since positions start at 0.
     */
    public int selectedItem = -1;
    public int pageGroup;
    public Listeners.ThumbClickListener pageClickListener;

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is never asked for a row.
        return thumbnails != null? thumbnails.size():0;
    }

    @Override
    public ReaderPage getItem(int position) {
        return thumbnails.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if(convertView == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_thumbnail, parent, false);
            }

            // A freshly inflated row has no tag yet, which sends it to the else branch to build
            // its holder.
            ThumbnailHolder thumbnailHolder = (ThumbnailHolder)convertView.getTag();
            NetworkImageView imageView;
            if(thumbnailHolder != null) {
                imageView = thumbnailHolder.imageView;
            }
            else{
                //inflate and set up the holder
                imageView = (NetworkImageView) convertView.findViewById(R.id.thumbnail_imageView);
                thumbnailHolder = new ThumbnailHolder();
                thumbnailHolder.imageView = imageView;
                convertView.setTag(thumbnailHolder);
            }

            // Rewritten on every bind so that a reused row reports its current position when
            // clicked.
            thumbnailHolder.page = position;
            ReaderPage thumbnail = getItem(position);
            ImageLoader imageLoader = RequestQueueSingleton.getInstance().getImageLoader();
            // Placeholder shown while loading and on error; a preview that is not a valid URL is
            // logged and its row cleared to the placeholder.
            imageView.setDefaultImageResId(R.drawable.thumb);
            imageView.setErrorImageResId(R.drawable.thumb);
            if(URLUtil.isValidUrl(thumbnail.preview)){
                imageView.setImageUrl(thumbnail.preview, imageLoader);
            }
            else{
                Log.e(TAG, "Invalid imageUrl: [" + thumbnail.preview + "]");
                imageView.setImageUrl(null, imageLoader);
            }

            convertView.setOnClickListener(clickListener);

            if(position == selectedItem){
                // The highlight drawable is tinted with Color.parseColor, e.g. "#FF8800"; a string
                // it cannot parse throws, and the catch below leaves the row only partly bound.
                convertView.setBackgroundResource(R.drawable.thumb_highlight);
                if(highlightColour != null) {
                    convertView.getBackground().setColorFilter(Color.parseColor(highlightColour), PorterDuff.Mode.SRC_ATOP);
                }
            }
            else{
                // Resource 0 removes the background, so a reused row does not keep an earlier
                // highlight.
                convertView.setBackgroundResource(0);
            }
        }
        catch (Exception ex){
            // Any failure is only printed; the row is still returned.
            ex.printStackTrace();
        }
        return convertView;
    }

    /**
     * Returns false both when the file is missing and when checking it throws, for example on a
     * null path; only the throw is logged.
     */
    protected  boolean thumbnailExists(final String localPath){
        try {
            File file = new File(localPath);
            return file.exists();
        }
        catch (Exception ex){
            Log.w(TAG, "File doesn't exist for: ["+localPath+"]");
        }
        return false;
    }

    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Depends on the ThumbnailHolder tag that getView sets on each row.
            ThumbnailHolder holder = (ThumbnailHolder)view.getTag();
            pageClickListener.pageClicked(holder.page, pageGroup);
        }
    };

    static class ThumbnailHolder{
        public NetworkImageView imageView;
        public int page;
    }
}
