package wsk.key.p12.collectionview.view;

import android.content.Context;

/**
 * The view of one article. Built in code; the article content view is added at index 0.
 */
public class ArticleView extends EntityView {

    public ArticleView(Context context) {
        super(context);
    }
}
