/*
 * Holds one card's two sides, their layout names and their image links, and is parceled as Gson
 * JSON through the shared creator, so the snake_case field names are the JSON keys. A side counts
 * as having an image only when its media id is positive; the attached Media objects are not
 * consulted.
 */
package com.obdevan.android.library.model;

/**
 * One card: a question side and an answer side, each with text, an optional image and a layout
 * name that places the two.
 */
public class FlashCard extends JsonParcelable {

    public static final Creator<FlashCard> CREATOR = new JsonParcelable.Creator<>(FlashCard.class);

    private int id;
    private int position;
    private String question;
    private String answer;
    private String question_layout;
    private String answer_layout;
    /**
     * These ids are public and read directly by Gson; the Media fields below are set separately
     * and nothing here ties them to these ids.
     */
    public int question_media_id;
    public int answer_media_id;
    public Media mediaQuestion;
    public Media mediaAnswer;

    public int getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getQuestionLayout() {
        return question_layout;
    }

    public void setQuestionLayout(String questionLayout) {
        this.question_layout = questionLayout;
    }

    public String getAnswerLayout() {
        return answer_layout;
    }

    public void setAnswerLayout(String answerLayout) {
        this.answer_layout = answerLayout;
    }

    public boolean hasQuestionImage() {
        // Zero, which is also the value when the JSON lacks the id, means no image.
        return question_media_id > 0;
    }

    public boolean hasAnswerImage() {
        return answer_media_id > 0;
    }
}
