/*
 * Hosts a paged reader for one edition. It fetches the edition's page list, parses it off the main
 * thread into groups of pages, and shows them in a horizontal ViewPager with a strip of thumbnails
 * that can be hidden. Control runs from onActivityCreated through updateReader or setupViews to
 * downloadEditionPages and parseEditionPages, then to updateAdapter and jumpToPage; after that the
 * custom reader menu is fetched the same way. The shared fields pageGroups, horizontalPageNumber,
 * isDoublePaged and isRightToLeft decide how indexes convert between single pages, spreads and
 * thumbnails. The reading position is kept per edition in application.pageIndex, and page changes
 * feed a value listener and analytics while a download listener tracks the edition's files.
 */
package com.sollario.infinity.reader.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.adobe.mobile.Analytics;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.InfinityPagesActivity;
import com.sollario.infinity.activities.InfinityReaderSearchActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.Template;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.components.objectified.TrackingEvent;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.minions.StateMinion;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.adapters.HorizontalAdapter;
import com.sollario.infinity.reader.adapters.ThumbnailAdapter;
import com.sollario.infinity.reader.adapters.ThumbnailGroupAdapter;
import com.sollario.infinity.reader.concurrent.EditionParser;
import com.sollario.infinity.reader.downloads.InfinityProgressiveDownloader;
import com.sollario.infinity.reader.objectified.CustomLoadViewMenuItem;
import com.sollario.infinity.reader.objectified.CustomMenuItem;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.reader.parser.MenuParser;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import pdftron.PDF.PDFNet;

/**
 * State lives in fields that the listeners built in onActivityCreated read and write. Nearly every
 * method catches and prints any exception, so a failure ends that method early instead of reaching
 * the caller.
 */
public class ReaderFragment extends BasicFragment {

	public static final String TAG = "ReaderFragment";
	
	/**
	 * Both are built in onActivityCreated. The horizontal one is set on viewPager, and the
	 * vertical one is handed to each pager adapter through getPagerAdapter.
	 */
	protected ViewPager.OnPageChangeListener horizontalPageChangeListener, verticalPageChangeListener;
	protected ViewPager viewPager;
	protected ProgressBar progressBar, loadingSpinner;
	/**
	 * Created only by checkProgressiveDownload, for an edition with no stored record. It is
	 * cancelled when another edition opens and when the fragment is destroyed.
	 */
	public InfinityProgressiveDownloader progressiveDownloader;
	/**
	 * Replaced by updateAdapter on every reload, so read it at call time instead of keeping a
	 * reference.
	 */
	protected HorizontalAdapter pageAdapter;
	public ThumbnailGroupAdapter thumbnailGroupAdapter;
	protected HListView thumbnails;
	protected InfinityDownloadManager downloadManager;
	protected Listeners.EditionChangeListener editionChangeListener;
	/**
	 * downloadUrl is shared by the pages request and the menu request. Each parse reports on it to
	 * the retriever before the next request overwrites it.
	 */
	protected String editionGuid, publicationGuid, downloadUrl;
	protected boolean isProgressive;
	protected View.OnClickListener pageClickListener;
	public View.OnClickListener publicPageClickListener;
	protected com.sollario.infinity.reader.Listeners.ThumbClickListener thumbClickListener;
	public com.sollario.infinity.reader.Listeners.TutorialClickListener tutorialClickListener;
	/**
	 * Non-null while a request made here is pending or not yet reported. setupViews checks it so a
	 * second pages request is not started, and each report sets it back to null.
	 */
	protected PS_HttpRetrieverV25 downloader;
	protected PS_EditionDataSource dataSource;
	/**
	 * Null until a non-empty custom menu is parsed. While null, the built-in menu resource is used
	 * and item ids are resource ids; otherwise the ids are list indexes.
	 */
	protected ArrayList<CustomMenuItem> customMenuItems;
	/**
	 * Three levels: pager position, then the one or two pages shown together there, then each
	 * page's list of ReaderPage entries. For right-to-left editions the outer list is stored
	 * reversed.
	 */
	public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;

	/**
	 * Current pager position. It is a group index, not a page number, so in double-paged mode one
	 * position covers two pages.
	 */
	public int horizontalPageNumber = 0;
	/**
	 * Position within the current page's vertical list, set by the vertical listener.
	 */
	public int verticalPageNumber = 0;
	public PS_Edition edition;
	/**
	 * Used for the progress bar tint, the thumbnail highlight and the search screen, and restored
	 * from saved state.
	 */
	public String foregroundColour = "#0099ff";
	public boolean isDoublePaged = false;
	/**
	 * alreadyNotified stops triggerOnValueChangedEvents from firing twice for one page; each page
	 * selection and each configuration change clears it. isLoaded stays false until the first jump
	 * after parsing, so that jump is not stored as a reading position.
	 */
	protected boolean isLoaded = false, alreadyNotified =false;
	/**
	 * Last page string sent to analytics; trackPageLoaded skips a page equal to it.
	 */
	protected String lastPage = "";
	public Listeners.ValueChangeListener pageChangeListener;
	/**
	 * Set from the parsed edition. It decides whether pageGroups is reversed and how positions map
	 * to page numbers.
	 */
	public boolean isRightToLeft = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_reader, container, false);
		viewPager = (ViewPager) rootView.findViewById(R.id.readerFragment_pager);
		progressBar = (ProgressBar) rootView.findViewById(R.id.readerFragment_progressBar);
		loadingSpinner = (ProgressBar) rootView.findViewById(R.id.readerFragment_loadingSpinner);
		thumbnails = (HListView) rootView.findViewById(R.id.readerFragment_thumbnails);
		// The thumbnail strip stays hidden until a page tap reveals it.
		thumbnails.setVisibility(View.GONE);
		
		// Landscape starts double-paged; onConfigurationChanged and setDoublePaged can change this
		// later.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			isDoublePaged = true;
		}
		
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState){
        // These keys match the ones read back in onActivityCreated. The page saved is the pager
        // position, not a single-page index.
        outState.putString("publicationGuid", publicationGuid);
        outState.putString("editionGuid", editionGuid);
        outState.putBoolean("isDoublePaged", isDoublePaged);
        outState.putInt("pageNumber", horizontalPageNumber);
        outState.putString("foregroundColour", foregroundColour);

        super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// Saved values are read first, so an arguments bundle handled later by updateReader
			// overrides the edition, publication and page number.
			if(savedInstanceState!=null){
				editionGuid = savedInstanceState.getString("editionGuid");
				publicationGuid = savedInstanceState.getString("publicationGuid");
				isDoublePaged = savedInstanceState.getBoolean("isDoublePaged");
				horizontalPageNumber = savedInstanceState.getInt("pageNumber");
				foregroundColour = savedInstanceState.getString("foregroundColour");
			}
			// Done before setupViews creates the pager adapter.
			PDFNet.initialize(getActivity(), com.sollario.infinity.R.raw.pdfnet, "YOUR_PDFNET_LICENSE_KEY");
			thumbClickListener = new com.sollario.infinity.reader.Listeners.ThumbClickListener() {
				
				@Override
				public void pageClicked(int position,int groupPosition) {
					// Thumbnails show groups in reading order; the pager holds right-to-left groups reversed.
					if(isRightToLeft){ groupPosition = pageGroups.size() - groupPosition - 1; }
					// jumpToPage counts single pages, so in double mode the group index is doubled
					// and jumpToPage halves it back. Example: 10 groups, right to left, tap on 2
					// gives 10 - 2 - 1 = 7, doubled to 14, and spreadIndex(14) = 7.
					if(isDoublePaged){
						jumpToPage(position, groupPosition * 2);
					}else{
						jumpToPage(position, groupPosition);
					}
				}
			};
			
			pageClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A page tap toggles the strip. When the strip is shown, the selection waits
					// for a layout pass that gives it a real height.
					if(thumbnails.getVisibility() == View.GONE){
						thumbnails.setVisibility(View.VISIBLE);
						thumbnails.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@SuppressLint("NewApi")
							@SuppressWarnings("deprecation")
							@Override
							public void onGlobalLayout() {
							    // A layout with zero height leaves the listener registered. The
							    // first layout with a height removes it, so the selection runs
							    // once.
							    if(thumbnails.getHeight() > 0){
							    	// Below API 16 only the older removal name exists.
							    	if (android.os.Build.VERSION.SDK_INT < 16) {
										thumbnails.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									} else {
										thumbnails.getViewTreeObserver().removeOnGlobalLayoutListener(this);
									}
							        thumbnails.setSelection(horizontalPageNumber);
							    }
							}
						});	
					}else{
						thumbnails.setVisibility(View.GONE);
					}
					
					// The outside listener sees every tap, after the strip has been toggled.
					if(publicPageClickListener != null){
						publicPageClickListener.onClick(v);
					}
				}
			};
			
			verticalPageChangeListener = new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// A vertical move counts as a new page for notification and analytics.
					alreadyNotified = false;
					verticalPageNumber = position;
					updateThumbnails(position);
					triggerOnValueChangedEvents();
				}
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) { }
				@Override
				public void onPageScrollStateChanged(int arg0) { }
			};
			
			horizontalPageChangeListener = new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					alreadyNotified = false;
					// The highlight follows the pager even before loading finishes.
					thumbnailGroupAdapter.selectedGroup = position;
					thumbnailGroupAdapter.notifyDataSetChanged();
					// A jump of more than one group sets the strip position at once; a move to a
					// neighbour scrolls smoothly.
					if(Math.abs(position - horizontalPageNumber) > 1){
						thumbnails.setSelection(position);
						}else{
							thumbnails.smoothScrollToPosition(position);
					}
					// Only a real change after loading is stored. updateAdapter calls this
					// listener with the current position, which fails the inequality and stores
					// nothing. Example: double-paged, position 3 stores 6.
					if(isLoaded && horizontalPageNumber!=position){
						horizontalPageNumber = position;
						int storedPagedIndex = horizontalPageNumber;
						if(isDoublePaged){
							storedPagedIndex = horizontalPageNumber * 2;
						}
						
						Log.w("Jordan","Storing pageIndex: " + storedPagedIndex);
						
						// The key is publicationGuid.editionGuid, the same key that
						// parseEditionPages and openLatestEdition read.
						application.pageIndex.put(publicationGuid + "." + editionGuid, storedPagedIndex);
						triggerOnValueChangedEvents();
					}
				}
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) { }
				@Override
				public void onPageScrollStateChanged(int arg0) { }
			};
			viewPager.setOnPageChangeListener(horizontalPageChangeListener);
			editionChangeListener = new Listeners.EditionChangeListener() { 
				@Override
				public void progressUpdate(String eGuid, int progress) {
					// Events for other editions are ignored. The first progress value switches the
					// bar from indeterminate to determinate.
					if(eGuid.equals(editionGuid)){
						if(progressBar.isIndeterminate()){
							progressBar.setIndeterminate(false);
						}
						progressBar.setProgress(progress);
						// A page file that lands after its group's fragment was made is loaded now.
						BasicFragment shown = pageAdapter != null ? pageAdapter.registeredFragments.get(viewPager.getCurrentItem()) : null;
						if(shown != null){ shown.setUserVisibleHint(true); }
					}
				}
				@Override
				public void pauseDownload(String eGuid) { }
				@Override
				public void downloadStarted(String eGuid) {
					if(eGuid.equals(editionGuid)){
						progressBar.setVisibility(View.VISIBLE);
					}
				}
				@Override
				public void deletePage(String eGuid) { }
				@Override
				public void cancelDownload(String eGuid) { }
				@Override
				public void resumeDownload(String eGuid) { }
				@Override
				public void downloadFinished(String eGuid) { 
					if(eGuid.equals(editionGuid)){
						progressBar.setVisibility(View.GONE);
						// Writes the edition record with its page count taken from edition.pages,
						// or 0 when that string is empty or null, and then marks it fully
						// downloaded.
						dataSource.createEdition(edition.editionguid, edition.pubguid, StaticUtils.isNotEmptyOrNull(edition.pages) ? Integer.parseInt(edition.pages) : 0, edition.name, edition.date,edition.pubName);
						dataSource.setDownloadProgress(edition.editionguid, 100);
						dataSource.notifyDownloadFinished(edition.editionguid);
						
						// A progressive download tells the manager it finished. The listener then
						// unsubscribes, so later events for this edition no longer reach it.
						if(downloadManager != null){
							if(ReaderFragment.this.isProgressive){
								downloadManager.downloadFinished(editionGuid);
							}
							if(downloadManager.downloadChangeListeners != null){
								downloadManager.downloadChangeListeners.remove(editionChangeListener);
							}	
						}
					}
				}
				@Override
				public void deleteEdition(String eGuid) { }
			};
			
			// Fetched after the listeners exist, because checkProgressiveDownload later subscribes
			// editionChangeListener to this manager.
			downloadManager = application.getDownloadManager();
			dataSource = downloadManager.getEditionDataSource();
			
			// Arguments go through updateReader. The fragment is added by now, so that call starts
			// the pages request itself.
			if(getArguments()!=null){
				Bundle bundle = getArguments().getBundle("readerBundle");
				if(bundle!=null){
					updateReader(bundle);
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Runs even when the block above threw, and creates the adapters that parsing later fills.
		setupViews();
	}
	
	/**
	 * Chooses how the edition's files arrive. With no stored record and a network, pages are
	 * fetched progressively into files/pdfs/<publication>/<edition>/, the folder the thumbnail
	 * adapter reads. Otherwise the bar is hidden, or, for a stored edition still downloading while
	 * online, the fragment listens to the download manager.
	 */
	protected void checkProgressiveDownload(){
		try {
			InfinityDownloadManager downloadManager = application.getDownloadManager();
			PS_EditionModel edition = downloadManager.getEditionDataSource().getEdition(editionGuid);
			
			if(edition==null && application.isNetworkAvailable()){
				//New progressive download
				if (pageGroups != null && pageGroups.size() > 0) {
					progressiveDownloader = new InfinityProgressiveDownloader();
					progressiveDownloader.context = application;
					progressiveDownloader.publicationGuid = publicationGuid;
					// Must match thumbsAdapter.rootDir, or the thumbnails would not find the
					// downloaded pages.
					progressiveDownloader.folderPath = application.getFilesDir().toString() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/";
					progressiveDownloader.pageGroups = pageGroups;
					progressiveDownloader.editionGuid = editionGuid;
					progressiveDownloader.editionChangeListener = editionChangeListener;
					progressiveDownloader.downloadPages();
				} else {
					progressBar.setVisibility(View.GONE);
				}
				isProgressive = true;
			}else{
				// 4 = download complete
				if(edition == null || edition.download_state == 4 || !application.isNetworkAvailable()){
					progressBar.setVisibility(View.GONE);			
				}else{
					// The contains check stops repeated loads from adding the listener twice.
					if(!downloadManager.downloadChangeListeners.contains(editionChangeListener)){
						downloadManager.downloadChangeListeners.add(editionChangeListener);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Sends the page number to pageChangeListener and records analytics, once per page until
	 * alreadyNotified is cleared.
	 */
	public void triggerOnValueChangedEvents(){
		try {
			//Check for event listener
		    if (pageChangeListener!= null && !alreadyNotified) {
		    	
		    	if(getView() != null){
		    		// The value is posted 100 ms later and read at that time, so it reports any
		    		// change made in between. With no view attached nothing is sent, but tracking
		    		// still runs.
		    		getView().postDelayed(new Runnable() {
						@Override
						public void run() {
							// Right-to-left positions count from the end of the reversed list.
							// Example: with 10 groups, position 9 reports 1 and position 0 reports
							// 10.
							String pageNumber =  Integer.toString(isRightToLeft ?  pageGroups.size() - horizontalPageNumber :horizontalPageNumber);
							pageChangeListener.valueChanged("pageNumber", pageNumber);						
						}
					}, 100);	
		    	}
				trackPageLoaded();
				alreadyNotified = true;
		    }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	} 
	
	/**
	 * Runs tracking only for a page string that differs from the last one sent.
	 */
	protected void trackPageLoaded(){
		try {
			if(isAdded()){
				String currentPage = getPageNumber();
				if(currentPage != null && application != null && !lastPage.equals(currentPage)){
					ArrayList<TrackingConfig> trackingConfigs = application.trackingConfigs;
					if(trackingConfigs!=null && trackingConfigs.size() > 0){
						Bundle trackingBundle = new Bundle();
						trackingBundle.putString("PUBLICATIONNAME", edition.pubName);
						trackingBundle.putString("PUBLICATIONGUID", edition.pubguid);
						trackingBundle.putString("EDITIONGUID", edition.editionguid);
						trackingBundle.putString("EDITIONNAME", edition.name);
						trackingBundle.putString("PAGENUMBER", currentPage);
						
						// Only the first config with a PageLoaded event is used. The loop breaks
						// there whatever the provider, and only a provider named Google Analytics
						// sends anything.
						for(TrackingConfig trackingConfig : trackingConfigs){
							if(trackingConfig.events!=null){
								TrackingEvent trackingEvent = trackingConfig.events.get("PageLoaded");
								if(trackingEvent != null){
									if(trackingConfig.provider.equals("Google Analytics")){
										// The screen name keeps the first page of a spread, e.g.
										// '6 - 7' gives '6'.
										String pagename = "Reader - " + edition.name + " - " + currentPage.split(" ")[0];
										TrackingMinion.setScreenName(pagename);
										TrackingMinion.trackSpecialOnGA(trackingEvent,trackingBundle);
										TrackingMinion.trackPageSession(getActivity(), pagename);
									}
									break;
								}
							}
						}
					}
					if(application.enableOmnitureTracking){
						HashMap<String, Object> map = new HashMap<String, Object>();
						String titleNameForDream = application.getName();// Name our pub
						map.put("pagename", titleNameForDream + "-Digital Edition Reader-" + edition.name + "-Page" + currentPage);
						String title = titleNameForDream  + " " + edition.name;
						map.put("prop1", title);
						// greater than first pagenumber loaded
						if (!currentPage.equals("1")) {
						    map.put("prop2", "Beyond First Page");
						}
						String deviceType = application.isTablet() ? "android tablet" : "android phone";
						String appVersion = StaticUtils.getAppVersion(getActivity());
						String sysVersion = Build.VERSION.RELEASE;
						int[] deviceDimensions = StaticUtils.getScreenSize(getActivity());
						String deviceWidth = Integer.toString(deviceDimensions[0]);
						String deviceHeight = Integer.toString(deviceDimensions[1]);
						String density = StaticUtils.getScreenDensity(getActivity());
						
						map.put("prop3", "page" + getPageNumber());
						String appDetails = "App version " + deviceType  + " " + appVersion;
						map.put("prop4", appDetails);
						
						map.put("prop5", StaticUtils.getIPAddress(true));
						map.put("prop6", StaticUtils.getDayOfWeek(Calendar.getInstance()));
						// The hour on the 12-hour clock with AM or PM, e.g. 15:00 gives 3PM; noon
						// and midnight give 0.
						map.put("prop7",  Calendar.getInstance().get(Calendar.HOUR)  + "" + (Calendar.getInstance().get(Calendar.AM_PM) == Calendar.PM ? "PM" : "AM"));
						map.put("prop8", StaticUtils.getUdid(getActivity())); 
						map.put("prop9", getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape");
						map.put("prop10", deviceType + "#" + sysVersion + "#" + titleNameForDream + ":" + appVersion + "#width:" + deviceWidth + "#height:" + deviceHeight + "#density:" + density);
						Analytics.trackState("PageLoaded",map);
					}
					// Set only after the sends, so a send that throws is tried again on the next
					// call.
					lastPage = currentPage;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Finds the strip view for group horizontalPageNumber: a visible child when the group is on
	 * screen, else a new view from the adapter. Example: if the first visible position is 4 and
	 * there are 3 children, positions 4 to 6 are covered, and group 5 gives child 1.
	 */
	protected View getViewForPosition(HListView thumbnails,int position){
		View retval = null;
		try {
			int firstListItemPosition = thumbnails.getFirstVisiblePosition();
		    int lastListItemPosition = firstListItemPosition + thumbnails.getChildCount() - 1;

		    if (horizontalPageNumber < firstListItemPosition || horizontalPageNumber > lastListItemPosition ) {
		    	retval = thumbnails.getAdapter().getView(horizontalPageNumber, null, thumbnails);
		    } else {
		        final int childIndex = horizontalPageNumber - firstListItemPosition;
		        retval = thumbnails.getChildAt(childIndex);
		    }
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return retval;
	}
	
	/**
	 * Regroups the flat page list into single pages or spreads and keeps roughly the same place.
	 * Going to single pages, a non-zero spread becomes its first page: left to right, spread 3
	 * becomes 6 and then 5; right to left it stays 6. Going to double pages, the single index is
	 * passed on and jumpToPage converts it with spreadIndex.
	 */
	public void setDoublePaged(boolean makeDoubled){
		try {
			// Nothing happens when the mode is unchanged. Before pageGroups exists, only the flag
			// changes.
			if(isDoublePaged != makeDoubled){
				isDoublePaged = makeDoubled;
				
				if(pageGroups != null){
					int currentPage = viewPager.getCurrentItem();
					if(currentPage > 0 && !makeDoubled){
						currentPage *= 2;
						if(currentPage % 2 == 0 && !isRightToLeft){
							currentPage -= 1;
						}
					}
					//Need to re-create pageGroups
					ArrayList<ArrayList<ArrayList<ReaderPage>>> updatedArray = new ArrayList<ArrayList<ArrayList<ReaderPage>>>();
					ArrayList<ArrayList<ReaderPage>> copiedPageGroups = new ArrayList<ArrayList<ReaderPage>>();
					
					// Flattens the groups into one list of pages, in their current stored order.
					for(ArrayList<ArrayList<ReaderPage>> pgGroup : pageGroups){
						for(ArrayList<ReaderPage> pgs : pgGroup){
							copiedPageGroups.add(pgs);
						}
					}
					copiedPageGroups.trimToSize();
					int i = 0, pageCount = copiedPageGroups.size();
					ArrayList<ArrayList<ReaderPage>> copiedPageGroup = new ArrayList<ArrayList<ReaderPage>>();
					for(ArrayList<ReaderPage> pgs : copiedPageGroups){
						copiedPageGroup.add(pgs);
						// In single mode every page closes its own group. In double mode a group
						// closes at even indexes and at the last page. Example with 6 pages: [0],
						// [1,2], [3,4], [5]. Right-to-left pages run from the last, so there a group
						// closes at odd front-page indexes: 5 pages give [4,3], [2,1], [0].
						if(!isDoublePaged || i >= pageCount - 1 || (isRightToLeft ? pageCount - i : i) % 2 == 0){
							copiedPageGroup.trimToSize();
							updatedArray.add(copiedPageGroup);
							copiedPageGroup = new ArrayList<ArrayList<ReaderPage>>();
						}
						if(isRightToLeft){
							Collections.reverse(copiedPageGroup); 	
						}
						i++;
					}
					updatedArray.trimToSize();
					pageGroups = updatedArray;
					// The adapters are rebuilt before the jump, so positions refer to the new
					// grouping.
					updateAdapter();
					
					jumpToPage(0, currentPage);
					thumbnails.setSelection(currentPage);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Creates both adapters, starts the pages request when one is needed, and tints the progress
	 * bar. It must run before parsing finishes, since updateAdapter writes into
	 * thumbnailGroupAdapter.
	 */
	protected void setupViews(){
		try {
			pageAdapter = getPagerAdapter();
			viewPager.setAdapter(pageAdapter);
			thumbnailGroupAdapter = getThumbsAdapter();
			thumbnails.setAdapter(thumbnailGroupAdapter);
			
			// Pages load here only when an edition is known and not yet loaded or loading.
			// updateReader loads directly when the fragment is already added.
			if(editionGuid!=null && !editionGuid.equals("") && !isLoaded && downloader == null){
				downloadEditionPages(editionGuid);			
			}
			
			try {
				if(foregroundColour != null){
					// parseColor throws IllegalArgumentException for text it cannot read; that is
					// caught below and the tint stays at its default.
					int foregroundColor = Color.parseColor(foregroundColour);
					progressBar.getIndeterminateDrawable().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
					progressBar.getProgressDrawable().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
				}
				
			} catch (IllegalArgumentException ex) {
				Log.e(TAG, "Error - unable to parse colour [" + foregroundColour + "]");
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns null if construction throws. rootDir is the folder used for progressive downloads.
	 */
	private ThumbnailGroupAdapter getThumbsAdapter(){
		ThumbnailGroupAdapter thumbsAdapter = null;
		try {
			thumbsAdapter = new ThumbnailGroupAdapter();
			thumbsAdapter.highlightColour = foregroundColour;
			thumbsAdapter.pageClickListener = thumbClickListener;
			thumbsAdapter.rightToLeftReader = isRightToLeft;
			thumbsAdapter.rootDir = getActivity().getFilesDir().toString() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/";
		} catch (Exception ex) {
			ex.printStackTrace();
			thumbsAdapter = null;
		}
		return thumbsAdapter;
	}
	
	/**
	 * Makes a new adapter on each call and wires its arrow taps to the move methods; updateAdapter
	 * calls it on every reload.
	 */
	protected HorizontalAdapter getPagerAdapter(){
		HorizontalAdapter retval = null;
		try {
			retval = new HorizontalAdapter(this.getChildFragmentManager());
			retval.pageClickListener = pageClickListener;
			retval.goLeftListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moveLeft();
				}
			};
			retval.goRightListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moveRight();
				}
			};
			retval.goUpListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moveUp();
				}
			};
			retval.goDownListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moveDown();
				}
			};
			retval.verticalPageChangeListener = verticalPageChangeListener;
		} catch (Exception ex) {
			ex.printStackTrace();
			retval = null;
		}
		return retval;
	}
	
	/**
	 * Switches to the edition described by the bundle. A missing PAGENUMBER reads as 0, and a
	 * position stored in pageIndex overrides it once parsing runs. Before the fragment is added
	 * only the fields are set, and setupViews starts the request later.
	 */
	public void updateReader(Bundle bundle){
		if(bundle!=null){
			try {
				String eGuid = bundle.getString("EDITIONGUID"), pageCount = bundle.getString("pageCount"), publicationGuid = bundle.getString("PUBLICATIONGUID"), editionName = bundle.getString("EDITIONNAME"), publicationName = bundle.getString("PUBLICATIONNAME"), editionDate = bundle.getString("editionDate"); 
				this.editionGuid = eGuid;
				this.publicationGuid = publicationGuid;
				this.horizontalPageNumber = bundle.getInt("PAGENUMBER");

				createEditionObject(eGuid, pageCount, publicationGuid, editionName, publicationName, editionDate);
				
				if(isAdded()){
					downloadEditionPages(eGuid);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Builds a minimal edition record from the bundle strings. pages stays a string and is parsed
	 * only when the download finishes.
	 */
	protected void createEditionObject(String eGuid, String pageCount,String publicationGuid,String editionName,String pubName,String editionDate){
		edition = new PS_Edition();
		edition.editionguid = eGuid;
		edition.pages = pageCount;
		edition.pubguid = publicationGuid;
		edition.name = editionName;
		edition.pubName = pubName;
		edition.date = editionDate;
	}
	
	/**
	 * Requests the edition's page list. The URL comes from resource templates, with the edition,
	 * app version, app id and platform filled in.
	 */
	protected void downloadEditionPages(final String eGuid){
		try {
			
			downloadUrl = getString(R.string.dns_root) + getString(R.string.urls_editionPages).replace("{EGUID}", eGuid);
			downloadUrl = downloadUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(getActivity()));
			downloadUrl = downloadUrl.replace("{APPID}", application.getString(R.string.config_appId));
			downloadUrl = downloadUrl.replace("{PLATFORMID}", application.getApplicationPlatform());
			
			if(loadingSpinner != null && loadingSpinner.getVisibility() != View.VISIBLE){
				loadingSpinner.setVisibility(View.VISIBLE);
			}
			
			PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
				@Override
				public void finished(String response,boolean isCache) {
					parseEditionPages(response,isCache);
				}
				
				@Override
				public void cancelled() { }
				
				@Override
				public void failed(DownloaderException ex) {
					try {
						// Unless the error is BADDOWNLOAD_NOCACHE, the retriever is told the file
						// did not parse and the field is cleared. Only that error hides the
						// spinner here.
						if(!ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)){
							if(downloader != null){
								downloader.fileDidNotParse(getActivity(), downloadUrl, "feeds",false,true, false);
								downloader = null;
							}
						}else{
							hideLoadingSpinner();
						}
					} catch (Exception ex2) {
						ex2.printStackTrace();
					}
				}
			};
			Log.d(TAG, "Downloading pages: " + downloadUrl);
			// On Wi-Fi, or off Wi-Fi with no cached copy, the short constructor is used. With a
			// cached copy off Wi-Fi, or with no network, the form with two extra true flags is
			// used.
			if(PS_HttpUtils.isNetworkAvailable(getActivity())){
				if(PS_HttpUtils.isConnectedWifi(getActivity())){
					downloader = new PS_HttpRetrieverV25(getActivity(),downloadUrl,"feeds",true,listener);
				}else{
					//Connected to network but not WIFI
					if(application.fileExists(downloadUrl)){
						//Cache exists
						downloader = new PS_HttpRetrieverV25(getActivity(),downloadUrl,"feeds",true,true,true,listener);
					}else{
						//No cache present
						downloader = new PS_HttpRetrieverV25(getActivity(),downloadUrl,"feeds",true,listener);
					}
				}
			}else{
				//No network  available
				downloader = new PS_HttpRetrieverV25(getActivity(),downloadUrl,"feeds",true,true,true,listener);
			}
			downloader.execute();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Parses the response on an EditionParser that gets the current double-paged flag. Its
	 * listener fills pageGroups, rebuilds the adapters and restores the position.
	 */
	protected void parseEditionPages(final String response,final boolean isCache){
		try {
			EditionParser parser = new EditionParser();
			parser.isDoublePaged = isDoublePaged;
			parser.listener = new com.sollario.infinity.reader.Listeners.EditionParserListener() {
				
				@SuppressWarnings("unchecked")
				@Override
				public void editionParsed(Object[] data) {
					if(data != null){
						
						// data[1] is the right-to-left flag and data[0] is the group list.
						isRightToLeft = (Boolean)data[1];
						
						ArrayList<ArrayList<ArrayList<ReaderPage>>> _pageGroups = (ArrayList<ArrayList<ArrayList<ReaderPage>>>)data[0];
						
						if(_pageGroups != null){
							if(downloader != null && isAdded()){
								// Reported before downloadReaderMenu reuses downloadUrl.
								downloader.fileParsedCorrectly(getActivity(), downloadUrl, "feeds", isCache);
								downloader = null;
							}
							pageGroups = _pageGroups;
							
							// Reversed so the last group in reading order sits at position 0 and a
							// right-to-left reader swipes toward lower positions.
							if(isRightToLeft){ Collections.reverse(pageGroups); }
							
							updateAdapter();

							String pageIndexKey = publicationGuid + "." + editionGuid;
							if(isRightToLeft){
								// Right-to-left readers start at the last position, which holds
								// the first group in reading order.
								horizontalPageNumber =  pageGroups.size() - 1;
								Log.w("Jordan","Setting rightToLeft read mode: " + horizontalPageNumber);
							}
							if(application.pageIndex.containsKey(pageIndexKey)){
								// The stored value is horizontalPageNumber, doubled when
								// double-paged.
								horizontalPageNumber = application.pageIndex.get(pageIndexKey);
								Log.w("Jordan","PageIndex from Store: " + horizontalPageNumber);
							}
							
							// Converts a single-page index into a spread index. Example,
							// left-to-right with stored 5 (or 6): the spread 3, holding pages 5 and 6.
							// Only a stored value needs it; the right-to-left start above is already a
							// group index.
							if(application.pageIndex.containsKey(pageIndexKey) && isDoublePaged){
								horizontalPageNumber = spreadIndex(horizontalPageNumber);
							}
							
							Log.w("Jordan","Setting rightToLeft read mode[post]: " + horizontalPageNumber);
							
							// jumpToPage counts single pages, so a spread index is doubled.
							jumpToPage(0, isDoublePaged ? horizontalPageNumber * 2 : horizontalPageNumber);
							
							// Runs after the jump, so the progressive downloader gets the final
							// pageGroups.
							checkProgressiveDownload();
							// Set only now, so the jump above was not written back into pageIndex.
							isLoaded = true;
							hideLoadingSpinner();
							//Fetch custom reader menu
							downloadReaderMenu();
						}	
					}
				}
				@Override
				public void failed() { 
					// A parse failure reports the bad file, with the cache flag of this response,
					// and hides the spinner.
					if(downloader!=null && isAdded()){
						downloader.fileDidNotParse(getActivity(), downloadUrl, "feeds", isCache, true, false);
						downloader = null;
					}
					hideLoadingSpinner();
				}
			};
			parser.execute(new String[]{response});
		} catch (Exception ex) {
			ex.printStackTrace();
			hideLoadingSpinner();
		}
	}
	
		/**
		 * Fetches the custom menu after the edition has loaded. The URL uses the template platform
		 * instead of the app platform, and the request reuses downloadUrl and downloader.
		 */
		protected void downloadReaderMenu(){
			try {
				if(isAdded()){
					downloadUrl = getString(R.string.dns_root) + getString(R.string.urls_customReaderMenu);
					downloadUrl = downloadUrl.replace("{VERSIONID}", StaticUtils.getAppVersion(getActivity()));
					downloadUrl = downloadUrl.replace("{APPID}", application.getString(R.string.config_appId));
					downloadUrl = downloadUrl.replace("{PLATFORMID}", application.getTemplateApplicationPlatform());
					
					if(loadingSpinner != null && loadingSpinner.getVisibility() != View.VISIBLE){
						loadingSpinner.setVisibility(View.VISIBLE);
					}
					
					PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
						@Override
						public void finished(String response,boolean isCache) { 
							parseReaderMenu(response,isCache);
						}
						@Override
						public void cancelled() {}
						@Override
						public void failed(DownloaderException ex) {
							//Complete failure
							if(!ex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)){
								// Same failure rule as the pages request.
								if(downloader != null && isAdded()){
									downloader.fileDidNotParse(getActivity(), downloadUrl, "feeds",false,true, false);
									downloader = null;
								}
							}else{
								hideLoadingSpinner();
							}
						}
					};
					Log.d(TAG, "Downloading custom reader menu: " + downloadUrl);
					if(PS_HttpUtils.isNetworkAvailable(getActivity())){
						if(PS_HttpUtils.isConnectedWifi(getActivity())){
							downloader = new PS_HttpRetrieverV25(getActivity(),downloadUrl,"feeds",true,listener);
						}else{
							//Connected to network but not WIFI
							if(application.fileExists(downloadUrl)){
								//Cache exists
								downloader = new PS_HttpRetrieverV25(getActivity(),downloadUrl,"feeds",true,true,true,listener);
							}else{
								//No cache present
								downloader = new PS_HttpRetrieverV25(getActivity(),downloadUrl,"feeds",true,listener);
							}
						}
					}else{
						//No network  available
						downloader = new PS_HttpRetrieverV25(getActivity(),downloadUrl,"feeds",true,true,true,listener);
					}
					downloader.execute();
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * Whenever MenuParser returns null, nothing is reported to the retriever, but the spinner
		 * is still hidden.
		 */
		protected void parseReaderMenu(String response,boolean isCache){
			try {
				ArrayList<CustomMenuItem> _customMenuItems = MenuParser.parseCustomMenu(response);
				if(_customMenuItems != null){
					if(downloader != null && isAdded()){
						downloader.fileParsedCorrectly(getActivity(), downloadUrl, "feeds", isCache);
						downloader = null;
					}
					
					// An empty list leaves customMenuItems as it was, so the menu already in use
					// stays.
					if(_customMenuItems.size() > 0 ){
						customMenuItems = _customMenuItems;
					}
				}
				
				hideLoadingSpinner();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	
	/**
	 * Callbacks may arrive off the main thread, so the change is posted to the UI thread when
	 * needed.
	 */
	protected void hideLoadingSpinner(){
		try {
			if(loadingSpinner != null && loadingSpinner.getVisibility() != View.GONE){
				if(Looper.getMainLooper().equals(Looper.myLooper())){
					loadingSpinner.setVisibility(View.GONE);
				}else{
					loadingSpinner.post(new Runnable() {
						@Override
						public void run() {
							loadingSpinner.setVisibility(View.GONE);
						}
					});
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Pushes the current grouping into the thumbnail adapter and a fresh pager adapter, hides the
	 * strip, and then calls the page listener for horizontalPageNumber so the highlight and strip
	 * match. That call stores nothing, because the position is unchanged.
	 */
	protected void updateAdapter(){
		try {
			thumbnailGroupAdapter.pageGroups = pageGroups;
			thumbnailGroupAdapter.isDoublePaged = isDoublePaged;
			thumbnailGroupAdapter.rightToLeftReader = isRightToLeft;
			thumbnailGroupAdapter.notifyDataSetChanged();
			thumbnails.setAdapter(thumbnailGroupAdapter);
			thumbnails.setVisibility(View.GONE);
			pageAdapter = getPagerAdapter();
			pageAdapter.pageGroups = pageGroups;
			pageAdapter.editionGuid = editionGuid;
			pageAdapter.publicationGuid = publicationGuid;
			pageAdapter.isDoublePaged = isDoublePaged;
			pageAdapter.notifyDataSetChanged();
			viewPager.setAdapter(pageAdapter);
			horizontalPageChangeListener.onPageSelected(horizontalPageNumber);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Arrow taps; at position 0 nothing happens.
	 */
	public void moveLeft(){
		try {
			if(viewPager.getCurrentItem() > 0){
				viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void moveRight(){
		try {
			if(viewPager.getCurrentItem() < pageGroups.size()){
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Forwards to the current page's fragment when it is a HorizontalFragment or DPSFragment; a
	 * null fragment or any other type is ignored.
	 */
	public void moveUp(){
		try {
			BasicFragment regFrag = pageAdapter.registeredFragments.get(viewPager.getCurrentItem());
			if(regFrag instanceof HorizontalFragment){
				HorizontalFragment fragment = (HorizontalFragment)regFrag;
				fragment.moveUp();
			}else if(regFrag instanceof DPSFragment){
				DPSFragment fragment = (DPSFragment)regFrag;
				fragment.moveUp();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void moveDown(){
		try {
			BasicFragment regFrag = pageAdapter.registeredFragments.get(viewPager.getCurrentItem());
			if(regFrag instanceof HorizontalFragment){
				HorizontalFragment fragment = (HorizontalFragment)regFrag;
				fragment.moveDown();
			}else if(regFrag instanceof DPSFragment){
				DPSFragment fragment = (DPSFragment)regFrag;
				fragment.moveDown();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The spread holding a single page: the index rounded up to even and halved, e.g. 3 -> 4 -> 2,
	 * 4 -> 2, 0 -> 0; where the first group is a pair (right-to-left with an odd page count) it is
	 * only halved, e.g. 3 -> 1.
	 */
	protected int spreadIndex(int singlePage){
		// pageGroups.get(0) is read only for an odd index in right-to-left mode, so only then must
		// pageGroups hold a group.
		return ((singlePage % 2 == 1 && !(isRightToLeft && pageGroups.get(0).size() > 1)) ? singlePage + 1 : singlePage) / 2;
	}

	public void jumpToPage(int page,int pageGroup){
		try {
			// The pageGroup argument counts single pages. In double-paged mode it becomes the
			// spread index. Callers holding a spread index double it first. Either way the
			// current fragment is then told to move to the page.
			int jumpTo = (isDoublePaged ? spreadIndex(pageGroup) : pageGroup);
			if(viewPager.getCurrentItem() != jumpTo){
				// onPageSelected then stores the new position.
				viewPager.setCurrentItem(jumpTo);
			}
			// The fragment at the new position may not be registered yet. instanceof on null is
			// false, so moveTo is then skipped.
			BasicFragment regFrag = pageAdapter.registeredFragments.get(viewPager.getCurrentItem());
			if(regFrag instanceof HorizontalFragment){
				HorizontalFragment fragment = (HorizontalFragment)regFrag;
				// page is handed to the fragment's own moveTo without checking its range.
				fragment.moveTo(page);
			}else if(regFrag instanceof DPSFragment){
				DPSFragment fragment = (DPSFragment)regFrag;
				fragment.moveTo(page);
			}
			triggerOnValueChangedEvents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/** Shows the page at index (0-based, in reading order): its group goes the way of a tapped thumbnail. */
	public void jumpToPageIndex(int index){
		// Example, double-paged: index 5 gives (5 + 1) / 2 = 3, the listener doubles it to 6, and
		// spreadIndex(6) = 3. Index 4 gives 2, then 4, then 2.
		thumbClickListener.pageClicked(0, isDoublePaged ? (index + 1) / 2 : index);
	}
	
	/**
	 * Highlights the given vertical position in the current group's thumbnail list. A double-paged
	 * row holds a left and a right list, each given the same position; a single-page row is the
	 * list itself.
	 */
	protected void updateThumbnails(int position){
		try {
			View view = getViewForPosition(thumbnails,horizontalPageNumber);
			
			if(view != null){
				if(isDoublePaged){
					View leftView = view.findViewById(R.id.thumbnails_listView_left);
					if(leftView != null){
						ListView thumbListView = ((ListView)leftView);
						ThumbnailAdapter adapter = ((ThumbnailAdapter)thumbListView.getAdapter());
						adapter.selectedItem = position;
						adapter.notifyDataSetChanged();
						thumbListView.smoothScrollToPosition(position);
					}
					View rightView = view.findViewById(R.id.thumbnails_listView_right);
					if(rightView != null){
						ListView thumbListView = ((ListView)rightView);
						ThumbnailAdapter adapter = ((ThumbnailAdapter)thumbListView.getAdapter());
						adapter.selectedItem = position;
						adapter.notifyDataSetChanged();
						thumbListView.smoothScrollToPosition(position);
					}
				}else{
					ListView thumbListView = ((ListView)view);
					ThumbnailAdapter adapter = ((ThumbnailAdapter)thumbListView.getAdapter());
					adapter.selectedItem = position;
					adapter.notifyDataSetChanged();
					thumbListView.smoothScrollToPosition(position);
				}
				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds a popup from customMenuItems, with each item's id set to its list index, or from the
	 * built-in menu when none was parsed.
	 */
	public void openReaderMenu(View view){
		try {
			PopupMenu menu = new PopupMenu(this.getActivity(), view);
			if(customMenuItems == null){
				menu.inflate(R.menu.reader_main);
			}else{
				int length = customMenuItems.size();
				for(int i = 0; i < length; i++){
					CustomMenuItem item = customMenuItems.get(i);
					menu.getMenu().add(0, i, 0, item.title);
				}
			}
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					
					boolean handled = false;
					
					// Built-in ids are resource ids; custom ids are looked up back in the list.
					if(customMenuItems == null){
						if(item.getItemId() == R.id.action_search){
							doSearch();
							handled = true;
						}else if(item.getItemId() == R.id.action_dledition){
							downloadEdition();
							handled = true;
						} else if(item.getItemId() == R.id.action_share){
							doShare();
							handled = true;
						}else if(item.getItemId() == R.id.action_openLatestEdition){
							openLatestEdition();
							handled = true;
						}
					}else{
						CustomMenuItem customItem = customMenuItems.get(item.getItemId());
						if(customItem != null){
							// loadView matches in any case. The other actions need exact case, and
							// an unknown action leaves the click unhandled.
							if(customItem.action.equalsIgnoreCase("loadView")){
									loadView((CustomLoadViewMenuItem)customItem);
								handled = true;
							}else{
							    switch (customItem.action) {
							    case "latestEdition":
							    	openLatestEdition();
							        handled = true;
							        break;
							    case "downloadEdition":
							    	downloadEdition();
							    	handled = true;
							    	break;
							    case "search":
							    	doSearch();
							    	handled = true;
							    	break;
							    case "share":
							    	doShare();
							    	handled = true;
							    	break;
							    default:
							        handled = false;
							        break;
							}
							}
						}
					}
					
					return handled;
				}
			});
			menu.show();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Opens a template view for this edition. Opacity comes from the cached template's root
	 * configuration, in its default state for the current orientation; it stays empty when the
	 * template is not cached.
	 */
	protected void loadView(CustomLoadViewMenuItem item){
		try {
			String opacity = "";
			Template template = application.cachedTemplates.get(item.viewId);
			if(template!=null){
		        ViewConfiguration currentViewConfiguration = template.viewConfigurations.get(template.rootIdentifier);
		        
		        if (currentViewConfiguration != null) {
		            State currentState = StateMinion.getChosenState(currentViewConfiguration, "default", getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

		            if (currentState != null) {
		            	opacity = StateMinion.getNamedBinding("opacity", currentState);
		            }
		        }
			}
			Intent newIntent;
			// lightBox is checked first. Otherwise an opacity of exactly 0 picks the transparent
			// activity, and anything else, including empty, picks InfinityActivity.
			if (item.presentationStyle.equals("lightBox")) {
				newIntent = new Intent(getActivity(), LightBoxActivity.class);
				newIntent.putExtra("lightBox",true);
			} else {
				if(!opacity.equals("0")){
					newIntent = new Intent(getActivity(), InfinityActivity.class);
				}else{
					newIntent = new Intent(getActivity(), TransparentInfinityActivity.class);
				}
			}

			// A cached template is opened by id; otherwise the id goes under the separate key
			// viewIdDownload.
			if(template!=null){
				newIntent.putExtra("viewId",item.viewId);
				}else{
					newIntent.putExtra("viewIdDownload",item.viewId);
			}

			// The target receives the edition and publication guids as feed strings.
			FeedContent itemData= new FeedContent();
			itemData.strings = new HashMap<>();
			itemData.strings.put("editionguid",editionGuid);
			itemData.strings.put("publicationguid",publicationGuid);
			newIntent.putExtra("itemDataBundle",itemData);

			// Request code 776.
			startActivityForResult(newIntent,776);

			} catch (Exception ex) {
			ex.printStackTrace();
			}
	}

	/**
	 * Switches to the application's latest edition unless it is already open. isLoaded is cleared
	 * so the jump after parsing is not stored. The stored index is read raw here and converted
	 * again when parsing runs.
	 */
	protected void openLatestEdition(){
		try {
			PS_Edition latestEdition = application.getLatestEdition();
			if(latestEdition!=null && !latestEdition.editionguid.equals(editionGuid)){
				isLoaded=false;
				edition = latestEdition;
				editionGuid = edition.editionguid;
				publicationGuid = edition.pubguid;
				String key = publicationGuid + "." + editionGuid;
				if(application.pageIndex.containsKey(key)){
					horizontalPageNumber = application.pageIndex.get(key);
				}else{
					horizontalPageNumber = 0;
				}
				if(progressiveDownloader!=null){
					// The old edition's progressive download stops before the new pages request.
					progressiveDownloader.cancel();
				}
				downloadEditionPages(edition.editionguid);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Needs a network; offline it shows a toast instead. Opens search with an empty query, request
	 * code 778.
	 */
	public void doSearch(){
		try {
			if(application.isNetworkAvailable()){
				Intent newIntent = new Intent(getActivity(), InfinityReaderSearchActivity.class);
				newIntent.putExtra("eGuid", edition.editionguid);
				newIntent.putExtra("query", "");
				newIntent.putExtra("foregroundColor", foregroundColour);
				startActivityForResult(newIntent, 778);
			}else{
				Toast.makeText(getActivity(), getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected void downloadEdition(){
		try {
			application.getDownloadManager().downloadEdition(edition, getActivity());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Shares the publication name, the edition name and the link from getShareText as plain text,
	 * through any app that handles ACTION_SEND.
	 */
	protected void doShare(){
		try {
			String shareBody = edition.pubName + " " + edition.name + " - " + getShareText();
			
			Intent sendIntent = new Intent();
			   	sendIntent.setAction(Intent.ACTION_SEND);
			   	sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_subject));
			   	sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			   	sendIntent.setType("text/plain");
			   	startActivity(sendIntent);
		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Protected, so a subclass can supply its own link.
	 */
	protected String getShareText(){
		return "http://edition.reader.example/launch.aspx?eid=" + edition.editionguid;
	}
	
	/**
	 * Opens the pages screen with the edition guid and page count, request code 779.
	 */
	protected void showPages(){
		try {
			Bundle b = new Bundle();
			b.putString("eGuid", edition.editionguid);
			b.putString("pageCount", edition.pages);
			Intent newIntent = new Intent(getActivity(), InfinityPagesActivity.class);
			newIntent.putExtra("pagesBundle", b);
			startActivityForResult(newIntent, 779);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void toggleTutorial(boolean show){
		if(tutorialClickListener!=null){
			tutorialClickListener.toggleVisibility(show);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(data!=null){
			Bundle b = data.getExtras();
			if(b!=null){
				if(resultCode == 780){
					int position = b.getInt("position",0);
					jumpToPageIndex(position);
				}else if(resultCode == 781){
					// This position is replaced by any index stored for the edition once parsing
					// runs.
					horizontalPageNumber = b.getInt("position",0);
					editionGuid = b.getString("EDITIONGUID"); 
					// The edition record and its publication follow when the edition is held.
					PS_Edition switched = application.getEdition(editionGuid);
					if(switched != null){ edition = switched; publicationGuid = edition.pubguid; }
					downloadEditionPages(editionGuid);
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		try {
			if(progressiveDownloader != null){
				progressiveDownloader.cancel();
				progressiveDownloader = null;
			}
			
			if(application != null){
				InfinityDownloadManager downloadManager = application.getDownloadManager();
				if(downloadManager != null && downloadManager.downloadChangeListeners != null){
					downloadManager.downloadChangeListeners.remove(editionChangeListener);
				}	
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			super.onDestroy();
		}
	}
	
	/**
	 * Builds the page label for the current position, or returns null when there are no groups or
	 * the index is out of range. Right to left the index used is size - position - 1, e.g. 10
	 * groups at position 9 gives 0. Single pages show index + 1. In double mode, group 0 shows '1'
	 * or '1 - 2', and group n shows 2n, plus ' - ' and 2n + 1 when it holds two pages; group 3
	 * gives '6 - 7'.
	 */
	public String getPageNumber(){
		try {
			if(pageGroups != null && pageGroups.size() > 0 ){
				int backupPageNumber = pageGroups.size() - horizontalPageNumber - 1;
				int currentPageNumber = isRightToLeft ? backupPageNumber : horizontalPageNumber;
				
				 if(currentPageNumber > -1 && currentPageNumber < pageGroups.size()){
					 ArrayList<ArrayList<ReaderPage>> pageGroup  = pageGroups.get(currentPageNumber);
					 if(isDoublePaged){
						 String pageNumberString = currentPageNumber != 0 ? Integer.toString((currentPageNumber) * 2) :  "1";
						 if(pageGroup.size() > 1){
							 if(currentPageNumber != 0){
								 pageNumberString += " - " + Integer.toString((currentPageNumber) * 2 + 1);	 
							 }else{
								 pageNumberString += " - 2";
							 }
							 
						 }
						 return pageNumberString;
					 }else{
						 return  Integer.toString(currentPageNumber + 1);
					 }	 
				 }
				
			}	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			alreadyNotified=false;
			if(viewPager.getMeasuredWidth() > 0 && viewPager.getMeasuredHeight() > 0){
				boolean isWiderThanTall = viewPager.getMeasuredWidth() > viewPager.getMeasuredHeight();
				if(isWiderThanTall){
					setDoublePaged(false);	
				}else{
					setDoublePaged(true);
				}
			}	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
