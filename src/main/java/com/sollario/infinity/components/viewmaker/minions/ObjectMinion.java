/*
 * Builds Android views from component type strings and draws the custom content of circle and
 * shape views. getComponentForType maps a type string to a new widget made with the context of
 * viewMaker.rootView. For circle and shape types it returns an anonymous ShapeView whose onDraw
 * reads the view's tag as an ID and calls createCircle or shapeChecker. createCircle looks the ID
 * up in viewMaker's viewConfigurations map, then uniqueConfigurations, and reads layout and state
 * data for the orientation chosen by viewMaker.isPortrait, with getMissingKey supplying fallback
 * values. viewMaker must be assigned before any method other than sanityCheck is called.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.sollario.infinity.components.objectified.LayoutConfiguration;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.widgets.AdvertView;
import com.sollario.infinity.widgets.InfinityEllipsizingTextView;
import com.sollario.infinity.widgets.InfinityRecyclerView;
import com.sollario.infinity.widgets.InfinityVideoView;
import com.sollario.infinity.widgets.InfinityWebView;
import com.sollario.infinity.widgets.MiniFlipView;
import com.sollario.infinity.widgets.ProgressBarTextView;
import com.sollario.infinity.widgets.PuzzleView;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.infinity.widgets.ScrollingTextView;
import com.sollario.infinity.widgets.ShapeView;
import com.sollario.infinity.widgets.TabViewWidget;

import java.util.HashMap;

public class ObjectMinion {

    /**
     * Source of the root view context, the two configuration maps and the isPortrait flag; it is
     * read on every view creation and every circle draw.
     */
    public ViewMaker viewMaker;

    protected static final String TAG = "ObjectMinion";

    protected Paint viewPainter = new Paint();

    /**
     * Returns a new, unattached view for componentType. A String switch matches with equals, so
     * names are exact and case-sensitive, and a null componentType throws NullPointerException
     * before any case is tried.
     */
    public View getComponentForType(String componentType) {
        View newView;
        switch(componentType) {
            case "PSLTextField":
                newView = new EditText(viewMaker.rootView.getContext());
                break;
            case "PSLLabel":
                newView = new InfinityEllipsizingTextView(viewMaker.rootView.getContext());
                break;
            case "PSLProgressView":
                newView = new ProgressBarTextView(viewMaker.rootView.getContext());
                newView.setBackgroundColor(Color.RED);
                break;
            case "PSLMiniFlip":
                newView = new MiniFlipView(viewMaker.rootView.getContext());
                break;
            case "PSLVideoPlayerView":
                newView = new InfinityVideoView(viewMaker.rootView.getContext());
                break;
            case "PSLButton":
                newView = new Button(viewMaker.rootView.getContext());
                break;
            case "PSLImageView":
                newView = new ImageView(viewMaker.rootView.getContext());
                ((ImageView)newView).setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            // These four controller and cell types share a plain RelativeLayout container, which
            // their children are positioned within.
            case "PSLCollectionCell":
            case "PSLViewController":
            case "PSLReaderSubViewViewController":
            case "PSLDataCaptureViewController":
                newView = new RelativeLayout(viewMaker.rootView.getContext());
                break;
            case "PSLScrollView":
                newView = new ScrollView(viewMaker.rootView.getContext());
                break;
            case "PSLAdvertView":
                newView = new AdvertView(viewMaker.rootView.getContext());
                break;
            case "PSLWebView":
                newView = new InfinityWebView(viewMaker.rootView.getContext());
                break;
            case "PSLCircle":
                // The subclass draws after ShapeView's own onDraw, so the circle is painted on top
                // of whatever the base class renders.
                newView = new ShapeView(viewMaker.rootView.getContext()) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        super.onDraw(canvas);

                        // The tag must already hold the view's configuration ID as a String; any
                        // other tag type throws ClassCastException here, outside the try blocks of
                        // the draw methods.
                        String viewID = (String)getTag();
                        createCircle(viewID,canvas, this);
                    }
                };
                break;
            case "PSLDropDown":
                newView = new Spinner(viewMaker.rootView.getContext());
                break;
            case "PSLScrollViewCell":
                newView = new RelativeLayout(viewMaker.rootView.getContext());
                break;
            case "PSLPuzzleView":
                newView = new PuzzleView(viewMaker.rootView.getContext());
                break;
            case "PSLCollectionView":
            case "PSLTableView":
                // Collection and table types both get an InfinityRecyclerView whose inner
                // recyclerView uses a vertical LinearLayoutManager, so items stack top to bottom
                // in one column.
                newView = new InfinityRecyclerView(viewMaker.rootView.getContext());
                InfinityRecyclerView rv = (InfinityRecyclerView) newView;

                    LinearLayoutManager llm = new LinearLayoutManager(viewMaker.rootView.getContext());
                    llm.setOrientation(LinearLayoutManager.VERTICAL);
                    rv.recyclerView.setLayoutManager(llm);

                    break;
            case "PSLScrollViewHorizontal":
                newView = new HorizontalScrollView(viewMaker.rootView.getContext());
                break;
            case "PSLTabBarController":
                newView = new TabViewWidget(viewMaker.rootView.getContext());
                break;
            case "PSLReaderViewController":
                newView = new ReaderView(viewMaker.rootView.getContext());
                break;
            case "PSLTextView":
                newView = new ScrollingTextView(viewMaker.rootView.getContext());
                break;
            case "PSLShape":
            case "PSLHorizontalKeyline":
            case "PSLVerticalKeyline":
                // Shapes and both keyline types draw through shapeChecker, which paints only when
                // a corner radius and a background colour are both set on the ShapeView.
                newView = new ShapeView(viewMaker.rootView.getContext()) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        super.onDraw(canvas);

                        String viewID = (String)getTag();
                        shapeChecker(viewID,canvas, this);
                    }
                };
                break;
            default:
                // Unknown types still return a blank View rather than null, so callers can always
                // add the result to a layout.
                Log.e(TAG,"Defaulting for unhandled type: " + componentType);
                newView = new View(viewMaker.rootView.getContext());
                break;
        }
        return newView;
    }

    @SuppressLint("NewApi")
    protected void shapeChecker(String viewID, Canvas c, View v) {
        try {
            ViewConfiguration viewConfig = null;
            if (viewMaker.viewConfigurations.containsKey(viewID)) {
                viewConfig = viewMaker.viewConfigurations.get(viewID);
            } else if (viewMaker.uniqueConfigurations.containsKey(viewID)) {
                viewConfig = viewMaker.uniqueConfigurations.get(viewID);
            }

            float cornerRadius = 0f;
            String BGColour = "";
            double opacity = 0;

            float tempCR = 0f;
            String tempBGC = "";
            String tempO = "";
            if(v instanceof ShapeView)
            {
                tempCR = ((ShapeView) v).cornerRadius;
                tempBGC = ((ShapeView) v).backgroundColour;
                tempO = ((ShapeView) v).opacity;
            }

            // A radius of 0 counts as unset; it leaves cornerRadius at 0, and the condition below
            // then draws nothing.
            if (tempCR != 0f) {
                cornerRadius = tempCR;
            }
            if (tempBGC != null && !tempBGC.isEmpty()) {
                BGColour = tempBGC;
            }
            // Opacity is a fraction string; for example "0.5" later gives alpha (int)(255 * 0.5) =
            // 127.
            if (tempO != null && !tempO.isEmpty()) {
                opacity = Double.parseDouble(tempO);
            }

            if (cornerRadius != 0f && BGColour != null && !BGColour.isEmpty()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // The background is cleared because View.draw paints it before onDraw; without
                    // this, later frames would show a square fill behind the rounded corners.
                    v.setBackgroundDrawable(null);
                } else {
                    v.setBackground(null);
                }

                Paint roundRectPaint = new Paint();
                // Color.parseColor accepts forms like "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException otherwise, which the catch below absorbs.
                roundRectPaint.setColor(Color.parseColor(BGColour));

                // An opacity of 0 is treated as unset, so the colour keeps its own alpha instead
                // of becoming invisible.
                if (opacity != 0) {
                    roundRectPaint.setAlpha((int) (255 * opacity));
                }

                Rect rect = new Rect(0, 0, c.getWidth(), c.getHeight());
                RectF rectF = new RectF(rect);
                c.drawRoundRect(rectF, cornerRadius, cornerRadius, roundRectPaint);
            }
        }catch (Exception ex){ex.printStackTrace();}
    }

    /**
     * Draws a filled circle or oval sized from the orientation's layout configuration rather than
     * from the canvas. Colour, opacity and keepAspectRatio come from the ShapeView fields first,
     * then from default-state bindings through getMissingKey, and finally from the defaults white,
     * 1.0 and true. If neither configuration map has the ID, the null dereference is caught and
     * nothing is drawn.
     */
    protected void createCircle(String viewID, Canvas c, ShapeView v) {
        try {
            ViewConfiguration viewConfig = viewMaker.viewConfigurations.get(viewID);
            if (viewConfig == null) {
                viewConfig = viewMaker.uniqueConfigurations.get(viewID);
            }

            LayoutConfiguration layoutConfig = null;
            if(viewMaker.isPortrait) {
                layoutConfig = viewConfig.portraitConfiguration;
            }else {
                layoutConfig = viewConfig.landscapeConfiguration;
            }

            // position.width is an integer type, because it is assigned to an int below without a
            // cast, so the halving truncates: a width of 101 gives cx = 50.0.
            float cx = layoutConfig.position.width / 2;
            float cy = layoutConfig.position.height / 2;

            String foregroundColour = "";
            String opacity = "";
            boolean keepAspect = true;

            if(v.foregroundColour != null && !v.foregroundColour.isEmpty()){ foregroundColour = v.foregroundColour; } else {
                foregroundColour = getMissingKey("foregroundColor", viewConfig);
                if(foregroundColour.equals(""))
                {
                    foregroundColour = "#ffffff";
                }
            }
            if(v.foregroundOpacity != null && !v.foregroundOpacity.isEmpty()){ opacity = v.foregroundOpacity; } else {
                opacity = getMissingKey("foregroundOpacity", viewConfig);
                if(opacity.equals(""))
                {
                    opacity = "1.0";
                }
            }
            if(v.keepAspectRatio != null ){ keepAspect = v.keepAspectRatio; } else {
                String strKeep = getMissingKey("keepAspectRatio", viewConfig);
                if(strKeep.equals("")){
                    keepAspect = true;
                } else {
                    // parseBoolean is true only for "true", ignoring case; any other non-empty
                    // text, such as "yes", turns aspect keeping off.
                    keepAspect = Boolean.parseBoolean(strKeep);
                }
            }

            Paint circlePaint = new Paint();
            circlePaint.setColor(Color.parseColor(foregroundColour));

            if(opacity != null && !opacity.isEmpty()){
                double dOpacity = Double.parseDouble(opacity);
                circlePaint.setAlpha((int)(255 * dOpacity));
            }

                // With keepAspect on, the radius is half the smaller side; a 200x120 box gives
                // radius 60, centred at (100, 60). With it off, an oval fills the full width and
                // height.
                if(keepAspect) {

                    int radius = layoutConfig.position.width / 2;

                    if(layoutConfig.position.width / 2 > layoutConfig.position.height / 2)
                        radius = layoutConfig.position.height / 2;

                    c.drawCircle(cx, cy, radius, circlePaint);

                } else {

                    float left = 0f;
                    float top = 0f;
                    float right = (float)layoutConfig.position.width;
                    float bottom = (float)layoutConfig.position.height;

                    RectF rect = new RectF(left, top, right, bottom);
                    c.drawOval(rect, circlePaint);

                }


        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * True when the view's tag ID begins with componentType; for example, the tag "PSLLabel_3"
     * passes for "PSLLabel". A null tag throws NullPointerException.
     */
    public boolean sanityCheck(String componentType, View v) {
        String viewID = (String)v.getTag();
        return viewID.startsWith(componentType);
    }

    // Looks up a binding in the current orientation's default state, falling back to the other orientation
    public String getMissingKey(String key, ViewConfiguration viewConfig)
    {
        // An empty string is the "not found" result; createCircle treats "" as missing and applies
        // its own defaults.
        String value = "";

        try {
            HashMap<String, State> states;

            if(viewMaker.isPortrait)
            {
                states = viewConfig.portraitStates;
            }else{
                states = viewConfig.landscapeStates;
            }

            if (states != null) {
                // A states map without a "default" entry makes s null; the resulting exception is
                // caught, so the lookup ends with "" and the other orientation is not tried.
                State s = states.get("default");
                if (s.bindings.containsKey(key)) {
                    value = s.bindings.get(key);
                }else{
                    // The current orientation has a default state but it lacks the key, so the
                    // opposite orientation's default state is consulted.
                    if(!viewMaker.isPortrait)
                    {
                        states = viewConfig.portraitStates;
                    }else{
                        states = viewConfig.landscapeStates;
                    }

                    if (states != null) {
                        s = states.get("default");
                        if (s.bindings.containsKey(key)) {
                            value = s.bindings.get(key);
                        }
                    }
                }
            }else{
                // The current orientation has no states at all, so the lookup goes straight to the
                // opposite orientation.
                if(!viewMaker.isPortrait)
                {
                    states = viewConfig.portraitStates;
                }else{
                    states = viewConfig.landscapeStates;
                }

                if (states != null) {
                    State s = states.get("default");
                    if (s.bindings.containsKey(key)) {
                        value = s.bindings.get(key);
                    }
                }
            }
        }catch(Exception e){e.printStackTrace();}

        return value;
    }

}
