/*
 * Shows an SVG, read from a fixed file on external storage, in an ImageView with its white fill
 * recoloured black and its height fixed at 50 dp. The class registers itself with the parallax
 * back helper when it is loaded, and it hides the default header.
 */
package com.weltezo.android.module.text;

import android.graphics.drawable.PictureDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.weltezo.android.util.DensityUtil;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.gallavik.pin.R;
import com.gallavik.pin.lib.base.WeltezoBaseActivity;

import java.io.File;

public class BlankActivity extends WeltezoBaseActivity {

    static {
        // Runs once when the class is loaded, before any instance exists.
        ParallaxBackHelper.getInstance().register(BlankActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getViewDelegate().setOnClickListener(R.id.btn_text, view -> {
        });

        loadSVG();
    }

    private void loadSVG() {
        ImageView ivSvg = findViewById(R.id.iv_svg);
        String svgConfig = FileUtils.readFile(
                new File("/storage/emulated/0/Android/data/com.gallavik.pin/files/emotion_text/1/15_1.svg"));
        // This is a plain text replacement, so only the exact uppercase "#FFFFFF" changes;
        // lowercase or short forms stay as they are.
        svgConfig = svgConfig.replace("#FFFFFF", "#000000");
        try {
            SVG svg = SVG.getFromString(svgConfig);
            float scale = DensityUtil.dp2px(50.0F);
            // Truncated to int. For example, if scale is 150 and the aspect ratio is 1.5, width is
            // 225.
            int width = (int) (svg.getDocumentAspectRatio() * scale);
            // Height and width are both set in pixels, so the picture keeps the document's aspect
            // ratio at a 50 dp height.
            svg.setDocumentHeight(scale);
            svg.setDocumentWidth(width);
            ivSvg.setImageDrawable(new PictureDrawable(svg.renderToPicture()));
        } catch (SVGParseException e) {
            // On a parse error the image view is left without a drawable.
            e.printStackTrace();
        }
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_blank;
    }
}
