/*
 * Builds the flash-card home list from decks stored on the device and the user's decks on the
 * server, and pushes local decks to the server. onCreate creates the handlers, takes the upload
 * and storage managers from the application object, and builds a SyncManager over them.
 * getOfflineStudyAids reads every stored deck on a FileIOTask and posts the result to
 * GetOfflineDecksHandler. That handler keeps only the logged-on user's decks, then syncs them when
 * online or lists them directly when offline. UpdateFlashCardDeckHandler handles each server reply
 * and reloads the list once totalToUpdate equals updateCounter.
 */
package com.obdevan.android.flashcards.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;

import com.obdevan.android.flashcards.R;
import com.obdevan.android.flashcards.activities.HomeActivity;
import com.obdevan.android.flashcards.common.MyApplication;
import com.obdevan.android.flashcards.model.response.UpdateFlashCardDeckResponse;
import com.obdevan.android.library.async.FileIOTask;
import com.obdevan.android.library.common.ObdeVanException;
import com.obdevan.android.library.fragments.BaseCreationHomeFragment;
import com.obdevan.android.library.model.FlashCardDeck;
import com.obdevan.android.library.model.StudyAid;
import com.obdevan.android.library.net.ApiClient;
import com.obdevan.android.library.utilities.CrashlyticsHelper;
import com.obdevan.android.library.utilities.CredentialStore;
import com.obdevan.android.library.utilities.DialogHelper;
import com.obdevan.android.library.utilities.StudyAidCreationListAdapter;
import com.obdevan.android.library.utilities.StudyAidHelper;
import com.obdevan.android.library.utilities.creation.upload.SyncManager;
import com.obdevan.android.library.utilities.creation.upload.UploadManager;
import com.obdevan.android.library.utilities.play.PlayStudyAidService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class HomeFragment extends BaseCreationHomeFragment {

	/**
	 * Disk decks authored by the logged-on user, rebuilt by GetOfflineDecksHandler; stays null
	 * until a disk read returns at least one deck, and findStudyAidById searches it.
	 */
	private ArrayList<FlashCardDeck> offlineDecks;
	
	public static HomeFragment newInstance() {
		HomeFragment fragment = new HomeFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Handlers are created first so that diskHandler and updateOnServerHandler exist before
		// any load or sync can post to them.
		initHandlers();		

		populateOverflowMenuItems();
		
		// The host's Application must be MyApplication, or this cast throws.
		uploadManager = ((MyApplication)getActivity().getApplication()).getUploadManager();
		storageManager = ((MyApplication)getActivity().getApplication()).getStorageManager();
		// SyncManager takes both managers, so it is built only after both have been read.
		syncManager = new SyncManager<FlashCardDeck>(this, storageManager, uploadManager);
		
		playStudyAidService = new PlayStudyAidService();
		
	}

	@Override
	protected void getOnlineStudyAids() {
		
		StudyAidHelper.requestUsersStudyAids(getParentActivity(), "FlashCardDeck", true, true, netHandler);		
		
	}
	
	@Override
	public void getOfflineStudyAids() {
		
		// READ_ALL loads every stored FlashCardDeck and posts the list to diskHandler under the
		// key "studyAids"; initHandlers must have run first.
		FileIOTask<FlashCardDeck> task = new FileIOTask<FlashCardDeck>(getActivity(), null, null, FlashCardDeck.class, diskHandler);
		task.execute(FileIOTask.READ_ALL);
	}
	
	@Override
	protected void initHandlers() {
		
		super.initHandlers();
		
		diskHandler = new GetOfflineDecksHandler(this);		
		// The parent activity must be a HomeActivity, or this cast throws.
		updateOnServerHandler = new UpdateFlashCardDeckHandler(this, (HomeActivity)getParentActivity());
		
	}
	
	
	/**
	 * Handles the server reply for one deck upload; weak references keep a queued message from
	 * holding the fragment or activity in memory.
	 */
	private static class UpdateFlashCardDeckHandler extends Handler {

		private final WeakReference<HomeFragment> fragment;
		private final WeakReference<HomeActivity> activity;

		public UpdateFlashCardDeckHandler(HomeFragment fragment, HomeActivity activity) 
		{
			this.fragment = new WeakReference<HomeFragment>(fragment);
			this.activity = new WeakReference<HomeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) 
		{
			// The bundle carries "response" on a reply, "error" on a connection failure, and
			// neither in any other case, which shows the generic upload-failed dialog.
			Bundle bundle = msg.getData();
			
			String url = bundle.getString("target_url");
			
			if(bundle.containsKey("response"))
			{
				String response = bundle.getString("response");
				
				try
				{
					JSONObject json = new JSONObject(response);
					UpdateFlashCardDeckResponse updateDeckResponse = new UpdateFlashCardDeckResponse(json);
					
					// The pending upload is cleared for any reply that parses, whether or not it
					// reports success.
					UploadManager.removeUpload(updateDeckResponse.getId());
					
					if(updateDeckResponse.getSuccess())
					{
						int id = updateDeckResponse.getId();
				        
				        // A non-positive id names no deck, so the lookup and the activity notice
				        // are skipped.
				        if(id > 0)
				        {
				        	
		        			FlashCardDeck deck = (FlashCardDeck)fragment.get().findStudyAidById(id);
				        	activity.get().onStudyAidUploaded(deck.getId(), deck.getTitle());
				        }					
						
						// When the counters match, for example 3 of 3, both are reset (-1 and 0)
						// so the next batch starts clean, and the list is reloaded from disk and
						// server.
						if(fragment.get().totalToUpdate == fragment.get().updateCounter)
						{
							fragment.get().totalToUpdate = -1;
							fragment.get().updateCounter = 0;
							
							fragment.get().getStudyAids();
						}
					}
				}
				catch(Exception ex)
				{
					// Any parse or handling failure is logged and reported as non-fatal, with the
					// target URL attached for context.
					Log.e("HomeFragment.updateOnServerHandler", ex.toString());
					CrashlyticsHelper.logNonFatalException(activity.get(), new ObdeVanException("HomeFragment.UpdateFlashCardDeckHandler:" + url, ex));
				}
			}
			else if(bundle.containsKey("error"))
			{
				DialogHelper.showConnectionErrorDialog(activity.get(), bundle.getString("error"));  
			}
			else
			{
				DialogHelper.showConnectionErrorDialog(activity.get(), R.string.upload_failed_message);
			}
		}
	}	
	
	/**
	 * Linear search by id over the filtered disk decks; returns null if no deck matches.
	 */
	private StudyAid findStudyAidById(int id) {
		
		for (FlashCardDeck studyAid : offlineDecks) {
			
			if (studyAid.getId() == id) return studyAid;
			
		}
		
		return null;
		
	}	
	
	/**
	 * Receives the decks read from disk and routes them to sync or straight into the list.
	 */
	private static class GetOfflineDecksHandler extends Handler
	{
		private WeakReference<HomeFragment> fragment;
		
		public GetOfflineDecksHandler(HomeFragment fragment)
		{
			this.fragment = new WeakReference<HomeFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) 
		{
			// The user may have left the screen before the disk load finished.
			if (fragment.get() == null || fragment.get().getActivity() == null)
				return;
			
			Bundle bundle = msg.getData();
			
			if (bundle.containsKey("studyAids"))
			{
				ArrayList<FlashCardDeck> allOfflineDecks = bundle.getParcelableArrayList("studyAids");
				
				// An empty disk read skips filtering and sync and leaves offlineDecks as it was;
				// only the loading wheel is hidden.
				if (allOfflineDecks.size() > 0)
				{
					// only show offline decks belonging to the logged on user
					fragment.get().offlineDecks = new ArrayList<FlashCardDeck>();
					int loggedOnUserId = CredentialStore.getUserId(fragment.get().getActivity());
					
					for (FlashCardDeck deck : allOfflineDecks)
					{
						int ownerId = deck.getAuthorId();
						if (ownerId == loggedOnUserId)
						{
							fragment.get().offlineDecks.add(deck);
						}
					}
					
					// The connection state chooses the path: online decks go through the sync
					// manager, offline decks are listed as they are.
					boolean connected = ApiClient.getInstance().doesDeviceHaveConnection(fragment.get().getActivity());
					
					
					if (connected)
					{
						
						// The sync gets both the local decks and the current server listings, with
						// updateOnServerHandler passed as the handler for the sync.
						fragment.get().syncManager.doSync(fragment.get().getActivity(), fragment.get().offlineDecks, fragment.get().studyAidListings, fragment.get().updateOnServerHandler);
						
					}
					else
					{
						
						for (FlashCardDeck deck : fragment.get().offlineDecks)
						{
							
							fragment.get().addOfflineStudyAidToList(deck);
							
						}
						
						BaseAdapter adapter = fragment.get().adapter;
						
						// A new adapter is needed when the empty message is showing or no adapter
						// exists yet; the list view then replaces the empty message.
						if (fragment.get().isEmptyList || adapter == null)
						{
							fragment.get().listView.setVisibility(View.VISIBLE);
							fragment.get().emptyMessage.setVisibility(View.GONE);
							fragment.get().isEmptyList = false;
							
							adapter = new StudyAidCreationListAdapter(
									fragment.get().getParentActivity(),
									R.layout.list_item_resource_creation,
									fragment.get().studyAidListings,
									fragment.get().overflowMenuItemsForOwned,
									fragment.get().overflowMenuItemsForPinned,
									fragment.get().overflowMenuItemsForOffline,
									fragment.get(),
									fragment.get().getCurrentUserName()
									);
							fragment.get().setListAdapter(adapter);
							
						}
						
						// Redraws the list so the decks just added appear.
						adapter.notifyDataSetChanged();
					}
					
				}
				
				// The wheel is hidden whenever a result arrived, even an empty one.
				fragment.get().loadingWheel.setVisibility(View.GONE);
			}
		}
	}
	}
