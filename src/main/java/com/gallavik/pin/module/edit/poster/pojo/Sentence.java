/*
 * Plain record of a sentence id and its text.
 */
package com.gallavik.pin.module.edit.poster.pojo;

public class Sentence {
    public int sentenceId;
    public String sentence;
}
