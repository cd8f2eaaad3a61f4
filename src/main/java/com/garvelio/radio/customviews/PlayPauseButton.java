/*
 * Draws its state each time it is invalidated: first a white disc that fills the smaller side,
 * then, in the state's color, either two bars or a right-pointing triangle. setIsPlaying changes
 * the state and asks for a redraw.
 */
package com.garvelio.radio.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round button that draws a green play triangle, or two orange pause bars while playing.
 */
public class PlayPauseButton extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean playing;

    public PlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setIsPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        paint.setColor(Color.WHITE);
        // The radius is half the smaller side, so on a 200 by 100 view the disc is 100 across and
        // centered.
        canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2, paint);
        paint.setColor(playing ? Color.rgb(255, 111, 0) : Color.rgb(46, 125, 50));
        if (playing) {
            // Each bar is 15% of the width wide and half the height tall; on a view 100 wide they
            // span x 30–45 and 55–70.
            canvas.drawRect(w * .3f, h * .25f, w * .45f, h * .75f, paint);
            canvas.drawRect(w * .55f, h * .25f, w * .7f, h * .75f, paint);
        } else {
            path.reset();
            path.moveTo(w * .35f, h * .25f);
            path.lineTo(w * .75f, h * .5f);
            path.lineTo(w * .35f, h * .75f);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
