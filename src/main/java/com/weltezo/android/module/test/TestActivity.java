/*
 * A debug screen that hooks a set of buttons to app features: uploads, user pages, login, device
 * info, sharing, a sample vote, poster templates and several other test activities. All setup
 * happens in onCreate. It registers an upload listener, binds a view-model value to the upload
 * button, attaches the click handlers and starts loading an audio file in the background for the
 * waveform view. After the load, the waveform selection drives a MediaPlayer, and updateDisplay
 * moves the playback marker until the selection end is reached. onDestroy undoes what onCreate
 * started: it cancels the load, stops and releases the player and unregisters the listener.
 */
package com.weltezo.android.module.test;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.weltezo.android.manager.UserSession;
import com.weltezo.android.manager.oss.OSSException;
import com.weltezo.android.manager.oss.OSSUploadInfo;
import com.weltezo.android.manager.oss.OSSUploadListener;
import com.weltezo.android.manager.oss.OssListenerRegistry;
import com.weltezo.android.manager.oss.OssUploadManager;
import com.weltezo.android.manager.social.Platform;
import com.weltezo.android.manager.social.SocialManager;
import com.weltezo.android.module.text.BlankActivity;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.util.ActivityNavigator;
import com.weltezo.android.util.MiscUtils;
import com.weltezo.android.util.TimeUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.UriRouter;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.app.AppContext;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.http.ApiManager;
import com.draratro.android.http.RxSchedulers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.voicemsg.VoiceMsgInputFragment;
import com.draratro.android.widget.wave.WaveformViewEx;
import com.draratro.android.widget.wave.soundfile.SoundFile;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;
import com.gallavik.pin.module.edit.poster.pojo.Template;
import com.gallavik.pin.module.share.ShareInfo;
import com.gallavik.pin.module.user.post.UserPhoto;
import com.gallavik.pin.module.user.userinfo.User;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class TestActivity extends WeltezoBaseActivity<TestViewModel> {

    static {
        // Runs once, when the class is loaded, so the ParallaxBackHelper registration is in place
        // before any instance of the screen exists.
        ParallaxBackHelper.getInstance().register(TestActivity.class);
    }

    public static void openTestActivity(Context context) {
        context.startActivity(new Intent(context, TestActivity.class));
    }

    /**
     * Callback for showInputDialog; it receives the field text only when that text is non-empty.
     */
    public interface InputListener {
        void onInput(String input);
    }

    /**
     * Kept in a field so onDestroy removes the same instance that onCreate added to the registry.
     */
    private UploadLogger mSimpleOSSUpdateListener;
    private TextView mTvAudioSelect;
    private WaveformViewEx mWaveFormView;
    /**
     * Set true whenever playback is started; updateDisplay reads it before moving the marker, and
     * onDestroy reads it to decide whether stop is called before release.
     */
    private boolean mIsPlaying;
    /**
     * Stays null until the audio file has loaded and the success consumer creates it, so every use
     * checks for null first.
     */
    private MediaPlayer mPlayer;
    /**
     * Held so onDestroy can cancel the audio load if the screen closes before decoding finishes.
     */
    private Disposable mLoadAudioDisposable;

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_test;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSimpleOSSUpdateListener = new UploadLogger();
        // This registration is paired with the removal in onDestroy, which uses the same listener
        // instance.
        OssListenerRegistry.getInstance().addUploadListener(mSimpleOSSUpdateListener);

        findViewById(R.id.btn_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OssUploadManager.getInstance().uploadFile("/sdcard/xiami/audios/踏青 采茶_左宏元.mp3");
            }
        });

        // The binding is registered first and testDelayObservable is started after it; each value
        // arriving under key_delay becomes the upload button's text and is also toasted and
        // logged.
        vm().bind("key_delay", new ValueBinding<Button, String>(getViewDelegate().findViewById(R.id.btn_upload),
                        (v, value) -> {
                            v.setText(value);
                            ToastUtils.showShort(">>>dbg>>> " + value);
                            AppLogger.info(">>>dbg>>> " + value);
                        }));
        vm().testDelayObservable();

        // Both list buttons take the signed-in user's id from UserSession and cast it to int for
        // the navigator.
        findViewById(R.id.fans_list).setOnClickListener(
                v -> ActivityNavigator.startUserFanList(this, (int) UserSession.getInstance().getUserId()));

        findViewById(R.id.follow_list).setOnClickListener(
                v -> ActivityNavigator.startUserFollowList(this, (int) UserSession.getInstance().getUserId()));

        findViewById(R.id.voice_msg_dialog).setOnClickListener(
                v -> VoiceMsgInputFragment.newInstance().showFragment(getSupportFragmentManager()));

        findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        findViewById(R.id.btn_token).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OssUploadManager.getInstance().cacheTestToken();
                    }
                });

        findViewById(R.id.btn_user_info).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInputUserIdDialog(new InputListener() {
                            @Override
                            public void onInput(String input) {
                                // isDigitsOnly rejects signs, spaces and other characters; empty
                                // text never reaches this point because showInputDialog stops it
                                // first.
                                if (TextUtils.isDigitsOnly(input)) {
                                    long userId;
                                    try {
                                        // A string can pass the digit check and still overflow,
                                        // e.g. 99999999999999999999 (20 digits) is above
                                        // Long.MAX_VALUE; parseLong then throws and no screen
                                        // opens.
                                        userId = Long.parseLong(input);
                                    } catch (NumberFormatException e) {
                                        // Too many digits for a long; ignored.
                                        return;
                                    }
                                    ActivityNavigator.startUserActivity(TestActivity.this, userId);
                                }
                            }
                        });
                    }
                }
        );

        getViewDelegate().setOnClickListener(R.id.tv_login, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new RegisterInfo("12300000000", "<password>");
                        ActivityNavigator.startLoginActivity(TestActivity.this);
                    }
                }
        );

        getViewDelegate().setOnClickListener(R.id.tv_device_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDialog();
            }
        });

        getViewDelegate().setOnClickListener(R.id.btn_go_user_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same parse-then-navigate flow as btn_user_info, written here as a lambda plus a
                // helper local to the anonymous listener.
                showInputUserIdDialog(text -> navigateToUser(text));
            }

            private void navigateToUser(String text) {
                if (TextUtils.isDigitsOnly(text)) {
                    long userId;
                    try {
                        userId = Long.parseLong(text);
                    } catch (NumberFormatException e) {
                        // Too many digits for a long; ignored.
                        return;
                    }
                    ActivityNavigator.startUserActivity(TestActivity.this, userId);
                }
            }
        });

        getViewDelegate().setOnClickListener(R.id.btn_qq_login, v -> ToastUtils.showShort("QQ login"));
        getViewDelegate().setOnClickListener(R.id.btn_qq_share, v -> {
                    ShareInfo shareInfo = new ShareInfo(7, "www.google.com");
                    SocialManager.getInstance(AppContext.getContext()).share(TestActivity.this, Platform.WECHAT_MOMENT, shareInfo, null);
                });
        getViewDelegate().setOnClickListener(R.id.btn_fragment_manager, v -> {
                    FragmentManagerActivity.openFragmentManagerActivity(TestActivity.this);
                });

        getViewDelegate().setOnClickListener(R.id.continue_publish, v -> {
                    ArticlePublishManager.getInstance().continuePublishTasks();
                });

        getViewDelegate().setOnClickListener(R.id.audio_record, (view) -> {
                    TestActivity.this.startActivity(new Intent(TestActivity.this, AudioRecorderTestActivity.class));
                });

        getViewDelegate().setOnClickListener(R.id.btn_filter, (view) -> {
                    TestActivity.this.startActivity(new Intent(TestActivity.this, FilterTestActivity.class));
                });

        getViewDelegate().setOnClickListener(R.id.btn_draw_lines, (view) -> {
                    TestActivity.this.startActivity(new Intent(TestActivity.this, FoggyTextTestActivity.class));
                });

        getViewDelegate().setOnClickListener(R.id.enter_vote_detail, (view) -> {
                    // Builds a sample vote in memory with one publisher and two options, then
                    // opens its detail screen; no request is made here.
                    VoteInfo voteInfo = new VoteInfo();
                    voteInfo.id = 1;
                    User publisher = new User();
                    publisher.gender = 2;
                    publisher.userId = 1001;
                    publisher.nickName = "瑟吉欧";
                    voteInfo.userInfo = publisher;
                    voteInfo.title = "谈恋爱过程中，遇到更喜欢的人你会分手吗？";
                    List<VoteInfo.OptionInfo> list = new ArrayList<>();
                    VoteInfo.OptionInfo optionInfo = new VoteInfo.OptionInfo();
                    optionInfo.content = "会，追随内心";
                    optionInfo.optionId = 1;
                    list.add(optionInfo);
                    optionInfo = new VoteInfo.OptionInfo();
                    optionInfo.content = "不会，坚守道德";
                    optionInfo.optionId = 2;
                    list.add(optionInfo);
                    voteInfo.optionList = list;
                    // Sample counts of 62 female and 24 male voters, 86 in total.
                    voteInfo.femaleCount = 62;
                    voteInfo.maleCount = 24;
                    ActivityNavigator.startVoteDetail(TestActivity.this, voteInfo, true);
                });

        getViewDelegate().setOnClickListener(R.id.btn_template, (view -> {
            showInputDialog("请输入模板ID", null, new InputListener() {
                @Override
                public void onInput(String input) {
                    if (TextUtils.isDigitsOnly(input)) {
                        int id;
                        try {
                            // Digits-only text can still exceed Integer.MAX_VALUE (2147483647),
                            // e.g. 3000000000; parseInt then throws and the input is dropped.
                            id = Integer.parseInt(input);
                        } catch (NumberFormatException e) {
                            // Too many digits for an int; dropped like non-digit text.
                            return;
                        }
                        goToTemplateActivity(id);
                    }
                }
            });
        }));
        // 测试频谱
        mWaveFormView = (WaveformViewEx) findViewById(R.id.wf_audio);

        // Border and time code drawing are turned off, so only the waveform and its selection are
        // drawn.
        mWaveFormView.setDrawBorder(false);
        mWaveFormView.setDrawTimeCode(false);
        mTvAudioSelect = (TextView) findViewById(R.id.tv_audio_select_start);
        mWaveFormView.setListener(new WaveformViewEx.WaveformListener() {
            @Override
            public void waveformDraw() {
                updateDisplay();
            }

            @Override
            public void waveformSelectionUpdate(int left, int right) {
                // The label is moved first and then shows left as a duration; left also goes to
                // seekTo, so it is treated here as milliseconds.
                updateTimeLabel();
                mTvAudioSelect.setText(TimeUtils.formatDuration(left));
                if (mPlayer != null) {
                    mPlayer.seekTo(left);
                    // Playback restarts on any selection change if it had stopped, for example
                    // after updateDisplay paused at the selection end.
                    if (!mPlayer.isPlaying()) {
                        mIsPlaying = true;
                        mPlayer.start();
                    }
                }
            }

            @Override
            public void waveformOffsetUpdate(int offsetPixel) {
                updateTimeLabel();

            }

            // Centers the label horizontally over the selection start, but never lets it move left
            // of its laid-out position.
            private void updateTimeLabel() {
                int posToWindowX = mWaveFormView.posToWindowX(mWaveFormView.getStart());
                // The translation is cleared before measuring; otherwise the window position read
                // on the next line would include the previous shift.
                mTvAudioSelect.setTranslationX(0);
                // Example: selection start at window x 300, label left edge at 20 and label width
                // 80 gives 300 - 20 - 40 = 240, so the label shifts 240 px right.
                posToWindowX = posToWindowX - ViewUtils.getLocationInWindow(mTvAudioSelect)[0] - mTvAudioSelect.getWidth() / 2;
                mTvAudioSelect.setTranslationX(Math.max(0, posToWindowX));
            }
        });

        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        File inFile = new File(externalStorageDirectory, "input.mp3");
        // Decoding runs on the io scheduler and the result is handled on the main thread; the
        // progress callback always returns true, so decoding never stops early.
        mLoadAudioDisposable = Observable.fromCallable((Callable<SoundFile>) () -> SoundFile.create(inFile.getPath(), keepGoing -> true))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<SoundFile>) soundFile -> {
                    mWaveFormView.setSoundFile(soundFile);
                    // 30 * 100 = 3000 is passed to millisecsToPixels, and that pixel count sets
                    // the width of the first selection.
                    int pxlLength = mWaveFormView.millisecsToPixels(30 * 100);
                    // The selection ends at maxPos and starts pxlLength before it; with maxPos
                    // 1200 and pxlLength 150 it covers 1050 to 1200.
                    mWaveFormView.setParameters(mWaveFormView.maxPos() - pxlLength, mWaveFormView.maxPos(), 0);
                    mWaveFormView.scrollToEnd();

                    mTvAudioSelect.setVisibility(View.VISIBLE);
                    // The player is built only once the waveform exists, so the prepared callback
                    // can read the selection start and seek to it.
                    mPlayer = new MediaPlayer();
                    mPlayer.setOnPreparedListener(
                            mp -> mp.seekTo(mWaveFormView.pixelsToMillisecs(mWaveFormView.getStart())));
                    mPlayer.setDataSource(inFile.getPath());
                    // prepare is synchronous and blocks the main thread here; start is called only
                    // after it returns.
                    mPlayer.prepare();
                    mPlayer.start();
                    mIsPlaying = true;
                    updateDisplay();
                }, error -> {
                    // RxJava sends exceptions thrown inside the success consumer, such as an
                    // IOException from setDataSource, here as well, so load and player setup
                    // failures are both just printed.
                    error.printStackTrace();
                });

        // test js api
        getViewDelegate().setOnClickListener(R.id.btn_js_api, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "tuding://browser?url=http%3a%2f%2fwebsite.example%2fapp%2fwebview%2fexam%3fid%3d1";
                UriRouter.openUri(TestActivity.this, url, false);
            }
        });

        getViewDelegate().setOnClickListener(R.id.btn_blank, (view -> {
            TestActivity.this.startActivity(new Intent(TestActivity.this, BlankActivity.class));
        }));
        getViewDelegate().setOnClickListener(R.id.btn_emotion_text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TestActivity.this, EmotionTextActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Called from the waveform's draw callback, so each redraw syncs the marker with the player's
     * current position.
     */
    private synchronized void updateDisplay() {
        if (mIsPlaying && mPlayer != null) {
            int now = mPlayer.getCurrentPosition();
            int frames = mWaveFormView.millisecsToPixels(now);
            // Positions are compared in pixels; once the player reaches or passes the selection
            // end, it is paused instead of moving the marker.
            if (frames < mWaveFormView.getEnd()) {
                mWaveFormView.setPlaybackInMills(now);
            } else {
                mPlayer.pause();
            }
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops a pending load from delivering its result to an activity that is already
        // destroyed.
        if (mLoadAudioDisposable != null && !mLoadAudioDisposable.isDisposed()) {
            mLoadAudioDisposable.dispose();
            mLoadAudioDisposable = null;
        }

        if (mPlayer != null) {
            // stop is called only when playback was started; release follows in either case and
            // the field is cleared.
            if (mIsPlaying) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }

        OssListenerRegistry.getInstance().removeUploadListener(mSimpleOSSUpdateListener);
    }

    /**
     * Shows the device utdid and the session user id, one "key:value" line each, with a button
     * that copies the same text.
     */
    private void showInfoDialog() {
        String utdid = com.ut.device.UTDevice.getUtdid(this);
        long uid = UserSession.getInstance().getUserId();

        StringBuilder sb = new StringBuilder();
        sb.append("utdid").append(":").append(utdid).append("\n");
        sb.append("uid").append(":").append(uid).append("\n");

        String info = sb.toString();
        // setCancelable(false) stops back presses and outside touches from closing the dialog, so
        // it closes only through its buttons.
        new AlertDialog.Builder(this)
                .setTitle("Info")
                .setNegativeButton("Copy", (dialog, which) -> {
                    AppLogger.info("info = " + info);
                    ToastUtils.showShort("Copy to clipboard");
                    MiscUtils.copyToClipboard(TestActivity.this, info);
                })
                .setPositiveButton("Close", (dialog, which) -> {
                    dialog.dismiss();
                })
                .setMessage(info)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Pre-fills a default user id so the dialog can be confirmed without typing.
     */
    private void showInputUserIdDialog(InputListener listener) {
        showInputDialog("请输入用户ID", "154015", listener);
    }

    /**
     * Builds a number-type field inside an AlertDialog; a hint or pre-filled text is applied only
     * when it is non-empty.
     */
    private void showInputDialog(String hint, String text, InputListener listener) {
        EditText editText = new EditText(TestActivity.this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (!TextUtils.isEmpty(hint)) {
            editText.setHint(hint);
        }

        if (!TextUtils.isEmpty(text)) {
            editText.setText(text);
            // Puts the cursor after the pre-filled text so typing appends to it.
            editText.setSelection(text.length());
        }

        new AlertDialog.Builder(TestActivity.this)
                .setView(editText)
                .setPositiveButton("open", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String input = editText.getText().toString();
                        // Empty input shows a toast and does not call the listener; with a null
                        // listener, non-empty input is simply ignored.
                        if (!TextUtils.isEmpty(input)) {
                            if (listener != null) {
                                listener.onInput(input);
                                dialog.dismiss();
                            }
                        } else {
                            ToastUtils.showShort("内容不能为null");
                        }
                    }
                })
                .create()
                .show();
    }


    /**
     * Loads a photo by id, takes its template and opens the poster editor with it; failures are
     * shown as a toast.
     */
    @SuppressLint({"AutoDispose", "CheckResult"})
    final void goToTemplateActivity(int templateId) {
        ApiManager.getInstance().getApiService()
                .getPhotoDetail(templateId)
                .compose(RxSchedulers.transformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        // In RxJava 2 a null result from map raises a NullPointerException, so a
                        // photo without templateInfo ends in the error consumer.
                        return toTemplate((UserPhoto) o);
                    }

                    public Template toTemplate(UserPhoto o) throws Exception {
                        return o.templateInfo;
                    }
                })
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        showTemplate((Template) o);
                    }

                    public void showTemplate(Template template) throws Exception {
                        AppLogger.info(template.toString());
                        // The editor is opened with "test" as its last argument.
                        ActivityNavigator.startPosterEdit(TestActivity.this, template, "test");
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        showError((Throwable) o);
                    }

                    public void showError(Throwable throwable) throws Exception {
                        // The whole stack trace is put in the toast as text.
                        ToastUtils.showShort(Log.getStackTraceString(throwable));
                    }
                });
    }

    /**
     * Logs each upload callback for every upload reported through OssListenerRegistry while this
     * screen is registered.
     */
    private class UploadLogger implements OSSUploadListener {
        @Override
        public void onProgress(OSSUploadInfo info, long currentSize, long totalSize) {
            // The sizes are passed as format arguments for the two %d placeholders.
            AppLogger.info("onProgress" + " currentSize = %d,totalSize = %d", currentSize, totalSize);
        }

        @Override
        public void onSuccess(OSSUploadInfo info) {
            AppLogger.info("onSuccess = %s", info);
        }

        @Override
        public void onFailure(OSSUploadInfo info, OSSException exception) {
            AppLogger.error("onFailure" + " = %s", info);
            AppLogger.error("onFailure" + " exception = %s", Log.getStackTraceString(exception));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Each result is logged first, whatever request produced it.
        AppLogger.info("requestCode = %d,resultCode = %d,data = %s", requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // After the base class has handled it, every result is also passed to SocialManager.
        SocialManager.getInstance(AppContext.getContext()).onActivityResult(requestCode, resultCode, data);
    }
}
