/*
 * Holds the callback interface that receives a list of selected items.
 */
package com.evroza.android.selector;

import java.util.List;

public class PictureSelector {
  public interface SelectListener {
    void onSelect(List<String> items);
  }
}
