/*
 * Shows one text sprite of a poster in a FillStrokeTextView and carries out text, font and color
 * edits on it. applyTransform applies colors, alignment, typeface and the text taken from the
 * TextData. onParentSizeReady turns the relative font size into pixels and sets spacing, stroke,
 * shadow and layout size. normalizeToParent turns these back into ratios. Edits go through Command
 * objects run by the poster. Each command holds the old and the new value, and its applyValue
 * writes the value into the data and refreshes the view. Horizontal text is kept to one line;
 * vertical text gets its own line spacing and width.
 */
package com.evroza.android.poster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.evroza.android.poster.command.Command;
import com.evroza.android.poster.iface.IResPackage;
import com.evroza.android.poster.model.ElementData;
import com.evroza.android.poster.model.EmotionEditableText;
import com.evroza.android.poster.model.TextData;
import com.evroza.android.utils.HexColor;
import com.evroza.android.widgets.FillStrokeTextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TextElement extends PosterElement<TextData, FillStrokeTextView> implements IEditableText, ITextRule {

    public static final String TAG = "d";
    /**
     * Holds the view's text color from before the JSON color is applied, so color edits have a
     * value to fall back to.
     */
    private int originalTextColor;
    private int logicalNum = -1;

    /**
     * Sorts the emotion text mappings and drops duplicates once, at creation, so later display
     * code works on an ordered list with no repeats.
     */
    public TextElement(Poster poster, TextData data, IResPackage resPackage) {
        super(poster, data, resPackage);

        if(data != null) {
            data.sortEmotionTextMapping();
            data.removeDuplicateEmotionTextMapping();
        }
    }

    @Override
    void applyViewStyle(FillStrokeTextView view) {
        super.applyViewStyle(view);
        // Horizontal text is kept on a single line.
        if(isHorizontal()) {
            view.setMaxLines(1);
        }
    }

    @Override
    @SuppressLint("CheckResult")
    protected void applyTransform() {
        super.applyTransform();

        // The current color must be read before the JSON color is set; if read afterwards, this
        // fallback would be the JSON color.
        originalTextColor = view.getCurrentTextColor();
        TextData.Font font = getData().font;

        try {
            // A color string that Color.parseColor rejects is printed and skipped, and the view
            // keeps its current color.
            if(!TextUtils.isEmpty(font.color)) {
                view.setTextColor(Color.parseColor(font.color));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            if(!TextUtils.isEmpty(font.bgColor)) {
                view.setBackgroundColor(Color.parseColor(font.bgColor));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        //fill missing info
        if(font.emotionTextMapping != null) {
            for (TextData.EmotionTextMap map : font.emotionTextMapping) {
                // A picNum of 0 counts as not set and is filled from getPicCount.
                if(map.picNum == 0) {
                    map.picNum = map.getPicCount();
                }
            }
        }

        /*
         * 将json中显示的文本显示出来
         * */
        showText(getData().emotionEditableText());

        // Any other textAlign value leaves the view's alignment as it is.
        switch (font.textAlign()) {
            case "center":
                view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                break;
            case "end":
                view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                break;
            case "start":
                view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                break;
        }

        //判断字体ID是否大于0
        if (font.id > 0) {
            try {
                int typefaceStyle;
                Typeface typeface;
                //功能作用: 获取当前字体的对应样式:粗体/斜体
                typefaceStyle = getTypefaceStyle();
                //功能作用: 获取指定字体ID对应的字体
                typeface = getResPackage().getFont(font.id);

                if (view != null && typeface != null) {
                    view.setTypeface(typeface, typefaceStyle);
                }
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }

        onTextReady();
    }

    private boolean isHorizontal() {
        // A missing data, font or direction counts as horizontal, and the comparison ignores case.
        String direction = data != null && data.font != null && !TextUtils.isEmpty(data.font.direction) ? data.font.direction : "horizontal";
        return "horizontal".equalsIgnoreCase(direction);
    }

    private int getTypefaceStyle() {
        TextData.Font font = getData().font;
        int typefaceStyle = Typeface.NORMAL;
        if (font.bold() && font.italic()) {
            typefaceStyle = Typeface.BOLD_ITALIC;
        } else if (font.bold()) {
            typefaceStyle = Typeface.BOLD;
        } else if (font.italic()) {
            typefaceStyle = Typeface.ITALIC;
        }
        return typefaceStyle;
    }

    @Override
    void onParentSizeReady(int parentWidth, int parentHeight) {
        super.onParentSizeReady(parentWidth, parentHeight);

        if(view == null) {
            return;
        }

        TextData.Font font = getData().font;
        float textSizeAdjustForBaseWidth = 0;

        // font.size is a fraction of the parent width; for example 0.05 with a 1080 px parent
        // gives 54 px. With a size of 0 or less, the spacing, stroke and shadow steps are skipped
        // and the size stays 0 in the layout checks below.
        if (font.size > 0) {
            //将缩放因子转化为实际文本大小
            textSizeAdjustForBaseWidth = font.size * parentWidth;
            //文本设置TextSize
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeAdjustForBaseWidth);

            //文本是否水平显示
            if(isHorizontal()) {
                view.setLetterSpacing(font.letterSpacing);
            } else {
                //获取字体相关信息
                int fontLineSpacing = view.getPaint().getFontMetricsInt(null);

                // Vertical text uses letterSpacing as the gap between stacked lines. With 54 px
                // and 0.1, the target is (int)(54 × 1.1) = 59; the font's line height is
                // subtracted to get the extra spacing.
                int lineSpacing = (int) (textSizeAdjustForBaseWidth * (1 + font.letterSpacing));

                float diff = lineSpacing - fontLineSpacing;
                // When the target is below the font's own line height, the dpToPx value for 4 is
                // added back so that lines are not pushed together as tightly.
                if(diff < 0) {
                    diff = diff + dpToPx(view.getContext(), 4);
                }

                /*
                * setLineSpacing(float add, float mult)
                * values of mult 增加行距的乘数
                * values of add 增加行距的附加值（加在乘数之后）
                * */
                view.setLineSpacing(diff, 1.0f);
            }

            view.setHorizontal(isHorizontal());

            //描边与阴影
            if(font.stroke != null && !TextUtils.isEmpty(font.stroke.color)) {
                try {
                    // Stroke width is a ratio of the text size; for example 0.1 × 54 px gives a 5
                    // px stroke.
                    view.setFillAndStroke(true, Color.parseColor(font.stroke.color), (int)(font.stroke.width * textSizeAdjustForBaseWidth));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            if(font.shadow != null && !TextUtils.isEmpty(font.shadow.color)) {
                // Only positive shadow offsets are scaled by the text size; zero or negative
                // offsets become 0.
                float strokeX = font.shadow.x > 0 ? font.shadow.x * textSizeAdjustForBaseWidth : 0;
                float strokeY = font.shadow.y > 0 ? font.shadow.y * textSizeAdjustForBaseWidth : 0;
                try {
                    view.setDrawShadow(true, Color.parseColor(font.shadow.color), font.shadow.width * 25f, strokeX, strokeY);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        if(isHorizontal()) {
            getView().setGravity(Gravity.CENTER_VERTICAL);
        }

        //获取当前的布局参数
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int layoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT; //-2
        int layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT; //-2

        //根据水平还是垂直显示初始化LayoutWidth与LayoutHeight
        if(isHorizontal()) {
            // Horizontal text keeps wrap_content width and takes its height as a fraction of the
            // parent. Vertical text keeps wrap_content height and takes its width as a fraction. A
            // stored MATCH_PARENT falls back to wrap_content.
            layoutHeight = data.height() == ViewGroup.LayoutParams.MATCH_PARENT ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(parentHeight * data.height());
        } else {
            layoutWidth = data.width() == ViewGroup.LayoutParams.MATCH_PARENT ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(parentWidth * data.width());
        }

        //textSizeAdjustForBaseWidth:创建文本时文本子的大小
        if(layoutWidth > 0 && layoutWidth < textSizeAdjustForBaseWidth) {
            layoutWidth = (int) (textSizeAdjustForBaseWidth + 0.5f) + view.getPaddingStart() + view.getPaddingEnd();
        }

        // A vertical column is made at least as wide as the font's line height.
        if(!isHorizontal() && layoutWidth > 0) {
            int fontLineSpacing = view.getPaint().getFontMetricsInt(null);
            layoutWidth = Math.max(layoutWidth, fontLineSpacing);
        }

        // One line needs about 1.07 times the text size plus the vertical padding; with 54 px text
        // and no padding that is 57.78, rounded to 58.
        float minTextHeight = textSizeAdjustForBaseWidth * 1.07f + view.getPaddingTop() + view.getPaddingBottom();

        //高度至少容纳一行文本
        if(layoutHeight > 0 && layoutHeight < minTextHeight) {
            layoutHeight = (int) (minTextHeight + 0.5f);
        }

        // New layout params are created only when the view has none; otherwise the existing params
        // are changed in place.
        if(lp == null) {
            lp = new ViewGroup.LayoutParams(layoutWidth, layoutHeight);
            view.setLayoutParams(lp);
        } else {
            lp.width = layoutWidth;
            lp.height = layoutHeight;
        }
    }


    @Override
    public void onAttach() {
    }


    @Override
    public EmotionEditableText getText() {
        // Returns null for non-editable text, so editors treat the element as read-only.
        return data == null || !data.isEditable() ? null : data.emotionEditableText();
    }

    @Override
    public void updateTextPreview(EmotionEditableText emotionText) {
        showText(emotionText);
    }

    Command<EmotionEditableText> createTextCommand(EmotionEditableText text) {
        return new Command<EmotionEditableText>(data.emotionEditableText(), text) {
            @Override
            protected void applyValue(EmotionEditableText newText) {
                applyEditedText(newText);
            }
        };
    }

    @Override
    public void updateText(EmotionEditableText emotionText, boolean userInput) {
        // Emptying the text while touch is enabled removes the element from its parent instead of
        // recording a text edit.
        if (TextUtils.isEmpty(emotionText.getText()) && poster.isTouchEnabled()) {
            getParent().removeElement(this);
        } else {
            poster.executeCommand(createTextCommand(emotionText));
        }

    }

    void applyEditedText(EmotionEditableText newText) {
        data.emotionEditableText(newText);

        // If the new text is longer than a non-zero limit, the limit is raised to the new length.
        // For example, a limit of 5 with 7 characters becomes 7. A limit of 0 means no limit.
        if (exceedsTextLimit(newText)) {
            data.limitTextNum(newText.getText().length());
        }
        updateTextPreview(newText);
    }

    private boolean exceedsTextLimit(EmotionEditableText newText) {
        int limit = limitTextNum();
        return limit != 0 && limit < newText.getText().length();
    }

    @Override
    public void cancelTextEdit() {
        updateTextPreview(data.emotionEditableText());
    }

    Command<Integer> createFontCommand(final int fontId, final Typeface typeface) {
        return new Command<Integer>(data.fontId(), fontId) {
            @Override
            protected void applyValue(Integer newValue) {
                applyFont(newValue, typeface);
            }
        };
    }

    @Override
    public void clearEmotionText() {
        poster.executeCommand(createClearTextCommand());
    }

    Command<EmotionEditableText> createClearTextCommand() {
        // The clear is done on a copy, so the element's data is left unchanged until the command
        // applies the new value.
        EmotionEditableText text = new EmotionEditableText(data.emotionEditableText());
        text.clearEmotionText();
        return new Command<EmotionEditableText>(data.emotionEditableText(), text) {
            @Override
            protected void applyValue(EmotionEditableText newText) {
                applyEditedText(newText);
            }
        };
    }

    @Override
    public void updateFont(int fontId, final Typeface typeface) {
        poster.executeCommand(createFontCommand(fontId, typeface));
    }

    void applyFont(int newValue, Typeface typeface) {
        data.fontId(newValue);
        view.setTypeface(typeface, getTypefaceStyle());
    }

    Command<String> createColorCommand(final int color) {
        String oldColor = data.textColor();
        // When the data holds no color, the old value is the hex form of the original view color,
        // so the command still has a real color to restore.
        if (TextUtils.isEmpty(oldColor)) {
            oldColor = HexColor.toHexString(originalTextColor);
        }
        return new Command<String>(oldColor, HexColor.toHexString(color)) {
            @Override
            protected void applyValue(String newValue) {
                applyTextColor(newValue);
            }
        };
    }

    @Override
    public void updateColor(int color) {
        poster.executeCommand(createColorCommand(color));
    }

    void applyTextColor(String colorHex) {
        data.textColor(colorHex);
        // An empty hex value restores the original view color. A hex value that cannot be parsed
        // leaves color at that original value, and the finally block still applies it before
        // returning.
        int color = originalTextColor;
        if(TextUtils.isEmpty(colorHex)) {
            view.setTextColor(color);
            return;
        }

        try {
            color = Color.parseColor(colorHex);
        } catch (Throwable t) {
            t.printStackTrace();
            return ;
        } finally {
            view.setTextColor(color);
        }
    }

    @Override
    public boolean isSentence() {
        return getData().isSentence();
    }

    @NonNull
    @Override
    public String toString() {
        return "id:" + data.id + "," + "text:" + data.font.text;
    }


    @Override
    public void updateSentenceId(int sentenceId, int sentenceSource) {
        getData().sentenceId = sentenceId;
        getData().sentenceSource = sentenceSource;
    }

    @Override
    public List<Integer> textFontIds() {
        // Only editable text reports its font, and only when the font id is positive.
        if(data.fontId() > 0 && data.isEditable()) {
            return Arrays.asList(data.fontId());
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<String> textColors() {
        if(data.isEditable()) {
            return Arrays.asList(data.textColor());
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void reloadFont(List<Integer> fontIds) {
        TextData.Font font = getData().font;
        // The typeface is reloaded only when this element's font id is in the given list, using
        // the same bold and italic style as in applyTransform.
        if(fontIds != null && font.id > 0 && fontIds.contains(font.id)) {
            try {
                int typefaceStyle;
                Typeface typeface;
                typefaceStyle = getTypefaceStyle();
                typeface = getResPackage().getFont(font.id);

                if (view != null && typeface != null) {
                    view.setTypeface(typeface, typefaceStyle);
                }
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
    }

    private void onTextReady() {
    }

    @Override
    public int suggestTextNum() {
        return getData().textRule == null ? 0 : getData().textRule.suggestTextNum;
    }

    @Override
    public int styleMode() {
        return getData().textRule == null ? 0 : getData().textRule.styleMode;
    }

    @Override
    public int textIndexInParent() {
        return getData().textIndex();
    }

    @Override
    public int limitTextNum() {
        return this.getData().limitTextNum();
    }

    @Override
    public int originalLogicalNum() {
        return logicalNum;
    }

    @Override
    public int setOriginalLogicalNum(int logicalNum) {
        // Stores the number and returns the value just assigned.
        return this.logicalNum = logicalNum;
    }

    /**
     * Reverses onParentSizeReady: the pixel text size becomes a fraction of the parent width (54 /
     * 1080 = 0.05). Positive shadow offsets are stored as fractions of the text size. Errors are
     * printed and leave the data partly updated.
     */
    @Override
    public void normalizeToParent() {
        super.normalizeToParent();

        try {
            float textSize = view.getTextSize();
            data.font.size = textSize / parent.getWidth();

            if(data.font.shadow != null) {
                if(data.font.shadow.x > 0) {
                    data.font.shadow.x = view.getShadowOffsetX() / textSize;
                }

                if(data.font.shadow.y > 0) {
                    data.font.shadow.y = view.getShadowOffsetY() / textSize;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onRecycle() {
        super.onRecycle();
        if(getView() != null) {
            //调用销毁方法:
            getView().destroy();
        }
    }

    /**
     * Builds a plain FillStrokeTextView; the TextData is passed in but not used to build it.
     */
    public static class TextViewFactory implements ViewFactory {

        @Override
        public View create(Context context, ElementData data) {
            return createView(context, (TextData)data);
        }

        public FillStrokeTextView createView(Context context, TextData textData) {
            //FillStrokeTextView是一个自定义的文本控件
            return new FillStrokeTextView(context);
        }
    }

    public static class TextElementFactory implements Factory {

        @Override
        public PosterElement create(Poster poster, ElementData elementData, IResPackage resPackage) {
            // The cast assumes the factory is only given TextData; any other ElementData type
            // throws ClassCastException.
            return createTextElement(poster, (TextData)elementData, resPackage);
        }

        public TextElement createTextElement(Poster poster, TextData data, IResPackage resPackage) {
            return new TextElement(poster, data, resPackage);
        }
    }

    private void showText(EmotionEditableText emotionText) {
        if (emotionText == null) {
            return;
        }
        CharSequence realText;
        // Horizontal and vertical text both go through the resource package's emotion text
        // builder, with the flag set to match the direction. For vertical text, the line-broken
        // form of the string is written to the log and the source string is passed to the builder.
        if (isHorizontal()) {
            realText = getResPackage().createEmotionText(true,emotionText.getText(),emotionText.mEmotionTextMapList);
        } else {
            String sourceString = emotionText.getText();
            String realText1 = insertLineBreaks(sourceString);
            Log.d(TAG,"realText = " + realText1);
            realText = getResPackage().createEmotionText(false,sourceString,emotionText.mEmotionTextMapList);

        }

        view.setText(realText);
    }

    /**
     * Turns each space into a newline, then adds a second newline after any character that is not
     * a newline and is followed by one. For example, "ab c" becomes "ab\n\nc". The loop stops
     * before the last character, which is appended separately.
     */
    private String insertLineBreaks(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        //用换行符替换空格符
        String newstr = str.replaceAll(" ", String.valueOf('\n'));
        StringBuilder sb = new StringBuilder();

        char[] charArray = newstr.toCharArray();

        int length = charArray.length;

        for (int i = 0; i < length - 1; i++) {
            char currentCh = charArray[i];
            char nextCh = charArray[i + 1];
            if ('\n' != currentCh && nextCh == '\n') {
                sb.append(currentCh);
                sb.append('\n');
            } else {
                sb.append(currentCh);
            }
        }

        int lastIndex = charArray.length - 1;
        sb.append(charArray[lastIndex]);

        return sb.toString();
    }
}
