/*
 * Maps the layout-picker view ids to the layout name strings stored on flash cards, and answers
 * questions about those layouts. The static block fills layoutMap when the class loads. Every
 * lookup uses that same map: forward lookups go by id, and reverse lookups scan the entries by
 * name. If the text-only or image-only entry is missing, the matching getter throws instead of
 * returning an id.
 */
package com.obdevan.android.flashcards.utilities.creation;

import com.obdevan.android.flashcards.R;
import com.obdevan.android.library.common.ObdeVanException;

import java.util.HashMap;
import java.util.Map;

public abstract class FlashCardLayoutHelper {
	public static final String TEXT_ONLY = "text_only";
	public static final String IMAGE_ONLY = "image_only";
	public static final String RIGHT_ALIGN_IMAGE = "right_align_image";
	public static final String TOP_ALIGN_IMAGE = "top_align_image";
	public static final String LEFT_ALIGN_IMAGE = "left_align_image";
	public static final String BOTTOM_ALIGN_IMAGE = "bottom_align_image";
	public static HashMap<Integer, String> layoutMap;

	static {
		if(layoutMap == null) {
			layoutMap = new HashMap<Integer, String>();
			layoutMap.put(R.id.center, IMAGE_ONLY);
			layoutMap.put(R.id.layout_remove, TEXT_ONLY);
			layoutMap.put(R.id.left, LEFT_ALIGN_IMAGE);
			layoutMap.put(R.id.right, RIGHT_ALIGN_IMAGE);
			layoutMap.put(R.id.top, TOP_ALIGN_IMAGE);
			layoutMap.put(R.id.bottom, BOTTOM_ALIGN_IMAGE);
		}
	}

	public static String getLayoutString(int layoutId) {
		return layoutMap.get(layoutId);
	}

	/**
	 * Scans every entry and keeps the last key whose value is TEXT_ONLY. Because HashMap order is
	 * unspecified, the result is arbitrary if several ids share that value. -1 is the not-found
	 * marker, and it turns into an exception.
	 */
	public static int getTextOnlyLayout() {
		int textOnlyLayout = -1;

		for (Map.Entry<Integer, String> entry : layoutMap.entrySet()) {
			if (entry.getValue().equals(TEXT_ONLY)) {
				textOnlyLayout = entry.getKey();
			}
		}

		if (textOnlyLayout == -1) {
			throw new ObdeVanException("Text only layout could not be found in FlashCardLayoutHelper.layoutMap.");
		}

		return textOnlyLayout;
	}

	/**
	 * Same scan as getTextOnlyLayout, but it looks for IMAGE_ONLY.
	 */
	public static int getImageOnlyLayout() {
		int imageOnlyLayout = -1;

		for (Map.Entry<Integer, String> entry : layoutMap.entrySet()) {
			if (entry.getValue().equals(IMAGE_ONLY)) {
				imageOnlyLayout = entry.getKey();
			}
		}

		if (imageOnlyLayout == -1) {
			throw new ObdeVanException("Image only layout could not be found in FlashCardLayoutHelper.layoutMap.");
		}

		return imageOnlyLayout;
	}

	/**
	 * True for every mapped layout except text-only, image-only included; unmapped ids give false.
	 */
	public static boolean layoutHasImage(int layoutId) {
		String layout = layoutMap.get(layoutId);
		return layout != null && !layout.equals(TEXT_ONLY);
	}

	/**
	 * True only for the four aligned-image layouts. For example, R.id.top gives true, while
	 * R.id.center (image only) and unmapped ids give false.
	 */
	public static boolean layoutHasImageAndText(int layoutId) {
		String layout = layoutMap.get(layoutId);
		return layout != null && !layout.equals(TEXT_ONLY) && !layout.equals(IMAGE_ONLY);
	}

	// Returns 0 if not found.
	public static int getLayoutId(String layout) {
		// The match ignores case, so "Image_Only" finds R.id.center. A null argument never matches
		// and falls through to 0.
		for (Map.Entry<Integer, String> entry : layoutMap.entrySet()) {
			if (entry.getValue().equalsIgnoreCase(layout)) {
				return entry.getKey();
			}
		}

		return 0;
	}
}
