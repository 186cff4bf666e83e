/*
 * Stores a set of strings in a character trie and finds them in text by walking the trie left to
 * right. Letters, as judged by LetterPatterns, compare without regard to case and other characters
 * compare exactly. Words that differ only in letter case therefore share one path and keep the
 * spelling inserted first. findMatches keeps the longest complete word on the current path and
 * reports it when the path breaks or the text ends, then resumes scanning after it.
 */
package com.gallavik.pin.module.text.emotion;

import com.evroza.android.utils.LetterPatterns;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TrieMatcher {
    /**
     * The root's character is never compared; only its children are searched.
     */
    TrieNode root = new TrieNode(' ');

    private static class TrieNode {
        char character;
        /**
         * Marks that an inserted string ends here, even when longer strings continue below.
         */
        boolean isEnd;
        List<TrieNode> children;

        public TrieNode(char c) {
            this.character = c;
            this.isEnd = false;
            this.children = new LinkedList<TrieNode>();
        }


        //不区分大小写
        public TrieNode findChild(char c) {
            // Children sit in a list and are scanned one by one, so lookup cost grows with the
            // number of branches.
            if (LetterPatterns.isLetter(c)) {
                char upperCase = Character.toUpperCase(c);
                for (TrieNode child : this.children) {
                    if (Character.toUpperCase(child.character) == upperCase) {
                        return child;
                    }
                }
            } else {
                for (TrieNode child : this.children) {
                    if (child.character == c) {
                        return child;
                    }
                }
            }
            return null;
        }
    }

    /**
     * An empty string adds nothing. Reinserting a string in any letter case only marks its
     * existing end node again.
     */
    public void insert(String s) {
        char[] characters = s.toCharArray();
        TrieNode current = root;
        int maxIndex = characters.length;
        for (int i = 0; i < maxIndex; i++) {
            char character = characters[i];
            TrieNode child = current.findChild(character);
            if (child != null) {
                current = child;
            } else {
                TrieNode newChild = new TrieNode(character);
                current.children.add(newChild);
                current = newChild;
            }
            if (i == maxIndex - 1) {
                current.isEnd = true;
            }
        }
    }

    public List<TextMatch> findMatches(String string) {
        char[] characters = string.toCharArray();
        TrieNode current = root;
        StringBuilder sb = new StringBuilder();
        List<TextMatch> results = new ArrayList<>();
        // Set once a character advances the path; it lets a broken partial path restart at root.
        boolean hasMatched = false;
        // The longest complete word on the current path, with the index of its last character.
        // Null or empty means no word is pending.
        String matchedString = "";
        int matchedIndex = 0;
        for (int i = 0; i < characters.length; i++) {
            TrieNode child = current.findChild(characters[i]);
            if (child != null) {
                hasMatched = true;
                // Appends the stored character, not the input one, so an inserted "Ok" found in
                // "OK" is reported as "Ok".
                sb.append(child.character);
                current = child;
                if (child.isEnd) {
                    matchedIndex = i;
                    matchedString = sb.toString();
                }
            } else if (matchedString != null && matchedString.length() > 0) {
                i--;
                TextMatch tm = TextMatch.create(matchedString, matchedIndex);
                results.add(tm);
                matchedString = null;
                current = root;
                sb.delete(0, sb.length());
                // resume scanning right after the last complete match
                i = matchedIndex;
            } else if (hasMatched) {
                i--;
                hasMatched = false;
                matchedString = null;
                current = root;
                sb.delete(0, sb.length());
            }
            // At the last character any pending word is reported. If the path had gone past it,
            // scanning resumes after it, so trailing characters are tried again from root.
            if (i == characters.length - 1) {
                if (matchedString != null && matchedString.length() > 0) {
                    TextMatch tm = TextMatch.create(matchedString, matchedIndex);
                    results.add(tm);
                    if (!current.isEnd) {
                        current = root;
                        sb.delete(0, sb.length());
                        i = matchedIndex;
                        matchedString = null;
                    }
                }
            }
        }
        return results;
    }

    public static class TextMatch {
        @Override
        public String toString() {
            return "Text{" +
                    "text='" + text + '\'' +
                    ", index=" + index +
                    '}';
        }

        public String text;
        public int index;

        private TextMatch() {
        }

        public static TextMatch create(String t, int last) {
            TextMatch m = new TextMatch();
            m.text = t;
            // Turns the end index into a start index: "ab" ending at 1 starts at 0.
            m.index = last - t.length() + 1;
            return m;
        }
    }

}
