/*
 * Binds one ChatMessage into a chat row. The constructor flag decides which side this binder
 * serves: messages the current user sent get the "mine" layout plus a send-state label, and all
 * others get the "other" layout. The RecyclerViewBinding asks getDataTypeTeller which binder owns
 * each item.
 */
package com.weltezo.android.message.view;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.message.service.Messenger;
import com.gallavik.pin.R;

/**
 * 聊天界面的一条消息：自己发的在右边，带发送状态；对方发的在左边
 */
public class ChatMessageBinder extends ItemBinder<ChatMessage> {

    private final boolean mMine;

    public ChatMessageBinder(boolean mine) {
        mMine = mine;
    }

    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        // A value matches when it is a ChatMessage and (sender equals Messenger's current user id)
        // equals mMine. For example, an own message is accepted by the true binder and rejected by
        // the false one.
        return value -> value instanceof ChatMessage
                && (((ChatMessage) value).sender == Messenger.getInstance().getUserId()) == mMine;
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, ChatMessage data, int position) {
        // A null content shows as an empty string. Otherwise the parsed content's summary is
        // shown.
        binding.setData(R.id.tv_content, data.getMsgContent() == null ? "" : data.getMsgContentAs().getSummary());
        if (mMine) {
            // Only own rows have a state label. stateText returns null for states other than
            // pending or failed.
            binding.setData(R.id.tv_state, stateText(data), true);
        }
    }

    /**
     * PENDING gives "发送中". FAILED gives the error stored in the extended content, falling back to
     * "发送失败" when none is stored. Every other state gives null.
     */
    private static String stateText(ChatMessage message) {
        if (message.state == MessageConstant.MessageState.PENDING) {
            return "发送中";
        }
        if (message.state == MessageConstant.MessageState.FAILED) {
            String error = message.getExtendedContentMember(ChatMessage.ERROR_MESSAGE);
            return error != null ? error : "发送失败";
        }
        return null;
    }

    @Override
    public int getLayoutResId() {
        return mMine ? R.layout.qx_layout_chat_item_mine : R.layout.qx_layout_chat_item_other;
    }
}
