/*
 * Downloads the preview images and PDF pages of one edition, one step at a time, and reports
 * start, percentage progress and completion to an edition listener. downloadPages flattens the
 * nested page groups into two stacks, then starts a chain: each thumbnail response starts the next
 * thumbnail request, and when none are left the chain moves on to pages. Each page finish callback
 * starts the next page in the same way. A page whose file is already on disk is skipped. The
 * shared activeCount counter limits how deep the chain of calls gets, and the cancel flag stops
 * the chain at its next step.
 */
package com.sollario.infinity.reader.downloads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.components.V3_Listeners;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class InfinityProgressiveDownloader {
    /**
     * Nested three levels deep: groups, then lists of pages, then pages. downloadPages walks every
     * level, so the nesting has no effect on the download order beyond the order of insertion.
     */
    public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
    /**
     * Joined to the hashed file name by plain string concatenation, so it needs a trailing
     * separator.
     */
    public String folderPath;
    public String editionGuid, publicationGuid;
    public Context context;

    /**
     * Kept as strings because they are only handed on to TemplateDownloader unchanged.
     */
    public String width = "0";
    public String height = "0";
    public String landscapeWidth = "0";
    public String landscapeHeight = "0";

    public Listeners.EditionChangeListener editionChangeListener;
    /**
     * Both stacks are created only in downloadPages, so it must run before either download step.
     * Items are popped last-pushed first, so pages are fetched in reverse order.
     */
    protected Stack<ReaderPage> downloads;
    protected Stack<String> thumbnails;
    protected PageDownloader pageDownloader;
    /**
     * Goes up by one each time a step starts and down by one when a callback finishes. A step only
     * does work while the count is below 10.
     */
    protected int activeCount;
    /**
     * Pages plus previews. For example, 10 pages with 4 previews gives 14.
     */
    protected int totalDownloads;
    protected boolean isCancelled = false;

    /**
     * Does nothing once cancel has been called. An exception is printed and then dropped, so a
     * failure here never reaches the listener.
     */
    public void downloadPages() {
        try {
            if (!isCancelled) {
                if (editionChangeListener != null) {
                    editionChangeListener.downloadStarted(editionGuid);
                }

                // Set up List of Views to download
                ArrayList<Object> viewIds = new ArrayList<Object>();

                // Create set of downloads and thumbnails from every page
                downloads = new Stack<ReaderPage>();
                thumbnails = new Stack<String>();
                // Every page is queued, but only pages with a non-empty preview add a thumbnail.
                for(ArrayList<ArrayList<ReaderPage>> pageGroup:pageGroups) {
                    for (ArrayList<ReaderPage> readerPages:pageGroup) {
                        for (ReaderPage page : readerPages) {
                            downloads.push(page);
                            if (StaticUtils.isNotEmptyOrNull(page.preview)) {
                                thumbnails.push(page.preview);
                            }
                        }
                    }
                }
                viewIds.trimToSize();
                totalDownloads = downloads.size();
                totalDownloads += thumbnails.size();

                // Download views then list of pages
                if (viewIds.size() > 0) {
                    InfinityApplication infinityApplication = (InfinityApplication) context.getApplicationContext();
                    TemplateDownloader templateDownloader = new TemplateDownloader();
                    templateDownloader.appId = context.getString(R.string.config_appId);
                    templateDownloader.platformId = infinityApplication.getApplicationPlatform();
                    templateDownloader.context = context;
                    templateDownloader.accountId = infinityApplication.getAccountId();
                    templateDownloader.packageName = infinityApplication.getPackageName();
                    templateDownloader.width = width;
                    templateDownloader.height = height;
                    templateDownloader.screenWidth = width;
                    templateDownloader.screenHeight = height;
                    templateDownloader.landscapeWidth = landscapeWidth;
                    templateDownloader.landscapeHeight = landscapeHeight;
                    templateDownloader.widthLandscape = landscapeWidth;
                    templateDownloader.heightLandscape = landscapeHeight;
                    // Thumbnails still follow whether templates load or fail, so a template error
                    // never stops the page downloads.
                    templateDownloader.templatesListener = new Listeners.TemplatesListener() {
                        @Override
                        public void templatesLoaded(HashMap<String, Template> templateHashMap) {
                            downloadThumbnail();
                        }

                        @Override
                        public void errored() {
                            downloadThumbnail();
                        }
                    };
                    templateDownloader.downloadTemplates(viewIds);
                } else {
                    downloadThumbnail();
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts at most one request per call. Because each response calls this method again,
     * thumbnails are fetched one after another. When the stack is empty, control passes to
     * downloadPage.
     */
    protected void downloadThumbnail() {
        try {
            if (!isCancelled) {
                if (thumbnails.size() > 0) {
                    activeCount = activeCount + 1;
                    // If the count has reached 10, nothing is popped or queued, and the count
                    // stays raised.
                    if (activeCount < 10) {
                        String url = thumbnails.pop();

                        // In Volley, a width and height of 0 mean the bitmap is decoded without
                        // resizing. The bitmap itself is not kept.
                        ImageRequest imageRequest = new ImageRequest(url,
                                new Response.Listener<Bitmap>() {
                                    @Override
                                    public void onResponse(Bitmap bitmap) {
                                        // Counts finished items out of the total. For example,
                                        // with 14 in total, 10 pages left and 3 thumbnails left:
                                        // (14-10-3)/14*100 = 7.14, which truncates to 7. Success
                                        // and error are counted the same way.
                                        int progress = (int) (((double) (totalDownloads - downloads.size() - thumbnails.size()) / totalDownloads) * 100);
                                        if(editionChangeListener!=null) {
                                            editionChangeListener.progressUpdate(editionGuid, progress);
                                        }
                                        if (activeCount > 0) {
                                            activeCount = activeCount - 1;
                                        }
                                        downloadThumbnail();
                                    }
                                }, 0, 0, null, new Response.ErrorListener() {
                                    public void onErrorResponse(VolleyError error) {
                                        int progress = (int) (((double) (totalDownloads - downloads.size() - thumbnails.size()) / totalDownloads) * 100);
                                        if(editionChangeListener!=null) {
                                            editionChangeListener.progressUpdate(editionGuid, progress);
                                        }
                                        if (activeCount > 0) {
                                            activeCount = activeCount - 1;
                                        }
                                        downloadThumbnail();
                                    }
                                });

                        RequestQueueSingleton.getInstance().addToRequestQueue(imageRequest);
                    }
                } else {
                    downloadPage();
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Passed to each PageDownloader. Its finished callback reports progress and continues the page
     * chain, while the other two callbacks do nothing.
     */
    protected V3_Listeners.ProgressListener progressListener = new V3_Listeners.ProgressListener() {

        @Override
        public void updateProgress(Integer progress) {

        }

        @Override
        public void interupted() {

        }

        @Override
        public void finished() {
            if(progressListener!=null) {
                // By this point the thumbnail stack is empty, so only the remaining pages count.
                // For example, 14 in total with 9 pages left gives 5/14, which is 35.
                int progress = (int) (((double) (totalDownloads - downloads.size()) / totalDownloads) * 100);
                if(editionChangeListener!=null) {
                    editionChangeListener.progressUpdate(editionGuid, progress);
                }
            }
            if (activeCount > 0) {
                activeCount = activeCount - 1;
            }
            downloadPage();
        }};

    /**
     * Called once per page, whether it came from the thumbnail chain, a finished callback or the
     * cached-file path. When the stack is empty or the download is cancelled, it reports
     * downloadFinished, so a cancelled run still sends that event if this method is reached.
     */
    protected void downloadPage() {
        try {
            if (downloads.size() > 0 && !isCancelled) {
                activeCount = activeCount + 1;
                if (activeCount < 10) {
                    ReaderPage page = downloads.pop();

                    Log.d("PageDownload", "Downloading Page: " + page.pageIdentifier);
                    // The local file name is the MD5 of the PDF URL, so the same URL always maps
                    // to the same file.
                    String localPid = StaticUtils.makeMd5(page.pdfUrl);


                    File existingFile = new File(folderPath + localPid);
                    if(existingFile.exists()) {

                        // page is already on disk, move on to the next one
                        if(activeCount<9) {
                            // activeCount is not lowered on this path, so each cached page in a
                            // row raises it by one.
                            downloadPage();
                        } else {
                            // too many pages in a row, wait before resetting the counter
                            try {
                                // After about 9 cached pages in a row, the chain pauses for 500 ms
                                // on this thread's looper before resetting the count. This limits
                                // how deep the recursion can go.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        Log.d("PageDownload", "Had to wait for 500ms.");
                                        activeCount = 0;
                                        downloadPage();
                                    }
                                }, 500);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // new Handler() throws on a thread without a Looper. In that case
                                // the count is reset and the chain goes on at once, with no pause.
                                activeCount = 0;
                                downloadPage();
                            }
                        }
                    } else {
                        Log.d("PageDownload", "Downloading Page: " + page.pageIdentifier);
                        // A new downloader is created for every page, and only the latest one is
                        // kept for cancel.
                        pageDownloader = new PageDownloader(publicationGuid, editionGuid, localPid, context, progressListener);
                        pageDownloader.execute(page.pdfUrl);
                    }
                }
            } else {
                if(editionChangeListener!=null) {
                    editionChangeListener.downloadFinished(editionGuid);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the current page downloader is cancelled. Thumbnail requests already in the queue still
     * complete, but their callbacks stop at the isCancelled check.
     */
    public void cancel() {
        isCancelled = true;
        if(pageDownloader!=null) {
            pageDownloader.cancel(true);
            pageDownloader = null;
        }
    }
}
