/*
 * Arranges attachment views as blocks whose sizes follow each block's width-to-height ratio.
 * setAttachmentsList fills the children and splits them into a leading group of up to five main
 * blocks plus extra rows of at most six. It also picks a vertical or horizontal template from the
 * main blocks' ratios. onMeasure computes every block's exact size, stores it in the child's
 * LayoutParams and sums the total height; onLayout reads those stored sizes back to place the
 * blocks, so it relies on a measure pass having run first. Measure results are cached per
 * measure-spec pair, and replacing the children clears that cache and forces a new layout.
 */
package com.mt.app.spaces.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.interfaces.BlockView;
import com.mt.app.spaces.models.files.attach.AttachModel;

import java.util.List;

public class BlocksLayout extends ViewGroup {
    /**
     * Carries each block's computed pixel size from onMeasure to onLayout; the defaults of 1 hold
     * only until the first measure pass writes real values.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        private int mWidth = 1;
        private int mHeight = 1;
        private int mMargin = 0;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Only the block size is copied from a source of this type; mMargin keeps its default of
         * 0.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                LayoutParams sourceParams = (LayoutParams) source;
                mWidth = sourceParams.mWidth;
                mHeight = sourceParams.mHeight;
            }
        }

        /**
         * Used for every attachment view added by setAttachmentsList and as the default params of
         * this group.
         */
        public LayoutParams() {
            this(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        public int getMargin() {
            return mMargin;
        }

        public void setMargin(int margins) {
            mMargin = margins;
        }
    }

    private static final int TEMP_VERTICAL = 0;
    private static final int TEMP_HORIZONTAL = 1;

    /**
     * Upper limit of blocks in one extra row below the main group.
     */
    private static final int MAX_INLINE = 6;
    /**
     * Space kept free below the display's larger side when capping a single block's height.
     */
    private static final int HEIGHT_MARGIN = Toolkit.dp(200f);
    /**
     * Gap between neighbouring blocks, used as raw pixels with no dp conversion.
     */
    private static final int MARGIN = 8;
    private int mMaxHeight;

    /**
     * Chosen by setTemplate; with three or more main blocks, vertical puts the first block on top
     * with the rest in a row beneath, horizontal puts it on the left with the rest in a column to
     * its right.
     */
    private int mTemplate = TEMP_HORIZONTAL;

    /**
     * Main blocks form the top group, the others fill rows below it.
     */
    private int mMainCount = 0;
    private int mOtherCount = 0;
    private int mLinesCount = 0;
    private int[] mCountInLines;

    /**
     * Last specs measured with; while both match, onMeasure reuses mWidth and mHeight.
     */
    private int mCurrentWidthMeasureSpec = 0;
    private int mCurrentHeightMeasureSpec = 0;
    /**
     * Set when the children are replaced so the next onLayout repositions them even if the bounds
     * did not change.
     */
    private boolean mChildrenChanged = false;
    private int mWidth;
    private int mHeight;

    public BlocksLayout(Context context) {
        super(context);

        // Taking the larger display side gives the same height cap in either orientation.
        mMaxHeight = Math.max(Toolkit.displaySize.x, Toolkit.displaySize.y) - HEIGHT_MARGIN;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    /**
     * Sizes the main group first by count and template, then each extra row, writing every size
     * into the child's LayoutParams and measuring the child with EXACTLY specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mCurrentWidthMeasureSpec == widthMeasureSpec &&
                mCurrentHeightMeasureSpec == heightMeasureSpec) {
            setMeasuredDimension(mWidth, mHeight);

            return;
        }

        mCurrentWidthMeasureSpec = widthMeasureSpec;
        mCurrentHeightMeasureSpec = heightMeasureSpec;

        mWidth = 0;
        mHeight = 0;

        // Starts as the full spec width; single-block and vertical layouts may narrow it when the
        // first block hits mMaxHeight, and later rows are shared out of the narrowed width.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        int index;
        int i;
        int j;

        View child;

        // Ratios of the main blocks only, read as width divided by height, so a block's height is
        // its width over its ratio.
        double[] R = getRatios();
        double dm;
        double dm2_height;
        int[] widths = new int[count];
        int[] heights = new int[count];

        // Gaps between the sub-blocks beside or below the first block: with 4 main blocks there
        // are 3 sub-blocks and 2 gaps, so dm = 16.
        if (count > 2)
            dm = (mMainCount - 2) * MARGIN;
        else
            dm = 0f;

        for (i = 0; i < mMainCount; i++) {
            child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            double r1 = 1f;

            if (child instanceof BlockView)
                r1 = ((BlockView) child).getRatio();

            // Full width, height from the ratio, then capped: width 1000 and ratio 0.5 give height
            // 2000; with mMaxHeight 1400 this becomes height 1400 and width 700, which is also the
            // layout's width.
            if (count == 1) {
                int w = mWidth;
                widths[i] = params.mWidth = w;
                double w1 = w;

                int h = (int) (w1 / r1);
                heights[i] = params.mHeight = h;

                if (h > mMaxHeight) {
                    h = mMaxHeight;
                    heights[i] = params.mHeight = h;

                    double h1 = h;

                    w = (int) (h1 * r1);
                    widths[i] = params.mWidth = w;
                }

                mWidth = w;
                mHeight = h;
            } else if (count == 2) {
                switch (mTemplate) {
                    case TEMP_VERTICAL: {
                        int w = mWidth;
                        widths[i] = params.mWidth = w;
                        double w1 = w;

                        w = (int) (w1 / r1);
                        heights[i] = params.mHeight = w;

                        // Each stacked block adds its height, plus one gap unless it is the last.
                        mHeight += w + ((i < count - 1) ? MARGIN : 0);

                        break;
                    }

                    // Both blocks share one height so their widths add up to the full width: width
                    // 1000 and ratios 0.5 and 0.75 give height 800 and widths 400 and 600.
                    case TEMP_HORIZONTAL: {
                        double w1 = this.mWidth;
                        double r = R[0] + R[1];

                        int h = (int) (w1 / r);
                        heights[i] = params.mHeight = h;

                        double h1 = h;
                        int w = (int) (h1 * r1);
                        widths[i] = params.mWidth = w;

                        // The shared height is counted once, on the first block.
                        if (mHeight == 0) mHeight = h;
                    }
                }
            } else {
                switch (mTemplate) {
                    case TEMP_VERTICAL: {
                        // The first block spans the width and is capped like a single block; the
                        // sub-blocks share the row beneath it.
                        if (i == 0) {
                            int w = mWidth;

                            widths[i] = params.mWidth = w;

                            double w1 = w;
                            int h1 = (int) (w1 / r1);
                            heights[i] = params.mHeight = h1;

                            if (h1 > mMaxHeight) {
                                h1 = mMaxHeight;
                                heights[i] = params.mHeight = h1;

                                double h2 = h1;
                                w = (int) (h2 * r1);
                                widths[i] = params.mWidth = w;
                            }

                            mWidth = w;
                            mHeight += h1 + MARGIN;
                        } else {
                            double w1 = this.mWidth;
                            double r = calculateRSumExceptFirst(R);

                            // The row's common height fits all sub-blocks into the width minus
                            // gaps: width 1000, dm 16 and sub ratios 1, 1 and 2 give height 246
                            // and widths 246, 246 and 492.
                            int h1 = (int) ((w1 - dm) / r);
                            heights[i] = params.mHeight = h1;

                            double h2 = h1;
                            int w = (int) (h2 * r1);
                            widths[i] = params.mWidth = w;

                            // All sub-blocks in the row share this height, so it is added once.
                            if (i == 1) {
                                mHeight += h1;
                            }
                        }

                        break;
                    }

                    case TEMP_HORIZONTAL: {
                        if (i == 0) {
                            // The first block's width is chosen so its height equals the total
                            // height of the stacked column on its right.
                            int dw1 = calculateMainSubBlockWidth(mWidth, MARGIN, R);
                            widths[i] = params.mWidth = dw1;

                            double w1 = dw1;
                            int h = (int) (w1 / r1);
                            heights[i] = params.mHeight = h;

                            mHeight = h;
                        } else {
                            // Every sub-block in the column takes the width left after the first
                            // block and one gap.
                            int w = this.mWidth - MARGIN - widths[0];
                            widths[i] = params.mWidth = w;

                            // The last sub-block takes whatever height is left, so the column ends
                            // level with the first block despite integer rounding of the others.
                            if (i + 1 >= mMainCount) {
                                dm2_height = 0f;

                                for (j = 1; j < i; j++) {
                                    dm2_height += heights[j] + MARGIN;
                                }

                                int h = (int) (mHeight - dm2_height);
                                heights[i] = params.mHeight = h;
                            } else {
                                double w1 = w;
                                int h = (int) (w1 / r1);
                                heights[i] = params.mHeight = h;
                            }
                        }

                        break;
                    }
                }
            }

            child.measure(MeasureSpec.makeMeasureSpec(widths[i], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heights[i], MeasureSpec.EXACTLY));
        }

        // Next child index after the main group, equal to mMainCount.
        index = i;

        for (i = 1; i < mLinesCount; i++) {
            // Gap between the previous group or row and this row.
            mHeight += MARGIN;

            R = getRatios(index, mCountInLines[i]);
            widths = new int[mCountInLines[i]];
            heights = new int[mCountInLines[i]];
            dm2_height = 0f;

            // With more than one block in a line, their gaps are taken off the width before it is
            // shared by ratio.
            if (mCountInLines[i] > 1)
                dm2_height = (mCountInLines[i] - 1) * MARGIN;

            for (j = 0; j < mCountInLines[i]; j++, index++) {
                child = getChildAt(index);
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                double r1 = 1f;

                if (child instanceof BlockView) {
                    r1 = ((BlockView) child).getRatio();
                }

                double w1 = this.mWidth;
                // Same for every block of the row, so every block gets the same height and widths
                // follow the ratios.
                double sum = calculateRSum(R);

                // Width 1000, two blocks with ratios 1 and 1.5 and one gap give height (1000 - 8)
                // / 2.5 = 396 and widths 396 and 594.
                int h = (int) ((w1 - dm2_height) / sum);
                heights[j] = params.mHeight = h;

                double h1 = h;
                int w = (int) (h1 * r1);
                widths[j] = params.mWidth = w;

                if (j == 0) {
                    mHeight += h;
                }

                child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
        }

        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * Solves for the first block's width a so that a / R[0] equals the stacked sub-blocks' heights
     * plus their gaps, where each sub-block is width minus margin minus a wide.
     */
    private int calculateMainSubBlockWidth(int width, int margin, double[] R) {

        /*
        single sub main
        W = a + b = aR + a = a(R + 1) // width = main + sub

        multiple subs
        W = a + b + c = aR + a + aR1R2 //e. width = main + sub + sub2

        Ws = a + bs + c + ... = aR + (a + aR1R2) + (a + aR2R3) + ... //general width = main + sub
        Wm = aR + (a + aR1R2) + (a + aR1R3) + ... //general width = main + sub
         */

        double num1 = 1f;

        // Product of the sub-block ratios.
        for (int i = 1; i < R.length; i++)
            num1 *= R[i];

        // Number of gaps between the sub-blocks in the column.
        int count = R.length - 2;
        double Dm = 0f;

        // sum of the products of all R except one
        for (int i = 0; i < R.length; i++) {
            double r = 1f;

            for (int j = 0; j < R.length; j++)
                if (i != j)
                    r *= R[j];

            Dm += r;
        }

        double a;
        double w0 = width;
        double dm = margin;
        double c = count;
        double Rm = R[0];

        // Width 1000, margin 8 and ratios 0.5, 1, 1 give num1 1, Dm 2, c 1 and a = 1000 - 988 / 2
        // - 8 = 498: the first block is 996 tall, and two 494-tall sub-blocks plus one gap also
        // total 996.
        a = w0 - (num1 * (w0 - (c * Rm + 1) * dm)) / Dm - dm;

        return (int) a;
    }

    private double calculateRSum(double[] R) {
        double sum = 0;

        for (int i = 0; i < R.length; i++)
            sum += R[i];

        return sum;
    }

    /**
     * Ratio sum of the sub-blocks, used for the shared row under the first block in the vertical
     * template.
     */
    private double calculateRSumExceptFirst(double[] R) {
        double sum = 0;

        for (int i = 1; i < R.length; i++)
            sum += R[i];

        return sum;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Positions are recomputed only when this view's bounds change or the children were replaced.
        if (changed == false && !mChildrenChanged) return;
        // Cleared here so later passes without bound changes are skipped again.
        mChildrenChanged = false;

        // running position of the next block
        int top = 0;
        int left = 0;
        int count = getChildCount();
        int index = 0;

        for (int i = 0; i < mMainCount; i++, index++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int childLeft = 0;
            int childTop = 0;
            int right = 0;
            int bottom = 0;

            // A single block sits at the origin with its measured size.
            if (count == 1) {
                right = params.mWidth;
                bottom = params.mHeight;
            } else if (count == 2) {
                switch (mTemplate) {
                    case TEMP_VERTICAL: {
                        childTop = top;
                        right = params.mWidth;
                        bottom = childTop + params.mHeight;
                        top = bottom + ((i < count - 1) ? MARGIN : 0);

                        break;
                    }

                    case TEMP_HORIZONTAL: {
                        childLeft = left;
                        right = childLeft + params.mWidth;
                        bottom = params.mHeight;
                        left = right + ((i < count - 1) ? MARGIN : 0);

                        break;
                    }
                }
            } else {
                switch (mTemplate) {
                    case TEMP_VERTICAL: {
                        if (i == 0) {
                            right = params.mWidth;
                            bottom = params.mHeight;

                            // The sub-block row starts one gap below the first block.
                            top = bottom + MARGIN;
                        } else {
                            childLeft = left;
                            childTop = top;
                            right = childLeft + params.mWidth;
                            bottom = childTop + params.mHeight;

                            left = right + ((i < count - 1) ? MARGIN : 0);
                        }
                        break;
                    }

                    case TEMP_HORIZONTAL: {
                        if (i == 0) {
                            right = params.mWidth;
                            bottom = params.mHeight;

                            // The sub-block column starts one gap right of the first block.
                            left = right + MARGIN;
                        } else {
                            childLeft = left;
                            childTop = top;
                            right = childLeft + params.mWidth;
                            bottom = childTop + params.mHeight;

                            top = bottom + ((i < count - 1) ? MARGIN : 0);
                        }

                        break;
                    }
                }
            }

            // After the last main block, extra rows start one gap below its bottom; in both
            // templates that bottom is the lowest edge of the main group.
            if (mOtherCount > 0 && i + 1 >= mMainCount)
                top = bottom + MARGIN;

            child.layout(childLeft, childTop, right, bottom);
        }

        for (int i = 1; i < mLinesCount; i++) {
            // Each extra row starts again at the left edge.
            left = 0;

            // place each block of the line
            for (int j = 0; j < mCountInLines[i]; j++, index++) {
                View child = getChildAt(index);
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                int right = left + params.mWidth;
                int bottom = top + params.mHeight;

                child.layout(left, top, right, bottom);

                left = right + ((j < mCountInLines[i] - 1) ? MARGIN : 0);

                // After a row's last block, the next row starts one gap lower; no gap follows the
                // final row.
                if (j + 1 >= mCountInLines[i]) {
                    top = bottom + ((i + 1 < mLinesCount) ? MARGIN : 0);
                }
            }
        }
    }

    /**
     * Replaces all children with the main views of the given attachments, then recomputes grouping
     * and template and forces a fresh measure and layout.
     */
    public void setAttachmentsList(List<AttachModel> list) {
        removeAllViews();

        View child;
        ViewGroup parent;
        LayoutParams params;

        for (AttachModel attach : list) {
            child = attach.getMainView(getContext());

            params = new LayoutParams();
            child.setLayoutParams(params);
            // A view still attached to another parent is detached first, since addView needs a
            // parentless child.
            parent = (ViewGroup) child.getParent();

            if (parent != null) {
                parent.removeView(child);
            }

            addView(child);
        }

        mMainCount = getChildCount();

        // Above five children, about half become main blocks, capped at five: 6 give 3, 8 give 4,
        // 20 give 5.
        if (getChildCount() > 5) {
            mMainCount = Math.min((int) (Math.floor((getChildCount() - 1) / 2) + 1), 5);
        }

        mOtherCount = getChildCount() - mMainCount;

        if (mOtherCount > 0) {
            mLinesCount = (int) Math.ceil(mOtherCount / (float) MAX_INLINE) + 1;
            mCountInLines = new int[mLinesCount];

            for (int i = 1; i <= mOtherCount; i++) {
                // Counts are filled from the last line upward, so later rows are full and the
                // first row takes the rest: 8 extra blocks give 2 in row 1 and 6 in row 2.
                int index = mLinesCount - (int) Math.ceil(i / (float) MAX_INLINE);
                mCountInLines[index]++;
            }
        } else {
            mLinesCount = 0;
        }

        setTemplate();

        // Zeroing the cached specs makes the next onMeasure recompute instead of reusing old
        // sizes.
        mCurrentWidthMeasureSpec = 0;
        mCurrentHeightMeasureSpec = 0;
        mChildrenChanged = true;
    }

    private void setTemplate() {
        int count = getChildCount();
        double[] R = getRatios();

        switch (count) {
            case 2: {
                // Two blocks sit side by side when either one is taller than it is wide, otherwise
                // they are stacked.
                mTemplate = R[0] < 1f || R[1] < 1f ? TEMP_HORIZONTAL : TEMP_VERTICAL;

                break;
            }

            default: {
                // With three or more, the first block goes to the left only when it is taller than
                // wide and the product of all main ratios is below 1.
                mTemplate = R.length > 0 && R[0] < 1f && isMostLessOne(R) ? TEMP_HORIZONTAL : TEMP_VERTICAL;
            }
        }
    }

    /**
     * True when the product of all ratios is below 1; an empty array gives 1 and returns false.
     */
    private boolean isMostLessOne(double[] R) {
        boolean ret = false;
        double summ = 1f;

        for (int i = 0; i < R.length; i++)
            summ *= R[i];

        if (summ < 1f) {
            ret = true;
        }

        return ret;
    }

    private double[] getRatios() {
        return getRatios(0, mMainCount);
    }

    /**
     * Reads the ratios of count children from start; each of those children must implement
     * BlockView for the cast to succeed.
     */
    private double[] getRatios(int start, int count) {
        double[] R = new double[count];

        for (int i = start, j = 0; i < start + count; i++, j++) {
            BlockView attachView = (BlockView) getChildAt(i);
            double ratio = attachView.getRatio();
            R[j] = ratio;
        }

        return R;
    }
}
