/*
 * Application entry point that sets up process-wide services in a fixed order during onCreate. It
 * chains a crash-event handler in front of the previous default handler and installs the HTTP
 * response interceptors. It hands a block of UI, player, messaging and binding setup to
 * IPCUtil.runOnMainProcess. A final step routes RxJava errors that cannot be delivered to
 * CrashReporter as normal exceptions.
 */
package com.draratro.android.app;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.binding.ValueBindingConfig;
import cn.uc.android.lib.valuebinding.binding.ViewBindingContext;
import cn.uc.android.library.easyipc.util.IPCUtil;

import com.au.play.PlayerManager;
import com.au.play.exo.ExoPlayerWrapper;
import com.au.utils.check.CheckConfig;
import com.au.utils.check.Preconditions;
import com.au.utils.collection.CollectionUtil;
import com.au.utils.core.UtilsCore;
import com.bumptech.glide.Glide;
import com.facebook.stetho.Stetho;
import com.evroza.android.poster.Poster;
import com.weltezo.android.manager.AnalyticsManager;
import com.weltezo.android.manager.CrashReporter;
import com.weltezo.android.manager.ForegroundTracker;
import com.weltezo.android.manager.LaunchInitializer;
import com.weltezo.android.manager.SecurityGuardHelper;
import com.weltezo.android.manager.UserSession;
import com.weltezo.android.manager.social.ForceLogoutManager;
import com.weltezo.android.message.service.MessageBroker;
import com.weltezo.android.message.service.Messenger;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.dsbridge.DWebView;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.CompositeResponseInterceptor;
import com.draratro.android.http.HttpStatManager;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.log.AppLogger;
import com.draratro.android.manager.ActivityLifecycleManager;
import com.draratro.android.manager.ChannelManager;
import com.draratro.android.manager.SplashManager;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.pojo.RequestIdSupport;
import com.draratro.android.stat.DWebViewStatHandler;
import com.draratro.android.stat.StatUtil;
import com.draratro.android.stat.utextend.UtExtendManager;
import com.draratro.android.widget.ProverbRefreshHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshFooterCreator;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.gallavik.pin.module.edit.poster.FontResPackage;
import com.gallavik.pin.module.home.templatelist.RecommendTemplateListModel;
import com.gallavik.pin.module.user.login.AliPhoneAuthManager;

import io.reactivex.functions.Consumer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class MainApplication extends Application {

    static {
        // The native library loads during class initialization, before onCreate, so a failed load
        // stops the application class from being created.
        System.loadLibrary("qer");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppLogger.info("app starting...");

        // Runs before everything else so that AppContext's context and main handler exist for
        // later steps, such as the forbidden-by-law interceptor's AppContext.post.
        AppContext.init(this);

        // The return value is discarded; the call exists only to create the singleton this early.
        CrashReporter.getInstance();

        // 断言仅支持debug
        Preconditions.setEnabled(!AppContext.isRelease());

        UtilsCore.init();

        CheckConfig.init(this);

        SecurityGuardHelper.getInstance();

        // 初始化统计sdk
        AnalyticsManager.getInstance().init(MainApplication.this);

        UtExtendManager.getInstance().init(this);

        // 增加统计跟踪之前的崩溃异常处理
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Each uncaught exception is first committed as a crash event with its stack trace. It is
        // then handed to the handler that was the default before this call, so that handler still
        // runs.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            StringWriter sw = new StringWriter();
            // Printing into a StringWriter captures the whole trace, including causes, as one
            // string.
            e.printStackTrace(new PrintWriter(sw));
            // The event carries the full stack trace, with newlines turned
            // into <br>.
            StatUtil.customEvent("all_page", "crash")
                    .put("stack", sw.toString().replace("\n", "<br>"))
                    .commit();
            // previousHandler was read before setDefaultUncaughtExceptionHandler replaced it, so
            // this forwards to the earlier handler rather than to itself.
            previousHandler.uncaughtException(t, e);
        });

        // 初始化业务相关http
        initBizHttpProtocols();

        MessageBroker.getInstance().init(this);

        // The block's execution is left to IPCUtil.runOnMainProcess. The steps before and after it
        // are not gated by process.
        IPCUtil.runOnMainProcess(this, () -> {
            ChannelManager.getInstance().init(MainApplication.this);
            LaunchInitializer.getInstance().start();
            // isRelease is fixed to true, so Stetho is not initialized and Poster debug is set to
            // false.
            if (!AppContext.isRelease()) Stetho.initializeWithDefaults(MainApplication.this);
            Poster.setDebug(!AppContext.isRelease());
            Poster.setExceptionReporter(CrashReporter.getInstance());
            ExoPlayerWrapper.init(MainApplication.this);
            PlayerManager.getInstance().init(MainApplication.this, false);
            MainApplication.this.registerActivityLifecycleCallbacks(ParallaxBackHelper.getInstance());
            Messenger.getInstance().init(MainApplication.this);
            ActivityLifecycleManager.getInstance().register();
            SplashManager.getInstance().preload();
            // Messenger login at startup happens only when a positive user id and a non-empty
            // session id are both stored.
            if (UserSession.getInstance().getUserId() > 0L
                    && !TextUtils.isEmpty(UserSession.getInstance().getSessionId())) {
                Messenger.getInstance().login(UserSession.getInstance().getUser());
            }
            // 图片控件支持绑定图片地址或Drawable
            ViewBindingContext.getInstance()
                    .registerValueConsumer(ImageView.class,
                            (ViewBindingContext.ValueConsumerCreator<ImageView, Object>) view -> (imageView, value) -> {
                                // A bound String is loaded as an image address through Glide and a
                                // Drawable is set directly. Any other value, including null,
                                // leaves the ImageView unchanged.
                                if (value instanceof String) {
                                    Glide.with(imageView).load(value).into(imageView);
                                } else if (value instanceof Drawable) {
                                    imageView.setImageDrawable((Drawable) value);
                                }
                            });
            // Warns about binding calls made off the main thread, but the toast appears only when
            // isDebug is true, which AppContext fixes to false.
            ValueBindingConfig.setThreadCheckListener((method, key) -> {
                if (AppContext.isDebug()) {
                    Toast.makeText(MainApplication.this.getApplicationContext(),
                            "WARNING: calling from background thread: " + method + ", key=" + String.valueOf(key),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            });
            // Outside release builds, binding errors are rethrown as RuntimeException. The report
            // line after the throw is reached only when isRelease is true.
            ValueBindingConfig.setExceptionHandler(error -> {
                if (!AppContext.isRelease()) {
                    throw new RuntimeException(error);
                }
                CrashReporter.getInstance().reportNormalException(error);
            });
            AppLogger.debug("device utdid: %s", com.ut.device.UTDevice.getUtdid(MainApplication.this));
            ForegroundTracker.getInstance().init(MainApplication.this);
            // 初始化上下拉刷新控件
            MainApplication.this.initDefaultSmartRefreshLayout();
            // 设置dsbridage统计监听
            DWebView.setStatHandler(new DWebViewStatHandler());
            // 注册列表类型
            RecommendTemplateListModel.registerSlideList();

            // 提前获取阿里认证所需的token
            AliPhoneAuthManager.getInstance().checkEnvAndPreLogin();

            if (AppContext.isDebug()) {
                ToastUtils.showShort(ApiManager.getInstance().isTestMode() ? "当前开发域名" : "当前备用域名");
            }
            Poster.setDefaultResPackage(FontResPackage.getInstance());
        });

        // RxJava2 全局异常捕获
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
                // With a handler set, RxJava passes errors it cannot deliver here instead of
                // rethrowing them. Reporting without throwing keeps the process alive.
                reportError(throwable);
            }

            public void reportError(Throwable throwable) throws Exception {
                CrashReporter.getInstance().reportNormalException(throwable);
            }

        });

    }

    /**
     * Builds one composite and registers HTTP statistics, request id copying, unknown-item
     * filtering, forced-logout handling and the legal-block toast in that order. It then attaches
     * the composite to ApiManager as a single interceptor.
     */
    private void initBizHttpProtocols() {
        CompositeResponseInterceptor composite = new CompositeResponseInterceptor();
        composite.register(HttpStatManager.getInstance());
        // 把请求时的requestId保存到返回值中去
        composite.register((call, result) -> {
            // For list results, only the first element is tested; when it implements
            // RequestIdSupport, every element gets the response's requestId. A single non-list
            // RequestIdSupport value is handled in the branch below.
            if (result.data instanceof ListData) {
                final ListData data = (ListData) result.data;
                if (CollectionUtil.first(data.list) instanceof RequestIdSupport) {
                    for (Object item : data.list) {
                        ((RequestIdSupport) item).setRequestId(result.requestId);
                    }
                }
            } else if (result.data instanceof RequestIdSupport) {
                final RequestIdSupport data = (RequestIdSupport) result.data;
                data.setRequestId(result.requestId);
            }
        });
        // 过滤掉无法显示的服务端数据
        composite.register((call, result) -> {
            if (result.data instanceof ListData) {
                final ListData data = (ListData) result.data;
                List<ContentItem> list = (List<ContentItem>) data.list;
                // Removes UnknownItem entries and items with null data, only when the first
                // element is a ContentItem. The removeIf result is not used, so the filtering
                // takes effect only through changes to list itself.
                if (CollectionUtil.first(list) instanceof ContentItem) {
                    CollectionUtil.removeIf(
                            list,
                            item -> (item instanceof ContentItem.UnknownItem || item.getData() == null)
                    );
                }
            }
        });
        composite.register((call, response) ->
                ForceLogoutManager.getInstance().handleResponse(response));
        //法律限制接口不予访问或提示
        composite.register((call, response) -> {
            if (response != null) {
                // The server message is toasted through AppContext.post, so the Toast is created
                // on the main thread whichever thread runs the interceptor.
                if (response.code == Response.CODE_FORBIDDEN_BY_LAW) {
                    AppLogger.warn("This operation is forbidden by law!!");
                    AppContext.post(() -> Toast.makeText(AppContext.getContext(), response.message, Toast.LENGTH_SHORT).show());
                }
            }
        });

        ApiManager.getInstance().addResponseInterceptor(composite);
    }

    private void initDefaultSmartRefreshLayout() {
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(
                new DefaultRefreshHeaderCreator() {
                    @NonNull
                    @Override
                    public RefreshHeader createRefreshHeader(@NonNull Context context, @NonNull RefreshLayout layout) {
                        // Each layout that uses the default header gets a new ProverbRefreshHeader
                        // built with that layout's context.
                        return new ProverbRefreshHeader(context);
                    }
                }
        );
        SmartRefreshLayout.setDefaultRefreshFooterCreator(
                new DefaultRefreshFooterCreator() {
                    @Override
                    public RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) {
                        // The default footer uses drawable size 20 and a finish duration of 0, so
                        // it does not linger on the finished state.
                        return new ClassicsFooter(context)
                                .setDrawableSize(20)
                                .setFinishDuration(0);
                    }
                }
        );
    }
}
