/*
 * Builds a SpannableString from ordered segments, each with its own list of styles. append starts
 * a new segment that later color and click calls style. build joins all segment texts and applies
 * each segment's styles to exactly that segment's character range.
 */
package com.weltezo.android.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.List;

public class SpanUtils {
    public static SpanBuilder create(String text) {
        return new SpanBuilder(text);
    }

    public static class SpanBuilder {
        List<SpanSegment> segments = new ArrayList<>();
        /**
         * This is the segment that color, click and appendLine act on. It stays null until the
         * first append, so styling before that is ignored.
         */
        SpanSegment current;

        public SpanBuilder() {
        }

        public SpanBuilder(String text) {
            this();
            append(text);
        }

        public SpanBuilder append(String text) {
            current = new SpanSegment(text);

            segments.add(current);
            return this;
        }

        public SpanBuilder appendLine(String text) {
            if (current != null) {
                // The newline joins the previous segment and takes its styles. For
                // create("a").color(red).appendLine("b"), the a and the newline are coloured over
                // 0–2 and b stays plain.
                current.text += "\n";
            }

            append(text);
            return this;
        }

        public SpannableString build() {
            StringBuilder sb = new StringBuilder();

            for (SpanSegment seg : segments) {
                sb.append(seg.text);
            }

            SpannableString ss = new SpannableString(sb);
            int lastIndex = 0;
            int index = 0;

            for (SpanSegment seg : segments) {
                // This is a running end offset: segments Hi and there give ranges 0–2 and 2–7.
                index += seg.text.length();
                seg.applyStyles(ss, lastIndex, index);
                lastIndex = index;
            }

            return ss;
        }

        public SpanBuilder color(int color) {
            if (current == null) return this;

            current.addStyle(new ForegroundColorSpan(color));

            return this;
        }

        public SpanBuilder click(ClickableSpan clickableSpan) {
            if (current == null) return this;

            // A null click span is ignored rather than stored.
            if (clickableSpan == null) return this;

            current.addStyle(clickableSpan);

            return this;
        }
    }

    private static class SpanSegment {
        String text;

        List<CharacterStyle> styles = new ArrayList<>();

        SpanSegment(String text) {
            this.text = text;
        }

        void addStyle(CharacterStyle style) {
            styles.add(style);
        }

        void applyStyles(SpannableString ss, int start, int end) {
            for (CharacterStyle style : styles) {
                ss.setSpan(style, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
