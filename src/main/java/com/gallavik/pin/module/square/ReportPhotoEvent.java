/*
 * Carries a reported photo's id over EventBus to TuDingSquareViewModel.
 */
package com.gallavik.pin.module.square;

public class ReportPhotoEvent {

  public int photoId;

  public ReportPhotoEvent(int photoId) {
    this.photoId = photoId;
  }
}
