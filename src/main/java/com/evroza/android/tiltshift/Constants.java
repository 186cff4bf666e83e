/*
 * Tilt-shift numbers: blur minimum width, image kind codes, maximum width.
 */
package com.evroza.android.tiltshift;

public interface Constants {
  int BLUR_MIN_WIDTH = 40;

  int PREVIEW_IMAGE = 0;
  int FINAL_IMAGE = 1;
  double MAX_WIDTH = 800.0;
}
