/*
 * A RecyclerView adapter that fills rows from feed items using view templates. getItemViewType
 * maps a position through typeMap to a view type. onCreateViewHolder turns that type into a child
 * template, or falls back to defaultTemplate, builds its view with ViewMaker and centres it in a
 * RelativeLayout sized from the template's position plus spacing. onBindViewHolder hands the
 * matching FeedContent to ViewMaker.updateView. Positions are taken modulo the item count, so with
 * autoScroll the list wraps round; for example, with 5 items, position 12 shows item 2.
 */
package com.sollario.infinity.components.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sollario.infinity.components.objectified.ChildTemplate;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.Position;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ArrayList<FeedContent> items;
    public boolean autoScroll = false;
    public float screenDensity;
    public ViewMaker viewMaker;
    public HashMap<String, ViewConfiguration> templates;
    public ChildTemplate defaultTemplate; //Default template, used when no child template is chosen
    public HashMap<String, ChildTemplate> childTemplates; //Alternative templates, selected by view type index
    public SparseArray<ChildTemplate> nonDefaultTemplates;
    public boolean isLandscape = false;
    public SparseIntArray typeMap; //Viewtypes indexed cleanly from 0
    public int interItemSpacing = 0;
    public int lineSpacing = 0;

    protected int internalCounter = 0;

    @Override
    public int getItemCount() {
        if(autoScroll) {
            // The huge count makes the list practically endless; every other method reduces the
            // position with the modulo.
            return Integer.MAX_VALUE;
        }else{
            return items != null ? items.size() : 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(typeMap != null) {
            // A position with no entry yields -1 and drops through to the default type below.
            int viewType = typeMap.get(position % items.size(), -1);
            if(viewType != -1){
                return viewType;
            }
        }
        // Integer.MAX_VALUE marks the default template; onCreateViewHolder checks for this value.
        return Integer.MAX_VALUE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            ChildTemplate childTemplate = nonDefaultTemplates.get(position % items.size());
            if(childTemplate == null){
                childTemplate  = defaultTemplate;
            }
            FeedContent content = items.get(position % items.size());
            // holder.itemView is the RelativeLayout wrapper built in onCreateViewHolder, not the
            // generated view itself.
            viewMaker.updateView(holder.itemView, null, position % items.size(), content);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try{
            ChildTemplate chosenChildTemplate = null;
            if(viewType !=  Integer.MAX_VALUE) { //Are we not using the default, master template?
                Set<Map.Entry<String, ChildTemplate>> set = childTemplates.entrySet();
                // The view type is an index into the map's iteration order, so every typeMap value
                // must be below childTemplates.size().
                Map.Entry<String, ChildTemplate> entry = (Map.Entry<String, ChildTemplate>) set.toArray()[viewType];
                chosenChildTemplate = entry.getValue();
            }
            if(chosenChildTemplate == null){ //Do we not have a suitable childtemplate?
                chosenChildTemplate = defaultTemplate;
            }
            ViewConfiguration viewConfiguration = templates.get(chosenChildTemplate.id);
            // The counter suffix gives each created view its own identifier, such as identifier_0,
            // then identifier_1.
            String identifier = viewConfiguration.identifier+"_"+Integer.toString(internalCounter);
            internalCounter++;
            View view = viewMaker.generateView(identifier, viewConfiguration, null, true);
            Position position = viewMaker.isPortrait ? viewConfiguration.portraitConfiguration.position : viewConfiguration.landscapeConfiguration.position;
            // Spacing is added on both sides before scaling by density; width 100,
            // interItemSpacing 5 and density 2 give (100 + 10) * 2 = 220 pixels.
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams((int)((position.width + interItemSpacing *2) * screenDensity), (int)((position.height + lineSpacing *2) * screenDensity));
            final RelativeLayout wrapper = new RelativeLayout(parent.getContext());
            wrapper.setLayoutParams(lp);
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp2.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            view.setLayoutParams(lp2);
            wrapper.addView(view);
            return new RecyclerView.ViewHolder(wrapper) {
            };
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }
}
