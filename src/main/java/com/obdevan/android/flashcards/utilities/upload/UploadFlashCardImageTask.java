/*
 * Uploads one image for one side of a flash card in the background and reports the result to an
 * AsyncFlowController. doInBackground takes the controller from its first argument, base64-encodes
 * the file at imagePath, and passes a request to makeRequest for the deck id. An unreadable image
 * or an exception reports failure at once. The server's reply is read by the handler returned from
 * getUploadImageHandler, which calls reportSuccess or reportFailure on the same controller.
 * setFlowController must therefore have run before that handler gets a message.
 */
package com.obdevan.android.flashcards.utilities.upload;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obdevan.android.flashcards.model.request.UploadWaitingImageRequest;
import com.obdevan.android.library.async.AsyncFlowController;
import com.obdevan.android.library.common.ObdeVanException;
import com.obdevan.android.library.utilities.CrashlyticsHelper;
import com.obdevan.android.library.utilities.cache.ImageCacher;
import com.obdevan.android.library.utilities.creation.upload.BaseUploadImageTask;
import com.obdevan.android.library.utilities.creation.upload.UploadManager;
import com.obdevan.android.library.utilities.environment.EnvironmentHelper;

import org.json.JSONObject;

public class UploadFlashCardImageTask extends BaseUploadImageTask {
	/**
	 * Made once in the constructor, and holds a reference back to this task so it can read the
	 * ids, side and controller.
	 */
	private final Handler uploadImageHandler;
	private final int flashCardDeckId;
	private final int flashCardId;
	private final String side;
	private final String imagePath;

	public UploadFlashCardImageTask(Context context, ImageCacher imageCacher, int flashCardDeckId, int flashCardId, String side, String imagePath) {
		super(context, imageCacher);
		this.flashCardDeckId = flashCardDeckId;
		this.flashCardId = flashCardId;
		this.side = side;
		this.imagePath = imagePath;

		uploadImageHandler = new UploadImageHandler(this);
	}

	@Override
	public Object getInfo() { return imagePath; }

	@Override
	protected Void doInBackground(AsyncFlowController... params) {
		// This must run first, because every failure branch and the handler call
		// getFlowController. An empty argument array throws here, outside the try block.
		setFlowController(params[0]);

		try {
			String imageBase64 = base64EncodeImage(imagePath);

			// A null encoding counts as an unreadable file: it is logged, recorded as a non-fatal
			// exception, and reported as failure without sending any request.
			if (imageBase64 != null) {
				UploadWaitingImageRequest uploadWaitingImageRequest = new UploadWaitingImageRequest(flashCardId, side, imageBase64);
				makeRequest(uploadWaitingImageRequest, flashCardDeckId);
			} else {
				String message = String.format("Image %s for deck %s, card %s (%s) could not be read.", imagePath, flashCardDeckId, flashCardId, side);
				Log.w("UploadFlashCardImageTask.doInBackground", message);
				CrashlyticsHelper.logNonFatalException(getContext(), new ObdeVanException("UploadFlashCardImageTask.doInBackground:" + message));
				getFlowController().reportFailure(this);
			}
		} catch (Exception ex) {
			Log.e("UploadFlashCardImageTask.doInBackground", ex.toString());
			String message = String.format("Image %s for deck %s, card %s (%s) could not be read.", imagePath, flashCardDeckId, flashCardId, side);
			CrashlyticsHelper.logNonFatalException(getContext(), new ObdeVanException("UploadFlashCardImageTask.doInBackground:" + message, ex));
			getFlowController().reportFailure(this);
		}


		return null;
	}

	@Override
	protected String getUploadImageUrl(int studyAidId) {
		return EnvironmentHelper.getFlashCardImageUploadUrl(studyAidId);
	}

	@Override
	protected Handler getUploadImageHandler() {
		return uploadImageHandler;
	}

	/**
	 * Static nested class, so its only link to the task is the explicit reference. It can still
	 * read the task's private fields because it is nested.
	 */
	private static class UploadImageHandler extends Handler {
		private final UploadFlashCardImageTask task;

		public UploadImageHandler(UploadFlashCardImageTask task) {
			this.task = task;
		}

		@Override
		public void handleMessage(Message m) {
			Bundle b = m.getData();
			// There are three cases. A "response" key means the JSON is parsed. An "error" key
			// clears the deck's pending upload and reports failure. Anything else only reports
			// failure.
			if (b.containsKey("response")) {

				String jsonString = b.getString("response");
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					// optBoolean gives false when "success" is missing, so a reply like
					// {"message":"x"} counts as a failed upload.
					if (jsonObject.optBoolean("success")) {
						String message = String.format("Upload image for deck %s, card %s (%s) successful.", task.flashCardDeckId, task.flashCardId, task.side);
						Log.d("UploadFlashCardImageTask.UploadImageHandler", message);
						task.getFlowController().reportSuccess(task);
					} else {
						String message = String.format("Upload image for deck %s, card %s (%s) failed: %s", task.flashCardDeckId, task.flashCardId, task.side, jsonObject.optString("message"));
						Log.d("UploadFlashCardImageTask.UploadImageHandler", message);
						task.getFlowController().reportFailure(task);
					}
				} catch (Exception e) {
					Log.e("UploadFlashCardImageTask.UploadImageHandler", e.toString());
					String message = String.format("Upload image for deck %s, card %s (%s) failed.", task.flashCardDeckId, task.flashCardId, task.side);
					CrashlyticsHelper.logNonFatalException(task.getContext(), new ObdeVanException("UploadFlashCardImageTask.UploadImageHandler:" + message, e));
					task.getFlowController().reportFailure(task);
				}
			}
			else if (b.containsKey("error")){
				// Only this branch removes the deck's upload entry through
				// UploadManager.removeUpload; the other failure paths leave it in place.
				UploadManager.removeUpload(task.flashCardDeckId);
				task.getFlowController().reportFailure(task);
			} else{
				task.getFlowController().reportFailure(task);
			}
		}
	}
}
