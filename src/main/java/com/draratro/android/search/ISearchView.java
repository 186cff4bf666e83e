/*
 * Contract for a view that runs a search for a given keyword.
 */
package com.draratro.android.search;

public interface ISearchView {
  void search(String searchKey);
}
