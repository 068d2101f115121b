/*
 * Arranges attachment views in a mosaic of exact-sized blocks whose shapes follow each child's
 * width-to-height ratio. setAttachmentsList adds the children, splits them into a main group and
 * further rows of at most six, and picks a template from the main group's ratios; the counts it
 * sets drive both the measure and layout passes. onMeasure works out every child's size, stores it
 * in this layout's own LayoutParams and measures the child exactly, and onLayout then places the
 * children from those stored sizes. With three or more main blocks, the group is either one block
 * beside a column of the others or one block above a row of the others, separated by 8-pixel gaps.
 */
package com.mt.app.spaces.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.mt.app.spaces.Attach.AttachModel;
import com.mt.app.spaces.classes.Toolkit;
import com.mt.app.spaces.interfaces.BlockView;

import java.util.List;

public class BlocksLayout extends ViewGroup
{
	/**
	 * Upper bound for the blocks in one extra row; the main group is capped at one less.
	 */
	private static final int MAX_INLINE = 6;

	private static final int TEMP_VERTICAL = 0;
	private static final int TEMP_HORIZONTAL = 1;

	/**
	 * Gap between neighbouring blocks, used directly as pixels in both passes.
	 */
	private static final int MARGIN = 8;
	private static final int HEIGHT_MARGIN = Toolkit.dp(200);

	/**
	 * Chosen by setTemplate; TEMP_HORIZONTAL puts main blocks side by side or one beside a column,
	 * TEMP_VERTICAL stacks them or puts one above a row.
	 */
	private int mTemplate = TEMP_HORIZONTAL;
	private int mMainCount = 0;
	private int mOtherCount = 0;
	/**
	 * Number of rows including row 0, the main group; it stays 0 when there are no extra blocks,
	 * so the extra-row loops do not run.
	 */
	private int mLinesCount = 0;

	/**
	 * Block count per row, indexed like mLinesCount; entry 0 is never filled, since the main group
	 * is sized by mMainCount.
	 */
	private int[] mCountInLines;

	/**
	 * Specs of the last full measure; setAttachmentsList resets them to 0 so the next onMeasure
	 * recomputes.
	 */
	private int mCurrentWidthMeasureSpec = 0;
	private int mCurrentHeightMeasureSpec = 0;
	private int mHeight, mWidth;

	private int mMaxHeight;

	/**
	 * Set by a full measure so that onLayout repositions the children even when its bounds did not
	 * change.
	 */
	private boolean mLayoutPending = false;

	public BlocksLayout(Context context)
	{
		super(context);

		// Uses the longer display side, so the cap does not depend on the current orientation.
		mMaxHeight = Math.max(Toolkit.displaySize.x, Toolkit.displaySize.y) - HEIGHT_MARGIN;
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
	{
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
	{
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
	{
		return new LayoutParams(p);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return new LayoutParams();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Same specs as last time: report the cached size without touching the children again.
		if (mCurrentWidthMeasureSpec == widthMeasureSpec && mCurrentHeightMeasureSpec == heightMeasureSpec)
		{
			setMeasuredDimension(mWidth, mHeight);

			return;
		}

		mCurrentWidthMeasureSpec = widthMeasureSpec;
		mCurrentHeightMeasureSpec = heightMeasureSpec;
		mLayoutPending = true;

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		mWidth = 0;
		mHeight = 0;

		mWidth = MeasureSpec.getSize(widthMeasureSpec);

		final int count = getChildCount();
		int index = 0;

		View child;
		LayoutParams lp;

		double[] ratios = getRatios();

		int[] childW = new int[count];
		int[] childH = new int[count];

		double sizeOfMargins = 0;
		if (count > 2)
		{
			// Gaps between the mMainCount - 1 blocks in the row under the main block in the
			// vertical template.
			sizeOfMargins = (mMainCount - 2) * MARGIN;
		}

		for (int i = 0; i < mMainCount; i++)
		{
			child = getChildAt(index);

			lp = (LayoutParams) child.getLayoutParams();

			double childRatio = 1;
			if (child instanceof BlockView)
			{
				childRatio = ((BlockView) child).getRatio();
			}

			// A single block fills the width at its own ratio; for example width 1000 and ratio
			// 0.5 give height 2000, and with a cap of 1400 the block becomes 700 by 1400 and the
			// layout narrows to 700.
			if (count == 1)
			{
				lp.mWidth = mWidth;
				childW[index] = lp.mWidth;

				lp.mHeight = (int) (lp.mWidth/childRatio);
				childH[index] = lp.mHeight;

				if (lp.mHeight > mMaxHeight)
				{
					lp.mHeight = mMaxHeight;
					childH[index] = lp.mHeight;
					lp.mWidth = (int) (lp.mHeight * childRatio);
					childW[index] = lp.mWidth;
				}

				mWidth = lp.mWidth;
				mHeight = lp.mHeight;
			}
			else if (count == 2)
			{
				switch (mTemplate)
				{
					case TEMP_HORIZONTAL:
						// All blocks share one height and their widths plus the gap between them
						// fill the full width. For example, width 1008 with ratios 0.5 and 1.5
						// gives height 500 and widths 250 and 750.
						lp.mHeight = (int) ((mWidth - MARGIN)/(ratios[0] + ratios[1]));
						childH[index] = lp.mHeight;
						lp.mWidth = (int) (lp.mHeight * childRatio);
						childW[index] = lp.mWidth;

						if (mHeight == 0)
							mHeight = lp.mHeight;
						break;

					// Each block takes the full width and they stack, with one gap between them.
					case TEMP_VERTICAL:
						lp.mWidth = mWidth;
						childW[index] = lp.mWidth;
						lp.mHeight = (int) (lp.mWidth/childRatio);
						childH[index] = lp.mHeight;
						mHeight += (lp.mHeight + (index < count - 1 ? MARGIN : 0));
						break;
				}
			}
			else
			{
				switch (mTemplate)
				{
					case TEMP_HORIZONTAL:
						if (index == 0)
						{
							// The main block's width is chosen so its height matches the stacked
							// column on its right.
							lp.mWidth = calculateMainSubBlockWidth(mWidth, MARGIN, ratios);
							childW[index] = lp.mWidth;
							lp.mHeight = (int) (lp.mWidth/childRatio);
							childH[index] = lp.mHeight;
							mHeight = lp.mHeight;
						}
						else
						{
							// The main block has been measured

							lp.mWidth = mWidth - MARGIN - childW[0];
							childW[index] = lp.mWidth;

							// Blocks above the last one in the column keep their own ratio at the
							// column width.
							if (index + 1 < mMainCount)
							{
								lp.mHeight = (int) (lp.mWidth/childRatio);
								childH[index] = lp.mHeight;
							}
							else
							{
								// Last block
								int sumOfPrevSubBlocks = 0;

								for (int j = 1; j < index; j++)
								{
									sumOfPrevSubBlocks += childH[j] + MARGIN;
								}

								// The last block in the column takes whatever height remains, so
								// the column ends level with the main block even after rounding.
								lp.mHeight = mHeight - sumOfPrevSubBlocks;
								childH[index] = lp.mHeight;
							}
						}
						break;

					case TEMP_VERTICAL:
						if (index == 0)
						{
							lp.mWidth = mWidth;
							childW[index] = lp.mWidth;
							lp.mHeight = (int) (lp.mWidth/childRatio);
							childH[index] = lp.mHeight;

							if (lp.mHeight > mMaxHeight)
							{
								lp.mHeight = mMaxHeight;
								childH[index] = lp.mHeight;
								lp.mWidth = (int) (lp.mHeight * childRatio);
								childW[index] = lp.mWidth;
							}

							// If the cap narrowed the main block, the row below and all extra rows
							// use this narrower width too.
							mWidth = lp.mWidth;

							mHeight += (lp.mHeight + MARGIN);
						}
						else
						{
							// Blocks in the row share one height, so widths plus gaps fill the
							// width; for example width 1008, two gaps of 8 and ratios 1 and 1 give
							// height 496.
							lp.mHeight = (int) ((mWidth - sizeOfMargins)/calculateRSumExceptFirst(ratios));
							childH[index] = lp.mHeight;
							lp.mWidth = (int) (lp.mHeight * childRatio);
							childW[index] = lp.mWidth;

							// The row height is added once, from its first block.
							if (index == 1)
								mHeight += lp.mHeight;
						}
						break;

				}
			}

			child.measure(MeasureSpec.makeMeasureSpec(lp.mWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lp.mHeight, MeasureSpec.EXACTLY));

			index++;
		}

		// Measuring other blocks
		for (int line = 1; line < mLinesCount; line++)
		{
			// Each extra row starts one gap below the one above and is sized like a justified row:
			// one shared height, widths from the ratios.
			mHeight += MARGIN;
			double[] lineRatios = getRatios(index, mCountInLines[line]);
			int[] lineChildW = new int[mCountInLines[line]];
			int[] lineChildH = new int[mCountInLines[line]];

			double lineSizeOfMargins = 0;
			if (mCountInLines[line] > 1)
				lineSizeOfMargins = (mCountInLines[line] - 1) * MARGIN;

			for (int i = 0; i < mCountInLines[line]; i++)
			{
				child = getChildAt(index);
				lp = (LayoutParams) child.getLayoutParams();

				double childRatio = 1;
				if (child instanceof BlockView)
				{
					childRatio = ((BlockView) child).getRatio();
				}

				lp.mHeight = (int) ((mWidth - lineSizeOfMargins)/calculateRSum(lineRatios));
				lineChildH[i] = lp.mHeight;
				lp.mWidth = (int) (lp.mHeight * childRatio);
				lineChildW[i] = lp.mWidth;

				if (i == 0)
					mHeight += lp.mHeight;

				child.measure(MeasureSpec.makeMeasureSpec(lp.mWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lp.mHeight, MeasureSpec.EXACTLY));

				index++;
			}
		}

		setMeasuredDimension(mWidth, mHeight);
	}

	/**
	 * Solves for the main width w0 so that w0 / ratios[0] equals the summed heights of the other
	 * blocks at column width W - M - w0 plus their gaps. For W 1008, M 8 and ratios 0.5, 1, 1 the
	 * column is (1008 - 12) / 2 = 498 wide, the result is 502, and both sides are 1004 high.
	 */
	private int calculateMainSubBlockWidth(int mWidth, int MARGIN, double[] ratios)
	{
		double rSumMulM1 = 1;
		for (int i = 1; i < ratios.length; i++) rSumMulM1 *= ratios[i];

		double rProductMulSum = 0;
		int sumCoeff = ratios.length - 2;
		for (int i = 0; i < ratios.length; i++)
		{
			double nextMul = 1;
			for (int j = 0; j < ratios.length; j++)
			{
				if (i == j) continue;
				nextMul *= ratios[j];
			}
			rProductMulSum += nextMul;
		}

		return (int) (mWidth - rSumMulM1 * (mWidth - (sumCoeff * ratios[0] + 1) * MARGIN)/rProductMulSum - MARGIN);
	}

	private double calculateRSum(double[] lineRatios)
	{
		double rSum = 0;

		for (int i = 0; i < lineRatios.length; i++)
		{
			rSum += lineRatios[i];
		}

		return rSum;
	}

	private double calculateRSumExceptFirst(double[] ratios)
	{
		double rSumExceptFirst = 0;

		for (int i = 1; i < ratios.length; i++)
		{
			rSumExceptFirst += ratios[i];
		}

		return rSumExceptFirst;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Positions come from the sizes stored in LayoutParams by onMeasure. When nothing changed,
		// the children keep their previous placement unless they were measured again.
		if (!changed && !mLayoutPending) return;
		mLayoutPending = false;

		final int count = getChildCount();
		int index = 0;

		int y = 0;
		int x = 0;

		int childRight = 0;
		int childBottom = 0;
		int childLeft = 0;
		int childTop = 0;

		View child;
		LayoutParams lp;

		// in this case the next is true: mMainCount <= count
		for (int i = 0; i < mMainCount; i++)
		{
			child = getChildAt(index);
			lp = (LayoutParams) child.getLayoutParams();

			// Branches on the total child count, matching the cases onMeasure sized.
			switch (count)
			{
				case 1:
					childLeft = 0;
					childTop = 0;
					childRight = lp.mWidth;
					childBottom = lp.mHeight;
					break;

				case 2:
					switch (mTemplate)
					{
						case TEMP_HORIZONTAL:
							childLeft = x;
							childTop = 0;
							childRight = childLeft + lp.mWidth;
							childBottom = lp.mHeight;

							x = childRight + (index < count - 1 ? MARGIN : 0);
							break;

						case TEMP_VERTICAL:
							childLeft = 0;
							childTop = y;
							childRight = lp.mWidth;
							childBottom = childTop + lp.mHeight;
							y = childBottom + (index < count - 1 ? MARGIN : 0);
							break;
					}
					break;

				default:
					switch (mTemplate)
					{
						// Main block at the top-left, then the rest left to right in one row below
						// it.
						case TEMP_VERTICAL:
							if (index == 0)
							{
								childLeft = 0;
								childTop = 0;
								childRight = lp.mWidth;
								childBottom = lp.mHeight;
								y = childBottom + MARGIN;
							}
							else
							{
								childLeft = x;
								childTop = y;
								childRight = childLeft + lp.mWidth;
								childBottom = childTop + lp.mHeight;
								x = childRight + (index < count - 1 ? MARGIN : 0);
							}
							break;

						// Main block at the left, then the rest top to bottom in one column to its
						// right.
						case TEMP_HORIZONTAL:
							if (index == 0)
							{
								childLeft = 0;
								childTop = 0;
								childRight = lp.mWidth;
								childBottom = lp.mHeight;
								x = childRight + MARGIN;
							}
							else
							{
								childLeft = x;
								childTop = y;
								childRight = childLeft + lp.mWidth;
								childBottom = childTop + lp.mHeight;
								y = childBottom + (index < count - 1 ? MARGIN : 0);
							}
							break;
					}
					break;
			}

			// After the last main block, the first extra row starts one gap below its bottom edge.
			if (mOtherCount > 0 && index + 1 >= mMainCount) // Has next line
				y = childBottom + MARGIN;

			child.layout(childLeft, childTop, childRight, childBottom);

			index++;
		}

		// Each extra row starts again at the left edge; after its last block y moves down one gap,
		// but not after the final row.
		for (int line = 1; line < mLinesCount; line++)
		{
			childLeft = 0;
			for (int i = 0; i < mCountInLines[line]; i++)
			{
				child = getChildAt(index);
				lp = (LayoutParams) child.getLayoutParams();

				childRight = childLeft + lp.mWidth;
				childBottom = y + lp.mHeight;

				child.layout(childLeft, y, childRight, childBottom);

				childLeft = childRight + (i < mCountInLines[line] - 1 ? MARGIN : 0);

				// Last block of the line moves to the next line
				if (i + 1 >= mCountInLines[line])
					y = childBottom + (line + 1 < mLinesCount ? MARGIN : 0);

				index++;
			}
		}
	}

	public void setAttachmentsList(List<AttachModel> attachList)
	{
		// Rebuilds the children from scratch; the layout is driven only by the counts set below.
		removeAllViews();

		for (AttachModel am : attachList)
		{
			View daView = am.getMainView(getContext());
			daView.setLayoutParams(new LayoutParams());

			// A view can have only one parent, and addView would throw if the view were still
			// attached elsewhere.
			ViewGroup parent = (ViewGroup) daView.getParent();
			if (parent != null)
			{
				parent.removeView(daView);
			}

			addView(daView);
		}

		mMainCount = getChildCount();

		if (getChildCount() > MAX_INLINE - 1)
		{
			// Integer division happens before Math.floor: 8 children give 7 / 2 = 3, plus 1, so a
			// main group of 4 and 4 extras.
			mMainCount = (int) (Math.floor((getChildCount() - 1)/2) + 1);
			mMainCount = Math.min(mMainCount, MAX_INLINE - 1);
		}

		mOtherCount = getChildCount() - mMainCount;
		mLinesCount = 0;
		mCurrentWidthMeasureSpec = 0;
		mCurrentHeightMeasureSpec = 0;
		if (mOtherCount > 0)
		{
			mLinesCount = (int) Math.ceil(mOtherCount/(float) MAX_INLINE) + 1;
			mCountInLines = new int[mLinesCount];

			for (int i = 1; i <= mOtherCount; i++)
			{
				// Counts extras from the last row upward, six to a row, so earlier rows get the
				// remainder; 8 extras over 3 rows give rows 1 and 2 counts 2 and 6.
				int line = mLinesCount - (int) Math.ceil(i/(float) MAX_INLINE);
				mCountInLines[line]++;
			}
		}

		setTemplate();
	}

	/**
	 * Ratios below 1 mean a block taller than wide, and tall blocks are set side by side or beside
	 * a column.
	 */
	private void setTemplate()
	{
		final int count = getChildCount();

		double[] ratios = getRatios();

		switch (count)
		{
			case 2:
				mTemplate = ratios[0] < 1 || ratios[1] < 1 ? TEMP_HORIZONTAL : TEMP_VERTICAL;
				break;

			default:
				// Also used for a single child, where onMeasure and onLayout ignore the template.
				mTemplate = ratios[0] < 1 && isMostLessOne(ratios) ? TEMP_HORIZONTAL : TEMP_VERTICAL;
				break;
		}
	}

	/**
	 * True when the product of all ratios is below 1, so tall blocks outweigh wide ones.
	 */
	private boolean isMostLessOne(double[] ratios)
	{
		double mul = 1;
		for (double rr : ratios)
		{
			mul *= rr;
		}
		return mul < 1;
	}

	private double[] getRatios()
	{
		return getRatios(0, mMainCount);
	}

	/**
	 * Every child in the range must implement BlockView, or the cast throws.
	 */
	private double[] getRatios(int start, int length)
	{
		double[] ratios = new double[length];

		for (int i = start, j = 0; i < start + length; i++, j++)
		{
			ratios[j] = ((BlockView) getChildAt(i)).getRatio();
		}

		return ratios;
	}

	public static class LayoutParams extends ViewGroup.LayoutParams
	{
		/**
		 * Size computed by onMeasure and read by onLayout; onMeasure replaces these defaults.
		 */
		private int mWidth = 1;
		private int mHeight = 1;

		private int mMargin = 0;

		public LayoutParams(int width, int height)
		{
			super(width, height);
		}

		public LayoutParams(Context c, AttributeSet attrs)
		{
			super(c, attrs);
		}

		/**
		 * Copies the computed size only when the source is this same LayoutParams type.
		 */
		public LayoutParams(ViewGroup.LayoutParams source)
		{
			super(source);
			if (source instanceof LayoutParams)
			{
				this.mWidth = ((LayoutParams) source).mWidth;
				this.mHeight = ((LayoutParams) source).mHeight;
			}
		}

		public LayoutParams()
		{
			this(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		}

		public int getMargin()
		{
			return mMargin;
		}

		public void setMargin(int mMargin)
		{
			this.mMargin = mMargin;
		}
	}
}
