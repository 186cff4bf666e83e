/*
 * Event that carries an int icon type for the home tab; HomeIconType lists the two allowed values
 * as a check that exists only at source level.
 */
package com.draratro.android.module.home.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 切换home tab icon 的事件
 */
public class ChangeHomeTabIconEvent {

   public int iconType;

   public ChangeHomeTabIconEvent(int iconType) {
      this.iconType = iconType;
   }

   @Retention(RetentionPolicy.SOURCE)
   public @interface HomeIconType {
      public static final int NORMAL = 0;
      public static final int UP = 1;
   }
}
