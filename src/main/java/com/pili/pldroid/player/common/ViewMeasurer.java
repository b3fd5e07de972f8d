/*
 * Works out the size a video view should take from the parent's measure specs, the video's pixel
 * size and an aspect-ratio mode, and returns it in a Dimension. The order of checks picks the
 * rule: a forced size under the two special layout modes wins first, then ORIGIN takes the raw
 * video size, then the other modes fit inside or fill an exact box. When the box is not fully
 * fixed, the video's own ratio is kept against whichever side is fixed or capped. If the video
 * size is not positive, the default sizes from the specs are returned.
 */
package com.pili.pldroid.player.common;

import android.view.View;

public class ViewMeasurer {
    private static final String TAG = "ViewMeasurer";

    public static final int ASPECT_RATIO_ORIGIN = 0;
    public static final int ASPECT_RATIO_FIT_PARENT = 1;
    public static final int ASPECT_RATIO_PAVED_PARENT = 2;
    public static final int ASPECT_RATIO_16_9 = 3;
    public static final int ASPECT_RATIO_4_3 = 4;

    /**
     * Pairs the measured view size with the video size it was computed from.
     */
    public static class Dimension {
        public final int viewWidth;
        public final int viewHeight;
        public final int videoWidth;
        public final int videoHeight;

        public Dimension(int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;

            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
        }
    }

    public static Dimension measure(int currentAspectRatio,
                                    int widthMeasureSpec,
                                    int heightMeasureSpec,
                                    int videoWidth,
                                    int videoHeight,
                                    int layoutMode,
                                    int forcedWidth,
                                    int forcedHeight) {
        // getDefaultSize gives the spec size for AT_MOST or EXACTLY and the video size for
        // UNSPECIFIED; these values stand whenever no branch below replaces them.
        int width = View.getDefaultSize(videoWidth, widthMeasureSpec);
        int height = View.getDefaultSize(videoHeight, heightMeasureSpec);
        // layout modes 5678 and 4567 use the forced size when one is given
        if ((layoutMode == 5678 || layoutMode == 4567) && forcedWidth > 0 && forcedHeight > 0) {
            // The forced size overrides both the specs and the aspect mode; if either forced side
            // is zero or less, the aspect-ratio rules apply instead.
            width = forcedWidth;
            height = forcedHeight;
        } else if (currentAspectRatio == ASPECT_RATIO_ORIGIN) {
            // ORIGIN ignores the specs, and only a zero video side falls back to the default size.
            width = videoWidth != 0 ? videoWidth : width;
            height = videoHeight != 0 ? videoHeight : height;
        } else if (videoWidth > 0 && videoHeight > 0) {
            int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);
            if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {
                // the size is fixed
                width = widthSpecSize;
                height = heightSpecSize;
                // adjust size based on aspect ratio
                float specAspectRatio = (float) widthSpecSize / (float) heightSpecSize;
                float displayAspectRatio = 0;
                switch (currentAspectRatio) {
                    case ASPECT_RATIO_16_9:
                        displayAspectRatio = 16.0f / 9.0f;
                        break;
                    case ASPECT_RATIO_4_3:
                        displayAspectRatio = 4.0f / 3.0f;
                        break;
                    default:
                        // FIT_PARENT, PAVED_PARENT and any other value use the video's own ratio.
                        displayAspectRatio = (float) videoWidth / (float) videoHeight;
                        break;
                }
                // True when the target shape is wider than the box, which decides which side is
                // held to the box.
                boolean shouldBeWider = displayAspectRatio > specAspectRatio;

                // Any mode not listed keeps the full box. For example, a 1080x1920 box with
                // 1920x1080 video gives 1080x607 under FIT_PARENT and 3413x1920 under
                // PAVED_PARENT.
                switch (currentAspectRatio) {
                    case ASPECT_RATIO_FIT_PARENT:
                    case ASPECT_RATIO_16_9:
                    case ASPECT_RATIO_4_3:
                        if (shouldBeWider) {
                            // fit the width, shrink the height
                            height = (int) (width / displayAspectRatio);
                        } else {
                            // fit the height, shrink the width
                            width = (int) (height * displayAspectRatio);
                        }
                        break;
                    case ASPECT_RATIO_PAVED_PARENT:
                        if (shouldBeWider) {
                            // fill the height, widen past the width
                            width = (int) (height * displayAspectRatio);
                        } else {
                            // fill the width, grow past the height
                            height = (int) (width / displayAspectRatio);
                        }
                        break;
                }
            } else {
                // At least one side is not fixed, so the video's ratio is kept using truncating
                // integer math.
                int finalWidth = videoWidth;
                int finalHeight = videoHeight;

                if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                    // only the width is fixed, adjust the height
                    finalWidth = widthSpecSize;
                    // For example, a 720 width with 1920x1080 video gives 720*1080/1920 = 405.
                    finalHeight = widthSpecSize * videoHeight / videoWidth;
                    // Clamping here keeps the spec width, so the result no longer matches the
                    // video ratio.
                    if (heightSpecMode == View.MeasureSpec.AT_MOST && finalHeight > heightSpecSize) {
                        // height too large, clamp to the limit
                        finalHeight = heightSpecSize;
                    }
                } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                    // only the height is fixed, adjust the width
                    finalHeight = heightSpecSize;
                    finalWidth = heightSpecSize * videoWidth / videoHeight;
                    if (widthSpecMode == View.MeasureSpec.AT_MOST && finalWidth > widthSpecSize) {
                        // width too large, clamp to the limit
                        finalWidth = widthSpecSize;
                    }
                } else {
                    // neither the width nor the height are fixed, try to use actual video size
                    finalWidth = videoWidth;
                    finalHeight = videoHeight;
                    if (heightSpecMode == View.MeasureSpec.AT_MOST && finalHeight > heightSpecSize) {
                        // too tall, decrease both width and height
                        finalHeight = heightSpecSize;
                        finalWidth = heightSpecSize * videoWidth / videoHeight;
                    }
                    // This check runs after the height check, so a video too large both ways ends
                    // inside both limits: 1920x1080 under AT_MOST 800x600 becomes 1066x600, then
                    // 800x450.
                    if (widthSpecMode == View.MeasureSpec.AT_MOST && finalWidth > widthSpecSize) {
                        // too wide, decrease both width and height
                        finalWidth = widthSpecSize;
                        finalHeight = widthSpecSize * videoHeight / videoWidth;
                    }
                }
                width = finalWidth;
                height = finalHeight;
            }
        }
        // The video size is returned unchanged alongside the measured view size.
        return new Dimension(width, height, videoWidth, videoHeight);
    }
}
