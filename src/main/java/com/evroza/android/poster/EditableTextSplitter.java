/*
 * Splits a text with emotion maps into small pieces and hands them back in chunks. The constructor
 * runs split, which cuts the source at each emotion map's range and then breaks each range with
 * splitSegment into single characters or pattern matches. Each piece becomes its own
 * EmotionEditableText, carrying any map it belongs to. takeChunk pulls pieces off the front of the
 * shared segments list until a character budget is met and joins them with mergeTexts. Taken
 * pieces are removed, so repeated takeChunk calls walk the text from start to end.
 */
package com.evroza.android.poster;

import android.util.Log;

import androidx.annotation.NonNull;

import com.evroza.android.poster.model.EmotionEditableText;
import com.evroza.android.poster.model.TextData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

/**
 * 主要用于整理可编辑文字内容
 */
public class EditableTextSplitter {

    /**
     * Text being split; every Segment start and end is a position in its text.
     */
    private EmotionEditableText source;
    /**
     * Pieces still waiting to be taken, in text order; null until split runs, and takeChunk
     * removes taken pieces from the front.
     */
    private List<EmotionEditableText> segments;

    public EditableTextSplitter(EmotionEditableText text) {
        source = text;
        // Any failure while splitting, such as a map list shorter than the pieces it must cover,
        // falls back to one piece per UTF-16 char with no emotion maps, so takeChunk still has
        // pieces to work on.
        try{
            split();
        }catch (Throwable t){
            t.printStackTrace();
            segments = new ArrayList<>();
            for (int i = 0; i < text.getText().length(); i++) {
                segments.add(new EmotionEditableText(text.getText().substring(i, i + 1)));
            }
        }
    }

    /**
     * Runs only once: the null check keeps a second call from appending another full set of
     * pieces.
     */
    void split(){
        if (segments != null)
            return;

        segments = new ArrayList<>();
        List<Segment> segmentList = buildSegments();

        // End of the last piece added, passed as the next segment's start offset. When pieces end
        // exactly at their segment's end, this equals the next segment's start, which splitSegment
        // adds to its segment-relative indices.
        int offset = 0;
        for (Segment segment : segmentList) {
            List<Segment> splittedSegments = splitSegment(segment, offset);
            if (Poster.isDebug()){
                Log.d("EditableTextSplitter", Arrays.toString(splittedSegments.toArray()));
            }
            for (Segment itSegment: splittedSegments) {
                EmotionEditableText text = new EmotionEditableText(source.getText().substring(itSegment.start, itSegment.end));
                // Only pieces cut from an emotion range carry a map; plain pieces get none.
                if (itSegment.hasEmotion()) {
                    text.addEmotionTextMap(itSegment.emotion);
                }
                segments.add(text);
                offset = itSegment.end;
            }
        }
    }

    /**
     * @param textLen 期望的字数限制
     */
    public EmotionEditableText takeChunk (int textLen, int offset) {

        // A zero or negative limit means no limit, so the whole remaining text comes back as one
        // chunk.
        if (textLen <= 0) {
            textLen = Integer.MAX_VALUE;
        }

        List<EmotionEditableText> texts = new ArrayList<>();
        int total = 0;
        // Takes pieces from the front until their logical count reaches the limit, and the piece
        // that crosses it is still taken, so a chunk can overshoot. For example, counts 2, 2, 1
        // with a limit of 3 take the first two pieces (total 4) and leave the 1.
        for (int i = 0; i < segments.size(); i++) {
            EmotionEditableText text = segments.get(i);
            texts.add(text);
            total += text.logicalTextNum();

            if (total >= textLen) {
                break;
            }
        }

        // Happens only when no pieces are left, since each pass through the loop adds one.
        if (texts.isEmpty()){
            return new EmotionEditableText("");
        }

        // Consumes the taken pieces so the next call starts after them.
        segments.removeAll(texts);

        return mergeTexts(texts, offset);
    }

    /**
     * Tiles the source into plain gaps and emotion ranges, expecting the maps sorted by index and
     * not overlapping. For example, length 10 with maps (index 2, length 3) and (index 7, length
     * 1) gives [0,2), [2,5) with map, [5,7), [7,8) with map, [8,10). Empty text with no maps gives
     * an empty list.
     */
    public List<Segment> buildSegments() {
        List<Segment> segments = new ArrayList<>();

        int offset = 0;
        if (source.mEmotionTextMapList != null && !source.mEmotionTextMapList.isEmpty()) {
            for (TextData.EmotionTextMap itEmojiTextMap : source.mEmotionTextMapList) {
                // A map that starts right at offset adds no empty gap piece.
                if (offset < itEmojiTextMap.index) {
                    segments.add(new Segment(source.getText(), offset, itEmojiTextMap.index, null));
                }
                segments.add(new Segment(source.getText(), itEmojiTextMap.index, itEmojiTextMap.index + itEmojiTextMap.length, itEmojiTextMap.copy()));
                offset = itEmojiTextMap.index + itEmojiTextMap.length;
            }
        }

        // Trailing plain text after the last map, or the whole text when there are no maps.
        if (offset != source.getText().length()) {
            segments.add(new Segment(source.getText(), offset, source.getText().length(), null));
        }
        return segments;
    }

    /**
     * 根据模版映射将一段文字切分开来
     */
    public List<Segment> splitSegment(Segment segment, int startOffset) {
        List<Segment> result = new ArrayList<>();
        String text = source.getText().substring(segment.start, segment.end);
        Matcher matcher = EmotionEditableText.PATTERN_NUM_OR_ENG.matcher(text);
        int textOffIndex = 0;
        int mapIndex = 0;
        // A map covering exactly one picture stays whole, so its span is never cut up.
        if (segment.hasEmotion() && segment.emotion.getPicCount() == 1) {
            result.add(segment);
        } else {
            List<TextData.EmotionTextMap> emotionTextMaps = null;
            if (segment.emotion != null) {
                // Multi-picture maps are split into one map per piece and consumed in order
                // through mapIndex; there must be one for each piece produced below, or get throws
                // and the constructor's fallback takes over.
                emotionTextMaps = segment.emotion.split();
            } else {
                emotionTextMaps = null;
            }
            // Each pattern match becomes one piece, and every other char, or surrogate pair such as
            // an emoji, its own piece. For example, if "12" matches in "x12y" starting at 5, this
            // gives [5,6), [6,8) and [8,9).
            while (matcher.find()){
                int startIndex = matcher.start();
                int endIndex = matcher.end();

                if (textOffIndex < startIndex) {
                    for (int i = textOffIndex; i < startIndex; i++) {
                        if (emotionTextMaps != null) {
                            TextData.EmotionTextMap clone = emotionTextMaps.get(mapIndex);
                            // With maps, each char outside a match is a piece of length 1 placed
                            // at the map's own index rather than at i plus startOffset.
                            clone.length = 1;
                            result.add(new Segment(source.getText(), clone.index, clone.end(), clone));
                        } else {
                            int next = i + Character.charCount(text.codePointAt(i));
                            result.add(new Segment(source.getText(), i + startOffset, next + startOffset, null));
                            // Jumps past the low surrogate, since the loop's i++ adds the last
                            // step; a two-char emoji at i gives one piece [i, i+2).
                            i = next - 1;
                        }
                        mapIndex++;
                    }
                }
                textOffIndex = endIndex;
                // Skips empty matches so they take no map and make no piece.
                if (startIndex < endIndex) {
                    TextData.EmotionTextMap clone = null;
                    if (emotionTextMaps != null) {
                        clone = emotionTextMaps.get(mapIndex);
                        clone.length = endIndex - startIndex;
                        result.add(new Segment(source.getText(), clone.index, clone.end(), clone));
                    } else {
                        result.add(new Segment(source.getText(), startIndex + startOffset, endIndex + startOffset, null));
                    }
                    mapIndex++;
                }
            }

            // Chars after the last match are split the same way as the gaps between matches.
            for (int i = textOffIndex; i != text.length(); i++) {
                if (emotionTextMaps != null) {
                    TextData.EmotionTextMap clone = emotionTextMaps.get(mapIndex);
                    clone.length = 1;
                    result.add(new Segment(source.getText(), clone.index, clone.end(), clone));
                } else {
                    int next = i + Character.charCount(text.codePointAt(i));
                    result.add(new Segment(source.getText(), i + startOffset, next + startOffset, null));
                    i = next - 1;
                }

                mapIndex++;
            }
        }
        return result;
    }

    /**
     * 将若干文本片段合并为一个
     */

    public EmotionEditableText mergeTexts(List<EmotionEditableText> texts, int offset) {
        final StringBuilder stringBuilder = new StringBuilder();

        for (EmotionEditableText text : texts) {
            stringBuilder.append(text.getText());
        }

        EmotionEditableText result = new EmotionEditableText(stringBuilder.toString());

        // Shifts each map's index back by offset, changing the maps held by the input texts in
        // place. When offset is the source position of the first text, the index then points into
        // the merged string; with offset 12, a map at 14 becomes 2.
        for (EmotionEditableText text : texts) {
            if (text.mEmotionTextMapList != null && !text.mEmotionTextMapList.isEmpty()) {
                for (TextData.EmotionTextMap it1 : text.mEmotionTextMapList) {
                    it1.index -= offset;
                }
                result.addEmotionTextMap(text.mEmotionTextMapList);
            }
        }
        return result;
    }

    public static class Segment {
        /**
         * Whole source text, not the piece; toString slices it with start and end.
         */
        public String text;
        /**
         * Half-open range [start, end) in the source text.
         */
        public int start;
        public int end;
        public TextData.EmotionTextMap emotion;

        public Segment(String sourceText, int start, int end, TextData.EmotionTextMap emotion) {
            this.text = sourceText;
            this.start = start;
            this.end = end;
            this.emotion = emotion;
        }

        public boolean hasEmotion() {
            return emotion != null;
        }

        @NonNull
        @Override
        public String toString() {
            return "Segment:" +text.substring(start, end)+
                    "-------start:" + start + ",end:" + end  +
                    ", mapping:" + emotion + "\n";
        }
    }
}
