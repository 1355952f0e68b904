/*
 * A RelativeLayout that, before each measure pass, rewrites the width and height of children that
 * carry a_2 params. Each is set to a fraction of a base size, and then RelativeLayout measures as
 * usual. a_2 keeps the size requested at construction and the two fractions. Its a(Context,
 * ElementLayoutParams, List) copies fractions and margins from an ElementLayoutParams and turns
 * side bindings into RelativeLayout rules, anchored to sibling views from the element list or to
 * the parent. Touch events go to DetectTouchUtils before normal dispatch.
 */
package io.bidmachine.rendering.internal.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import io.bidmachine.rendering.model.ElementLayoutParams;
import io.bidmachine.rendering.model.SideBindParams;
import io.bidmachine.rendering.model.SideType;

import java.util.List;

/**
 * A RelativeLayout that supports percent-based child sizes.
 * Children use a_2 layout params to specify their width/height as a fraction of their base size.
 */
public class e extends RelativeLayout {

    public e(Context context) {
        super(context);
    }

    /**
     * Applies percent-based sizing to children before measurement.
     */
    void a(int widthMeasureSpec, int heightMeasureSpec) {
        // Available space is the spec size minus padding, and the spec mode is ignored. For
        // example, a spec of 1000 with 20 px padding on each side gives 960.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams rawParams = child.getLayoutParams();
            // Children with plain RelativeLayout params are left untouched.
            if (rawParams instanceof a_2) {
                a_2 params = (a_2) rawParams;
                a(parentWidth, parentHeight, child, params);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Params must be rewritten before super.onMeasure, because RelativeLayout reads width and
        // height from them while measuring.
        a(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A fraction is applied only when it is strictly between 0 and 1, so the default 1f, larger
     * values and values at or below zero leave the dimension as requested.
     */
    private void a(int parentWidth, int parentHeight, View child, a_2 params) {
        if (params.c > 0 && params.c < 1f) {
            // The base comes from a, the width captured at construction, not from params.width,
            // which this method overwrites. For MATCH_PARENT and explicit sizes, repeated measure
            // passes therefore reuse the same base.
            Integer newWidth = a(
                params.a,
                parentWidth,
                child.getMeasuredWidth(),
                params.c
            );
            if (newWidth != null) {
                params.width = newWidth;
            }
        }

        if (params.d > 0 && params.d < 1f) {
            Integer newHeight = a(
                params.b,
                parentHeight,
                child.getMeasuredHeight(),
                params.d
            );
            if (newHeight != null) {
                params.height = newHeight;
            }
        }
    }

    /**
     * Resolves the effective percent-based size for a dimension.
     *
     * @param requestedSize the child's requested size (MATCH_PARENT, WRAP_CONTENT, or an explicit size)
     * @param parentSize    the parent's available size
     * @param measuredSize  the child's measured size (for WRAP_CONTENT)
     * @param percent       the fraction of the base size to apply
     * @return the new size, or null if no percent adjustment should be applied
     */
    Integer a(int requestedSize, int parentSize, int measuredSize, float percent) {
        int baseSize;
        // Non-positive values are the size constants. MATCH_PARENT takes the parent's space,
        // WRAP_CONTENT takes the child's last measured size, and any other value returns null.
        if (requestedSize <= 0) {
            if (requestedSize == LayoutParams.MATCH_PARENT) {
                baseSize = parentSize;
            } else if (requestedSize == LayoutParams.WRAP_CONTENT) {
                // Before the child's first measurement its measured size is 0, so WRAP_CONTENT
                // gets no adjustment on that pass.
                if (measuredSize == 0) {
                    return null;
                }
                baseSize = measuredSize;
            } else {
                return null;
            }
        } else {
            baseSize = requestedSize;
        }

        if (baseSize == 0) return null;

        // Rounded to the nearest pixel: MATCH_PARENT in 960 px at 0.5 gives 480, and an explicit
        // 301 at 0.25 gives 75.25, which becomes 75.
        return Math.round(baseSize * percent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each event is passed to DetectTouchUtils.viewOnTouch with the io.bidmachine tag before
        // normal dispatch, whose result alone is returned.
        DetectTouchUtils.viewOnTouch("io.bidmachine", this, event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * LayoutParams extended with percent-based width/height.
     * Supports ElementLayoutParams integration.
     */
    public static class a_2 extends LayoutParams {
        /**
         * Width and height as requested at construction, kept so that base sizes survive the
         * overwriting of width and height during measurement.
         */
        private final int a;
        private final int b;
        /**
         * Width fraction c and height fraction d; the 1f default fails the parent's check and so
         * leaves that dimension unscaled.
         */
        private float c = 1f;
        private float d = 1f;

        public a_2(int width, int height) {
            super(width, height);
            this.a = width;
            this.b = height;
        }

        /**
         * Sets the height fraction d.
         */
        public void a(float percent) {
            this.d = percent;
        }

        /**
         * Sets the width fraction c.
         */
        public void b(float percent) {
            this.c = percent;
        }

        /**
         * Applies ElementLayoutParams to these layout params.
         */
        public void a(Context context, ElementLayoutParams elementParams, List elements) {
            b(elementParams.getWidthPercent());
            a(elementParams.getHeightPercent());

            setMargins(
                elementParams.getMarginLeftPx(context),
                elementParams.getMarginTopPx(context),
                elementParams.getMarginRightPx(context),
                elementParams.getMarginBottomPx(context)
            );

            SideBindParams topSideBindParams = elementParams.getTopSideBindParams();
            SideBindParams bottomSideBindParams = elementParams.getBottomSideBindParams();
            // When top and bottom are both bound and a positive pixel height is given, the element
            // is centered vertically instead of getting per-side rules.
            if (!a(topSideBindParams, bottomSideBindParams, LayoutParams.CENTER_VERTICAL, elementParams.getHeightPx(context))) {
                b(topSideBindParams, bottomSideBindParams, elements);
            }

            SideBindParams leftSideBindParams = elementParams.getLeftSideBindParams();
            SideBindParams rightSideBindParams = elementParams.getRightSideBindParams();
            // The same choice applies horizontally, between CENTER_HORIZONTAL and left and right
            // rules.
            if (!a(leftSideBindParams, rightSideBindParams, LayoutParams.CENTER_HORIZONTAL, elementParams.getWidthPx(context))) {
                a(leftSideBindParams, rightSideBindParams, elements);
            }
        }

        private boolean a(SideBindParams start, SideBindParams end, int ruleId, int sizePixels) {
            // A missing side or a size of 0 returns false, so the caller falls back to per-side
            // rules.
            if (sizePixels > 0 && start != null && end != null) {
                addRule(ruleId);
                return true;
            }
            return false;
        }

        private void b(SideBindParams top, SideBindParams bottom, List elements) {
            a(top, SideType.Top, LayoutParams.ALIGN_TOP, LayoutParams.BELOW, LayoutParams.ALIGN_PARENT_TOP, elements);
            a(bottom, SideType.Bottom, LayoutParams.ALIGN_BOTTOM, LayoutParams.ABOVE, LayoutParams.ALIGN_PARENT_BOTTOM, elements);
        }

        private void a(SideBindParams left, SideBindParams right, List elements) {
            a(left, SideType.Left, LayoutParams.ALIGN_LEFT, LayoutParams.RIGHT_OF, LayoutParams.ALIGN_PARENT_LEFT, elements);
            a(right, SideType.Right, LayoutParams.ALIGN_RIGHT, LayoutParams.LEFT_OF, LayoutParams.ALIGN_PARENT_RIGHT, elements);
        }

        private void a(SideBindParams bindParams, SideType side, int alignRule, int adjacentRule, int parentRule, List elements) {
            // An unbound side adds no rule.
            if (bindParams == null) return;
            // The target is looked up by name in the element list; if none is found, the side is
            // pinned to the parent's matching edge.
            View view = io.bidmachine.rendering.internal.e.a(elements, bindParams.getTargetName());
            if (view != null) {
                // Binding to the same side of the target aligns the edges, while a different side
                // places the element next to it. For example, a top bound to the target's Bottom
                // adds BELOW with the target's id.
                int rule = bindParams.getTargetSideType() == side ? alignRule : adjacentRule;
                addRule(rule, view.getId());
            } else {
                addRule(parentRule);
            }
        }
    }
}
