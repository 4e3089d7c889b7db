/*
 * Shows a template-driven screen: it renders a template already set in activeTemplate, or
 * downloads one by templateUrl, caches it and then renders it. Rendering copies the screen sizes,
 * orientation, lightbox flag and item data into a ViewMaker, which builds the views into rootView.
 * The flags isLoaded and isRefreshing keep loads and downloads from overlapping. Callers set the
 * public fields before onActivityCreated, because that is where loading starts. ViewMaker calls
 * back through its remake listener to reload or refresh, and a layout listener reports an empty
 * root once loading has finished.
 */
package com.sollario.infinity.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.utils.StaticUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TemplateFragment extends BasicFragment {
    /**
     * Used only when activeTemplate is null; it becomes the single id in the download request.
     */
    public String templateUrl;

    public String viewId;
    public Template activeTemplate;
    public ViewMaker viewMaker;
    /**
     * Set to true when the arguments contain the "lightBox" key, whatever its value; nothing shown
     * sets it back to false.
     */
    private boolean isLightBox;

    /**
     * The portrait and landscape sizes are copied into ViewMaker and sent as strings to the
     * downloader, so they must be set before loading starts or 0 is used.
     */
    public int screenWidth;
    public int screenHeight;
    public int orientation;
    public int landscapeWidth;
    public int landscapeHeight;

    protected FeedContent itemData;
    protected boolean isLoaded;
    protected boolean isRefreshing;
    protected boolean isPortrait;
    public Listeners.ViewChangeListener viewChangeListener;
    public Intent dataPacket;
    protected ViewGroup rootView;
    protected ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    public static TemplateFragment newInstance(Bundle args) {
        TemplateFragment fullscreenFragment = new TemplateFragment();
        fullscreenFragment.setArguments(args);
        return fullscreenFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here so it exists before onCreateView registers it; it runs on every layout pass
        // and calls viewIsEmpty only after a load has finished and only while rootView has no
        // children.
        this.globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isLoaded) {
                    if (viewChangeListener != null) {
                        if (rootView.getChildCount() == 0) {
                            viewChangeListener.viewIsEmpty();
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets ViewMaker resume whatever it built; the check skips this when no view has been
        // created.
        if (viewMaker != null) {
            viewMaker.processOnResume();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view; the layout
        // root must be a ViewGroup because of the cast.
        rootView = (ViewGroup) inflater.inflate(getLayout(), container, false);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        Bundle bundle = getArguments();
        if (bundle != null) {
            parseArguements(bundle, container.getContext());
        }

        // downloadTemplateJson reads application, so a download must not start before this line
        // has run.
        application = (InfinityApplication) container.getContext().getApplicationContext();
        viewMaker = new ViewMaker(this, rootView);
        viewMaker.remakeListener = new Listeners.RemakeListener() {
            @Override
            public void reload() {
                // Clearing isLoaded lets downloadTemplateJson pass its guard and fetch the
                // template again.
                isLoaded = false;
                downloadTemplateJson();
            }

            @Override
            public void refresh() {
                // Rebuilds from the template ViewMaker already holds, without a download.
                viewMaker.loadTemplate(false);
            }
        };
        viewMaker.readyListener = new Listeners.ReadyListener() {
            @Override
            public void viewsGenerated(View view) {
                if (viewChangeListener != null) {
                    viewChangeListener.onViewLoaded(view);
                }
            }
        };

        return rootView;
    }

    /**
     * A missing key leaves its field unchanged, so itemData is kept and isLightBox stays as it
     * was.
     */
    protected void parseArguements(Bundle intent, Context ctx) {
        if (intent != null) {
            if (intent.containsKey("itemDataBundle")) {
                itemData = intent.getParcelable("itemDataBundle");
            }
            if (intent.containsKey("lightBox")) {
                this.isLightBox = true;
            }
        }
    }

    /**
     * Subclasses can override this to use another container layout.
     */
    protected int getLayout() {
        return R.layout.fragment_container;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Nothing starts if a load has finished or is running, for example when the activity is
        // recreated; a template in memory is used before a download, and if neither is set nothing
        // happens.
        if (!isLoaded && !isRefreshing) {
            if (activeTemplate != null) {
                loadTemplate();
            } else if (templateUrl != null) {
                downloadTemplateJson();
            }
        }
    }

    public void loadTemplate() {
        try {
            // getActivity is needed below, so a fragment that is not attached does nothing.
            if (isAdded()) {
                isLoaded = false;
                isRefreshing = true;

                orientation = getActivity().getResources().getConfiguration().orientation;

                viewMaker.screenWidth = screenWidth;
                viewMaker.screenHeight = screenHeight;
                viewMaker.landscapeWidth = landscapeWidth;
                viewMaker.landscapeHeight = landscapeHeight;
                viewMaker.isLightBox = isLightBox;
                viewMaker.orientation = orientation;
                viewMaker.isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
                viewMaker.screenDensity = StaticUtils.getScreenDensityScale(getActivity());

                viewMaker.template = activeTemplate;
                viewMaker.viewConfigurations = activeTemplate.viewConfigurations;

                if (itemData != null) {
                    // The item data is stored under the template's root identifier so the root
                    // view binds to it.
                    viewMaker.feedContent.put(activeTemplate.rootIdentifier, itemData);
                }

                // The flags are updated only after this build returns; if any step throws, the
                // exception is only printed and the flags keep their in-progress values.
                viewMaker.loadTemplate(false);
                isLoaded = true;
                isRefreshing = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void downloadTemplateJson() {
        try {
            if (isAdded()) {
                // Does nothing once loaded; while a download or build is running it shows a toast
                // instead of starting a second download.
                if (!isLoaded) {
                    if (!isRefreshing) {
                        isRefreshing = true;
                        TemplateDownloader templateDownloader = new TemplateDownloader();
                        templateDownloader.context = getActivity();
                        templateDownloader.appId = templateDownloader.context.getString(R.string.config_appId);
                        templateDownloader.platformId = application.getTemplateApplicationPlatform();
                        templateDownloader.accountId = application.getAccountId();

                        templateDownloader.packageName = application.getPackageName();

                        // Each size is sent as a string under two field names, e.g. screenWidth
                        // 1080 sets both width and screenWidth to "1080".
                        templateDownloader.width = Integer.toString(screenWidth);
                        templateDownloader.height = Integer.toString(screenHeight);
                        templateDownloader.screenWidth = templateDownloader.width;
                        templateDownloader.screenHeight = templateDownloader.height;

                        templateDownloader.landscapeWidth = Integer.toString(landscapeWidth);
                        templateDownloader.landscapeHeight = Integer.toString(landscapeHeight);
                        templateDownloader.widthLandscape = templateDownloader.landscapeWidth;
                        templateDownloader.heightLandscape = templateDownloader.landscapeHeight;

                        templateDownloader.templatesListener = new Listeners.TemplatesListener() {
                            @Override
                            public void templatesLoaded(HashMap<String, Template> templates) {
                                // Only the first entry of the returned map is used, because the
                                // request holds a single id.
                                Map.Entry<String, Template> entry = templates.entrySet().iterator().next();
                                activeTemplate = entry.getValue();
                                // The template is cached on the application under the key it came
                                // back with, and then rendered at once.
                                application.cachedTemplates.put(entry.getKey(), activeTemplate);
                                loadTemplate();
                            }

                            @Override
                            public void errored() {
                                // Clearing the flag allows a later call to try again; isLoaded
                                // stays false.
                                isRefreshing = false;
                            }
                        };

                        ArrayList<Object> viewIds = new ArrayList<>();
                        viewIds.add(templateUrl);
                        viewIds.trimToSize();
                        templateDownloader.downloadTemplates(viewIds);
                    } else {
                        Toast.makeText(getActivity(), "Already refreshing...", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // The screen sizes are left as they are, because ViewMaker already holds both the
            // portrait and landscape sizes; only the orientation changes before the rotation step
            // and the rebuild.
            viewMaker.isPortrait = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
            orientation = newConfig.orientation;
            viewMaker.orientation = orientation;

            viewMaker.eventMinion.doRotation();
            viewMaker.loadTemplate(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result is forwarded when either condition holds: resultCode 777 or requestCode 12345.
        if (resultCode == 777 || requestCode == 12345) {
            viewMaker.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        if (viewMaker != null) {
            // Releases ViewMaker before the fragment's own teardown.
            viewMaker.destroy();
        }
        super.onDestroy();
    }
}
