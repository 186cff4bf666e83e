/*
 * Binds one template card in the home list. bindItemView attaches value bindings to an item view,
 * each keyed by a view id or a string key, and bindItemData pushes one TemplateItem's values into
 * those keys. Two nested RecyclerViewBindings show effect tags and font names, and their keys also
 * forward data into the nested lists through notifyDataChanged. The bottom card fades and shrinks
 * according to the item's current top offset against the list height. Each data bind reports a
 * show stat, and for the view model's first template it posts the use button as a guide anchor on
 * the event bus.
 */
package com.gallavik.pin.module.home.templatelist;

import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.ItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.view.ViewEvents;

import com.au.utils.collection.CollectionUtil;
import com.bumptech.glide.Priority;
import com.weltezo.android.util.cache.DataCacheKey;
import com.weltezo.android.util.AvatarUtils;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.DrawableUtils;
import com.draratro.android.app.AppContext;
import com.draratro.android.download.glide.ImagePerfMonitor;
import com.draratro.android.guide.GuideAnchorHolder;
import com.draratro.android.stat.AdStatReporter;
import com.melbelio.easylib.widget.SpaceItemDecoration;
import com.gallavik.pin.R;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.edit.poster.pojo.TemplateItem;
import com.gallavik.pin.module.user.userinfo.User;
import com.gallavik.pin.widgets.WidthLimitedLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TemplateItemBinder extends ItemBinder<TemplateItem> {

  /**
   * Full height of the bottom container in pixels (64dp). The fade logic scales it by alpha, so it
   * reaches zero when fully faded.
   */
  private static final int collapseHeight = DensityUtil.dp2px(64f);
  /**
   * Placeholder colour shown in the cover while Glide loads. It is resolved once, in the
   * constructor.
   */
  private int defaultBackground;
  /**
   * Receives user-area clicks and also supplies the page name for stats and the first-template
   * check.
   */
  private TemplateListViewModel viewModel;

  TemplateItemBinder(TemplateListViewModel viewModel) {
    defaultBackground = ContextCompat
        .getColor(AppContext.getContext(), R.color.default_background2);
    this.viewModel = viewModel;
  }

  @Override
  protected void bindItemView(RecyclerView recyclerView,
      RecyclerViewBinding.ItemViewBinding itemBinding) {
    View shadowView = itemBinding.getView(R.id.shadow_view);
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) shadowView
        .getLayoutParams();
    // The shadow is made square and 8dp wider than the screen, with -24dp margins on every side.
    // The width check skips re-applying layout params once they match; for example, if dp2px(8) is
    // 24 on a 1080px screen, the target is 1104px.
    if (params.width != DensityUtil.getScreenWidth() + DensityUtil.dp2px(8)) {
      params.width = DensityUtil.getScreenWidth() + DensityUtil.dp2px(8);
      params.height = params.width;
      int margin = -DensityUtil.dp2px(24);
      params.setMargins(margin, margin, margin, margin);
      shadowView.setLayoutParams(params);
    }

    itemBinding.bindViewEvent(R.id.user_info_container,
        "vm_item_click_user", ViewEvents.CLICK, viewModel);

    ImageView avatar = itemBinding.getView(R.id.avatar);
    TextView name = itemBinding.getView(R.id.name);

    itemBinding.bind(R.id.avatar,
        new ValueBinding<ImageView, User>(avatar, null, null,
            (imageView, user) -> loadAvatar(imageView, user)));
    // A null value counts as hidden, so the user row is visible only when bindItemData passes
    // true, that is, when user info exists.
    itemBinding.bind("key_is_user_show",
        new ValueBinding<View, Boolean>(itemBinding.getView(R.id.user_info_container), null, null,
            new ValueBinding.ValueConsumer<View, Boolean>() {
              @Override
              public void consume(View rootView, Boolean isUserShow) {
                if (isUserShow != null && isUserShow) {
                  rootView.setVisibility(View.VISIBLE);
                } else {
                  rootView.setVisibility(View.GONE);
                }
              }
            }));
    // No view is attached to this binding. The consumer toggles the captured avatar and name
    // directly, hiding both for official templates and for a null template.
    itemBinding.bind("key_is_official", new ValueBinding<Void, Template>(null,
        new ValueBinding.ValueConsumer<Void, Template>() {
          @Override
          public void consume(Void aVoid, Template template) {
            if (template != null && !template.isOfficial()) {
              avatar.setVisibility(View.VISIBLE);
              name.setVisibility(View.VISIBLE);
            } else {
              avatar.setVisibility(View.GONE);
              name.setVisibility(View.GONE);
            }
          }
        }));

    itemBinding.bind(R.id.iv_template_big_cover,
        new ValueBinding<ImageView, String>(itemBinding.getView(R.id.iv_template_big_cover),
            null, null, (imageView, s) -> loadCover(imageView, s)));

    // The badge needs both user info and the featured flag, so user-less templates never show it.
    itemBinding.bind(R.id.iv_featured, new ValueBinding<View, Template>(
        itemBinding.getView(R.id.iv_featured), null, null,
        new ValueBinding.ValueConsumer<View, Template>() {
          @Override
          public void consume(View view, Template template) {
            if (template != null && template.userInfo != null && template
                .isFeatured()) {
              view.setVisibility(View.VISIBLE);
            } else {
              view.setVisibility(View.GONE);
            }
          }
        }));
    DrawableUtils.roundCorners(itemBinding.getView(R.id.iv_featured));

    // The effect list is shown only for templates without user info that are emotion text or
    // foggy. The font list rule below excludes exactly these cases, so at most one of the two
    // lists is visible.
    itemBinding.bind(R.id.effect_list,
        new ValueBinding<RecyclerView, Template>(itemBinding.getView(R.id.effect_list), null, null,
            new ValueBinding.ValueConsumer<RecyclerView, Template>() {
              @Override
              public void consume(RecyclerView view, Template template) {
                if (template == null || template.userInfo != null) {
                  view.setVisibility(View.GONE);
                  return;
                }
                if (template.isEmotionText() || template.isFoggy()) {
                  view.setVisibility(View.VISIBLE);
                } else {
                  view.setVisibility(View.GONE);
                }
              }
            }));

    // The decoration provider returns 0 for every side, position and index. Items come from
    // IconNameAdapter, fed by the tag lists that buildEffectTags produces.
    RecyclerViewBinding effectList = new RecyclerViewBinding.Builder()
        .setLayoutManager(new WidthLimitedLayoutManager())
        .setRecyclerView(itemBinding.getItemView().findViewById(R.id.effect_list))
        .setItemDecoration(new SpaceItemDecoration(
            ContextCompat.getColor(recyclerView.getContext(), android.R.color.transparent),
            6, new SpaceItemDecoration.ItemDecorationProvider() {
          @Override
          public int itemDecorationSize(int side, int position, int index) {
            return 0;
          }
        }))
        .addItemBinder(new IconNameAdapter())
        .build();
    // The getter reads the nested binding's list, and the setter writes incoming data into
    // effectList, ignoring the binding argument. The notifyDataChanged override also pushes the
    // data into effectList, which bindItemData relies on by calling it through forBinding after
    // setData.
    itemBinding.bind("key_template", new ValueBinding<RecyclerViewBinding, Object>(
        effectList,
        null,
        itemViewBinding -> getTemplateData(itemViewBinding),
        (itemViewBinding, o) -> setTemplateData(effectList, itemViewBinding, o)
    ) {
      @Override
      public void notifyDataChanged(Object data) {
        super.notifyDataChanged(data);
        effectList.setValue(data);
      }
    });

    // The font list is visible only when there is no user info, the template is neither emotion
    // text nor foggy, and the font list is non-empty.
    itemBinding.bind(R.id.font_list, new ValueBinding<RecyclerView, Template>(
        itemBinding.getView(R.id.font_list), null, null,
        new ValueBinding.ValueConsumer<RecyclerView, Template>() {
          @Override
          public void consume(RecyclerView view, Template template) {
            if (template == null || template.userInfo != null) {
              view.setVisibility(View.GONE);
              return;
            }

            if (template.isEmotionText() || template.isFoggy() || CollectionUtil
                .isEmpty(template.fontList)) {
              view.setVisibility(View.GONE);
            } else {
              view.setVisibility(View.VISIBLE);
            }
          }
        }));

    RecyclerViewBinding fontList = new RecyclerViewBinding.Builder()
        .setLayoutManager(new WidthLimitedLayoutManager())
        .setRecyclerView(itemBinding.getItemView().findViewById(R.id.font_list))
        .setItemDecoration(new SpaceItemDecoration(
            ContextCompat.getColor(recyclerView.getContext(), android.R.color.transparent),
            6, new SpaceItemDecoration.ItemDecorationProvider() {
          @Override
          public int itemDecorationSize(int side, int position, int index) {
            return 0;
          }
        }))
        .addItemBinder(new FontNameAdapter())
        .build();
    // Works the same way as the template key, forwarding fonts into the nested fontList binding
    // for FontNameAdapter.
    itemBinding.bind("key_font", new ValueBinding<RecyclerViewBinding, Object>(
        fontList,
        null,
        itemViewBinding -> getFontData(itemViewBinding),
        (itemViewBinding, o) -> setFontData(fontList, itemViewBinding, o)
    ) {
      @Override
      public void notifyDataChanged(Object data) {
        super.notifyDataChanged(data);
        fontList.setValue(data);
      }
    });

    View coverView = itemBinding.getView(R.id.fl_template_cover);
    View bottomCoverView = itemBinding.getView(R.id.bottom_container);
    View bottomCardView = itemBinding.getView(R.id.bottom_cardview);
    // Fades and collapses the bottom card as the item scrolls towards the list edges.
    itemBinding
        .bind("key_locations_in_window", new ValueBinding<View, Integer>(
            bottomCoverView, null, null,
            new ValueBinding.ValueConsumer<View, Integer>() {
              @Override
              public void consume(View container, Integer top) {
                // Alpha stays 1 unless one of the edge zones below applies. Near the top, with
                // cover height h, alpha holds at 1 down to top = -h/3 (integer division), then
                // falls linearly to 0 at -2h/3. For example, with h=300 and top=-150, alpha is
                // 1-|(-150+100)/100| = 0.5.
                float alpha = 1.0f;
                if (top < 0) {
                  if (top <= -coverView.getHeight() / 3) {
                    alpha = 1.0f - Math
                        .abs((float) (top + coverView.getHeight() / 3) / (coverView
                            .getHeight() / 3));
                  }
                } else if (top > recyclerView.getHeight() - coverView.getHeight()) {
                  alpha = 0;
                } else if (top <= recyclerView.getHeight() - coverView.getHeight()
                    && top >= recyclerView.getHeight() - coverView.getHeight() * 1.5f) {
                  alpha = 1.0f - (top - (recyclerView.getHeight() - coverView
                      .getHeight() * 1.5f)) / (coverView.getHeight() / 2);
                }

                // Clamping covers tops past -2h/3, where the first formula goes below 0.
                if (alpha < 0) {
                  alpha = 0;
                } else if (alpha > 1) {
                  alpha = 1;
                }
                // The card slides up by the collapsed share of 64dp; alpha 0.5 moves it up by 32dp
                // while it turns half transparent.
                bottomCardView.setTranslationY(-collapseHeight * (1 - alpha));
                bottomCardView.setAlpha(alpha);

                // The float product is compared with the current int height, so layout params are
                // only re-applied when the computed height actually changes.
                if (collapseHeight * alpha != bottomCoverView.getHeight()) {
                  ViewGroup.LayoutParams layoutParams = bottomCoverView.getLayoutParams();
                  layoutParams.height = (int) (collapseHeight * alpha);
                  bottomCoverView.setLayoutParams(layoutParams);
                }
              }
            }));
  }

  private static void loadAvatar(ImageView imageView, User user) {
    AvatarUtils.loadAvatar(imageView, user);
  }

  /**
   * An empty or null URL starts no load and leaves the image view as it is. Loads run at immediate
   * priority, and the signature wraps a GlideUrl of the URL with a fixed suffix appended.
   */
  private void loadCover(ImageView imageView, String url) {
    if (!TextUtils.isEmpty(url)) {
      ImagePerfMonitor.getInstance().startRecord(url, "home_cover");
      com.bumptech.glide.Glide.with(imageView)
          .load(url)
          .priority(Priority.IMMEDIATE)
          .placeholder(new ColorDrawable(defaultBackground))
          .signature(new DataCacheKey(new com.bumptech.glide.load.model.GlideUrl(url + "tudingLowp=0"),
              com.bumptech.glide.signature.EmptySignature.obtain()))
          .into(imageView);
    }
  }

  private static List getTemplateData(RecyclerViewBinding itemViewBinding) {
    return (List) itemViewBinding.getValue();
  }

  /**
   * The item binding argument is unused; the data goes straight into the nested list binding
   * passed as the first argument.
   */
  private static void setTemplateData(RecyclerViewBinding parentViewBinding,
      RecyclerViewBinding viewBinding, Object data) {
    parentViewBinding.setValue(data);
  }

  private static List getFontData(RecyclerViewBinding itemViewBinding) {
    return (List) itemViewBinding.getValue();
  }

  /**
   * Same as setTemplateData, targeting the font list binding.
   */
  private static void setFontData(RecyclerViewBinding parentViewBinding,
      RecyclerViewBinding viewBinding, Object data) {
    parentViewBinding.setValue(data);
  }

  /**
   * Called per bind with one item, this sets a value for every key created in bindItemView. Keys
   * that own a nested list are then also notified so the nested list receives the data.
   */
  @Override
  protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding,
      TemplateItem itemData, int position) {
    binding.setData(R.id.iv_template_big_cover, itemData.data.imgUrl);
    binding.setData(R.id.avatar, itemData.data.userInfo);
    // A missing user gives an empty name rather than null.
    binding.setData(R.id.name, itemData.data.userInfo == null ? ""
        : itemData.data.userInfo.nickName);
    binding.setData("key_is_official", itemData.data);
    binding.setData("key_is_user_show",
        itemData.data.userInfo != null);
    binding.setData(R.id.iv_featured, itemData.data);
    binding.setData(R.id.effect_list, itemData.data);
    // buildEffectTags runs twice, so the notified list is a separate instance with the same
    // contents.
    binding.setData("key_template", buildEffectTags(itemData.data));
    binding.forBinding("key_template")
        .notifyDataChanged(buildEffectTags(itemData.data));
    binding.setData(R.id.font_list, itemData.data);
    binding.setData("key_font", itemData.data.fontList);
    binding.forBinding("key_font")
        .notifyDataChanged(itemData.data.fontList);
    // The item's current top drives the fade and collapse consumer in bindItemView.
    binding.setData("key_locations_in_window", itemData.currentTop);

    // The stat parameters carry only the template id, converted to a string.
    HashMap<String, String> params = new HashMap<>();
    params.put("template_id", String.valueOf(itemData.data.id()));
    AdStatReporter.reportShow(itemData.data, binding.getItemView(),
        viewModel.pageName(), position, "template_show", params);

    if (viewModel.isFirstTemplate(itemData)) {
      EventBus.getDefault().post(new GuideAnchorHolder(binding.getView(R.id.tv_use_template)));
    }
  }

  /**
   * A null template gives an empty list. The foggy tag is added before the emotion-text tag, so a
   * template with both flags yields two tags in that order.
   */
  private List<IconNameAdapter.IconNameItem> buildEffectTags(Template template) {
    List<IconNameAdapter.IconNameItem> tags = new ArrayList<>();
    if (template == null) {
      return tags;
    }
    if (template.isFoggy()) {
      tags.add(new IconNameAdapter.IconNameItem(R.drawable.ic_effect, "哈气画"));
    }
    if (template.isEmotionText()) {
      tags.add(new IconNameAdapter.IconNameItem(R.drawable.ic_emotion_text, "表情字"));
    }
    return tags;
  }

  @Override
  public int getLayoutResId() {
    return R.layout.layout_normal_template_list_item;
  }

  private static boolean isTemplateItem(Object data) {
    return data instanceof TemplateItem;
  }

  /**
   * The teller accepts only TemplateItem instances, so this binder handles those rows alone.
   */
  @Nullable
  @Override
  public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
    return o -> isTemplateItem(o);
  }
}
