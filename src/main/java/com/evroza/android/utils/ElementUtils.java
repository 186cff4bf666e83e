/*
 * Decides which poster element a tap should select and whether an element can be edited, by
 * walking up from the tapped element through its parent groups toward the Poster root. A tap on an
 * element inside a together-edit group climbs to the outermost such group whose own parent is not
 * together-edit. Otherwise only editable text, or a together-edit group sitting directly under the
 * poster, is chosen. Parents are assumed to be either a Poster or a GroupElement.
 */
package com.evroza.android.utils;

import android.util.Log;

import com.evroza.android.poster.GroupElement;
import com.evroza.android.poster.IGroupElement;
import com.evroza.android.poster.Poster;
import com.evroza.android.poster.PosterElement;
import com.evroza.android.poster.TextElement;
import com.evroza.android.poster.model.TextData;

public class ElementUtils {

  public static boolean isEditable2(PosterElement element) {
    if (element == null) {
      return false;
    }

    IGroupElement parent = element.getParent();

    // && binds before ||, so this reads: the parent is the Poster, or the parent is a group that
    // is not together-edit.
    if (parent instanceof Poster ||
        parent instanceof GroupElement && !((GroupElement)parent).getData().isTogetherEdit()) {
      if (element instanceof GroupElement) {
        return element.getData().isTogetherEdit();
      } else if (element instanceof TextElement) {
        return ((TextData)element.getData()).isEditable();
      }
    }

    return false;
  }

  public static PosterElement resolveClickTarget(PosterElement element) {
    PosterElement target = findClickTarget(element);
    if (target != null) {
      return target;
    } else {
      return element;
    }
  }

  /**
   * Returns null when nothing selectable is found. Example: text inside together-edit group A,
   * with A inside plain group B: the text climbs to A, and A returns itself because B is not
   * together-edit.
   */
  public static PosterElement findClickTarget(PosterElement clickElement) {
    if (clickElement == null) {
      Log.w("ElementUtils", "clickElement is null");
      return null;
    }

    if (clickElement instanceof GroupElement) {
      IGroupElement parent = clickElement.getParent();

      if (isPoster(parent)) {
        return pickTogetherTarget(clickElement);
      } else {
        // Any parent other than the Poster is cast here, so a parent of another type, or a null
        // parent, throws.
        GroupElement parentGroup = (GroupElement) parent;
        boolean clicked = clickElement.getData().isTogetherEdit();
        boolean parentTogether = parentGroup.getData().isTogetherEdit();
        if (clicked && !parentTogether) {
          return clickElement;
        } else if (clicked) {
          return findClickTarget(parentGroup);
        } else {
          // A nested group that is not together-edit is never selected.
          return null;
        }
      }
    } else {
      IGroupElement parent = clickElement.getParent();

      if (isPoster(parent)) {
        return pickTogetherTarget(clickElement);
      } else {
        GroupElement parentGroup = (GroupElement) parent;
        boolean parentTogether = parentGroup.getData().isTogetherEdit();
        if (parentTogether) {
          return findClickTarget(parentGroup);
        } else {
          return pickTextTarget(clickElement);
        }
      }
    }
  }

  private static PosterElement pickTogetherTarget(PosterElement element) {
    if (element.getData() instanceof TextData && ((TextData)element.getData()).isEditable()) {
      return element;
    } else if ((element instanceof GroupElement) && element.getData().isTogetherEdit()) {
      return element;
    } else {
      return null;
    }
  }

  private static PosterElement pickTextTarget(PosterElement element) {
    if (element.getData() instanceof TextData && ((TextData)element.getData()).isEditable()) {
      return element;
    } else {
      return null;
    }
  }

  private static boolean isPoster(IGroupElement parentElement) {
    return parentElement instanceof Poster;
  }

  /**
   * Two nulls compare equal; otherwise both id and type must match.
   */
  public static boolean isSameLocation(PosterElement element1, PosterElement element2) {
    if (element1 == null && element2 == null) {
      return true;
    } else if (element1 == null || element2 == null) {
      return false;
    } else {
      return element1.getId() == element2.getId() &&
          element1.getType() == element2.getType();
    }
  }
}
