/*
 * Request that uploads a base64 image for one side of one flash card. Callers fill in the card id,
 * side and image through the constructor or setters. getRequestBody builds the JSON by hand, so
 * its keys card_id, side and image do not follow the field names.
 */
package com.obdevan.android.flashcards.model.request;

import com.obdevan.android.library.model.request.BaseRequest;
import com.google.gson.JsonObject;

public class UploadWaitingImageRequest extends BaseRequest {
	
	private int flashCardId;
	private String side;
	private String imageBase64;
	
	public UploadWaitingImageRequest() {
		
		super();
		
	}
	
	public UploadWaitingImageRequest(int flashCardId, String side, String imageBase64) {
		
		this.flashCardId = flashCardId;
		this.side = side;
		this.imageBase64 = imageBase64;
		
	}
	
	public int getFlashCardId() {
		return flashCardId;
	}
	
	public void setFlashCardId(int flashCardId) {
		this.flashCardId = flashCardId;
	}

	public String getSide() {
		return side;
	}

	public void setSide(String side) {
		this.side = side;
	}
	
	public String getImageBase64() {
		return imageBase64;
	}

	public void setImageBase64(String imageBase64) {
		this.imageBase64 = imageBase64;
	}

	@Override
	public JsonObject getRequestBody() {
		JsonObject requestBody = new JsonObject();
		// Keys are set by hand, so renaming a field does not change the JSON; a null side or image
		// is added as a JSON null.
		requestBody.addProperty("card_id", getFlashCardId());
		requestBody.addProperty("side", getSide());
		requestBody.addProperty("image", getImageBase64());
		return requestBody;
	}

}
