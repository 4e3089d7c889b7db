package com.sollario.infinity.components;

import android.content.Context;
import android.util.Log;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.TemplatePacket;
import com.sollario.infinity.components.viewmaker.minions.FontsMinion;
import com.sollario.infinity.concurrent.TemplateTask;
import com.sollario.infinity.utils.StaticUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Downloads view templates one at a time, chaining each next fetch from the previous result's
 * callback. Results are keyed by viewId and handed to templatesListener once the queue is empty.
 */
public class TemplateDownloader {
    protected InfinityApplication application; //Parent application
    protected Stack<Object> downloads; //Pending downloads, popped from the top (last in first out)
    protected HashMap<String, Template> templates; //Organised list of the finished/downloaded templates, indexed by viewId
    public Listeners.TemplatesListener templatesListener; //Set by initiator, events called when all templates downloaded
    public String packageName;
    public String platformId;
    public String accountId;
    public String appId;
    public String width = "0";
    public String height = "0";
    public String widthLandscape = "0";
    public String heightLandscape = "0";
    public String screenWidth = "0";
    public String screenHeight = "0";
    public String landscapeWidth = "0";
    public String landscapeHeight = "0";
    protected String udid;
    protected String templateUrl;
    protected String viewId;
    protected PS_HttpRetrieverV25 downloader;
    public Context context;
    protected ArrayList<String> alreadyDownloaded = new ArrayList<String>();

    /**
     * Entries that are "0" or empty, as a String or as a packet's viewId, are skipped. Because the
     * queue is a stack, the last accepted entry is fetched first.
     */
    public void downloadTemplates(ArrayList<Object> urls ) {
        application = (InfinityApplication)context.getApplicationContext();
        downloads = new Stack<Object>();
        for(Object obj : urls){
            if(obj instanceof String){
                String str = (String)obj;
                if(!str.equals("0") && !str.equals("")){
                    downloads.add(str);
                }
            }else if(obj instanceof TemplatePacket){
                TemplatePacket packet = (TemplatePacket)obj;
                if(!packet.viewId.equals("0") && !packet.viewId.equals("")){
                    downloads.add(packet);
                }
            }
        }
        udid = StaticUtils.getUdid(context);
        templates = new HashMap<String, Template>();
        downloadTemplate();
    }

    /**
     * Uses the caller's stack directly and pops from it, so the caller's stack is emptied as
     * templates download.
     */
    public void downloadTemplates( Stack<Object> _downloads ){
        application = (InfinityApplication)context.getApplicationContext();
        downloads = _downloads;
        templates = new HashMap<String, Template>();
        udid = StaticUtils.getUdid(context);
        downloadTemplate();
    }

    /**
     * Each call handles one queued entry. Callbacks call this again, so the queue drains one entry
     * per finished or failed parse.
     */
    protected void downloadTemplate(){
        try{
            if(downloads.size() > 0) { //Are there any URLs we need to download left?
                Object obj = downloads.pop();
                if(obj instanceof TemplatePacket){
                    TemplatePacket packet = (TemplatePacket)obj;
                    viewId = packet.viewId;
                    // A packet width sets both the portrait width and the landscape height, since
                    // a rotated view swaps its axes. A width of 120 gives width=120 and
                    // heightLandscape=120.
                    if(packet.width != null && !packet.width.equals("")){
                        width = packet.width;
                        heightLandscape = packet.width;
                    }else{
                        width = screenWidth;
                        heightLandscape = landscapeHeight;
                    }
                    // Likewise, a packet height supplies both the portrait height and the
                    // landscape width.
                    if(packet.height != null && !packet.height.equals("")){
                        height = packet.height;
                        widthLandscape = packet.height;
                    }else{
                        height = screenHeight;
                        widthLandscape = landscapeWidth;
                    }

                }else if(obj instanceof String){
                    // A plain string has no size of its own, so the screen dimensions are used for
                    // both orientations.
                    viewId = (String)obj;
                    width = screenWidth;
                    height = screenHeight;
                    widthLandscape = landscapeWidth;
                    heightLandscape = landscapeHeight;
                }
                // A viewId that is already a sub-project URL on the dns_root host is used as the
                // URL. Version and package parameters are appended only if they are not already
                // present.
                if(viewId.startsWith(context.getString(R.string.dns_root)) && (viewId.contains("get_sub_project.aspx"))){
                    templateUrl = viewId; //Treat as URL and not a ViewID
                    if(!templateUrl.contains("versionid=")){
                        templateUrl = templateUrl+"&versionid="+StaticUtils.getAppVersion(context);
                    }
                    if(!templateUrl.contains("android=")){
                        templateUrl = templateUrl+"&android="+packageName;
                    }
                }else{

                    //Build the SollaRio URL using viewId
                    templateUrl = context.getString(R.string.dns_root)+context.getString(R.string.urls_view).replace("{VIEWID}",viewId);
                    // Each replace only changes the URL if its placeholder appears in the
                    // urls_view template. Placeholders that are not present are left alone.
                    templateUrl = templateUrl.replace("{WIDTH}",width);
                    templateUrl = templateUrl.replace("{HEIGHT}",height);
                    templateUrl = templateUrl.replace("{LANDSCAPE_HEIGHT}",heightLandscape);
                    templateUrl = templateUrl.replace("{LANDSCAPE_WIDTH}",widthLandscape);
                    templateUrl = templateUrl.replace("{APPID}",appId);
                    templateUrl = templateUrl.replace("{APPID}",appId);
                    templateUrl = templateUrl.replace("{PLATFORMID}",platformId);
                    templateUrl = templateUrl.replace("{VERSIONID}",StaticUtils.getAppVersion(context));
                    // With an empty accountId, the {ACCOUNT_ID} placeholder stays in the URL as
                    // literal text.
                    if(!accountId.equals("")){
                        templateUrl = templateUrl.replace("{ACCOUNT_ID}",accountId);
                    }
                    templateUrl = templateUrl.replace("{PACKAGE_NAME}",packageName);
                }
                // Landscape sizes and fonts=true are appended after both branches, so every URL
                // carries them unless they are already present.
                if(!templateUrl.contains("landscapeHeight")){
                    templateUrl = templateUrl+"&landscapeHeight="+landscapeHeight;
                }
                if(!templateUrl.contains("landscapeWidth")){
                    templateUrl = templateUrl+"&landscapeWidth="+landscapeWidth;
                }
                if(!templateUrl.contains("fonts=true")){
                    templateUrl = templateUrl+"&fonts=true";
                }
                Log.i("Robin","TemplateUrl: "+templateUrl);
                // alreadyDownloaded is keyed by the full URL. The same viewId with different sizes
                // is still fetched, while an exact repeat is skipped and the next entry is taken.
                if(!alreadyDownloaded.contains(templateUrl)){
                    // A single listener is created once and reused for every download. Its
                    // callbacks read the current templateUrl and downloader fields, so only one
                    // fetch may be in flight at a time.
                    if(listener == null){
                        listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
                            @Override
                            public void finished(String result, boolean fromCache) {
                                parseJson(result,fromCache);
                            }

                            @Override
                            public void cancelled() {

                            }

                            @Override
                            public void failed(DownloaderException ex) {
                                Log.e("TemplateDownloader","Error - "+ex.getHttpCode()+" : "+ex.error().name()+" for "+templateUrl);
                                // A failure with no cached copy goes on with the next entry, as a
                                // template that does not parse does; the initiator hears an error
                                // only when nothing loaded. Other failures report that the file
                                // did not parse, which hands the kept copy back to finished.
                                if(ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)){ //Did the download and cache fail?
                                    downloadTemplate(); //Attempt to download the next template
                                }else{
                                    if(downloader != null){
                                        downloader.fileDidNotParse(context,templateUrl,"feeds",false,true,false); //Always send 'notparsed' event
                                        downloader = null;
                                    }
                                }
                            }
                        };
                    }

                    // When the network is up, an expired file is re-downloaded on wifi. It is also
                    // downloaded if nothing is cached, otherwise the cached copy is served. An
                    // unexpired file or no network at all uses the retriever's cache-serving
                    // options.
                    if(PS_HttpUtils.isNetworkAvailable(context)){ //Are we connected to external network?
                        if(application.hasFileExpired(templateUrl)){ //Has template expired?
                            if(PS_HttpUtils.isConnectedWifi(context)){ //Connected to WIFI - re-download
                                downloader = new PS_HttpRetrieverV25(context,templateUrl,"feeds",new Boolean(true),listener);
                            }else{ //No we are not connected to WIFI, but does the file exist in cache?
                                if(application.fileExists(templateUrl)){
                                    downloader = new PS_HttpRetrieverV25(context,templateUrl,"feeds",new Boolean(true),new Boolean(true),new Boolean(true),listener);
                                }else{
                                    downloader = new PS_HttpRetrieverV25(context,templateUrl,"feeds",new Boolean(true),listener); //Not yet cached, download regardless of network type
                                }
                            }
                        }else{ //No, so we can treat cache like live version
                            downloader = new PS_HttpRetrieverV25(context,templateUrl,"feeds",new Boolean(true),new Boolean(true),new Boolean(true),listener);
                        }
                    }else{ //Not connected to external network
                        downloader = new PS_HttpRetrieverV25(context,templateUrl,"feeds",new Boolean(true),new Boolean(true),new Boolean(true),listener);
                    }
                    // Every branch above assigns a new retriever, so the else path is only a
                    // guard.
                    if(downloader != null){
                        downloader.execute();
                    }else{
                        downloadTemplate(); //Attempt to download the next template
                    }
                }else{
                    Log.w("TemplateDownloader","Warning - Already downloaded: ["+templateUrl+"]");
                    downloadTemplate(); //Attempt to download the next template
                }
            }else{ //Nothing left to download
                // An empty template map at the end counts as an error, even if the queue itself
                // was empty from the start.
                if(templatesListener != null){
                    if(templates.size() > 0){
                        templatesListener.templatesLoaded(templates);
                    }else{
                        templatesListener.errored();
                    }
                }
            }
        }catch(Exception ex){ //Checked and unchecked exceptions
            ex.printStackTrace();
        }
    }

    /**
     * Parses on a TemplateTask. Both of its result callbacks continue the queue, so a bad template
     * never stalls the remaining downloads; a bad download with a kept copy continues it when that
     * copy comes back through finished(copy, true).
     */
    protected void parseJson(String json, final boolean fromCache){
        try{
            TemplateTask task = new TemplateTask();
            task.udid = StaticUtils.getUdid(context);
            task.templateListener = new Listeners.TemplateListener() {
                @Override
                public void templateLoaded(Template template) {
                    try{
                        if(downloader != null){
                            downloader.fileParsedCorrectly(context,templateUrl,"feeds",fromCache);
                            downloader = null;
                        }
                        // viewId and templateUrl are fields, read here when parsing finishes. This
                        // is correct only because the next download starts after this callback.
                        templates.put(viewId, template);
                        // The "updated" query parameter becomes the saved timestamp. For example,
                        // "...&updated=1500" saves 1500, and if it is absent, 0 is saved.
                        long timestamp = 0l; //Default timestamp of 0
                        Map<String, String> params = StaticUtils.splitQuery(templateUrl);
                        if(params.containsKey("updated")){
                            timestamp = Long.parseLong(params.get("updated"));
                        }
                        InfinityApplication.getInstance().saveTimeStampForUrl(templateUrl, timestamp); //Tell application the new timestamp
                        // Only URLs that parse successfully are recorded, so a URL that failed
                        // will be tried again if it is queued later.
                        alreadyDownloaded.add(templateUrl);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }finally{
                        // In finally, so the chain continues even if timestamp parsing throws.
                        downloadTemplate(); //Attempt to download the next template
                    }
                }

                @Override
                public void templateFailed() {
                    boolean copyComing = downloader != null && !fromCache && application.fileExists(templateUrl);
                    if(downloader != null){
                        downloader.fileDidNotParse(context,templateUrl,"feeds",fromCache,true,false);
                        downloader = null;
                    }
                    if(!copyComing){
                        downloadTemplate(); //Attempt to download the next template
                    }
                }

                @Override
                public void requestFont(String fontName, String fontUrl) {
                    if(!FontsMinion.isFontAvailable(context, fontName, fontUrl)){ //Do we have the font locally?
                        FontsMinion.downloadFontFile(context, fontUrl, fontName, null);
                    }
                }
            };
            task.execute(json);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener;


}
