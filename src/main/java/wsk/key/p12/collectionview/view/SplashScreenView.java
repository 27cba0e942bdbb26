/*
 * A ViewGroup overlay that shows an image with a progress wheel and status text while an operation
 * runs, then hides itself. Layout centers the wheel, image and retry button, and stacks the
 * remaining children above and below the wheel. At the end of each layout it starts a one-time
 * image load: the URL is built on a background executor and Glide is run on the UI thread.
 * setOperation must be called on the main thread. It moves pause/resume and removal listeners from
 * the old operation to the new one, and the removal handler turns the final state into status
 * text, a retry button or an error dialog. postConstruct caches the child views; setOperation and
 * onLayout call it, but setTitle relies on it having run already.
 */
package wsk.key.p12.collectionview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.ViewerExceptionCode;
import wsk.key.p12.collectionview.gesture.HasOnDoubleTapListener;
import wsk.key.p12.collectionview.gesture.HasOnGestureListener;
import wsk.key.p12.collectionview.gesture.OnGestureListener;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.DynamicSizedImageHref;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationBucket;
import wsk.key.p12.operation.OperationChildItemListener;
import wsk.key.p12.operation.OperationList;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.operation.OperationState;
import wsk.key.p12.operation.exceptions.DistributionException;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.CalledFromWrongThreadException;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * Implements the gesture interfaces by handing out one listener that claims touch-down events.
 */
public class SplashScreenView extends ViewGroup implements HasOnDoubleTapListener, HasOnGestureListener
{
    /**
     * Each way animate can hide the view ends with the visibility set to GONE.
     */
    public enum AnimationType
    {
        REVEAL_AND_HIDE,
        FADE_AND_HIDE,
        TWO_STAGE_FADE_AND_HIDE
    }

    /**
     * The three injected fields are package-visible so the injection adapter can assign them
     * during the constructor.
     */
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    BackgroundExecutor _backgroundExecutor;

    private TextView _operationProgressView = null;
    private TextView _titleView = null;
    private OperationProgressWheel _progressWheel = null;
    private CircularImageView _imageView = null;
    private TextView _downloadThrowableView = null;
    private ImageView _retryButton = null;
    private AlertDialog _previewHintDialog = null;
    /**
     * loadImage does nothing until both the sized image reference and the parent path are set.
     */
    private DynamicSizedImageHref _dynamicImageUrl = null;
    private String _parentPath = null;
    /**
     * compareAndSet in loadImage means that, of the many onLayout calls, only the first one with
     * both inputs set starts a load; the flag is never reset.
     */
    private AtomicBoolean _isImageLoaded = new AtomicBoolean(false);
    private boolean _hasPostConstructed = false;
    private Operation _operation = null;
    /**
     * Maps an operation state to its status text. When the map is null, state text updates are
     * skipped, and a state missing from the map sets the text to null.
     */
    private Map<OperationState, String> _operationStateTextMap = null;
    /**
     * Set when a FAILED operation is handled and cleared by setOperation; while it is true,
     * pause/resume events leave the error message on screen.
     */
    private boolean _hasOperationFailed = false;
    /**
     * Child operations that are paused now; it is changed only on the UI thread, either through
     * runOnUiThread or in setOperation, which checks for the main thread.
     */
    private final Set<Operation> _pausedOperations = new HashSet<Operation>();
    /**
     * Returning true from onDown claims the touch sequence, so later gesture events still reach
     * this listener.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
    {
        @Override
        public boolean onDown(final MotionEvent e)
        {
            return true;
        }
    };

    /**
     * Only PAUSED and ACTIVE child changes are handled; the work is posted to the UI thread
     * because the event may arrive on another thread.
     */
    private final OperationChildItemListener _operationChildItemStateListener = new OperationChildItemListener()
    {
        @Override
        public void onOperationChildItemStateChange(final Operation<OperationProgress> operation, final OperationState state)
        {
            switch (state)
            {
                case PAUSED:
                case ACTIVE:
                {
                    _threadUtils.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        { //show the paused text only when all operations are paused. Remove from pause state when operation gets resumed.
                            // Each pause adds the child and shows the PAUSED text. A resume shows
                            // the ACTIVE text only once the set is empty. Example: A and B pause,
                            // giving {A,B}; A resumes, leaving {B}, so the method returns and the
                            // paused text stays; B resumes, leaving {}, and the ACTIVE text
                            // appears.
                            if (state == OperationState.PAUSED)
                            {
                                _pausedOperations.add(operation);
                            }
                            else
                            {
                                _pausedOperations.remove(operation);
                                if (!_pausedOperations.isEmpty())
                                {
                                    return;
                                }
                            }
                            // After a failure the error text must not be overwritten by a later
                            // pause or resume.
                            if (_operationStateTextMap != null && !_hasOperationFailed)
                            {
                                _operationProgressView.setText(_operationStateTextMap.get(state));
                            }
                        }
                    });
                    break;
                }
                default:
                {
                }
            }
        }
    };

    /**
     * The status text view stays hidden until the wheel begins drawing determinate progress.
     */
    private final ProgressWheel.ProgressCallback _progressCallback = new ProgressWheel.ProgressCallback()
    {
        @Override
        public void onProgressUpdate(final float percentage)
        {

        }

        @Override
        public void onStartedDrawingDeterminateProgress()
        {
            _operationProgressView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Runs when the operation is removed and also once directly from setOperation, so the current
     * state of a new operation is shown right away; all view changes happen on the UI thread.
     */
    private final Signal.Handler<Operation<OperationProgress>> _operationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation)
        {
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final OperationState state = operation.getState();
                    switch (state)
                    {
                        case FAILED:
                        {
                            _hasOperationFailed = true;
                            _operationProgressView.setVisibility(View.VISIBLE);
                            // An indeterminate wheel is hidden on failure, while a determinate one
                            // stays visible and shows how far the operation got.
                            if (!_progressWheel.isDeterminate())
                            {
                                _progressWheel.setVisibility(View.INVISIBLE);
                            }
                            _retryButton.setVisibility(View.VISIBLE);
                            // The image highlight is turned on with the retry button and turned
                            // off again by setOperation.
                            _imageView.setHightlightEnabled(true);
                            final Throwable throwable = operation.getThrowable();
                            // UnknownHostException gives the no-network text.
                            // DistributionException may also open the preview hint dialog, and
                            // then shows either the no-network text or its own user-facing
                            // message. Any other throwable, including null, gives the generic
                            // text.
                            if (throwable instanceof UnknownHostException)
                            {
                                _operationProgressView.setText(R.string.no_network_available_message);
                            }
                            else if (throwable instanceof DistributionException)
                            {
                                DistributionException exception = (DistributionException) throwable;

                                // The dialog opens in addition to setting the text below, not
                                // instead of it.
                                if (isErrorFromNonExistingPreviewPublication(exception))
                                {
                                    showPreviewHintDialog();
                                }
                                if (exception.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE)
                                {
                                    _operationProgressView.setText(R.string.no_network_available_message);
                                }
                                else
                                {
                                    _operationProgressView.setText(exception.getUserFacingErrorMessage());
                                }
                            }
                            else
                            {
                                _operationProgressView.setText(R.string.could_not_retrieve_content);
                            }
                            break;
                        }
                        case COMPLETED:
                        case CANCELLED:
                        {
                            // COMPLETED and CANCELLED only change the text, and only when a state
                            // text map was given.
                            if (_operationStateTextMap != null)
                            {
                                _operationProgressView.setText(_operationStateTextMap.get(state));
                            }
                            break;
                        }
                        // Other states, such as ACTIVE or PAUSED at the direct dispatch from
                        // setOperation, leave the view unchanged.
                        default:
                        {
                        }
                    }
                }
            });
        }
    };
    /**
     * The context passed in at construction, used to build the preview hint dialog.
     */
    private Context _context;

    public SplashScreenView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        // The injected fields stay null until this call returns, so it runs before anything else
        // in the view.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _context = context;
    }

    /**
     * View lookups are deferred to here because inflated children are added only after the
     * constructor returns. The flag makes repeated calls cheap no-ops.
     */
    public void postConstruct()
    {
        if (_hasPostConstructed == false)
        {
            _titleView = (TextView) findViewByIdNonFinal(R.id.title);
            _progressWheel = (OperationProgressWheel) findViewByIdNonFinal(R.id.progress);
            _imageView = (CircularImageView) findViewByIdNonFinal(R.id.splash_view);
            _operationProgressView = (TextView) findViewByIdNonFinal(R.id.operation_progress);
            _retryButton = (ImageView) findViewByIdNonFinal(R.id.splash_screen_retry_button);
            _hasPostConstructed = true;
        }
    }

    /**
     * findViewById is final in View, so this non-final wrapper lets a subclass replace the lookup
     * that postConstruct uses.
     */
    View findViewByIdNonFinal(int id)
    {
        return findViewById(id);
    }

    /**
     * _titleView is null until postConstruct has run, so this must not be called before that.
     */
    public void setTitle(final String title)
    {
        _titleView.setText(title);
    }

    /**
     * Only stores the values; the load starts in the next onLayout through loadImage, and only if
     * no load has started yet.
     */
    public void setImageViewUrl(String parentPath, DynamicSizedImageHref dynamicUrl)
    {
        _parentPath = parentPath;
        _dynamicImageUrl = dynamicUrl;
    }

    public void setThrowable(final Throwable throwable)
    {
    }

    /**
     * Passing a null operation detaches the previous one and gives the wheel null. The text map
     * may be null, which turns off state text.
     */
    public void setOperation(final Operation operation, final Map<OperationState, String> operationStateTextMap)
    {
        // Views and _pausedOperations are changed directly below, so any other thread is rejected
        // with an exception.
        if (!_threadUtils.isMainThread())
        {
            throw new CalledFromWrongThreadException("Must set Operation from main thread.");
        }

        postConstruct();

        _operationStateTextMap = operationStateTextMap;
        // Pause entries or a failure flag left over from the previous operation would otherwise
        // block or hide the new operation's status text.
        _hasOperationFailed = false;
        _pausedOperations.clear();

        // The old operation is detached first so that its late events cannot change this view.
        // Only OperationList and OperationBucket take child listeners; every operation gets the
        // removal handler.
        if (_operation != null)
        {
            if (_operation instanceof OperationList)
            {
                ((OperationList) _operation).removeOperationChildItemListener(_operationChildItemStateListener);
            }
            else if (_operation instanceof OperationBucket) {
                ((OperationBucket) _operation).removeOperationChildItemListener(_operationChildItemStateListener);
            }

            _operation.getRemovedSignal().remove(_operationRemovedHandler);
        }

        _operation = operation;

        if (_operation != null)
        {
            // Resets the view to its in-progress look: no text, wheel shown, retry button hidden.
            _operationProgressView.setText(null);
            _progressWheel.setVisibility(View.VISIBLE);
            _retryButton.setVisibility(View.INVISIBLE);
            _imageView.setHightlightEnabled(false);
            if (_operation instanceof OperationList)
            {
                ((OperationList) _operation).addOperationChildItemListener(_operationChildItemStateListener);
            }
            else if (_operation instanceof OperationBucket) {
                ((OperationBucket) _operation).addOperationChildItemListener(_operationChildItemStateListener);
            }
            _operation.getRemovedSignal().add(_operationRemovedHandler);

            //now that we have a reference to the new operation, fire the state handler to get the state of the operation and set textual observers
            _operationRemovedHandler.onDispatch(_operation);
        }

        // Runs for a null operation too, so the wheel always matches the current _operation.
        _progressWheel.setCallback(_progressCallback);
        _progressWheel.setOperation(_operation);
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    /**
     * The Lollipop-only API is guarded by the runtime SDK check below, which is why the lint
     * warning is suppressed.
     */
    @SuppressLint("NewApi")
    public void animate(final AnimationType type)
    {
        switch (type)
        {
            case REVEAL_AND_HIDE:
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    // Reverses a circular reveal: the circle starts at half the larger dimension
                    // and shrinks to 0 around the center. Example: for 1080×1920, the center is
                    // (540,960) and the radius goes from 960 to 0.
                    int midX = getMeasuredWidth() / 2;
                    int midY = getMeasuredHeight() / 2;

                    int finalRadius = Math.max(getMeasuredWidth(), getMeasuredHeight()) / 2;

                    Animator anim = ViewAnimationUtils.createCircularReveal(this, midX, midY, finalRadius, 0);
                    anim.addListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(final Animator animation)
                        {
                            super.onAnimationEnd(animation);
                            setVisibility(View.GONE);
                        }
                    });
                    anim.start();
                }
                else
                {
                    // Before Lollipop the circular reveal is not available, so the two-stage fade
                    // is used instead.
                    animate(AnimationType.TWO_STAGE_FADE_AND_HIDE);
                }
                break;
            }
            case FADE_AND_HIDE:
            {
                // Fades the whole view from opaque to transparent over 150 ms, then removes it
                // from layout with GONE.
                final Animation ani = new AlphaAnimation(1.0f, 0.0f);
                ani.setDuration(150);
                ani.setStartOffset(0);
                ani.setRepeatCount(0);
                ani.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(final Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation)
                    {
                        setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation)
                    {
                    }
                });
                startAnimation(ani);
                break;
            }
            case TWO_STAGE_FADE_AND_HIDE:
            {
                // Stage one fades only the children, from alpha 1 to 0 over 150 ms, while the
                // view's own background stays; stage two fades the whole view, about 300 ms in
                // all.
                final ValueAnimator contentFadeOut = ValueAnimator.ofFloat(1.0f, 0.0f);
                contentFadeOut.setDuration(150L);
                contentFadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation)
                    {
                        final float alpha = (Float) animation.getAnimatedValue();
                        for (int i = 0; i < getChildCount(); i++)
                        {
                            final View child = getChildAt(i);
                            child.setAlpha(alpha);
                        }
                    }
                });
                contentFadeOut.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(final Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(final Animator animation)
                    {
                        // Only a normal end starts the second stage; if stage one is cancelled,
                        // the view stays visible with transparent children.
                        animate(AnimationType.FADE_AND_HIDE);
                    }

                    @Override
                    public void onAnimationCancel(final Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(final Animator animation)
                    {
                    }
                });
                contentFadeOut.start();
                break;
            }
        }
    }

    /**
     * Children get MarginLayoutParams because onLayout casts their params to read the top and
     * bottom margins.
     */
    @Override
    public LayoutParams generateLayoutParams(final AttributeSet attrs)
    {
        return new MarginLayoutParams(getContext(), attrs);
    }

    /**
     * Takes its own size straight from the spec sizes and ignores their modes. MATCH_PARENT
     * children get AT_MOST that size, WRAP_CONTENT children get UNSPECIFIED, and fixed sizes get
     * EXACTLY. Example: in a 1080-wide view, a 200 px child is measured at EXACTLY 200 and a
     * MATCH_PARENT child at AT_MOST 1080; margins are not subtracted. GONE children are skipped.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int selfHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(selfWidth, selfHeight);

        for (int i = 0; i < getChildCount(); i++)
        {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE)
            {
                continue;
            }
            final LayoutParams params = child.getLayoutParams();
            int childWidth = params.width == LayoutParams.MATCH_PARENT ? selfWidth : params.width;
            int childHeight = params.height == LayoutParams.MATCH_PARENT ? selfHeight : params.height;

            final int childWidthMode = params.width == LayoutParams.MATCH_PARENT ? MeasureSpec.AT_MOST
                    : params.width == LayoutParams.WRAP_CONTENT ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY;
            final int childHeightMode = params.height == LayoutParams.MATCH_PARENT ? MeasureSpec.AT_MOST
                    : params.height == LayoutParams.WRAP_CONTENT ? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY;

            child.measure(MeasureSpec.makeMeasureSpec(childWidth, childWidthMode), MeasureSpec.makeMeasureSpec(childHeight, childHeightMode));
        }
    }

    /**
     * Centers the wheel, image and retry button on top of each other, then stacks the children
     * before the wheel upward and those after the retry button downward. The wheel must therefore
     * come before the retry button in child order.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
    {
        // Children exist by the time of the first layout, so the cached views can be filled here
        // even if no setter has called postConstruct.
        if (_hasPostConstructed == false)
        {
            postConstruct();
        }

        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        // format the progress wheel
        int childWidth = _progressWheel.getMeasuredWidth();
        int childHeight = _progressWheel.getMeasuredHeight();
        // The division is on ints, so for width 1080 and child 101 the result is (1080 - 101) / 2
        // = 489, and Math.round leaves it unchanged.
        int childLeft = Math.round((width - childWidth) / 2);
        int childTop = Math.round((height - childHeight) / 2);
        int childRight = childLeft + childWidth;
        int childBottom = childTop + childHeight;
        _progressWheel.layout(childLeft, childTop, childRight, childBottom);
        final int progressWheelTop = childTop;
        final int progressWheelBottom = childBottom;

        // format the splash image view
        childWidth = _imageView.getMeasuredWidth();
        childHeight = _imageView.getMeasuredHeight();
        childLeft = Math.round((width - childWidth) / 2);
        childTop = Math.round((height - childHeight) / 2);
        childRight = childLeft + childWidth;
        childBottom = childTop + childHeight;
        _imageView.layout(childLeft, childTop, childRight, childBottom);

        // format the retry button
        childWidth = _retryButton.getMeasuredWidth() + _retryButton.getPaddingLeft() + _retryButton.getPaddingRight();
        childHeight = _retryButton.getMeasuredHeight() + _retryButton.getPaddingTop() + _retryButton.getPaddingBottom();
        childLeft = Math.round((width - childWidth) / 2);
        childTop = Math.round((height - childHeight) / 2);
        childRight = childLeft + childWidth;
        childBottom = childTop + childHeight;
        _retryButton.layout(childLeft, childTop, childRight, childBottom);

        // stack the child views before the progress wheel upwards, above the progress wheel
        childTop = progressWheelTop;
        for (int i = indexOfChild(_progressWheel) - 1; i >= 0; --i)
        {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE)
            {
                continue;
            }
            final MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight() + params.bottomMargin;
            childLeft = Math.round((width - childWidth) / 2);
            childTop -= childHeight;
            childRight = childLeft + childWidth;
            childBottom = childTop + childHeight;
            child.layout(childLeft, childTop, childRight, childBottom);

        }

        // stack the child views after the retry button downwards, below the progress wheel
        childBottom = progressWheelBottom;
        for (int i = indexOfChild(_retryButton) + 1; i < getChildCount(); ++i)
        {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE)
            {
                continue;
            }
            final MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();
            childLeft = Math.round((width - childWidth) / 2);
            childTop = childBottom + params.topMargin;
            childRight = childLeft + childWidth;
            childBottom = childTop + childHeight;
            child.layout(childLeft, childTop, childRight, childBottom);

        }

        // Runs after layout, so the image view already has the width and height needed to choose
        // the sized image.
        loadImage();
    }


    /**
     * True only in preview mode for a 404 on the publication's own href while the current
     * publication is a shell; in that case the user is also shown the setup hint dialog.
     */
    private boolean isErrorFromNonExistingPreviewPublication(final DistributionException exception)
    {
        return _settingsService.isPreview()
                && exception.getResponseCode() == 404
                && exception.getUrl().getPath().equals(_settingsService.getPublicationHref())
                && MainApplication.getPublication().getCurrent().isShell();
    }

    /**
     * The dialog is built once and reused, and it is shown only if it is not already showing, so
     * repeated failures do not stack copies.
     */
    private void showPreviewHintDialog()
    {
        if (_previewHintDialog == null)
        {
            _previewHintDialog = new AlertDialog.Builder(_context)
                    .setTitle(R.string.docused_has_no_draft)
                    .setMessage(R.string.preview_draft_setup_hint)
                    .setPositiveButton(android.R.string.yes, null)
                    .create();
        }
        if (!_previewHintDialog.isShowing())
        {
            _previewHintDialog.show();
        }
    }

    /**
     * The flag is claimed before the background work starts. If building the URL throws
     * IOException, the error is only logged and the flag stays set, so later layouts do not try
     * again.
     */
    private void loadImage()
    {
        if (_dynamicImageUrl != null && _parentPath != null && _isImageLoaded.compareAndSet(false, true))
        {
            // Building the delivery URL may throw IOException, so it is done on the executor; the
            // image view's size is read from that background thread.
            _backgroundExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        final String url = _settingsService.createDeliveryUrl(_parentPath,
                                _dynamicImageUrl.getHrefForSize(_imageView.getWidth(), _imageView.getHeight()));

                        DpsLog.d(DpsLogCategory.DOWNSAMPLING, "splashscreen size %s x %s url: %s",
                                _imageView.getWidth(), _imageView.getHeight(), url);

                        _threadUtils.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Fetching splash screen icon %s", url);

                                // A null URL skips the load and leaves the image view as it is.
                                if (url != null)
                                {
                                    final Context mAppContext = MainApplication.getAppContext();

                                    // Loading through the application context ties the request to
                                    // the application's lifecycle rather than a screen's. SOURCE
                                    // caches the original download on disk, and the image is
                                    // center-cropped with a cross-fade.
                                    Glide.with(mAppContext)
                                            .load(url)
                                            .centerCrop()
                                            .crossFade()
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .into(_imageView);
                                }
                            }
                        });
                    }
                    catch (IOException e)
                    {
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Failed to get splashscreen thumbnail url");
                    }
                }
            });
        }
    }
}
