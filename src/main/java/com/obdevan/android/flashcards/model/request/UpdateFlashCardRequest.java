/*
 * Payload for one card in a deck update, with every value held as a string whose field name is its
 * JSON key. id and position are always filled in. Text and layout fields, and the two media ids,
 * stay null when the card has no value for them.
 */
package com.obdevan.android.flashcards.model.request;

import android.text.TextUtils;

import com.obdevan.android.library.model.FlashCard;

public class UpdateFlashCardRequest {
	
	String position;
	String question;
	String answer;
	String question_layout;
	String answer_layout;
	String question_media_id;
	String answer_media_id;
	String id;
	
	@Override
	public String toString() {
		return "[UpdateFlashCardRequest:"
				+ "position=" + position
				+ ", question=" + question
				+ ", answer=" + answer
				+ ", question_layout=" + question_layout
				+ ", answer_layout=" + answer_layout
				+ ", question_media_id=" + question_media_id
				+ ", answer_media_id=" + answer_media_id
				+ ", id=" + id
				+ "]";
	}

	public UpdateFlashCardRequest(FlashCard card) {
	
		// id and position are always set, so a card with position 0 is sent as "0".
		this.id = String.valueOf(card.getId());
		this.position = String.valueOf(card.getPosition());
		
		// Null or empty text leaves the field null rather than holding an empty string.
		if (!TextUtils.isEmpty(card.getQuestion())) this.question = card.getQuestion();
		if (!TextUtils.isEmpty(card.getAnswer())) this.answer = card.getAnswer();
		if (!TextUtils.isEmpty(card.getQuestionLayout())) this.question_layout = card.getQuestionLayout();
		if (!TextUtils.isEmpty(card.getAnswerLayout())) this.answer_layout = card.getAnswerLayout();
		
		// Only positive media ids are copied: 42 becomes "42", while 0 leaves the field null.
		if (card.question_media_id > 0) this.question_media_id = String.valueOf(card.question_media_id);
		if (card.answer_media_id > 0) this.answer_media_id = String.valueOf(card.answer_media_id);
		
	}
	
}
