/*
 * Runs the search screen: a shared input box sits above a container that FragmentController
 * switches between a recommendation page and a result page. Focusing the input shows
 * recommendations and removes the result page. A search, whether from the keyboard action, a
 * chosen history entry or hot word, or an incoming "search" link, trims the text, clears focus,
 * adds it to history, stores the key and shows the result page. When the result page is shown, its
 * listener hands it the stored key, the search type and any one-time target path. Links whose host
 * is not "search" go to UriRouter instead.
 */
package com.draratro.android.search;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.au.utils.check.Preconditions;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.KeyboardUtils;
import com.weltezo.android.util.NetworkUtil;
import com.weltezo.android.util.StringUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.UriRouter;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.search.recommend.SearchRecommendFragment;
import com.draratro.android.search.result.SearchResultFragment;
import com.melbelio.easylib.base.view.FragmentController;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseFragment;

/**
 * 该界面作为了搜索的主界面。界面上有公用的搜索输入框，和两个并存的fragment
 * 1 搜索推荐界面，界面上展示搜索词推荐
 * 2 搜索结果界面，展示搜索的结果内容。
 */

public class SearchMainFragment extends WeltezoBaseFragment<SearchMainViewModel> {

  private EditText mEtContent;
  private ImageView mIvEtDelete;

  /**
   * 搜索界面关闭
   */
  private TextView mTvCancel;

  /**
   * Tags used to register, show and remove the two pages in FragmentController.
   */
  private static final String FRAGMENT_RECOMMEND = "fragment_recommend";
  private static final String FRAGMENT_RESULT = "fragment_result";

  /**
   * 提供{@link Fragment}管理控制的接口
   */
  private FragmentController mFragmentController;

  /**
   * 存放搜索结果界面需要的目标界面
   */
  private String mSearchTarget;

  /**
   * 存放当前的搜索词
   */
  private String mCurrentSearchKey;

  /**
   * 存放此次数据的搜索的类型，就是通过何种路径进入到搜索页面的
   */
  private @SearchType int mCurrentSearchType = SearchType.INVALID;

  @Override
  protected int getLayoutResId() {
    return R.layout.layout_search_main;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // 1 根据id添加对应的fragment到管理容器里
    mFragmentController = new FragmentController<>(R.id.fl_fragment_container,
        getChildFragmentManager());
    // Both pages are registered without arguments; the target path is added to the result page's
    // arguments later, when it is shown.
    mFragmentController.addFragmentWithArgs(FRAGMENT_RECOMMEND, SearchRecommendFragment.class,
        null);
    mFragmentController.addFragmentWithArgs(FRAGMENT_RESULT, SearchResultFragment.class, null);

    // 2 设置监听器
    mFragmentController.setOnFragmentChangeListener(new FragmentController.OnFragmentChangeListener() {
      @Override
      public void onFragmentShow(Fragment fragment) {
        // 推荐界面
        if (fragment instanceof SearchRecommendFragment) {
          // The handler is set again every time the recommendation page is shown, so its callbacks
          // act on this fragment's current fields.
          SearchRecommendFragment srF = (SearchRecommendFragment) fragment;
          srF.setSelectHandler(new SearchRecommendFragment.SearchItemSelectHandler() {
            @Override
            public void onSelectHotWord(String topic, String target) {
              // An empty target means the hot word is a plain search term; otherwise the target is
              // a link, and jumpTo either searches it or routes it elsewhere.
              if (TextUtils.isEmpty(target)) {
                mCurrentSearchType = SearchType.HOT_WORD;
                setTextToEditControl(topic);
                onSearchClick();
              } else {
                jumpTo(target);
              }
            }

            @Override
            public void onSelectHistory(String history) {
              // The type is set before onSearchClick because the result page reads
              // mCurrentSearchType when it is shown.
              mCurrentSearchType = SearchType.LATEST;
              setTextToEditControl(history);
              onSearchClick();
            }

            @Override
            public void onSelectHotTopic(HashTagInfo hashTagInfo) {
              ActivityNavigator.openHashTag(getContext(), hashTagInfo);
            }


          });
        }
        // 结果界面
        else if (fragment instanceof SearchResultFragment) {
          if (!TextUtils.isEmpty(mSearchTarget)) {
            Bundle args = ((SearchResultFragment) fragment).getArgumentsSafe();
            args.putString("search_target", mSearchTarget);
            fragment.setArguments(args);

            mSearchTarget = null;
          }

          // Each time the result page is shown it searches again with the stored key and type; it
          // runs no search until a key has been stored.
          if (!TextUtils.isEmpty(mCurrentSearchKey)) {
            ((SearchResultFragment) fragment).search(mCurrentSearchKey, mCurrentSearchType);
          }
        }
      }

      @Override
      public void onFragmentHide(Fragment fragment) {
      }
    });

    // 3 初始化视图
    initViews(view);

    // 4 做binding方面的事情
    doBindings();

    // 5 A link such as tuding://search?keyword=cat searches its keyword once the pages are in place.
    final Uri link = getActivity().getIntent().getData();
    // Checking for a null savedInstanceState stops a recreated screen from repeating the link's
    // search. Posting defers the jump until onViewCreated has finished and the recommendation page
    // has been shown.
    if (link != null && savedInstanceState == null) {
      view.post(() -> jumpTo(link.toString()));
    }
  }

  private void initViews(View view) {
    mEtContent = view.findViewById(R.id.tv_content);
    mTvCancel = view.findViewById(R.id.tv_cancel);
    // Cancel closes the whole host activity, not just the result page.
    ViewUtils.setThrottledClickListener(mTvCancel, v -> getActivity().finish());

    mIvEtDelete = view.findViewById(R.id.iv_et_delete);
    ViewUtils.setThrottledClickListener(mIvEtDelete, v -> {
      // 1 删除之前填写的文字
      setTextToEditControl("");

      // 2 修改fragment的显示
      if (!mEtContent.hasFocus()) {
        // Gaining focus fires the focus listener, which shows recommendations. If the box already
        // has focus, no focus event fires, so recommendations are shown directly.
        mEtContent.requestFocus();
      } else {
        mFragmentController.showFragment(FRAGMENT_RECOMMEND);
      }

      KeyboardUtils.showKeyboardDelayed(mEtContent, getContext());
    });

    mEtContent.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs for programmatic setText as well as typing, so the delete icon tracks any non-empty
        // text.
        mIvEtDelete.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    // 修改输入法的按钮响应
    mEtContent.setOnEditorActionListener((v, actionId, event) -> {
      // Returning true consumes the search action; other IME actions fall through to the default
      // handling.
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        mCurrentSearchType = SearchType.USER_INPUT;
        onSearchClick();
        return true;
      }
      return false;
    });

    // 监听edittext的焦点情况，修改fragment的显示
    mEtContent.setOnFocusChangeListener((v, hasFocus) -> {
      // Only gaining focus matters here. onSearchClick clears focus before it shows results, so
      // coming back to the box returns to recommendations and drops the result page.
      if (hasFocus) {
        // 输入框获得焦点时，显示SearchRecommend界面（显示搜索历史、热词推荐等），不显示search result界面。
        mFragmentController.showFragment(FRAGMENT_RECOMMEND);

        mFragmentController.removeFragment(FRAGMENT_RESULT);
      }
    });

    // Recommendations are the first page shown.
    mFragmentController.showFragment(FRAGMENT_RECOMMEND);

  }

  private void doBindings() {

  }

  /**
   * The network check only shows a toast; the link is still parsed and handled.
   */
  private void jumpTo(String target) {
    if (!NetworkUtil.isNetworkAvailable(getContext())) {
      ToastUtils.showShort("网络貌似不可用");
    }

    Uri uri = Uri.parse(target);
    if ("search".equalsIgnoreCase(uri.getHost())) {
      String keyword = UriRouter.getStringParam(uri, "keyword", "");
      if (TextUtils.isEmpty(keyword)) {
        // A search link with no keyword is treated as an invalid state, and nothing is searched.
        Preconditions.checkState(false);
        return;
      }

      // The path is kept only until the result page's show listener moves it into that page's
      // arguments.
      mSearchTarget = uri.getPath();
      // Searches started from a link are typed as HOT_WORD.
      mCurrentSearchType = SearchType.HOT_WORD;
      setTextToEditControl(keyword);
      onSearchClick();
    } else {
      // 其他的url进行跳转
      UriRouter.openUri(getContext(), uri, false);
    }
  }

  /**
   * 开始搜索
   */
  private void onSearchClick() {
    // Input is trimmed, so whitespace-only text such as "  " becomes empty and starts no search.
    String currentSearchKey = StringUtils.trim(mEtContent.getText().toString());
    if (TextUtils.isEmpty(currentSearchKey)) {
      return;
    }

    KeyboardUtils.hideKeyboard(mEtContent, getContext());

    // 修改输入框的焦点，提供后续的逻辑以进入到SearchResultFragment
    mEtContent.clearFocus();

    // A key equal, ignoring case, to the view model's current text (for example "Cat" against
    // "cat") only re-shows the result page, with no history entry and no key update.
    if (currentSearchKey.equalsIgnoreCase(vm().currentSearchText())) {
      mFragmentController.showFragment(FRAGMENT_RESULT);
      return;
    }

    // History is written before the network check, so a search made offline is still recorded.
    SearchRecommendFragment fragment = (SearchRecommendFragment) mFragmentController.getOrCreateFragment(FRAGMENT_RECOMMEND);
    fragment.addSearchHistory(currentSearchKey);

    // When offline, the stored key stays unchanged and the result page is not shown.
    if (!NetworkUtil.isNetworkAvailable(getContext())) {
      ToastUtils.showShort("网络貌似不可用");
    } else {
      // 更新搜索关键词
      mCurrentSearchKey = currentSearchKey;

      // 显示搜索的结果
      mFragmentController.showFragment(FRAGMENT_RESULT);


    }
  }

  /**
   * 设置文字和编辑状态
   */
  private void setTextToEditControl(String word) {
    // 1 设置输入框的搜索词
    mEtContent.setText(word);

    // 2 设置光标效果和清除搜索按钮
    if (!TextUtils.isEmpty(word)) {
      // Moves the cursor to the end, so "cat" leaves the selection at 3.
      mEtContent.setSelection(word.length());
      mIvEtDelete.setVisibility(View.VISIBLE);
    } else {
      mIvEtDelete.setVisibility(View.GONE);
    }
  }


}
