/*
 * A poster element whose view is a frame layout of child elements built from the group data's
 * children. Editable text elements, and nested groups that are edited together, are kept sorted by
 * text index. Their texts can then be merged into one string for editing, and the edited string is
 * split back across them chunk by chunk. Text, font, colour and clear edits on direct text
 * children go through one composite command handed to the poster, while nested groups run their
 * own edits. Each measure pass resets the measured size from the children's right and bottom edges
 * plus padding when they disagree. Stroke settings cascade to every child.
 */
package com.evroza.android.poster;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evroza.android.poster.command.CompositeCommand;
import com.evroza.android.poster.command.ToggleCommand;
import com.evroza.android.poster.iface.IResPackage;
import com.evroza.android.poster.model.ElementData;
import com.evroza.android.poster.model.EmotionEditableText;
import com.evroza.android.poster.model.GroupData;
import com.evroza.android.poster.model.TextData;
import com.evroza.android.utils.LetterPatterns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class GroupElement extends PosterElement<GroupData, GroupElement.EditStrokeFrameLayout>
    implements IEditableText, IGroupElement,ITextRule {

  public static final String TAG = "GroupElement";

  /**
   * Every child element, as created by ElementCreator or appended by addElementImpl. The whole
   * list is replaced in applyTransform, and getAllElements returns it live.
   */
  private List<PosterElement> elements = new ArrayList<>();

  /**
   * Children whose text takes part in merged editing, sorted by textIndexInParent; index i here
   * matches chunk i from splitText.
   */
  private List<IEditableText> textChildren = new ArrayList<>();

  /**
   * Stays -1 until a parent group's splitText computes and caches how many logical text units this
   * group held originally.
   */
  private int logicalNum = -1;

  public GroupElement(Poster poster, GroupData data, IResPackage irp) {
    super(poster, data, irp);
  }

  @Override protected void applyTransform() {
    super.applyTransform();
    // With no child data nothing is created, and the existing lists stay as they are.
    if (data.children == null || data.children.isEmpty()) {
      return;
    }
    ElementCreator elementCreator = ElementCreator.forContext(getView().getContext());
    elements = elementCreator.createElementsAndAttach(poster, this, data.children, resPackage);
    if (elements != null) {
      for (PosterElement element : elements) {
        // A nested group counts only when it is edited together, because getText returns null for
        // any other group; a text element counts only when it is editable.
        if (element instanceof GroupElement && element.getData().isTogetherEdit()) {
          textChildren.add((IEditableText) element);
        } else if (element instanceof TextElement) {
          if (((TextData) element.getData()).isEditable()) {
            textChildren.add((IEditableText) element);
          }
        }
        Collections.sort(textChildren, (a1, a2) -> compareTextIndex(a1, a2));
      }
      // Sizes are unknown before the first layout, so handing the size to children waits for the
      // first global layout. The listener removes itself so it fires once.
      if (getWidth() <= 0 || getHeight() <= 0) {
        getView().getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override public void onGlobalLayout() {
                getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                applySize();
              }
            });
      }
    }
  }

  private static int compareTextIndex(IEditableText a1, IEditableText a2) {
    return Integer.compare(a1.textIndexInParent(), a2.textIndexInParent());
  }

  /**
   * Union of every child's bounds, each filled into the same reused Rect. Children at
   * (10,10,50,40) and (30,0,80,20) give (10,0,80,40). With no children the edges stay at the
   * integer limits.
   */
  private Rect computeBounds() {
    Rect bounds = new Rect();
    int left = Integer.MAX_VALUE;
    int top = Integer.MAX_VALUE;
    int right = Integer.MIN_VALUE;
    int bottom = Integer.MIN_VALUE;
    for (PosterElement e : elements) {
      e.fillBounds(bounds);
      if (bounds.left < left) {
        left = bounds.left;
      }
      if (bounds.right > right) {
        right = bounds.right;
      }
      if (bounds.top < top) {
        top = bounds.top;
      }
      if (bounds.bottom > bottom) {
        bottom = bounds.bottom;
      }
    }
    bounds.set(left, top, right, bottom);
    return bounds;
  }

  /**
   * Only the right and bottom edges are compared; the origin stays at 0,0. For example, a measured
   * width of 100, children reaching right 120 and end padding 8 give 112 ≠ 100, so the width
   * becomes 128.
   */
  private void resizeToContent(int width, int height) {
    Rect bounds = computeBounds();
    boolean correct = false;
    Rect frame = new Rect(0, 0, width, height);
    if (bounds.right - getView().getPaddingEnd() != frame.right) {
      correct = true;
      frame.right = bounds.right + getView().getPaddingEnd();
    }
    if (bounds.bottom - getView().getPaddingBottom() != frame.bottom) {
      correct = true;
      frame.bottom = bounds.bottom + getView().getPaddingBottom();
    }
    if (correct) {
      if (Poster.isDebug()) {
        Log.i(TAG, "reCalcMeasureSize, original width:" + width + ", original height:" + height
            + ", new width:" + frame.width() + ", new Height:" + frame.height());
      }
      // Replaces the size FrameLayout just measured, since this runs inside onMeasure after
      // super.onMeasure.
      getView().updateMeasuredSize(frame.width(), frame.height());
    }
  }

  /**
   * Tells each child the group's size. Returns false and does nothing while either side is still
   * zero or negative.
   */
  private boolean applySize() {
    int width = getWidth();
    int height = getHeight();
    if (width > 0 && height > 0) {
      for (PosterElement e : elements) {
        e.onParentSizeReady(width, height);
      }
      return true;
    }
    return false;
  }

  @Override void applyViewStyle(EditStrokeFrameLayout layout) {
    super.applyViewStyle(layout);
    // From here on, every measure pass feeds back into resizeToContent.
    layout.setMeasureListener((l, w, h) -> onLayoutMeasured(l, w, h));
  }

  private void onLayoutMeasured(EditStrokeFrameLayout layout, int width, int height) {
    // Any failure while resizing is swallowed, which leaves the size FrameLayout measured.
    try {
      resizeToContent(width, height);
    } catch (Throwable throwable) {
      //ignore
    }
  }

  @Override public void addElement(PosterElement element) {
    addElementImpl(element);
  }

  /**
   * Null is ignored and both lists skip duplicates, but the child's view is added on every call.
   * The element is not added to textChildren, so it takes no part in merged text editing.
   */
  @Override public void addElementImpl(PosterElement element) {
    if (element == null) {
      return;
    }
    if (!elements.contains(element)) {
      elements.add(element);
    }
    if (!data.children.contains(element.getData())) {
      data.children.add(element.getData());
    }
    view.addView(element.getView());
  }

  /**
   * Removes the element from every list it can be in and detaches its view; a null element, or a
   * null element list, is ignored.
   */
  @Override public void removeElementImpl(PosterElement element) {
    if (elements != null && element != null) {
      elements.remove(element);
      textChildren.remove(element);
      data.children.remove(element.getData());
      view.removeView(element.getView());
    }
  }

  @Override public void removeElement(PosterElement element) {
    removeElementImpl(element);
  }

  @Override public List<PosterElement> getAllElements() {
    return elements;
  }

  /**
   * Joins the children's texts in textChildren order and skips children with no text. A space goes
   * between two children when the earlier one ends with a letter and the later one starts with
   * one, as judged by LetterPatterns.
   */
  private EmotionEditableText buildMergedText() {
    StringBuilder textBuilder = new StringBuilder();
    List<TextData.EmotionTextMap> textMapList = new ArrayList<>();
    boolean lastChildEndsWithLetter = false;
    for (IEditableText edit : textChildren) {
      if (edit.getText() == null) {
        continue;
      }
      String childText = edit.getText().getText();
      if (lastChildEndsWithLetter && LetterPatterns.startsWithLetter(childText)) {
        textBuilder.append(" ");
      }
      if (edit.getText().mEmotionTextMapList != null) {
        for (TextData.EmotionTextMap item : edit.getText().mEmotionTextMapList) {
          // Each child's emotion entries are re-indexed by the builder length reached before that
          // child, joining space included.
          textMapList.add(item.copyAndResetIndex(item.index + textBuilder.length()));
        }
      }
      textBuilder.append(childText);
      lastChildEndsWithLetter = LetterPatterns.endsWithLetter(childText);
    }
    // Neighbouring emotion entries with the same id and continuing picture ranges are fused. For
    // example, (id 3, picIndex 0, picNum 2, length 2) followed by (id 3, picIndex 2, picNum 1,
    // length 1) becomes one entry with picNum 3 and length 3.
    if (!textMapList.isEmpty()) {
      List<TextData.EmotionTextMap> newTextMapList = new ArrayList<>();
      TextData.EmotionTextMap lastItem = textMapList.get(0);
      for (int i = 1; i < textMapList.size(); i++) {
        TextData.EmotionTextMap item = textMapList.get(i);
        if (item.id == lastItem.id && item.picIndex == lastItem.picIndex + lastItem.picNum) {
          lastItem.length += item.length;
          lastItem.picNum += item.picNum;
        } else {
          newTextMapList.add(lastItem);
          lastItem = item;
        }
      }
      newTextMapList.add(lastItem);
      textMapList = newTextMapList;
    }
    return new EmotionEditableText(textBuilder.toString(), textMapList);
  }

  /**
   * Cuts an edited string into one chunk per text child, in order. Each child's capacity is its
   * count of logical units, measured from its text the first time and then cached, so later edits
   * split by the original layout.
   */
  private List<EmotionEditableText> splitText(EmotionEditableText newText, boolean withSpace) {
    List<EmotionEditableText> texts = new ArrayList<>();
    String text = newText.getText();
    // Emotion entries are sorted by index in place on the input, before the splitter reads them.
    if (!newText.isEmotionTextMapEmpty()) {
      Collections.sort(newText.mEmotionTextMapList,
          (t1, t2) -> compareEmotionIndex(t1, t2));
    }
    Log.d(TAG, "text = " + text + ",mChildrenInTextOrder = " + textChildren.size());
    EditableTextSplitter splitter = new EditableTextSplitter(newText);
    int index = 0;
    int offset = 0;
    for (IEditableText child : textChildren) {
      int logicalNum = child.originalLogicalNum();
      if (logicalNum < 0) {
        logicalNum = EmotionEditableText.getTextIndexMap(child.getText().getText()).size();
        child.setOriginalLogicalNum(logicalNum);
      }
      int limitNum = logicalNum;
      // When withSpace is set, the last child is given a limit of 0 instead of its own count.
      if (withSpace && index == textChildren.size() - 1) {
        limitNum = 0;
      }
      EmotionEditableText taken = splitter.takeChunk(limitNum, offset);
      texts.add(taken);
      // The offset moves past each chunk, so the next chunk is taken from where the previous one
      // stopped.
      offset += taken.getText().length();
      index++;
    }
    return texts;
  }

  private static int compareEmotionIndex(TextData.EmotionTextMap t1, TextData.EmotionTextMap t2) {
    return Integer.compare(t1.index, t2.index);
  }

  @Override public void updateText(EmotionEditableText newText, boolean withSpace) {
    // Emptying the text while touch is enabled deletes the whole group rather than leaving empty
    // children.
    if (TextUtils.isEmpty(newText.getText()) && poster.isTouchEnabled()) {
      cancelTextEdit();
      poster.removeElement(this);
      return;
    }
    if (textChildren != null) {
      CompositeCommand command = new CompositeCommand();
      List<EmotionEditableText> texts = splitText(newText, withSpace);
      int i = 0;
      // Chunk i goes to text child i. A nested group applies its chunk itself, outside this
      // command, while a text element adds its change to the composite.
      for (IEditableText edit : textChildren) {
        if (edit instanceof GroupElement) {
          edit.updateText(texts.get(i), false);
        } else if (edit instanceof TextElement) {
          command.addCommand(((TextElement) edit).createTextCommand(texts.get(i)));
        }
        i++;
      }
      for (int j = i; j < textChildren.size(); j++) {
        command.addCommand(
            new ToggleCommand(false, (PosterElement) textChildren.get(i)) {

              @Override public void applyNormal(Object obj) {
                hideElement((PosterElement) obj);
              }

              @Override public void applyReversed(Object obj) {
                showElement((PosterElement) obj);
              }

              private void showElement(PosterElement child) {
                addElementImpl(child);
              }

              private void hideElement(PosterElement child) {
                removeElementImpl(child);
              }

            });
      }
      poster.executeCommand(command);
    }
  }

  /**
   * Preview path: chunks go straight to the children with no command, and the loop stops early if
   * chunks run out.
   */
  @Override public void updateTextPreview(EmotionEditableText newText) {
    int i = 0;
    List<EmotionEditableText> texts = splitText(newText, false);
    for (IEditableText edit : textChildren) {
      if (i >= texts.size()) {
        break;
      }
      edit.updateTextPreview(texts.get(i));
      i++;
    }
  }

  @Override public void cancelTextEdit() {
    if (textChildren == null) {
      return;
    }
    for (IEditableText edit : textChildren) {
      edit.cancelTextEdit();
    }
  }

  /**
   * Nested groups act on their own here, while direct text elements are batched into one composite
   * command; font and colour updates below follow the same pattern.
   */
  @Override public void clearEmotionText() {
    if (textChildren != null) {
      CompositeCommand command = new CompositeCommand();
      for (IEditableText edit : textChildren) {
        if (edit instanceof GroupElement) {
          edit.clearEmotionText();
        } else if (edit instanceof TextElement) {
          command.addCommand(((TextElement) edit).createClearTextCommand());
        }
      }
      poster.executeCommand(command);
    }
  }

  @Override public void updateFont(int fontId, Typeface typeface) {
    if (textChildren != null) {
      CompositeCommand command = new CompositeCommand();
      for (IEditableText edit : textChildren) {
        if (edit instanceof GroupElement) {
          edit.updateFont(fontId, typeface);
        } else if (edit instanceof TextElement) {
          command.addCommand(((TextElement) edit).createFontCommand(fontId, typeface));
        }
      }
      poster.executeCommand(command);
    }
  }

  @Override public void updateColor(int newColor) {
    if (textChildren != null) {
      CompositeCommand command = new CompositeCommand();
      for (IEditableText edit : textChildren) {
        if (edit instanceof GroupElement) {
          edit.updateColor(newColor);
        } else if (edit instanceof TextElement) {
          command.addCommand(((TextElement) edit).createColorCommand(newColor));
        }
      }
      poster.executeCommand(command);
    }
  }

  /**
   * Returns merged text only for a group edited together; otherwise null, which keeps such a group
   * out of a parent's textChildren.
   */
  @Override @Nullable public EmotionEditableText getText() {
    return getData().isTogetherEdit() ? buildMergedText() : null;
  }

  @Override public boolean isSentence() {
    return getData().isSentence();
  }

  @Override public void updateSentenceId(int sentenceId, int source) {
    getData().sentenceId = sentenceId;
    getData().sentenceSource = source;
  }

  /**
   * Union of the children's font ids with duplicates removed; passing through the HashSet loses
   * their order.
   */
  @Override public List<Integer> textFontIds() {
    List<Integer> tempList = new ArrayList<Integer>();
    for (IEditableText edit : textChildren) {
      tempList.addAll(edit.textFontIds());
    }
    return new ArrayList<Integer>(new HashSet<Integer>(tempList));
  }

  /**
   * Takes only the first colour of each child and skips children with none, so entries may repeat.
   */
  @Override public List<String> textColors() {
    List<String> tempList = new ArrayList<String>();
    for (IEditableText edit : textChildren) {
      if (edit.textColors().size() >= 1) {
        tempList.add(edit.textColors().get(0));
      }
    }
    return tempList;
  }

  /**
   * Goes through all children rather than textChildren, so text children outside merged editing
   * also reload.
   */
  @Override public void reloadFont(List<Integer> fontIds) {
    for (PosterElement element : elements) {
      if (element instanceof IEditableText) {
        ((IEditableText) element).reloadFont(fontIds);
      }
    }
  }

  /**
   * Grows only fixed positive sizes that are too small; wrap, match and zero sizes are left alone.
   * A nested group forwards the request outward with its translation added, so translationX 30 and
   * minWidth 100 ask the parent for 130.
   */
  @Override public void requestSize(int minWidth, int minHeight) {
    if (Poster.isDebug()) {
      Log.d(TAG, "requestSize minWidth = " + minWidth + ",minHeight = " + minHeight);
    }
    View view = getView();
    ViewGroup.LayoutParams params = view.getLayoutParams();
    if (params.width > 0 && params.width < minWidth) {
      params.width = minWidth;
    }
    if (params.height > 0 && params.height < minHeight) {
      params.height = minHeight;
    }
    view.setLayoutParams(params);
    if (parent instanceof Poster) {
      ((Poster) parent).getView().invalidate();
    } else {
      parent.requestSize((int) (this.view.getTranslationX() + minWidth),
          (int) (this.view.getTranslationY() + minHeight));
    }
  }

  @Override public void replaceElement(PosterElement removedElement,
      PosterElement replacedElement) {

  }

  /**
   * Children's z-order is assigned only once the group has a parent.
   */
  @Override public void normalizeToParent() {
    super.normalizeToParent();
    if (parent != null) {
      assignZIndices((ViewGroup) view, elements);
    }
  }

  /**
   * Both rule values default to 0 when the data has no text rule.
   */
  @Override public int suggestTextNum() {
    return getData().textRule == null ? 0 : getData().textRule.suggestTextNum;
  }

  @Override public int styleMode() {
    return getData().textRule == null ? 0 : getData().textRule.styleMode;
  }

  /**
   * Stroke calls here and below cascade recursively through nested groups to every child.
   */
  @Override void setStrokeEnabled(boolean enabled) {
    super.setStrokeEnabled(enabled);
    for (PosterElement element : elements) {
      element.setStrokeEnabled(enabled);
    }
  }

  @Override public void clearStroke() {
    super.clearStroke();
    for (PosterElement element : elements) {
      element.clearStroke();
    }
  }

  @Override public void invalidateStroke() {
    super.invalidateStroke();
    for (PosterElement element : elements) {
      element.invalidateStroke();
    }
  }

  @Override void setStrokeWidth(int width) {
    super.setStrokeWidth(width);
    for (PosterElement element : elements) {
      element.setStrokeWidth(width);
    }
  }

  @Override public int textIndexInParent() {
    return getData().textIndex();
  }

  /**
   * Sum of the children's limits, except that any child returning 0 makes the whole result 0.
   * Limits 4 and 6 give 10, while limits 4 and 0 give 0.
   */
  @Override public int limitTextNum() {
    int num = 0;
    for (IEditableText edit : textChildren) {
      int childLimitTextNum = 0;
      if ((childLimitTextNum = edit.limitTextNum()) == 0) {
        return 0;
      }
      num += childLimitTextNum;
    }
    return num;
  }

  @Override public int originalLogicalNum() {
    return logicalNum;
  }

  @Override public int setOriginalLogicalNum(int logicalNum) {
    this.logicalNum = logicalNum;
    return logicalNum;
  }

  @Override public void onAttach() {

  }

  /**
   * Group view: children may draw outside its bounds, the stroke is drawn after the children so it
   * sits on top, and detaching from the window cancels any shine.
   */
  static class EditStrokeFrameLayout extends FrameLayout implements EditElementStroke.IEditStroke {

    private OnGroupMeasureListener mMeasureListener;

    private EditElementStroke mEditElementStroke;

    public EditStrokeFrameLayout(@NonNull Context context) {
      this(context, null);
    }

    public EditStrokeFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
      this(context, attrs, 0);
    }

    public EditStrokeFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs,
        int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      mEditElementStroke = new EditElementStroke(this);
      setClipChildren(false);
      setClipToPadding(false);
    }

    public void setMeasureListener(OnGroupMeasureListener measureListener) {
      this.mMeasureListener = measureListener;
    }

    /**
     * Exposes the protected setMeasuredDimension so the outer element can correct the size from
     * the measure listener.
     */
    public void updateMeasuredSize(int width, int height) {
      setMeasuredDimension(width, height);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      // Called after super.onMeasure, so the listener sees FrameLayout's result and can replace
      // it.
      if (mMeasureListener != null) {
        mMeasureListener.onMeasure(this, getMeasuredWidth(), getMeasuredHeight());
      }
    }

    @Override protected void dispatchDraw(Canvas canvas) {
      super.dispatchDraw(canvas);
      mEditElementStroke.draw(canvas);
    }

    @Override protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      mEditElementStroke.release();
    }

    @NonNull @Override public EditElementStroke getEditElementStroke() {
      return mEditElementStroke;
    }
  }

  private interface OnGroupMeasureListener {

    void onMeasure(EditStrokeFrameLayout layout, int width, int height);
  }

  /**
   * Builds a GroupElement from data that must be a GroupData; any other data type fails the cast.
   */
  public static class GroupElementFactory implements Factory {

    @Override
    public PosterElement create(Poster poster, ElementData elementData, IResPackage resPackage) {
      return createGroup(poster, (GroupData) elementData, resPackage);
    }

    public GroupElement createGroup(Poster poster, GroupData groupData, IResPackage resPackage) {
      return new GroupElement(poster, groupData, resPackage);
    }
  }

  public static class GroupElementViewFactory implements ViewFactory {

    @Override
    public View create(Context context, ElementData data) {
      return createLayout(context, (GroupData) data);
    }

    public EditStrokeFrameLayout createLayout(Context context, GroupData data) {
      EditStrokeFrameLayout layout = new EditStrokeFrameLayout(context);
      layout.setClipChildren(false);
      layout.setClipToPadding(false);
      return layout;
    }
  }
}
