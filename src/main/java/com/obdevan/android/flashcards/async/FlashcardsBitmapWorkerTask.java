/*
 * Loads a bitmap for an ImageView while holding the view only through a weak reference, so the
 * view can be garbage-collected while the load runs. When a decoded bitmap reaches the caching
 * step, it is shown in the view if the view still exists, and then handed on to the parent's
 * caching.
 */
package com.obdevan.android.flashcards.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.obdevan.android.library.async.BitmapWorkerTask;
import com.obdevan.android.library.utilities.cache.ImageCacher;

import java.lang.ref.WeakReference;

public class FlashcardsBitmapWorkerTask extends BitmapWorkerTask {
	//region Members
	private final WeakReference<ImageView> imageViewReference;
	//endregion

	//region Constructors
	public FlashcardsBitmapWorkerTask(ImageCacher imageCacher, Context context, ImageView imageView) {
		super(imageCacher, context, imageView.getId());
		imageViewReference = new WeakReference<ImageView>(imageView);
	}
	//endregion

	//region Accessors
	@Override
	protected int getImageViewId() {
		ImageView imageView = imageViewReference.get();
		// Returns -1 once the view has been collected; the check against -1 in the caching step
		// relies on this.
		return (imageView == null ? -1 : imageView.getId());
	}
	//endregion

	//region BitmapWorkerTask
	@Override
	protected void beforeImageCached(Bitmap bitmap, String imageUri, int imageViewId) {
		if (imageViewReference != null && bitmap != null) {
			final ImageView imageView = imageViewReference.get();
			if (imageView != null && imageViewId != -1) {
				imageView.setImageBitmap(bitmap);
			}
		}
		// Runs even when the bitmap is null or the view is gone, so the parent's handling is never
		// skipped.
		super.beforeImageCached(bitmap, imageUri, imageViewId);
	}
	//endregion
}
