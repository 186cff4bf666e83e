/*
 * Shows a view built by a subclass's createView as its own window above an activity, through
 * WindowManager, and moves it along when the top activity changes. show finds the top activity in
 * ActivityLifecycleManager, or keeps retrying through AppContext.postDelayed until one is usable.
 * showIn then checks shouldShow, and addToWindow builds or reuses the view, adjusts the flags and
 * adds it. The attached and needsRebuild flags are shared by addToWindow, removeFromWindow and
 * onActivityChanged. appContext holds the context the view was built with and decides which
 * WindowManager is used. Once registered, the lifecycle listener removes the window when its
 * activity goes away and rebinds it when the top activity changes.
 */
package com.draratro.android.widget.floatview;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.au.utils.check.Preconditions;
import com.draratro.android.app.AppContext;
import com.draratro.android.manager.ActivityLifecycleManager;
import com.draratro.android.manager.ActivityLifecycleManager.ActivityChangedListener;

import java.lang.reflect.Field;

public abstract class FloatWindow {

    /**
     * Context the content view was last created with. addToWindow sets it, onActivityRemoved2
     * compares removed activities against it, and getWindowManager tries it first.
     */
    protected Context appContext;
    private View contentView;
    /**
     * Starts true so the first addToWindow builds the view. It is set true again after each
     * successful removal, so the next show builds a fresh view instead of re-adding the removed
     * one.
     */
    private boolean needsRebuild = true;
    private boolean attached = false;
    private boolean listening = false;
    private ActivityChangedListener listener;
    /**
     * Retry task queued by show. It is cleared when the task finally shows the window, or
     * cancelled by removeFromWindow while nothing is attached.
     */
    private Runnable pendingRunnable;
    private int retryCount;

    public View getContentView() {
        return contentView;
    }

    /**
     * Return the most proper context, for system api.
     */
    public Context getContext() {
        // Prefers the context the view was built with and falls back to the view's own context. It
        // returns null only before any view exists.
        if (appContext != null) {
            return appContext;
        } else if (contentView != null) {
            return contentView.getContext();
        } else {
            return null;
        }
    }

    public void setListening(boolean listening) {
        // Acts only when the value changes. It adds or removes whatever object listener currently
        // holds, and registerListener is what creates that object lazily.
        if (listening == this.listening) {
            return;
        }

        if (listening) {
            ActivityLifecycleManager.getInstance().addListener(listener);
        } else if (!listening) {
            ActivityLifecycleManager.getInstance().removeListener(listener);
        }

        this.listening = listening;
    }

    public boolean isListening() {
        return listening;
    }

    /**
     * Show floating window on top.
     */
    public boolean show() {
        return show(createDefaultLayoutParams());
    }

    public boolean show(final WindowManager.LayoutParams params) {

        Activity topActivity = getTopActivity();

        // The caller gets false at once. The result of the later showIn is thrown away, and
        // retryCount is reset so that each call to show gets its own full retry budget.
        if (topActivity == null || topActivity.isFinishing()) {
            // Retry every 10 ms, up to 100 times, until a usable activity is on top.
            retryCount = 0;
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    retryCount++;
                    // The retry reads the top activity straight from ActivityLifecycleManager, so
                    // a subclass override of getTopActivity only affects the first attempt.
                    Activity topActivity = ActivityLifecycleManager.getInstance().getTopActivity();
                    if (topActivity == null || topActivity.isFinishing()) {
                        if (retryCount < 100) {
                            AppContext.postDelayed(this, 10);
                        }
                    } else {
                        showIn(topActivity, params, false);
                        // This is cleared only on success. After 100 misses the runnable stays in
                        // the field until removeFromWindow cancels it.
                        pendingRunnable = null;
                    }
                }
            };
            AppContext.postDelayed(pendingRunnable, 10);
            return false;
        } else {
            return showIn(topActivity, params, false);
        }
    }

    public boolean showIn(Context context, WindowManager.LayoutParams params, boolean attachChild) {
        // Returns false for a context that is not an Activity, or when shouldShow rejects it. For
        // a normal show that is listening, the listener is still registered, so a later activity
        // change can show the window.
        if (context instanceof Activity && shouldShow((Activity) context)) {
            return addToWindow(context, params, attachChild, true);
        } else {
            if (!attachChild && isListening()) {
                registerListener();
            }
            return false;
        }
    }

    /**
     * bind is true only for rebinding from onActivityChanged: it forces a new view and skips
     * listener registration and onAttached. hasRetry allows exactly one more attempt after addView
     * throws, and contentView is nulled first so that attempt rebuilds the view.
     */
    private boolean addToWindow(final Context context, final WindowManager.LayoutParams params, final boolean bind, final boolean hasRetry) {

        // Validate parameter.
        if (!isValidType(params.type)) {
            // An invalid window type only trips the assertion, and execution goes on with the same
            // params.
            Preconditions.assertTrue(false);
        }

        // Check context
        if (context == null) {
            Preconditions.assertTrue(false);
            return false;
        }

        // Check state
        if (attached) {
            // An already attached window reports success without touching the params or the view.
            return attached;
        }

        // Check view
        if (contentView == null || bind || needsRebuild) { // Create and set
            // Create root view.
            contentView = createView(context, bind);
            appContext = context;
            setContentView(contentView);
        }

        // Covers a view installed through setContentView while appContext is still unset.
        if (appContext == null && contentView != null) { // Compute context
            appContext = contentView.getContext();
        }

        // Copies the host activity's fullscreen flag onto the floating window. isFullScreen reads
        // getContext, which at this point is the context just stored.
        if (isFullScreen()) { // Need to add this flag in full screen acitivity.
            params.flags = params.flags | FLAG_FULLSCREEN;
        }

        // Gravity.LEFT (0x03) and TOP (0x30) contain the axis bits of CENTER (0x11). So the
        // default LEFT|TOP value 0x33 also passes this test, and so does a truly centered gravity.
        if ((params.gravity & Gravity.CENTER) == Gravity.CENTER) {
            setNoMoveAnimation(params);
        }

        // Show and callback.
        try {
            // On success a normal show registers the listener when listening and calls onAttached.
            // A rebind does neither, since its listener is already in place.
            getWindowManager().addView(contentView, params);
            if (!bind) {
                if (isListening()) {
                    registerListener();
                }
                onAttached();
            }
            needsRebuild = false;
            attached = true;
        } catch (Throwable e) {
            // Nulling the view makes the single retry create a new one through createView.
            contentView = null;
            if (hasRetry) {
                return addToWindow(context, params, bind, false);
            } else {
                e.printStackTrace();
            }
        }

        return attached;
    }

    /**
     * Hide window.
     *
     * @param force
     */
    public boolean hide(boolean force) {
        return removeFromWindow(force, false);
    }

    /**
     * force selects the asynchronous removeView, and otherwise the synchronous removeViewImmediate
     * is used. hasRetry true skips onDetached and listener removal; onActivityRemoved2 uses that
     * so the listener stays registered.
     */
    protected boolean removeFromWindow(boolean force, boolean hasRetry) {
        boolean removed = false;

        // Remove.
        if (attached) { // Remove view
            WindowManager windowManager = getWindowManager();
            if (windowManager != null && contentView != null) {
                try {
                    if (force) {
                        windowManager.removeView(contentView);
                    } else {
                        windowManager.removeViewImmediate(contentView);
                    }
                    needsRebuild = true;
                } catch (Throwable e) {
                    e.printStackTrace();
                    contentView = null;
                }
            }
            // Even when removal threw or no view was available, the window counts as removed and
            // attached is cleared.
            removed = true;
            attached = false;
        } else { // Not shown?
            removed = false;

            // Nothing is attached, so any pending show retry is cancelled; this lets hide stop a
            // show that is still waiting.
            if (pendingRunnable != null) {
                AppContext.removeCallbacks(pendingRunnable);
                pendingRunnable = null;
            }
        }

        // Callback.
        if (!hasRetry) {
            // Runs even when nothing was attached, so subclasses may see onDetached without a
            // matching onAttached.
            onDetached();
            if (isListening()) {
                unregisterListener();
            }
        }

        return removed;
    }

    public boolean isShowing() {
        return attached;
    }

    public int getX() {
        // Reads the window layout params the view carries once it has been added, and gives 0
        // before that.
        if (contentView != null && contentView.getLayoutParams() != null) {
            return ((WindowManager.LayoutParams) contentView.getLayoutParams()).x;
        } else {
            return 0;
        }
    }

    public int getY() {
        if (contentView != null && contentView.getLayoutParams() != null) {
            return ((WindowManager.LayoutParams) contentView.getLayoutParams()).y;
        } else {
            return 0;
        }
    }

    public int getGravity() {
        if (contentView != null && contentView.getLayoutParams() != null) {
            return ((WindowManager.LayoutParams) contentView.getLayoutParams()).gravity;
        } else {
            // Without params it reports LEFT|TOP, which makes convertToScreen and
            // convertFromScreen return their argument unchanged.
            return Gravity.TOP | Gravity.LEFT;
        }
    }

    @SuppressLint("NewApi")
    public Point getScreenSize() {
        Point point = new Point();
        WindowManager windowManager = getWindowManager();

        // Uses Display.getSize on API 13 and later, and the older getWidth and getHeight pair
        // below that.
        if (Build.VERSION.SDK_INT >= 13) {
            windowManager.getDefaultDisplay().getSize(point);
        } else {
            point.set(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
        }

        return point;
    }

    /**
     * Window x and y are offsets from the anchored edge, or from the middle when the axis is
     * centered. Example on a 1080-wide screen: RIGHT with x 100 gives 980, and horizontal
     * centering with x 100 gives 100 + 540 = 640.
     */
    protected Point convertToScreen(Point windowPoint) {
        int gravity = getGravity();

        if ((gravity & Gravity.LEFT) == Gravity.LEFT && (gravity & Gravity.TOP) == Gravity.TOP) {
            return windowPoint;
        }

        int x, y;
        Point screenSize = getScreenSize();

        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            x = screenSize.x - windowPoint.x;
        } else if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            x = windowPoint.x;
        } else {
            x = windowPoint.x + (screenSize.x) / 2;
        }

        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            y = screenSize.y - windowPoint.y;
        } else if ((gravity & Gravity.TOP) == Gravity.TOP) {
            y = windowPoint.y;
        } else {
            y = windowPoint.y + (screenSize.y) / 2;
        }

        Point screenPoint = new Point();
        screenPoint.set(x, y);
        return screenPoint;
    }

    /**
     * Inverse of convertToScreen, using the same integer halving, so a round trip returns the
     * start point. Example: RIGHT on a 1080-wide screen maps screen x 980 back to 100.
     */
    protected Point convertFromScreen(Point screenPoint) {
        int gravity = getGravity();

        if ((gravity & Gravity.LEFT) == Gravity.LEFT && (gravity & Gravity.TOP) == Gravity.TOP) {
            return screenPoint;
        }

        int x, y;
        Point windowPoint = new Point();
        Point screenSize = getScreenSize();

        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            x = screenSize.x - screenPoint.x;
        } else if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            x = screenPoint.x;
        } else {
            x = screenPoint.x - (screenSize.x) / 2;
        }

        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            y = screenSize.y - screenPoint.y;
        } else if ((gravity & Gravity.TOP) == Gravity.TOP) {
            y = screenPoint.y;
        } else {
            y = screenPoint.y - (screenSize.y) / 2;
        }

        windowPoint.set(x, y);
        return windowPoint;
    }

    protected void moveTo(int x, int y) {
        moveTo(x, y, true);
    }

    /**
     * refresh true demands an attached window. With refresh false, an unattached view's params are
     * still changed in place; updateViewLayout then throws and the error is swallowed, so
     * onPositionChanged is skipped but the new x and y stay stored.
     */
    protected void moveTo(int x, int y, boolean refresh) {
        if (refresh && !attached) {
            return;
        }

        if (contentView == null || contentView.getLayoutParams() == null) {
            return;
        }

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) contentView.getLayoutParams();

        // An unchanged position does nothing, so onPositionChanged fires only on real moves.
        if (params.x != x || params.y != y) {
            params.x = x;
            params.y = y;

            try {
                getWindowManager().updateViewLayout(contentView, params);
                onPositionChanged(x, y, params.gravity);
            } catch (Exception e) {
            }
        }
    }

    protected WindowManager getWindowManager() {
        WindowManager windowManager = null;

        // Lookup order: the stored context, then the view's activity or context, and finally the
        // application context from AppContext, so a WindowManager is still found before any view
        // exists.
        if (appContext != null) {
            windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        } else if (contentView != null) {
            try {
                Context context = contentView.getContext();
                if (context instanceof Activity) {
                    windowManager = ((Activity) context).getWindowManager();
                } else {
                    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                }
            } catch (Throwable t) {
            }
        }

        if (windowManager == null) {
            windowManager = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
        }

        return windowManager;
    }

    protected WindowManager.LayoutParams createDefaultLayoutParams() {
        // TYPE_APPLICATION (2) passes isValidType. NOT_TOUCH_MODAL together with NOT_FOCUSABLE
        // sends touches outside the view to the windows behind it and keeps input focus in the
        // activity. Gravity.LEFT + Gravity.TOP equals LEFT|TOP because their bits do not overlap.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        params.flags = FLAG_NOT_TOUCH_MODAL | FLAG_NOT_FOCUSABLE;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        params.gravity = Gravity.LEFT + Gravity.TOP;
        return params;
    }

    /**
     * Called by addToWindow to get the view; bind is true when the view is being rebuilt for a new
     * activity after onActivityChanged.
     */
    protected abstract View createView(Context context, boolean bind);

    protected void setContentView(View view) {
        this.contentView = view;
    }

    protected Activity getTopActivity() {
        return ActivityLifecycleManager.getInstance().getTopActivity();
    }

    /**
     * Called when this bound activity is removed.
     */
    protected void onActivityRemoved2(Activity activity) {
        // Reacts only when the removed activity is the one the window was built with. The window
        // is taken down but the listener stays registered, and onDetached is not called.
        if (activity == null) {
            return;
        }

        // We also care whether the removed activity is current context.
        if (appContext == activity) {
            removeFromWindow(true, true);
        }
    }

    protected void onPositionChanged(int x, int y, int gravity) {
        // Nothing to do.
    }

    protected boolean shouldShow(Activity activity) {
        return true;
    }

    /**
     * Called when appbind is changed, then we may move current manager to
     * another activity.
     */
    protected void onActivityChanged(Activity previousActivity, Activity currentActivity) {
        // Changes where either activity is null are ignored, and so are activities rejected by
        // shouldShow.
        if (currentActivity == null || previousActivity == null) {
            return;
        }

        if (shouldShow(currentActivity)) {

            // Remove from window first.
            if (attached) {
                // Uses the asynchronous removeView and marks the window detached even if removal
                // failed, so the showIn below can add it again.
                try {
                    getWindowManager().removeView(contentView);
                    needsRebuild = true;
                } catch (Throwable throwable) {
                    contentView = null;
                }
                attached = false;
            }

            // Move to new one.
            showIn(currentActivity, createDefaultLayoutParams(), true);

            // Callback it.
            onActivityBound(currentActivity);
        }

    }

    protected void onActivityBound(Activity activity) {
        // Nothing to do.
    }

    protected void onAttached() {
        // Nothing to do
    }

    protected void onDetached() {
        // Nothing to do
    }

    private boolean isFullScreen() {
        Context context = getContext();

        if (context instanceof Activity) {
            WindowManager.LayoutParams attributes = ((Activity) context).getWindow().getAttributes();
            return (attributes.flags & FLAG_FULLSCREEN) != 0;
        }

        return false;
    }

    // Sets the hidden PRIVATE_FLAG_NO_MOVE_ANIMATION flag via reflection.
    private void setNoMoveAnimation(WindowManager.LayoutParams layoutParams) {
        try {
            Class<?> clazz = Class.forName("android.view.WindowManager$LayoutParams");
            Field privateFlags = clazz.getField("privateFlags");
            Field noAnimation = clazz.getField("PRIVATE_FLAG_NO_MOVE_ANIMATION");
            int flags = privateFlags.getInt(layoutParams);
            privateFlags.setInt(layoutParams, noAnimation.getInt(layoutParams) | flags);
        } catch (Exception e) {
        }
    }

    /**
     * Creates and registers the listener only once. unregisterListener nulls it, so the next call
     * builds a fresh one.
     */
    private void registerListener() {
        if (listener == null) {
            listener = new ActivityChangedListener() {
                @Override
                public void onActivityAdded(Activity activity) {

                }

                @Override
                public void onActivityRemoved(Activity finishedActivity) {
                    onActivityRemoved2(finishedActivity);
                }

                @Override
                public void onChanged(final Activity oldActivity, final Activity newActivity) {
                    Preconditions.assertTrue(listening);
                    // onActivityChanged runs on a later pass through AppContext.post, not inside
                    // the manager's callback.
                    AppContext.post(() -> dispatchChanged(oldActivity, newActivity));
                }

                private void dispatchChanged(Activity oldActivity, Activity newActivity) {
                    onActivityChanged(oldActivity, newActivity);
                }
            };

            ActivityLifecycleManager.getInstance().addListener(listener);
        }
    }

    private void unregisterListener() {
        if (listener != null) {
            ActivityLifecycleManager.getInstance().removeListener(listener);
            listener = null;
        }
    }

    // Application window types only.
    private boolean isValidType(int type) {
        // Example: TYPE_APPLICATION (2) passes, while system window types, which start at 2000,
        // fail.
        return type >= 1 && type <= 99;
    }
}
