package wsk.key.p12.content;

import android.graphics.Rect;

/**
 * Content that can be rescaled to fit a tile frame. The scale and the viewport are set separately,
 * each with or without animation.
 */
public interface IScalableContent {

        /**
         * Sets the scaling factor for the scalable content
         * @param scale final scaling factor that should be used for the contents
         * @param minScalePercentage minimum scaling factor allowed for the contents
         * @param tileFrame size of tile container
         * @param animated whether or not resizing should be animated
         */
        void setScalingFactor(final float scale, final float minScalePercentage, final Rect tileFrame, final boolean animated);

        /**
         * Sets the viewport for the scalable content to fit
         * @param viewPort of the scalable content
         * @param animated whether or not the change should be animated
         */
        void setViewportWhenScaled(final Rect viewPort, boolean animated);
    }
