package com.draratro.android.article.pojo;

/**
 * What the page gets back after an action on a sentence: whether it worked, and the sentence as it
 * now stands (like state, like count).
 */
public class SayingActionResult {
    public boolean success;
    public Article.Sentence sentence;

    public SayingActionResult(boolean success, Article.Sentence sentence) {
        this.success = success;
        this.sentence = sentence;
    }
}
