/*
 * Game WebView that supplies its own mouse pointer image and collects movement from captured
 * pointer events. On API 24 and later the constructor builds the custom icon from the cursor
 * drawable. setCursorIndex and onResolvePointerIcon then choose between that icon and an invisible
 * system icon based on cursorIndex.
 */
package com.norriren.mushymoonhtml;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.webkit.WebView;

public class CustomWebview extends WebView {
    double movementX;
    double movementY;

    private PointerIcon cursorIcon;
    private Bitmap cursorBitmap;
    private final Context context;
    private double cursorIndex;

    public CustomWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.cursorIndex = 2;
        this.movementX = 0;
        this.movementY = 0;
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.cursorBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.cursor);
            // The hotspot sits at one seventeenth of the bitmap's width and height, for example
            // (2, 2) for a 34 by 34 image.
            this.cursorIcon = PointerIcon.create(this.cursorBitmap, this.cursorBitmap.getWidth() / 17f,
                    this.cursorBitmap.getHeight() / 17f);
        }
    }

    @Override
    public boolean onCapturedPointerEvent(MotionEvent event) {
        // Each event's raw coordinates are subtracted into running totals, so raw X values of 3
        // and then 2 leave movementX at -5. Returning true consumes the event.
        this.movementX -= event.getRawX();
        this.movementY -= event.getRawY();

        return true;
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        // Only -1 hides the pointer; any other index, not just 2, resolves to the custom icon.
        if (this.cursorIndex == -1) {
            return PointerIcon.getSystemIcon(this.context, PointerIcon.TYPE_NULL);
        }
        return this.cursorIcon;
    }

    @TargetApi(Build.VERSION_CODES.N)
    void setCursorIndex(final double newIndex) {
        this.cursorIndex = newIndex;
        if (this.cursorIndex == -1) {
            this.setPointerIcon(PointerIcon.getSystemIcon(this.context, PointerIcon.TYPE_NULL));
        } else if (this.cursorIndex == 2) {
            this.setPointerIcon(this.cursorIcon);
        }
    }
}
