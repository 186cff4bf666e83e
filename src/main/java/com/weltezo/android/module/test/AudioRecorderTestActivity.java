/*
 * A test screen for audio recording. On create it chooses a storage directory and builds a
 * timestamped .wav path, which it only shows in the text field. A click on the record button
 * checks that both RECORD_AUDIO and WRITE_EXTERNAL_STORAGE are held. If they are, the click calls
 * handleRecorderBtn; if not, it asks for them through EasyPermissions. Once both are granted,
 * onPermissionsGranted clicks the record button again, so control goes back through the same
 * check. The two error callbacks show the throwable's message as a toast and put the record button
 * back to its start label.
 */
package com.weltezo.android.module.test;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.ToastUtils;
import com.draratro.android.app.AppContext;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;

public class AudioRecorderTestActivity extends WeltezoBaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * The permission request in the record click handler and the check in onPermissionsGranted
     * share this code. If they used different values, the click would never be retried after a
     * grant.
     */
    private static final int REQUEST_RECORD_PERMISSIONS_CODE = 1001;
    /**
     * Both permissions are always needed together: checkRecordPermission asks for all of them, and
     * the retry after a grant also needs both.
     */
    private static final String[] RECORD_PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private EditText etOutputFile;
    private Button btnRecord;
    private Button btnPlay;
    private Button btnDelete;
    private Button btnStopRecord;
    private TextView tvRecordDuration;
    private TextView tvRecordSize;

    private String outputFile;
    private double mCurrentVolume;

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_audio_recorder_test;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        btnRecord = findViewById(R.id.btn_record);
        btnPlay = findViewById(R.id.btn_play);
        tvRecordDuration = findViewById(R.id.record_duration);
        tvRecordSize = findViewById(R.id.record_size);
        etOutputFile = findViewById(R.id.et_output_file);
        btnDelete = findViewById(R.id.btn_delete);
        btnStopRecord = findViewById(R.id.btn_stop_record);

        File audioStorageDir = null;

        // getExternalFilesDir can return null even when storage is reported available, so the null
        // test below covers that case as well as the unavailable one.
        if (FileUtils.isExternalStorageAvailable()) {
            audioStorageDir = AppContext.getContext().getExternalFilesDir("audio");
        }
        // fall back to internal storage when external storage is unavailable
        if (audioStorageDir == null) {
            audioStorageDir = new File(AppContext.getContext().getFilesDir(), "audio");
        }
        // Naming the file with the millisecond clock gives a new file name each time the screen is
        // created. This local variable hides the field of the same name, so only its path string
        // is used.
        File outputFile = new File(audioStorageDir, System.currentTimeMillis() + ".wav");

        etOutputFile.setText(outputFile.getPath());

        btnRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Permissions are checked again on every click, so a permission revoked in system
                // settings is asked for again the next time.
                if (!checkRecordPermission()) {
                    EasyPermissions.requestPermissions(AudioRecorderTestActivity.this, "需要请求录音和存储权限", REQUEST_RECORD_PERMISSIONS_CODE, RECORD_PERMISSIONS);
                } else {
                    handleRecorderBtn();
                }
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        btnStopRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    private void handleRecorderBtn() {
    }

    /**
     * This is true only when every permission in RECORD_PERMISSIONS is currently granted.
     */
    private boolean checkRecordPermission() {
        return EasyPermissions.hasPermissions(this, RECORD_PERMISSIONS);
    }

    /**
     * Puts the screen back to idle after a recording failure: the record button gets its start
     * label again and the stop button is hidden.
     */
    protected void onRecordError(Throwable error) {
        ToastUtils.showShort(error.getMessage());
        btnRecord.setText("开始录制");
        btnStopRecord.setVisibility(View.GONE);
    }

    /**
     * Unlike onRecordError, this resets only the record button label and leaves the stop button's
     * visibility as it is.
     */
    protected void onProcessError(Throwable error) {
        ToastUtils.showShort(error.getMessage());
        btnRecord.setText("开始录制");
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // perms holds only the permissions granted in this round. A partial grant therefore
        // triggers no retry; the denied ones go to onPermissionsDenied.
        if (requestCode == REQUEST_RECORD_PERMISSIONS_CODE && perms.contains(Manifest.permission.RECORD_AUDIO) &&
                perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // performClick goes through the click listener again, so permissions are checked once
            // more before handleRecorderBtn runs.
            btnRecord.performClick();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // The toast asks the user to turn the permissions on in settings. It is shown for any
        // denial, whatever the request code.
        ToastUtils.showShort("权限被拒绝，请在设置里打开相关权限");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
