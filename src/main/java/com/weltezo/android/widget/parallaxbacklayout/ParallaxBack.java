package com.weltezo.android.widget.parallaxbacklayout;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an activity class for swipe-back (see ParallaxBackHelper). Read from the activity's own
 * class, not from its superclasses.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParallaxBack {

    enum EdgeMode {
        /** The drag must start at the left edge of the screen. */
        EDGE,
        /** The drag may start anywhere. */
        FULLSCREEN
    }

    EdgeMode edgeMode() default EdgeMode.EDGE;
}
