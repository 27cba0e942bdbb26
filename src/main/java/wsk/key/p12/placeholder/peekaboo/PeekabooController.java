/*
 * Arranges up to five PeekabooView slots in one row of equal fifths, ordered far left, near left,
 * in view, near right, far right, with the in-view slot in the middle fifth. onMeasure sizes the
 * row and each slot that is set, onLayout then places each of those slots in its fifth, and
 * setMaxSize passes one size to each of them. Slots left null are skipped in all three.
 */
package wsk.key.p12.placeholder.peekaboo;

import android.view.ViewGroup;

import wsk.key.p12.articlemodel.Dimension;

public class PeekabooController extends ViewGroup {

    /**
     * Forwards to each slot that is set, as measuring and layout do.
     */
    public void setMaxSize(Dimension maxDimension){
        if (_inView != null) {
            _inView.setMaxSize(maxDimension);
        }
        if (_nearRight != null) {
            _nearRight.setMaxSize(maxDimension);
        }
        if (_nearLeft != null) {
            _nearLeft.setMaxSize(maxDimension);
        }
        if (_farRight != null) {
            _farRight.setMaxSize(maxDimension);
        }
        if (_farLeft != null) {
            _farLeft.setMaxSize(maxDimension);
        }

    }

    protected PeekabooController() {
        super(null);
    }

    private PeekabooView _farRight;
    private PeekabooView _nearRight;
    private PeekabooView _inView;
    private PeekabooView _nearLeft;
    private PeekabooView _farLeft;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes of the incoming specs are read and their modes are ignored, so the row
        // takes the full given width and a fifth of the given height, for example 200 out of 1000.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Set own dimensions
        int ownWidth = width;
        int ownHeight = height / 5;
        int dim = ownWidth / 5;


        setMeasuredDimension(ownWidth, ownHeight);

        // Measure children
        dim -= 2;
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(dim, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(ownHeight, MeasureSpec.EXACTLY);

        if (_inView != null) {
            _inView.measure(widthMeasureSpec, heightMeasureSpec );
        }
        if (_nearLeft != null) {
            _nearLeft.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (_nearRight != null) {
            _nearRight.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (_farLeft != null) {
            _farLeft.measure(widthMeasureSpec, heightMeasureSpec );
        }
        if (_farRight != null) {
            _farRight.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (_inView != null) {
            // The middle fifth runs from 1 past two fifths to 1 short of three fifths. For width
            // 500 that is 201 to 299, the 98 pixels measured above. Multiplying before dividing
            // keeps the integer rounding to one step.
            _inView.layout(1 + getMeasuredWidth()*2/5,0, getMeasuredWidth()*3/5 - 1, getMeasuredHeight()  );
        }
        if (_nearRight != null) {
            _nearRight.layout(1 + getMeasuredWidth()* 3/5,0, getMeasuredWidth()*4/5 - 1, getMeasuredHeight());
        }
        if (_nearLeft != null) {
            _nearLeft.layout(1 + getMeasuredWidth()*1/5,0, getMeasuredWidth()*2/5 - 1, getMeasuredHeight() );
        }
        if (_farLeft != null) {
            _farLeft.layout(1 ,0, getMeasuredWidth()*1/5 - 1, getMeasuredHeight() );
        }
        if (_farRight != null) {
            _farRight.layout(1 +getMeasuredWidth() *4/5,0, getMeasuredWidth() - 1  , getMeasuredHeight() );
        }
    }
}
