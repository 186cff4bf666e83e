/*
 * View events from the bound layout drive an in-memory title and option list. Each change is
 * pushed back through binding keys, either as a full list or as a single append or remove update.
 * Rows are found by identity, since VoteOption keeps Object equality. bindDefaultData sets up the
 * starting rows. publish validates the input, sends it with the tag ids and reports progress and
 * outcome through vm events.
 */
package com.draratro.android.module.vote.vm;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListAppendSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListRemoveUpdate;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventHandler;

import com.google.gson.Gson;
import com.weltezo.android.polo.HashTagInfo;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.HttpException;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.module.vote.pojo.VoteOption;
import com.draratro.android.stat.StatUtil;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

/**
 * 发起投票: title, two to six options (a new empty row appears once the last one is filled) and
 * tags.
 */
public class VoteEditViewModel extends BaseViewModel {

    public static final String KEY_VOTE_TITLE = "key_vote_title";
    public static final String KEY_VOTE_OPTION_LIST = "key_vote_option_list";
    public static final String KEY_TAG_LIST = "key_tag_list";

    /**
     * Row type of an editable VoteOption; every row built here uses it.
     */
    private static final int TYPE_OPTION = 2;
    private static final int MIN_OPTION_COUNT = 2;
    private static final int MAX_OPTION_COUNT = 6;
    /**
     * onTitleChanged cuts longer titles to this length.
     */
    public static final int TITLE_MAX_LENGTH = 30;

    private final List<VoteOption> mOptionList = new ArrayList<>();
    private String mTitle = "";
    private final Gson mGson = new Gson();

    public VoteEditViewModel(@NonNull Application application) {
        super(application);
        // Each handler is bound once here, so the layout's event names must match these strings.
        bindViewEventHandler("view_event_publish", (ViewEventHandler<Object>) (data, view) -> publish());
        bindViewEventHandler("view_event_title_content_changed",
                (ViewEventHandler<CharSequence>) (text, view) -> onTitleChanged(text));
        bindViewEventHandler("view_event_title_focus_changed", (ViewEventHandler<Boolean>) (hasFocus, view) -> {
            // leaving the title trims its blanks
            if (!hasFocus && !TextUtils.equals(mTitle, mTitle.trim())) {
                // Set only when trimming changes something. For example, '  Lunch? ' becomes
                // 'Lunch?' and is pushed to the view.
                mTitle = mTitle.trim();
                setBindingValue(KEY_VOTE_TITLE, mTitle);
            }
        });
        bindListItemViewEventHandler("view_event_delete_option",
                (ListItemViewEventHandler<VoteOption>) (event, position, option, extra, view) -> deleteOption(option));
        bindListItemViewEventHandler("view_event_option_content_changed",
                (ListItemViewEventHandler<VoteOption>) (event, position, option, extra, view) ->
                        onOptionChanged(option, extra == null ? "" : extra.toString()));
        bindListItemViewEventHandler("view_event_option_focus_changed",
                (ListItemViewEventHandler<VoteOption>) (event, position, option, extra, view) -> {
                    // an empty row left in the middle goes away, the last one stays for input
                    if (Boolean.FALSE.equals(extra) && TextUtils.isEmpty(option.content)
                            && mOptionList.size() > MIN_OPTION_COUNT
                            && mOptionList.indexOf(option) != mOptionList.size() - 1) {
                        deleteOption(option);
                    }
                });
    }

    /**
     * Puts title, options and tags into the bound views.
     */
    public void bindDefaultData() {
        // Starts over with two empty rows. The title keeps whatever mTitle holds, and the tags
        // restart empty.
        mOptionList.clear();
        List<HashTagInfo> tags = new ArrayList<>();
        while (mOptionList.size() < MIN_OPTION_COUNT) {
            mOptionList.add(new VoteOption("", TYPE_OPTION));
        }
        setBindingValue(KEY_VOTE_TITLE, mTitle);
        // Binds mOptionList itself; later changes send only incremental append or remove updates
        // against it.
        setBindingValue(KEY_VOTE_OPTION_LIST, mOptionList);
        setBindingValue(KEY_TAG_LIST, tags);
    }

    private void onTitleChanged(CharSequence text) {
        String title = text == null ? "" : text.toString();
        // Example: a 35-character paste keeps the first 30 characters, fires the words-limit event
        // with 30, and writes the cut title back so the field shows it.
        if (title.length() > TITLE_MAX_LENGTH) {
            title = title.substring(0, TITLE_MAX_LENGTH);
            fireEvent("vm_event_words_limit", TITLE_MAX_LENGTH);
            mTitle = title;
            setBindingValue(KEY_VOTE_TITLE, title);
            return;
        }
        // Within the limit nothing is pushed back, since the field already shows this text.
        mTitle = title;
    }

    private void onOptionChanged(VoteOption option, String content) {
        option.content = content;
        // the last row filled: one more empty row, up to six
        int position = mOptionList.indexOf(option);
        if (!TextUtils.isEmpty(content) && position == mOptionList.size() - 1
                && mOptionList.size() < MAX_OPTION_COUNT) {
            VoteOption newOption = new VoteOption("", TYPE_OPTION);
            mOptionList.add(newOption);
            setBindingValue(KEY_VOTE_OPTION_LIST, ListAppendSingle.of(newOption));
        }
    }

    private void deleteOption(VoteOption option) {
        int position = mOptionList.indexOf(option);
        if (position < 0) {
            return;
        }
        if (mOptionList.size() <= MIN_OPTION_COUNT) {
            // at least two rows: the text is cleared instead
            option.content = "";
            // A new list object is bound, so the binding redraws every row and shows the cleared
            // text.
            setBindingValue(KEY_VOTE_OPTION_LIST, new ArrayList<>(mOptionList));
            return;
        }
        mOptionList.remove(position);
        // Only the removed position is sent, matching the row just taken out of mOptionList.
        setBindingValue(KEY_VOTE_OPTION_LIST, ListRemoveUpdate.of(position));
    }

    private List<String> getOptionContents() {
        List<String> contents = new ArrayList<>();
        for (VoteOption option : mOptionList) {
            // Blank rows are skipped and kept rows are trimmed: ["a ", " ", "b"] gives ["a", "b"].
            if (option.content != null && !TextUtils.isEmpty(option.content.trim())) {
                contents.add(option.content.trim());
            }
        }
        return contents;
    }

    private String getTagIds() {
        List<HashTagInfo> tags = getBindingValue(KEY_TAG_LIST);
        if (tags == null || tags.isEmpty()) {
            // With no tags, null is sent instead of a joined string.
            return null;
        }
        return ApiManager.joinWithComma(toIds(tags));
    }

    private static List<Long> toIds(List<HashTagInfo> tags) {
        List<Long> ids = new ArrayList<>();
        for (HashTagInfo tag : tags) {
            ids.add(tag.id);
        }
        return ids;
    }

    private void publish() {
        // Checks run in order: a blank title first, then fewer than two non-blank options. Each
        // failure stops with a toast event.
        String title = mTitle.trim();
        if (TextUtils.isEmpty(title)) {
            fireEvent("vm_event_toast", "请输入投票标题");
            return;
        }
        List<String> options = getOptionContents();
        if (options.size() < MIN_OPTION_COUNT) {
            fireEvent("vm_event_toast", "至少需要两个选项");
            return;
        }
        // The click is counted only after validation passes.
        StatUtil.clickEvent("vote_edit", "publish_click").send();

        // Options are sent as a Gson JSON array string, e.g. ["Yes","No"]. The stream yields the
        // created vote on the main thread.
        Observable<VoteInfo> request = ApiManager.getInstance().getApiService()
                .publishVote(title, mGson.toJson(options), getTagIds())
                .compose(RxSchedulers.applySchedulers());
        // The start event is fired before subscribing; success or failure later closes it with the
        // matching request event.
        fireEvent("vm_event_request", "vm_request_start");
        request.as(bindUntilDestroy())
                .subscribe(voteInfo -> {
                    fireEvent("vm_event_request", "vm_request_success");
                    fireEvent("vm_event_publish_success", voteInfo);
                }, throwable -> {
                    AppLogger.error("publish vote failed: %s", throwable.getMessage());
                    fireEvent("vm_event_request", "vm_request_failure");
                    // Only an HttpException's message is shown. Any other error, or an empty
                    // message, falls back to the generic toast.
                    String message = throwable instanceof HttpException ? throwable.getMessage() : null;
                    fireEvent("vm_event_toast", TextUtils.isEmpty(message) ? "发布失败，请稍后重试" : message);
                });
    }
}
