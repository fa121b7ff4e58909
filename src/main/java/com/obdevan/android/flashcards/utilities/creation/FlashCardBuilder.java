/*
 * Builds flash card and deck model objects from editor input. Layout view ids from the UI become
 * layout name strings through FlashCardLayoutHelper.layoutMap. When a mixed image-and-text layout
 * has lost its text, editCard switches that side to the image-only layout. createDeck takes author
 * details from CredentialStore, turns the chosen visibility into the deck's private and published
 * flags, and attaches permissions built from isCopyable.
 */
package com.obdevan.android.flashcards.utilities.creation;

import android.content.Context;
import android.text.TextUtils;

import com.obdevan.android.library.common.ObdeVanException;
import com.obdevan.android.library.model.FlashCard;
import com.obdevan.android.library.model.FlashCardConfig;
import com.obdevan.android.library.model.FlashCardDeck;
import com.obdevan.android.library.model.Permissions;
import com.obdevan.android.library.model.Profile;
import com.obdevan.android.library.model.PublicAuthor;
import com.obdevan.android.library.model.StudyAidVisibility;
import com.obdevan.android.library.utilities.CredentialStore;

import java.util.ArrayList;

public class FlashCardBuilder {

	/**
	 * An id that is not in layoutMap gives a null layout string, and that null is stored on the
	 * card as is.
	 */
	public static FlashCard makeCard(String question, String answer, int questionLayoutId, int answerLayoutId, String questionImageToDeleteId, String answerImageToDeleteId, String questionImagePath, String answerImagePath) {
		FlashCard f = new FlashCard();
		f.setQuestion(question);

		String questionLayout = FlashCardLayoutHelper.layoutMap.get(questionLayoutId);
		f.setQuestionLayout(questionLayout);

		f.setAnswer(answer);

		String answerLayout = FlashCardLayoutHelper.layoutMap.get(answerLayoutId);
		f.setAnswerLayout(answerLayout);

		return f;
	}

	/**
	 * Changes the given card in place and returns the same instance. For example, R.id.left with
	 * an empty question becomes IMAGE_ONLY. R.id.layout_remove with an empty question stays
	 * TEXT_ONLY, because layoutHasImageAndText is false for it.
	 */
	public static FlashCard editCard(FlashCard flashCard, String question, String answer, int questionLayoutId, int answerLayoutId) {

		flashCard.setQuestion(question);
		if (FlashCardLayoutHelper.layoutHasImageAndText(questionLayoutId) && TextUtils.isEmpty(question)) {
			// If card has text, but text is removed, set layout to image only.
			flashCard.setQuestionLayout(FlashCardLayoutHelper.IMAGE_ONLY);
		} else {
			flashCard.setQuestionLayout(FlashCardLayoutHelper.layoutMap.get(questionLayoutId));
		}

		flashCard.setAnswer(answer);
		if (FlashCardLayoutHelper.layoutHasImageAndText(answerLayoutId) && TextUtils.isEmpty(answer)) {
			// If card has text, but text is removed, set layout to image only.
			flashCard.setAnswerLayout(FlashCardLayoutHelper.IMAGE_ONLY);
		} else {
			flashCard.setAnswerLayout(FlashCardLayoutHelper.layoutMap.get(answerLayoutId));
		}

		return flashCard;
	}

	/**
	 * Only the cards and config are set here; title, author and visibility flags are left
	 * untouched.
	 */
	public static FlashCardDeck makeDeck(ArrayList<FlashCard> cards, FlashCardConfig config) {
		FlashCardDeck fd = new FlashCardDeck();
		fd.setFlashCards(cards);
		fd.setConfig(config);
		return fd;
	}

	// Creates a deck with the given cards, visibility and default permissions.
	public static FlashCardDeck createDeck(Context context, ArrayList<FlashCard> flashCards, Profile profile, String title, String description, String tags, StudyAidVisibility visibility, boolean isCopyable) {

		FlashCardDeck flashCardDeck = new FlashCardDeck();
		flashCardDeck.setDescription(description);
		flashCardDeck.setCachedTagList(tags);
		flashCardDeck.setTitle(title);
		flashCardDeck.setFlashCards(flashCards);
		// Both the study aid type and the class name are set to the literal "FlashCardDeck".
		flashCardDeck.setStudyAidType("FlashCardDeck");
		flashCardDeck.setClazz("FlashCardDeck");

		PublicAuthor author = new PublicAuthor();
		// Without a profile, a new one is made that carries only the stored user name. The author
		// id comes from CredentialStore whether or not a profile was passed.
		if(profile == null) {
			profile = new Profile();
			profile.setName(CredentialStore.getUserName(context));
		}
		author.setProfile(profile);
		flashCardDeck.setPublicAuthor(author);
		flashCardDeck.setAuthorId(CredentialStore.getUserId(context));

		// Set StudyAidVisibility flags
		switch(visibility) {
			case ONLY_ME:
				flashCardDeck.setPrivate(true);
				flashCardDeck.setPublished(false);
				break;
			case GO_CONQR_USERS:
				flashCardDeck.setPrivate(false);
				flashCardDeck.setPublished(false);
				break;
			case WWW:
				flashCardDeck.setPrivate(false);
				flashCardDeck.setPublished(true);
				break;
			default:
				throw new ObdeVanException(String.format("Unexpected study aid visibility \"%s\".", visibility));
		}

		// Set default permissions
		Permissions perms = new Permissions(true, false, isCopyable);
		flashCardDeck.setPermissions(perms);
		flashCardDeck.setCopyable(isCopyable);
		return flashCardDeck;
	}
}
