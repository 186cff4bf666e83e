/*
 * Opens the chat screen for the ChatSessionMinimal passed in EXTRA_SESSION, and finishes at once
 * when none is given. It sets up a vertical list that stacks from the end and gives it two
 * ChatMessageBinder instances, one for own messages and one for the other side's. It then binds
 * the view model's title and message list to the header and the list. View-model events clear the
 * input after a send and scroll to the newest item after each publish. setSession must run before
 * load, because load reads the session.
 */
package com.weltezo.android.message.view;

import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.util.ViewUtils;
import com.melbelio.easylib.base.vm.ValueObserver;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

import java.util.Collections;

/**
 * 聊天界面，会话由 extra_session（ChatSessionMinimal）指定
 */
public class ChatActivity extends WeltezoBaseActivity<ChatViewModel> {

    public static final String EXTRA_SESSION = "extra_session";

    private RecyclerView mRecyclerView;
    private EditText mEtInput;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session nothing can be loaded, so the screen finishes and returns before any
        // view or view-model setup.
        ChatSessionMinimal session = getIntent().getParcelableExtra(EXTRA_SESSION);
        if (session == null) {
            finish();
            return;
        }

        // "私信" is the placeholder title until the view model publishes the session name through
        // KEY_TITLE.
        getHeaderView().setTitle("私信");
        getHeaderView().setBackClickListener(v -> finish());

        mRecyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        // Stacking from the end keeps a short conversation anchored to the bottom, next to the
        // input box, as chats usually are.
        layoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(layoutManager);

        mEtInput = findViewById(R.id.et_input);
        // The text is passed as typed. Blank input is dropped inside sendText, and the box is
        // cleared only when the vme_message_sent event comes back.
        ViewUtils.setThrottledClickListener(findViewById(R.id.tv_send), v -> vm().sendText(mEtInput.getText().toString()));

        // Each message is claimed by exactly one of the two binders, because their type tellers
        // test the same sender condition with opposite expected results.
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .addItemBinder(new ChatMessageBinder(true))
                .addItemBinder(new ChatMessageBinder(false))
                .build();

        vm().bind(ChatViewModel.KEY_TITLE, new ValueObserver<String>() {
            @Override
            protected void onChanged(String title) {
                getHeaderView().setTitle(title);
            }
        });
        // Starting from an empty list lets the RecyclerView render before any data arrives.
        vm().bind(ChatViewModel.KEY_DATA_LIST, Collections.emptyList(), binding)
                .bindVmEventHandler("vme_message_sent", unused -> mEtInput.setText(""))
                .bindVmEventHandler("vme_scroll_to_bottom", unused -> {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    // This guard skips the scroll when there is no adapter or no item. With 5
                    // items, it scrolls to position 4.
                    if (adapter != null && adapter.getItemCount() > 0) {
                        mRecyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    }
                });

        vm().setSession(session);
        vm().load();
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.qx_activity_chat;
    }
}
