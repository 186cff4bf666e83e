/*
 * Shows photos one per row in a RecyclerView, with an author header, a like button and an apply
 * button, and reports each bind as a "template_show" stat. A full bind fills every view and
 * attaches click handlers that pass the row position to one OnBtnClickListener. String payloads
 * refresh only the user header, the template buttons or the "n/total" counter. mTotalCount and
 * isSelfPost are shared by every row. Changing them through the setters does not refresh any row;
 * deleteItem and updateItem send the change notices themselves.
 */
package com.gallavik.pin.module.square;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.au.utils.collection.CollectionUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.weltezo.android.util.cache.DataCacheKey;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.stat.AdStatReporter;
import com.gallavik.pin.R;
import com.gallavik.pin.module.user.post.UserPhoto;

import java.util.HashMap;
import java.util.List;

public class PhotoDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Payload tokens passed with notifyItemChanged, so a partial bind redraws only one part of a
     * row instead of reloading its image.
     */
    private static final String PAYLOAD_USER_INFO = "payload_user_info";
    private static final String PAYLOAD_TEMPLATE = "payload_template";
    private static final String PAYLOAD_UPDATE_COUNT = "payload_update_count";

    private List<UserPhoto> mData;
    private boolean isSelfPost;

    private OnBtnClickListener mOnBtnClickListener;
    /**
     * Denominator of the "n/total" counter; kept apart from mData.size(), so it can be larger than
     * the loaded list.
     */
    private int mTotalCount;

    public PhotoDetailAdapter(List<UserPhoto> data) {
        this.mData = data;
    }

    public void setOnBtnClickListener(OnBtnClickListener onBtnClickListener) {
        this.mOnBtnClickListener = onBtnClickListener;
    }

    public void setTotalCount(int totalCount) {
        this.mTotalCount = totalCount;
    }

    public void setSelfPost(boolean selfPost) {
        isSelfPost = selfPost;
    }

    /**
     * Finds the row by equals, notifies its removal, lowers the total by one, and then re-sends
     * the counter payload to every row. For example, with a total of 5 the counters go from "n/5"
     * to "n/4".
     */
    public void deleteItem(UserPhoto photo) {
        if (CollectionUtil.isEmpty(mData)) {
            return;
        }
        int idx = mData.indexOf(photo);
        if (idx >= 0) {
            notifyItemRemoved(idx);
            mTotalCount--;
            updateCount();
        }
    }

    /**
     * Returns null for an empty list or an index outside 0..size-1, rather than throwing.
     */
    public UserPhoto getItem(int idx) {
        if (CollectionUtil.isEmpty(mData) || idx < 0 || idx > mData.size() - 1) {
            return null;
        }
        return mData.get(idx);
    }

    /**
     * Matches the stored photo by photoId, not by equals, so a freshly fetched copy of the same
     * photo replaces the old one. Nothing happens if no id matches.
     */
    public void updateItem(UserPhoto photo) {
        if (CollectionUtil.isEmpty(mData) || photo == null) {
            return;
        }
        int idx = -1;
        for (int i = 0, size = mData.size(); i < size; i++) {
            UserPhoto tmp = mData.get(i);
            if (tmp.photoId == photo.photoId) {
                idx = i;
                break;
            }
        }
        if (idx != -1) {
            mData.set(idx, photo);
            // Both payloads go to the same row, so the partial bind redraws the user header and
            // the template buttons but keeps the loaded image.
            notifyItemChanged(idx, PAYLOAD_USER_INFO);
            notifyItemChanged(idx , PAYLOAD_TEMPLATE);
        }
    }

    /**
     * Every row is notified because each counter's denominator comes from the shared mTotalCount.
     */
    private void updateCount() {
        if (CollectionUtil.isEmpty(mData)) {
            return;
        }
        for (int i = 0, s = mData.size(); i < s; i++) {
            notifyItemChanged(i, PAYLOAD_UPDATE_COUNT);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dialog_square_photo_detail_content, parent, false);
        return new MyViewHolder(view);
    }

    /**
     * An empty payload list means a plain change notice, so it falls back to the full bind.
     * Otherwise each known token redraws its own part, and unknown payloads are ignored.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        MyViewHolder mvh = (MyViewHolder) holder;
        UserPhoto item = mData.get(position);
        if (CollectionUtil.isEmpty(payloads)) {
            onBindViewHolder(holder, position);
        } else {
            for (Object payload : payloads) {
                if (PAYLOAD_USER_INFO.equals(payload)) {
                    updateViewAboutUser(item, mvh);
                } else if (PAYLOAD_TEMPLATE.equals(payload)) {
                    updateViewAboutTemplate(item, mvh);
                } else if (PAYLOAD_UPDATE_COUNT.equals(payload)) {
                    // Uses the bound position, so row index 2 with a total of 7 shows "3/7".
                    updateCountText(position, mvh);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MyViewHolder mvh = (MyViewHolder) holder;
        UserPhoto item = mData.get(position);
        // The content image height is forced to DensityUtil.getContentHeight(). It is written only
        // when it differs, because recycled holders may keep the height set earlier.
        if (mvh.ivContent.getLayoutParams().height != DensityUtil.getContentHeight()) {
            mvh.ivContent.getLayoutParams().height = DensityUtil.getContentHeight();
        }
        DrawableUtils.roundCorners(mvh.like, DensityUtil.dpToPx(20.0F));
        DrawableUtils.roundCorners(mvh.tvApply, DensityUtil.dpToPx(20.0F));
        updateViewAboutUser(item, mvh);
        updateViewAboutTemplate(item, mvh);
        // Loads the same URL as its own thumbnail and with no transition, so the image appears
        // without a fade. The cache signature is a DataCacheKey built from the photo URL plus a
        // fixed suffix, with an empty signature.
        Glide.with(mvh.ivContent)
                .load(item.photoUrl)
                .thumbnail(Glide.with(mvh.ivContent).load(item.photoUrl))
                .signature(new DataCacheKey(new com.bumptech.glide.load.model.GlideUrl(item.photoUrl + "tudingLowp=0"),
                        com.bumptech.glide.signature.EmptySignature.obtain()))
                .transition(GenericTransitionOptions.withNoTransition())
                .into(mvh.ivContent);
        // Every click handler captures the position at bind time and passes it on. Each one does
        // nothing while no listener is set.
        ViewUtils.setThrottledClickListener(mvh.ivAvatar, v -> {
            if (mOnBtnClickListener != null) {
                mOnBtnClickListener.onAvatarClick(position);
            }
        });
        ViewUtils.setThrottledClickListener(mvh.tvName, v -> {
            if (mOnBtnClickListener != null) {
                mOnBtnClickListener.onNameClick(position);
            }
        });
        ViewUtils.setThrottledClickListener(mvh.ivMore, v -> {
            if (mOnBtnClickListener != null) {
                mOnBtnClickListener.onMoreClick(position);
            }
        });
        ViewUtils.setThrottledClickListener(mvh.like, v -> {
            if (mOnBtnClickListener != null) {
                mOnBtnClickListener.onLikeClick(position);
            }
        });
        ViewUtils.setThrottledClickListener(mvh.tvApply, v -> {
            if (mOnBtnClickListener != null) {
                mOnBtnClickListener.onApplyClick(position);
            }
        });
        // A tap on the blank area is dropped while the adapter shows the user's own posts.
        ViewUtils.setThrottledClickListener(mvh.clickView, v -> {
            if (isSelf(item)) {
                return;
            }
            if (mOnBtnClickListener != null) {
                mOnBtnClickListener.onBlankClick(position);
            }
        });
        ViewUtils.setThrottledClickListener(mvh.ivClose, v -> {
            if (mOnBtnClickListener != null) {
                mOnBtnClickListener.onCloseClick(position);
            }
        });
        ViewUtils.setThrottledClickListener(mvh.ivShare, v -> {
            if (mOnBtnClickListener != null) {
                mOnBtnClickListener.onShareClick(position);
            }
        });
        ViewUtils.setThrottledClickListener(mvh.tvDelete, v -> {
            if (mOnBtnClickListener != null) {
                mOnBtnClickListener.onDeleteClick(position);
            }
        });
        // Each full bind, but not a partial bind, reports one show event, tagged with the photo's
        // id as template_id.
        HashMap<String, String> map = new HashMap<>();
        map.put("template_id", String.valueOf(item.id()));
        AdStatReporter.report(item, holder.itemView, "photo_detail", position, "template_show", map);
    }

    /**
     * With user info present, the header follows ownership. Own posts hide both user sections,
     * show the personal header and fill the counter from the first index equal to the item. Other
     * posts show the user header and bottom section and hide delete. Without user info, the user
     * header stays INVISIBLE, so it still takes its space.
     */
    private void updateViewAboutUser(UserPhoto item, MyViewHolder mvh) {
        if (item != null && item.userInfo != null) {
            Glide.with(mvh.ivAvatar)
                    .load(item.userInfo.avatarUrl)
                    .apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(mvh.ivAvatar);
            mvh.tvName.setText(item.userInfo.nickName);
            if (isSelf(item)) {
                mvh.bottomUser.setVisibility(View.GONE);
                mvh.headerUser.setVisibility(View.GONE);
                mvh.headerPersonal.setVisibility(View.VISIBLE);
                // indexOf returns -1 when the item is not in the list, which would show "0/total".
                updateCountText(mData.indexOf(item), mvh);
            } else {
                mvh.headerUser.setVisibility(View.VISIBLE);
                mvh.headerPersonal.setVisibility(View.GONE);
                mvh.tvDelete.setVisibility(View.GONE);
                mvh.bottomUser.setVisibility(View.VISIBLE);
            }
        } else {
            mvh.headerUser.setVisibility(View.INVISIBLE);
            mvh.headerPersonal.setVisibility(View.GONE);
        }
    }

    /**
     * item must not be null here, because templateInfo is read directly. A photo without template
     * info hides both the like and the apply buttons.
     */
    private void updateViewAboutTemplate(UserPhoto item, MyViewHolder mvh) {
        if (item.templateInfo == null) {
            mvh.like.setVisibility(View.GONE);
            mvh.tvApply.setVisibility(View.GONE);
        } else {
            mvh.like.setVisibility(View.VISIBLE);
            // Only the value 1 counts as liked and gets the filled icon tinted primary red. Any
            // other value shows the outline icon with a zero color filter.
            if (item.isLiked == 1) {
                mvh.ivLike.setImageResource(R.drawable.ic_like_24);
                mvh.ivLike.setColorFilter(ContextCompat.getColor(
                        AppContext.getContext(), R.color.primaryred));
            } else {
                mvh.ivLike.setImageResource(R.drawable.ic_unlike_24);
                mvh.ivLike.setColorFilter(0);
            }
            mvh.tvApply.setVisibility(View.VISIBLE);
        }
    }

    private void updateCountText(int position, MyViewHolder mvh) {
        mvh.tvCount.setText((position + 1) + "/" + mTotalCount);
    }

    // Ownership is decided for the whole adapter, not per photo
    private boolean isSelf(UserPhoto item) {
        return isSelfPost;
    }

    @Override
    public int getItemCount() {
        return CollectionUtil.isEmpty(mData) ? 0 : mData.size();
    }

    /**
     * Looks up the child views once per holder, so binds do not search the layout again.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView ivClose, ivShare, ivMore, ivLike, ivContent, ivAvatar;
        TextView tvCount, tvName, tvApply, tvDelete;
        View like, bottomUser, clickView, headerUser, headerPersonal;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            headerUser = itemView.findViewById(R.id.header_user);
            headerPersonal = itemView.findViewById(R.id.header_personal);
            ivClose = itemView.findViewById(R.id.close);
            tvCount = itemView.findViewById(R.id.count);
            ivShare = itemView.findViewById(R.id.share);
            ivAvatar = itemView.findViewById(R.id.avatar);
            tvName = itemView.findViewById(R.id.name);
            ivMore = itemView.findViewById(R.id.more);
            clickView = itemView.findViewById(R.id.click_view);
            like = itemView.findViewById(R.id.like);
            ivLike = itemView.findViewById(R.id.iv_like);
            tvApply = itemView.findViewById(R.id.apply);
            ivContent = itemView.findViewById(R.id.content);
            tvDelete = itemView.findViewById(R.id.delete);
            bottomUser = itemView.findViewById(R.id.bottom_user);
        }
    }

    /**
     * Every callback receives the position captured when the row was last fully bound.
     */
    public interface OnBtnClickListener {
        void onCloseClick(int position);
        void onMoreClick(int position);
        void onAvatarClick(int position);
        void onNameClick(int position);
        void onLikeClick(int position);
        void onApplyClick(int position);
        void onBlankClick(int position);
        void onShareClick(int position);
        void onDeleteClick(int position);
    }
}
