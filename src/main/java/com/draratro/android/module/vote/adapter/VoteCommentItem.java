/*
 * Extends the shared comment item for the vote detail page with a vote_tag label showing which
 * side of the vote a commenter took. onBindView registers a consumer under the key voted_tag, and
 * onBindData pushes each Comment to that key, so the consumer runs on every data bind. The
 * consumer reads the current VoteInfo from the VoteDetailViewModel, while the multi-option flag is
 * computed once per view bind.
 */
package com.draratro.android.module.vote.adapter;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.au.utils.collection.CollectionUtil;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.comment.CommentItem;
import com.draratro.android.module.vote.pojo.VoteComment;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.module.vote.viewmodel.VoteDetailViewModel;
import com.gallavik.pin.R;

import java.util.List;

public class VoteCommentItem extends CommentItem {
    /**
     * Set in onBindView and read later by the voted_tag consumer; one field serves every view this
     * item binds, so the value from the latest view bind is the one used.
     */
    private boolean isMultiOption = false;

    private VoteDetailViewModel voteViewModel;

    public VoteCommentItem(VoteDetailViewModel viewModel, CommentModel model, boolean isSubComment, LoginDelayAction loginDelayAction) {
        super(model, isSubComment, true, loginDelayAction);
        voteViewModel = viewModel;
    }

    @Override
    public int getLayoutResId() {
        // Sub-comments use the sub-comment layout; top-level comments use the vote layout that
        // holds vote_tag.
        return isSubComment ? R.layout.qx_layout_sub_coment_item : R.layout.qx_layout_vote_comment_item;
    }

    @Override
    protected void onBindView(RecyclerView rv, RecyclerViewBinding.ItemViewBinding viewBinding) {
        super.onBindView(rv, viewBinding);
        VoteInfo voteInfo = voteViewModel.getVoteInfo();
        // More than two options counts as multi-option, and the side label is then hidden. A null
        // VoteInfo or option list counts as not multi-option.
        isMultiOption = voteInfo != null && voteInfo.optionList != null && voteInfo.optionList.size() > 2;
        viewBinding.bind("voted_tag", new ValueBinding(viewBinding.getView(R.id.vote_tag), new ValueBinding.ValueConsumer() {
            @Override
            public void consume(Object target, Object value) {
                bindVoteTag((View) target, (Comment) value);
            }

            public void bindVoteTag(View target, Comment data) {
                // Data that is not a VoteComment leaves the tag untouched, keeping whatever it
                // showed before.
                if (data instanceof VoteComment) {
                    if (voteViewModel.getVoteInfo() == null) {
                        return;
                    }
                    TextView votedTag = viewBinding.getView(R.id.vote_tag);
                    if (votedTag == null) {
                        return;
                    }
                    if (isMultiOption) {
                        votedTag.setVisibility(View.GONE);
                        return;
                    }
                    VoteComment comment = (VoteComment) data;
                    // A votedOptionId of zero or below is labelled 路人 (passerby), with no lookup
                    // in the option list.
                    if (comment.votedOptionId <= 0) {
                        votedTag.setText("路人");
                        votedTag.setBackgroundColor(ContextCompat.getColor(AppContext.getContext(), R.color.default_text1));
                        votedTag.setVisibility(View.VISIBLE);
                    } else {
                        List<VoteInfo.OptionInfo> options = voteViewModel.getVoteInfo().optionList;
                        if (CollectionUtil.isEmpty(options)) {
                            votedTag.setVisibility(View.GONE);
                            return;
                        }
                        // Only the first option's id gives 正方 (for). Any other id, even one not in
                        // the list, falls to 反方 (against).
                        if (comment.votedOptionId == options.get(0).optionId) {
                            votedTag.setText("正方");
                            votedTag.setBackgroundColor(ContextCompat.getColor(AppContext.getContext(), R.color.primarytheme1));
                            votedTag.setVisibility(View.VISIBLE);
                        } else {
                            votedTag.setText("反方");
                            votedTag.setBackgroundColor(Color.parseColor("#6852ff"));
                            votedTag.setVisibility(View.VISIBLE);
                        }
                    }
                    // Rounds the tag after its background color is set, with a 7 dp radius
                    // converted to pixels.
                    DrawableUtils.roundCorners(votedTag, DensityUtil.dpToPx(7.0F));
                    votedTag.setVisibility(View.VISIBLE);
                }
            }
        }));
    }

    @Override
    protected void onBindData(RecyclerView rv, RecyclerViewBinding.ItemDataBinding dataBinding, Comment data, int position) {
        super.onBindData(rv, dataBinding, data, position);
        // Pushes the whole Comment rather than one field, since the consumer checks its type and
        // reads votedOptionId.
        dataBinding.setData("voted_tag", data);
    }
}
