/*
 * Draws a filled circle as large as the view's shorter side, with an optional drawable centred in
 * it, and puts itself into the activity's content frame. The nested Builder gathers the colour,
 * the drawable and FrameLayout params given in dp, and turns the dp into pixels. create hands all
 * of these to a new button, which then still has to be added with addToView. Hiding keeps the view
 * in the layout but invisible, and isHidden reports the last hide or show call.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Round button in one colour with a drawable in its centre, placed over the activity's content.
 */
class FloatingActionButton extends View
{
    private final Activity _activity;
    /**
     * Fill for the circle; its colour is set only in Builder.create.
     */
    private final Paint _buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable _drawable = null;
    private boolean _hidden = false;

    FloatingActionButton(Activity activity)
    {
        super(activity);
        _activity = activity;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The circle fits the shorter side: a 56 by 40 view gets radius 20, centred at (28, 20).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, _buttonPaint);
        if (_drawable != null)
        {
            // The drawable gets a square whose side is about the radius: radius 20 gives half 10,
            // so bounds run from the centre minus 10 to the centre plus 10.
            int half = (int) (radius / 2);
            _drawable.setBounds(getWidth() / 2 - half, getHeight() / 2 - half, getWidth() / 2 + half, getHeight() / 2 + half);
            _drawable.draw(canvas);
        }
    }

    /**
     * The Builder's FrameLayout params give the button its size, gravity and margins inside this
     * frame. addView throws if the button already has a parent, so remove it before adding it
     * again.
     */
    public void addToView()
    {
        ((ViewGroup) _activity.findViewById(android.R.id.content)).addView(this);
    }

    public void removeFromView()
    {
        // Null when the button was never added or was already removed, and then the call does
        // nothing.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null)
        {
            parent.removeView(this);
        }
    }

    public void hideFloatingActionButton()
    {
        _hidden = true;
        // INVISIBLE rather than GONE, so the button keeps its place in the layout.
        setVisibility(View.INVISIBLE);
    }

    public void showFloatingActionButton()
    {
        _hidden = false;
        setVisibility(View.VISIBLE);
    }

    public boolean isHidden()
    {
        return _hidden;
    }

    public static class Builder
    {
        private final Activity _activity;
        /**
         * Size starts at 0 by 0, so a button created without withButtonSize draws nothing; gravity
         * defaults to bottom right.
         */
        private final FrameLayout.LayoutParams _params = new FrameLayout.LayoutParams(0, 0, Gravity.BOTTOM | Gravity.RIGHT);
        private final float _density;
        private Drawable _drawable = null;
        /**
         * 0 is fully transparent in ARGB, so without withButtonColor only the drawable shows.
         */
        private int _color = 0;

        public Builder(Activity activity)
        {
            _activity = activity;
            _density = activity.getResources().getDisplayMetrics().density;
        }

        public Builder withDrawable(Drawable drawable)
        {
            _drawable = drawable;
            return this;
        }

        public Builder withButtonColor(int color)
        {
            _color = color;
            return this;
        }

        public Builder withGravity(int gravity)
        {
            _params.gravity = gravity;
            return this;
        }

        public Builder withButtonSize(int size)
        {
            // The same pixel value goes to width and height, so the view is square.
            _params.width = _params.height = _dp(size);
            return this;
        }

        public Builder withMargins(int left, int top, int right, int bottom)
        {
            _params.setMargins(_dp(left), _dp(top), _dp(right), _dp(bottom));
            return this;
        }

        public FloatingActionButton create()
        {
            FloatingActionButton button = new FloatingActionButton(_activity);
            button._buttonPaint.setColor(_color);
            button._drawable = _drawable;
            button.setLayoutParams(_params);
            return button;
        }

        private int _dp(int value)
        {
            // Rounds dp to the nearest pixel for positive values: 25 dp at density 1.5 gives 37.5
            // + 0.5 = 38.
            return (int) (value * _density + 0.5f);
        }
    }
}
