/*
 * An EntityView built in code whose only added behaviour is converting its children's layout
 * params before each measure.
 */
package wsk.key.p12.collectionview.view;

import android.content.Context;
import android.view.View;

/**
 * The view of one article. Built in code; the article content view is added at index 0.
 */
public class ArticleView extends EntityView {

    public ArticleView(Context context) {
        super(context);
    }

    /**
     * The content controllers size their view with plain ViewGroup.LayoutParams after it was added
     * (HtmlArticleContentViewController.setMaxDimensions); they are turned into this layout's own
     * params before measuring, which needs margin params.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Runs on every measure, so params replaced after adding are converted on the next
            // layout pass; children whose params already fit are left untouched.
            if (!checkLayoutParams(child.getLayoutParams())) {
                child.setLayoutParams(generateLayoutParams(child.getLayoutParams()));
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
