/*
 * Shows text that, while collapsed, is cut at the last visible line and ends in an ellipsis plus
 * an expand label, and that shows the full text plus a shrink label once expanded. setOriginalText
 * stores the source text and resets to the collapsed state. onMeasure then rewrites the displayed
 * text after the normal measurement, guarded by mReplacedExpand and mReplacedShrink so that the
 * layout pass triggered by its own setText does not rewrite again. A touch listener runs the
 * ClickableSpan under the finger on ACTION_UP, or else the stored click listener or the whole-area
 * toggle. expand and shrink swap maxLines between the saved value and Integer.MAX_VALUE.
 */
package com.draratro.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.weltezo.android.util.EmojiUtils;
import com.weltezo.android.util.SpanUtils;
import com.weltezo.android.util.StringUtils;
import com.gallavik.pin.R;

public class ExpandableEditText extends AppCompatEditText {
    /**
     * True while the full text is shown with maxLines lifted; onMeasure picks the shrink branch
     * when set and the truncation branch when clear.
     */
    private boolean mExpanded;
    /**
     * Set once onMeasure has put the truncated text with the expand label; cleared whenever the
     * text or label changes so the next measure pass rebuilds it.
     */
    private boolean mReplacedExpand;
    /**
     * Set once the shrink label has been appended in the expanded state; cleared by the same paths
     * that clear the expand flag.
     */
    private boolean mReplacedShrink;
    private boolean mEntireClickArea; // 点击文本的任意地方，就展开或收起
    private boolean mAlwaysShowExpand;//总是显示展开
    private String mExpandDesc = "展开";
    private String mShrinkDesc = "收起";
    private ExpandClickListener mExpandClickListener;
    /**
     * Undecorated source text that every rebuild starts from; when empty, both the touch handling
     * and onMeasure's rewriting do nothing.
     */
    private CharSequence mOriginalText = "";

    /**
     * Read after super's constructor, so XML maxLines is included; captured again in expand()
     * right before lifting the limit, and restored by shrink, setOriginalText and resetState.
     */
    private int mInitialMaxLines;
    private int mClickSpanColor;

    private static final String DOT = "…";
    /**
     * Counted as three characters in the truncation length in onMeasure; it is not taken from
     * DOT's length.
     */
    private static final int DOT_LENGTH = 3;

    @SuppressLint("ClickableViewAccessibility")
    public ExpandableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInitialMaxLines = getMaxLines();
        mClickSpanColor = context.getResources().getColor(R.color.text_expand);
        setCursorVisible(false);
        // Returns true only when a span handled the tap; otherwise false, so the EditText's own
        // touch handling still runs.
        setOnTouchListener((view, event) -> {
            int action = event.getActionMasked();
            TextView widget = (TextView) view;
            CharSequence text = widget.getText();
            // Plain, unspanned text falls through, so taps do nothing until onMeasure has set
            // spanned text.
            if (!TextUtils.isEmpty(mOriginalText) &&
                    ((text instanceof SpannedString) || (text instanceof SpannableString) || (text instanceof SpannableStringBuilder))) {
                if (action == MotionEvent.ACTION_UP) { //抬起才触发事件
                    ClickableSpan[] link = null;
                    // 自行处理点击位置上的ClickableSpan
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // Converts view coordinates into layout coordinates: for a touch at x=50 with
                    // total left padding 16 and scrollX 0, x becomes 34 within the layout.
                    x -= widget.getTotalPaddingLeft();
                    y -= widget.getTotalPaddingTop();

                    x += widget.getScrollX();
                    y += widget.getScrollY();
                    Layout layout = widget.getLayout();
                    int line = layout.getLineForVertical(y);
                    // getSpans(off, off) returns the spans covering that single character offset;
                    // only the first one found is run.
                    int off = layout.getOffsetForHorizontal(line, x);
                    if (text instanceof SpannedString) {
                        SpannedString ss = (SpannedString) text;
                        link = ss.getSpans(off, off, ClickableSpan.class);
                    } else if (text instanceof SpannableString) {
                        SpannableString ss = (SpannableString) text;
                        link = ss.getSpans(off, off, ClickableSpan.class);
                    } else if (text instanceof SpannableStringBuilder) {
                        SpannableStringBuilder ssb = (SpannableStringBuilder) text;
                        link = ssb.getSpans(off, off, ClickableSpan.class);
                    }
                    if (link != null && link.length != 0) {
                        link[0].onClick(widget);
                        return true;
                    } else {
                        // A custom listener takes precedence and suppresses the whole-area
                        // expand/shrink toggle; with neither set, a tap off the span does nothing
                        // here.
                        if (mClickListener != null) {
                            // 如果有自定义点击事件，优先处理；自定义则不响应点击展开和收起，即完全交给外界处理
                            mClickListener.onClick(this);
                        } else if(mEntireClickArea) {
                            // mEntireClickArea：整个区域点击，展开和收起均响应处理
                            if (mExpanded) {
                                shrink();//收起
                            } else {
                                expand();//展开
                            }
                        }
                    }
                }
            }
            return false;
        });
    }

    public ExpandableEditText(Context context) {
        this(context, null);
    }

    public ExpandableEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setExpandClickListener(ExpandClickListener listener) {
        mExpandClickListener = listener;
    }

    /**
     * Filled by the overridden setOnClickListener instead of super, so it is only called from the
     * touch listener, never by the view's normal click dispatch.
     */
    private View.OnClickListener mClickListener;

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        mClickListener = l;
    }

    /**
     * Null becomes "" in the field; maxLines is restored before mExpanded is cleared, and clearing
     * both flags lets the next onMeasure truncate the new text.
     */
    public void setOriginalText(CharSequence originalText) {
        mOriginalText = originalText == null ? "" : originalText;
        if (mExpanded) {
            setMaxLines(mInitialMaxLines);
        }
        mReplacedShrink = false;
        mReplacedExpand = false;
        mExpanded = false;
        setText(EmojiUtils.buildEmojiText(getContext(), originalText, (int) getTextSize()));
    }

    public void setAlwaysShowExpand(boolean alwaysShow) {
        mAlwaysShowExpand = alwaysShow;
    }

    public void setEntireClickArea(boolean enable) {
        mEntireClickArea = enable;
    }

    /**
     * Clears the displayed text and flags but keeps mOriginalText unchanged.
     */
    public void resetState() {
        if (mExpanded) {
            setMaxLines(mInitialMaxLines);
        }
        mExpanded = false;
        mReplacedExpand = false;
        mReplacedShrink = false;
        setText("");
    }

    public void setExpandDesc(String expandDesc) {
        // Ignored when empty or equal ignoring case; if the old label is on screen, the text is
        // rebuilt from the original so the next measure pass appends the new label.
        if (!TextUtils.isEmpty(expandDesc) && !mExpandDesc.equalsIgnoreCase(expandDesc)) {
            this.mExpandDesc = expandDesc;
            if (mReplacedExpand) {
                mReplacedExpand = false;
                setText(EmojiUtils.buildEmojiText(getContext(), mOriginalText, (int) getTextSize()));
            }
            requestLayout();
        }
    }

    public void setShrinkDesc(String shrinkDesc) {
        if (!TextUtils.isEmpty(shrinkDesc) && !mShrinkDesc.equalsIgnoreCase(shrinkDesc)) {
            this.mShrinkDesc = shrinkDesc;
            // Same as setExpandDesc, for the label appended while expanded.
            if (mReplacedShrink) {
                mReplacedShrink = false;
                setText(mOriginalText);
            }
            requestLayout();
        }
    }

    public void setClickSpanColor(int clickSpanColor) {
        if (mClickSpanColor != clickSpanColor) {
            mClickSpanColor = clickSpanColor;
            // ActionSpan reads this field in updateDrawState on every draw, so a redraw is enough
            // for spans of that type.
            invalidate();
        }
    }

    /**
     * Inner so it reads the outer mClickSpanColor at draw time; draws the label without underline
     * and runs the given action on click.
     */
    private class ActionSpan extends ClickableSpan {
        private Runnable action;

        public ActionSpan(Runnable action) {
            this.action = action;
        }

        @Override
        public void onClick(@NonNull View view) {
            if (action != null) {
                action.run();
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setColor(mClickSpanColor);
            ds.setUnderlineText(false);
        }
    }

    private void expand() {
        // The listener can veto by returning true; if it does, nothing changes. Otherwise the
        // current maxLines is saved before the limit is lifted, and clearing the flags lets
        // onMeasure append the shrink label.
        if ((mExpandClickListener == null || !mExpandClickListener.onExpandClick(this)) && !mExpanded) {
            mExpanded = true;
            mReplacedExpand = false;
            mReplacedShrink = false;
            setText(mOriginalText);
            mInitialMaxLines = getMaxLines();
            setMaxLines(Integer.MAX_VALUE);
        }
    }

    private void shrink() {
        // Restores the saved line limit and the plain text; since mReplacedExpand is cleared, the
        // next onMeasure truncates again and re-adds the expand label.
        if (mExpanded) {
            mExpanded = false;
            mReplacedExpand = false;
            mReplacedShrink = false;
            setText(mOriginalText);
            setMaxLines(mInitialMaxLines);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first so getLineCount and getLayout reflect the current text and maxLines before
        // any rewrite decision.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(TextUtils.isEmpty(mOriginalText)) {
            return;
        }

        String text = mOriginalText.toString();
        if (!mExpanded) {
            if (!mReplacedExpand) {
                int lineCount = getLineCount();
                int maxLines = getMaxLines();
                //当前显示行数大于最大显示行数
                if (mAlwaysShowExpand || lineCount > maxLines) {
                    /**
                     *lineCount(当前显示行数):9
                     * maxLines(最大显示行数):8

                     必须从lineCount中找(即当前TextView中实际有多行)。假设原文有10行，maxLines只有8，
                     那么我们在第10行后面加上展开标识是无意义的，因为实际看到只有8行。
                     */
                    int line = Math.min(maxLines, lineCount) - 1;
                    /**
                     *实际显示行的宽度
                     */
                    int lineWidth = (int) getLayout().getLineWidth(line);
                    /**
                     * 需减去左右内边距
                     */
                    int paddingHorizontal = getPaddingStart() + getPaddingEnd();
                    /**
                     * 控件的宽度
                     */
                    int w = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
                    // For maxLines 3 and lineCount 5, line is 2, and textEnd is the offset just
                    // past the third visible line, so resultTmp is the visible part of the text.
                    int textEnd = getLayout().getLineEnd(line);
                    String resultTmp = text.substring(0, textEnd);
                    // When the visible part contains a CRLF, the two extra separator characters
                    // are not trimmed in either branch below.
                    boolean hasWrap = resultTmp.contains("\r\n");
                    String result = StringUtils.trim(resultTmp);
                    String lastText = "";
                    float filterRatio = 0.9f;// 行宽超过可用宽度的该比例时，为展开文字留出位置

                    // If the last line fills over 90% of the width, space is made for the label:
                    // for "展开" with no CRLF, 2 + 3 + 2 = 7 characters are cut from the end;
                    // otherwise only 2 (or 0). Math.max keeps short text from going negative.
                    if (w * filterRatio < lineWidth) {
                        int truncLen = mExpandDesc.length() + DOT_LENGTH + (hasWrap ? 0 : 2);//展开的文字后就要剪裁额外的文字
                        lastText = result.substring(0, Math.max(0, result.length() - truncLen));
                    } else {
                        int seperator = hasWrap ? 0 : 2;//添加中英文分割符号
                        lastText = result.substring(0, Math.max(0, result.length() - seperator));
                    }
                    lastText = StringUtils.trim(lastText);
                    // Set before setText so the measure pass triggered by setText skips this
                    // branch.
                    mReplacedExpand = true;
                    SpanUtils.SpanBuilder builder = SpanUtils.create(lastText).append(DOT).append(mExpandDesc);
                    // In whole-area mode the touch listener already toggles on any tap, so the
                    // builder is only colored; otherwise an ActionSpan calling expand is attached.
                    if (mEntireClickArea) {
                        builder.color(mClickSpanColor);
                    } else {
                        builder.click(new ActionSpan(() -> {
                            expand();
                        }));
                    }
                    setText(EmojiUtils.buildEmojiText(getContext(), builder.build(), (int) getTextSize()));
                }
            }
        } else if(!mReplacedShrink) {
            mReplacedShrink = true;
            // 展开后，如果没有整个区域点击，则添加点击收起
            SpanUtils.SpanBuilder builder = SpanUtils.create(mOriginalText.toString())
                    .append("  ").append(mShrinkDesc);
            if(mEntireClickArea) {
                builder.color(mClickSpanColor);
            } else {
                // This branch runs only when mEntireClickArea is false, so the conditional here
                // always yields a new ActionSpan calling shrink.
                builder.click(mEntireClickArea ? null : new ActionSpan(() -> {
                    shrink();
                }));
            }
            setText(EmojiUtils.buildEmojiText(getContext(), builder.build(), (int) getTextSize()));
        }
    }

    /**
     * Returning true from onExpandClick stops expand() from changing anything.
     */
    public interface ExpandClickListener{
        boolean /*返回true则拦截展开*/onExpandClick(ExpandableEditText v);
    }
}
