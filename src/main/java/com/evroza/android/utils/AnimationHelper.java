package com.evroza.android.utils;

import android.view.animation.Interpolator;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

/**
 * Runs several view animations as one: duration and interpolator go to all of them.
 */
public class AnimationHelper {

    private AnimationHelper() {
    }

    public static AnimatorGroup together(ViewPropertyAnimatorCompat... animators) {
        return new AnimatorGroup(animators);
    }

    public static class AnimatorGroup {
        private final ViewPropertyAnimatorCompat[] mAnimators;

        AnimatorGroup(ViewPropertyAnimatorCompat[] animators) {
            mAnimators = animators == null ? new ViewPropertyAnimatorCompat[0] : animators;
        }

        public AnimatorGroup setDuration(long duration) {
            for (ViewPropertyAnimatorCompat animator : mAnimators) {
                animator.setDuration(duration);
            }
            return this;
        }

        public AnimatorGroup setInterpolator(Interpolator interpolator) {
            for (ViewPropertyAnimatorCompat animator : mAnimators) {
                animator.setInterpolator(interpolator);
            }
            return this;
        }

        /**
         * The animations share their duration, so the group's start and end are the first one's:
         * the listener goes to that one only and hears each event once.
         */
        public AnimatorGroup setListener(ViewPropertyAnimatorListener listener) {
            if (mAnimators.length > 0) {
                mAnimators[0].setListener(listener);
            }
            return this;
        }

        public void start() {
            for (ViewPropertyAnimatorCompat animator : mAnimators) {
                animator.start();
            }
        }
    }
}
