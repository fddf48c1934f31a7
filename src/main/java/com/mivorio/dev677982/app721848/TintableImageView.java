/*
 * An ImageView that tints its drawable using a ColorStateList, which it reads from the tint
 * attribute or takes from code. The colour is picked for the current drawable state and applied as
 * a colour filter. It is picked again whenever the drawable state changes, if the list is
 * stateful.
 */
package com.mivorio.dev677982.app721848;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tint;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its colours with the tint, so an opaque icon
     * becomes a solid shape in the tint colour.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tint != null)
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void initFromAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context == null)
                return;

            TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
            int resourceId = attributes.getResourceId(R.styleable.TintableImageView_tint, 0);
            // A resource reference is resolved through AppCompatResources, which can load colour
            // state list resources on older platforms. Otherwise the attribute is read as a plain
            // colour or list.
            if (resourceId != 0)
                tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resourceId);
            else
                tint = attributes.getColorStateList(R.styleable.TintableImageView_tint);

            attributes.recycle();

            applyTint();

        } catch (Resources.NotFoundException e) {

        }
    }

    @SuppressWarnings("unused")
    public final void setTint(ColorStateList tintList, PorterDuff.Mode mode) {
        this.tint = tintList;
        this.tintMode = mode;
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only a stateful list can change colour with state, for example a different colour while
        // pressed. A plain colour never needs to be applied again.
        if (tint != null && tint.isStateful())
            applyTint();
    }
}
