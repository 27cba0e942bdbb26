/*
 * Draws one slot of the PeekabooController row. By default the slot is a translucent panel,
 * coloured by download state, that lists diagnostic text from its PeekabooInfo; after a tap it
 * shows a snapshot of the entry's controller view, scaled into the slot. setOperation subscribes a
 * handler to an operation's progress signal, which stores a percent and repaints. onMeasure
 * records the size that onDraw fills, and setMaxSize fixes the snapshot bitmap's size. The info is
 * read afresh on every draw.
 */
package wsk.key.p12.placeholder.peekaboo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import wsk.key.p12.articlemodel.Dimension;
import wsk.key.p12.collectionview.controller.ArticleViewController;
import wsk.key.p12.collectionview.gesture.HasOnGestureListener;
import wsk.key.p12.collectionview.gesture.OnGestureListener;
import wsk.key.p12.model.Article;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.signal.Signal;

public class PeekabooView extends View implements HasOnGestureListener {

    /**
     * All fills use alpha 128, half opacity. getColor picks one from the download state, and
     * onDraw tests for GREEN to treat an entry as finished.
     */
    public static final int DEFAULT = Color.argb(128, 0,0,0);
    public static final int GREEN = Color.argb(128,0,255,0);
    public static final int BLUE = Color.argb(128,0,0,255);
    public static final int RED = Color.argb(128,255,0,0);
    public static final int YELLOW = Color.argb(128,255,255,0);
    private OnGestureListener _gestureListener;
    private PeekabooInfo _info;
    private String _header;
    private int _width;
    private int _height;

    /**
     * Whole percent, set by _progressChangeHandler, which repaints through postInvalidate, a call
     * that Android accepts from any thread.
     */
    private int   _downloadProgress;
    private Operation<OperationProgress> _operation;
    private Signal.Handler<Operation<OperationProgress>> _progressChangeHandler;
    private Dimension _maxDimension;

    public PeekabooView(Context context, PeekabooInfo info, String header) {
        super(context);
        _info = info;
        _header = header;
        // A tap switches between the state panel and the snapshot of the controller's view.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                bShowContent = !bShowContent;
                invalidate();
                return true;
            }
        };
        _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
            @Override
            public void onDispatch(Operation<OperationProgress> operation) {
                OperationProgress progress = operation != null ? operation.getProgress() : null;
                // Turns the progress fraction into a percent: 0.456 gives round(45.6) = 46. A null
                // operation or null progress shows 0.
                _downloadProgress = progress != null ? (int) Math.round(progress.getProgressPercent() * 100) : 0;
                postInvalidate();
            }
        };
    }

    /**
     * Must be set before the first tap, because loadBitmapFromView sizes its bitmap from this
     * value.
     */
    public void setMaxSize(Dimension maxDimension){
        this._maxDimension = maxDimension;
    }


    /**
     * The bitmap takes the max dimension, and onDraw scales it into this view's bounds. A new
     * bitmap is made on every draw in content mode.
     */
    private Bitmap loadBitmapFromView(View v, int width, int height) {
        Bitmap b = Bitmap.createBitmap(_maxDimension.width, _maxDimension.height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * Moves the handler from the old operation's signal to the new one, so only one operation
     * updates this view. Passing the current operation again does nothing. The direct dispatch
     * refreshes the percent at once, and clearing the operation sets it to 0.
     */
    public void setOperation(Operation<OperationProgress> value) {
        if (_operation != value) {
            if (_operation != null) {
                // stop listening to old operations progress
                _operation.getProgressSignal().remove(_progressChangeHandler);
            }
            _operation = value;
            if (_operation != null) {
                // listen to new operations progress
                _operation.getProgressSignal().add(_progressChangeHandler);
            }
            // update display
            _progressChangeHandler.onDispatch(_operation);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // In PeekabooController both specs are EXACTLY, so these sizes equal the measured size.
        _width = MeasureSpec.getSize(widthMeasureSpec);
        _height = MeasureSpec.getSize(heightMeasureSpec);
    }

    /**
     * False shows the state panel and true the snapshot. It starts false and changes only on a
     * single tap.
     */
    private boolean bShowContent;

    @Override
    protected void onDraw(Canvas canvas) {
        int yPos = 0;
        // Without info or a view controller, only the header on the DEFAULT fill is drawn.
        if(_info != null && _info.viewController != null) {

            if(bShowContent) {
                Bitmap bm = loadBitmapFromView(_info.viewController.getView(), _width, _height);
                canvas.drawBitmap(bm, null, new Rect(0, 0, _width, _height), null);

            } else {

                int color = getColor(_info);
                // Article entries get the full panel, one line every 30 pixels from y 30. Other
                // controllers get the header, the download state and, when green, the duration.
                if (_info.viewController instanceof ArticleViewController) {
                    ArticleViewController avController = (ArticleViewController) _info.viewController;
                    // An ArticleViewController's content element must be an Article, or this cast
                    // throws.
                    Article article = (Article) avController.getCollectionElement().getContentElement();
                    int index = avController.getCollectionElement().getIndex();
                    boolean isLegacy = article.isLegacyFolioFormat();
                    String storageId = article.getLocalStorageId();
                    int numTiles = article.getTiles() != null ? article.getTiles().size() : 0;

                    canvas.drawColor(color);
                    Paint p = new Paint();
                    p.setTextSize(20);
                    p.setColor(Color.WHITE);
                    canvas.drawText(_header, 10, yPos += 30, p);
                    canvas.drawText("isLegacy: " + (isLegacy ? "1" : "0"), 10, yPos += 30, p);
                    // Shows only the first 8 characters, so a non-null id needs at least 8.
                    canvas.drawText("storageID: " + (storageId != null ? storageId.substring(0, 8) : "N/A"), 10, yPos += 30, p);
                    canvas.drawText("index: " + Integer.toString(index) + " / " + Integer.toString(_info.currentCollectionSize), 10, yPos += 30, p);
                    canvas.drawText("numTiles: " + Integer.toString(numTiles), 10, yPos += 30, p);
                    canvas.drawText("lifecycleState: " + (_info.state != null ? _info.state.toString() : "N/A"), 10, yPos += 30, p);
                    canvas.drawText("accessState: " + article.getAccessState(), 10, yPos += 30, p);
                    // A green fill reports 100 regardless of the last progress event.
                    canvas.drawText("DL_Progress: " + Integer.toString(color == GREEN ? 100 : _downloadProgress), 10, yPos += 30, p);

                    String stateString = "";
                    // A recorded operation's state takes precedence; without one, the downloaded
                    // flag chooses between DOWNLOADED and UNKNOWN.
                    if (_info.operation == null) {
                        stateString = "DL_State: " + (_info.downloaded ? "DOWNLOADED" : "UNKNOWN");
                    } else {
                        stateString = "DL_State: " + _info.operation.getState().toString();
                    }
                    canvas.drawText(stateString, 10, yPos += 30, p);
                    if (color == GREEN) {
                        String durationString = "";
                        if (_info.downloadDuration == 0L) {
                            durationString = "DL_Dur: N/A";
                        } else {
                            durationString = "DL_Dur: " + Long.toString(_info.downloadDuration);
                        }
                        canvas.drawText(durationString, 10, yPos += 30, p);
                    }
                } else {
                    canvas.drawColor(color);
                    Paint p = new Paint();
                    p.setTextSize(20);
                    p.setColor(Color.WHITE);
                    canvas.drawText(_header, 10, yPos += 30, p);
                    String stateString = "";
                    if (_info.operation == null) {
                        stateString = "DL_State: " + (_info.downloaded ? "DOWNLOADED" : "UNKNOWN");
                    } else {
                        stateString = "DL_State: " + _info.operation.getState().toString();
                    }
                    canvas.drawText(stateString, 10, yPos += 30, p);
                    if (color == GREEN) {
                        String durationString = "";
                        if (_info.downloadDuration == 0L) {
                            durationString = "DL_Dur: N/A";
                        } else {
                            durationString = "DL_Dur: " + Long.toString(_info.downloadDuration);
                        }
                        canvas.drawText(durationString, 10, yPos += 30, p);
                    }

                }
            }

        } else {
            canvas.drawColor(DEFAULT);
            Paint p = new Paint();
            p.setTextSize(20);
            p.setColor(Color.WHITE);
            canvas.drawText(_header, 10, yPos += 30, p);

        }

    }

    /**
     * The downloaded flag wins: it gives GREEN and skips the operation. Otherwise INITIALIZED or
     * ACTIVE gives BLUE, COMPLETED gives GREEN, FAILED or CANCELLED gives RED and PAUSED gives
     * YELLOW. Any state not listed, or no operation, keeps DEFAULT.
     */
    private int getColor(PeekabooInfo info) {
        int colorValue = DEFAULT;

        if (info.downloaded) {
            colorValue = GREEN;
        }

        if(!info.downloaded && info.operation != null) {
            switch (info.operation.getState()) {
                case INITIALIZED:
                case ACTIVE:
                    colorValue = BLUE;
                    break;
                case COMPLETED:
                    colorValue = GREEN;
                    break;
                case FAILED:
                case CANCELLED:
                    colorValue = RED;
                    break;
                case PAUSED:
                    colorValue = YELLOW;
                    break;
            }
        }

        return colorValue;
    }

}
