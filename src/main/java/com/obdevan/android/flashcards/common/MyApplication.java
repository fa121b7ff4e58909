/*
 * Application-wide holder that creates the flashcard deck upload and storage managers on first
 * request and reuses them afterwards. The storage manager is built around the upload manager. It
 * also picks which analytics tracker configuration the base application loads.
 */
package com.obdevan.android.flashcards.common;

import com.obdevan.android.flashcards.R;
import com.obdevan.android.flashcards.utilities.storage.FlashCardDeckStorageManager;
import com.obdevan.android.flashcards.utilities.upload.FlashCardDeckUploadManager;
import com.obdevan.android.library.common.BaseApplication;
import com.obdevan.android.library.utilities.creation.storage.StorageManager;
import com.obdevan.android.library.utilities.environment.Environment;
import com.obdevan.android.library.utilities.environment.EnvironmentHelper;

public class MyApplication extends BaseApplication {
	//region Member Variables
	private StorageManager storageManager;
	private FlashCardDeckUploadManager uploadManager;
	//endregion

	//region Accessors
	public StorageManager getStorageManager() {
		if (storageManager == null) {
			// Gets the upload manager through its getter, so the storage manager shares the one
			// instance that getUploadManager returns.
			storageManager = new FlashCardDeckStorageManager(getUploadManager());
		}
		return storageManager;
	}

	public FlashCardDeckUploadManager getUploadManager() {
		if (uploadManager == null) {
			uploadManager = new FlashCardDeckUploadManager();
		}
		return uploadManager;
	}

	@Override
	protected int getAppTrackerResourceId(){
		// Only the production environment gets the production tracker; every other environment
		// falls back to the demo tracker.
		return (EnvironmentHelper.ENVIRONMENT == Environment.PRODUCTION ? R.xml.production_app_tracker : R.xml.demo_app_tracker);
	}
	//endregion
}
