/*
 * Draws the back button for a dispatched link, hands it to BackViewManager and then calls the
 * host's parse listener. dispatch runs the button logic only when applyBack is set and the link is
 * non-null. It then either builds a custom-drawn View sized from the back description, shows it,
 * sends a show statistic and schedules a replacement after a fixed delay, or removes any existing
 * button. The listener is called afterwards, and only for links that come from app start.
 */
package com.uc.channelsdk.activation.backbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.uc.channelsdk.activation.export.Bridge;
import com.uc.channelsdk.activation.export.UCLink;
import com.uc.channelsdk.activation.parse.ActivationState;
import com.uc.channelsdk.activation.parse.LinkMapper;
import com.uc.channelsdk.base.thread.HandlerUtil;
import com.uc.channelsdk.base.util.Logger2;

import java.util.HashMap;

/*
处理链接的派发，一般是指在处理完成必要的统计后，调用 Bridge 中注册的回调
 */
public final class LinkDispatcher {
    /**
     * Sizes in dp, converted to pixels through BackViewManager.dpToPx at draw and measure time.
     */
    private static final float BUTTON_HEIGHT = 25f;
    private static final float ARROW_WIDTH = 16f;
    private static final float TEXT_SIZE = 15f;
    private static final float BUTTON_TEXT_WIDTH_MAX = 60f;
    private static final float BUTTON_TEXT_WIDTH_MIN = 30f;
    private static final String BUTTON_DEFAULT_TITLE = "\u8fd4\u56de";
    /**
     * Delay before the scheduled replacement runs, in milliseconds: 180000 ms is three minutes.
     */
    private static final long BUTTON_SHOW_DURATION = 180000L;

    private BackViewManager backManager;
    /**
     * Host callback; when null, dispatch only handles the button.
     */
    public Bridge.UCLinkParseListener parseListener;

    public LinkDispatcher(BackViewManager backManager) {
        this.backManager = backManager;
    }


    /*
    处理 UCLink 的派发。对回调进行统一调用
     */
    public final void dispatch(final UCLink link, boolean fromAppStart, boolean applyBack) {
        // 处理是否显示返回按钮
        if (applyBack && link != null) {
            // A link that does not ask for a back button removes any button shown earlier.
            if (link.isShowBack()) {
                final BackViewManager manager = backManager;
                String backDescription = link.getBackDescription();
                Context context = manager.context;

                // 创建返回按钮 View
                View backButton = new View(context) {
                    @Override
                    protected final void onDraw(Canvas canvas) {
                        super.onDraw(canvas);
                        // 绘制背景
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        int bgColor = ActivationState.Holder.getInstance().uiConfig.getBackBtnBgColor();
                        paint.setColor(bgColor);
                        paint.setStyle(Paint.Style.FILL);
                        // Outline: a flat left side and a half-circle right end whose diameter is
                        // the button height in pixels, drawn as an arc from -90 to +90 degrees.
                        Path path = new Path();
                        path.moveTo(0f, 0f);
                        path.lineTo(getMeasuredWidth(), 0f);
                        path.addArc(new RectF(getMeasuredWidth() - BackViewManager.dpToPx(BUTTON_HEIGHT, manager.context), 0f, getMeasuredWidth(), getMeasuredHeight()), -90f, 180f);
                        path.lineTo(0f, getMeasuredHeight());
                        path.lineTo(0f, 0f);
                        path.close();
                        canvas.drawPath(path, paint);

                        // 绘制箭头
                        float arrowLen = BackViewManager.dpToPx(ARROW_WIDTH, manager.context);
                        float length = getMeasuredHeight();

                        paint.setColor(ActivationState.Holder.getInstance().uiConfig.getBackBtnFgColor());

                        // The two strokes form a left-pointing arrow inside the first arrowLen
                        // pixels. They run from two thirds to one third of that width and from a
                        // quarter to three quarters of the height.
                        canvas.drawLine(arrowLen / 3f * 2f, length / 4f, arrowLen / 3f, length / 2f, paint);
                        canvas.drawLine(arrowLen / 3f, length / 2f, arrowLen / 3f * 2f, length / 4f * 3f, paint);

                        // 绘制文字
                        paint.setTextSize(BackViewManager.dpToPx(TEXT_SIZE, manager.context));
                        paint.setTextAlign(Paint.Align.LEFT);
                        Paint.FontMetrics metrics = paint.getFontMetrics();
                        // Baseline that centres the text box vertically: ascent is negative, so
                        // subtracting it moves down from the top of the box.
                        float top = (getMeasuredHeight() - (metrics.descent - metrics.ascent)) / 2 - metrics.ascent;
                        String text = backDescription == null ? BUTTON_DEFAULT_TITLE : backDescription;
                        // Text wider than the maximum is cut to three characters plus an ellipsis,
                        // but only when it has more than four characters.
                        if (paint.measureText(text) > BackViewManager.dpToPx(BUTTON_TEXT_WIDTH_MAX, manager.context) &&
                                text.length() > 4) {
                            // 只保留前三个字符
                            String head = text.substring(0, 3);
                            text = head + "...";
                        }
                        paint.setColor(ActivationState.Holder.getInstance().uiConfig.getBackBtnFgColor());
                        canvas.drawText(text, arrowLen, top, paint);
                    }

                    @Override
                    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        int imgWidth = (int) BackViewManager.dpToPx(ARROW_WIDTH, manager.context);
                        // Width is the arrow area, plus half the button height for the rounded
                        // end, plus the text width clamped between min and max. At 320 dpi a 200
                        // px title gives 32 + 25 + 120 = 177 px wide and 50 px high.
                        int curve = (int) BackViewManager.dpToPx(BUTTON_HEIGHT, manager.context) / 2;
                        Paint paint = new Paint();
                        paint.setTextSize(BackViewManager.dpToPx(TEXT_SIZE, manager.context));
                        String text = backDescription == null ? BUTTON_DEFAULT_TITLE : backDescription;
                        float textWideNormal = paint.measureText(text);
                        float textWidthLimit = BackViewManager.dpToPx(BUTTON_TEXT_WIDTH_MAX, manager.context);
                        float textWidthMin = BackViewManager.dpToPx(BUTTON_TEXT_WIDTH_MIN, manager.context);
                        float finalWidth;
                        if (textWideNormal > textWidthLimit) {
                            finalWidth = textWidthLimit;
                        } else if (textWideNormal < textWidthMin) {
                            finalWidth = textWidthMin;
                        } else {
                            finalWidth = textWideNormal;
                        }
                        setMeasuredDimension((int) (imgWidth + curve + finalWidth), (int) BackViewManager.dpToPx(BUTTON_HEIGHT, manager.context));
                    }
                };
                // backLink is set before showView so the delayed task and removeBackView see the
                // current link.
                manager.backLink = link;
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        manager.goBack(link);
                    }
                });
                manager.showView(backButton);
                HashMap<String, String> params = LinkMapper.buildParams(link);
                params.put("src_app_nm", backDescription);
                ActivationState.Holder.getInstance().statSender.send("a_sw_bk", params);

                // Cancelling the earlier task first means repeated dispatches keep only the newest
                // timer.
                HandlerUtil.removeCallbacks(manager.dismissTask);
                manager.dismissTask = new Runnable() {
                    @Override
                    public final void run() {
                        // The swap happens only while the button is still up; removeBackView
                        // clears both fields, so a removed button is not brought back.
                        if (manager.backView != null) {
                            if (manager.backLink != null) {
                                // 替换为新的返回按钮
                                Context context = manager.context;
                                // The replacement is a plain View without the custom drawing or
                                // sizing, keeping only a click handler.
                                View backButton = new View(context) {
                                };
                                backButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // backLink is read at click time, not captured when the
                                        // task was created.
                                        manager.goBack(manager.backLink);
                                    }
                                });
                                manager.showView(backButton);
                            }
                        }
                    }
                };
                HandlerUtil.postDelayed(manager.dismissTask, BUTTON_SHOW_DURATION);
            } else {
                backManager.removeBackView();
            }
        }

        // Runs whether the link was null or not and whether or not a button was handled.
        if (parseListener != null && fromAppStart) {
            Logger2.log("ChannelSDK", "call back host to process UCLink " + link);
            parseListener.onParseFinish(link);
        }
    }

}
