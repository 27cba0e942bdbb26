/*
 * CardView is a ViewGroup that shows one card of a collection browse view, with a thumbnail, up to
 * three text fields, a full-size transition overlay and borders, all sized and placed from a
 * DistilledCardTemplate. Callers must first call setDistilledTemplate, which finds the child
 * views, and then setCard, which fills the text fields and sets clickability. The template must be
 * set before the first measure, because onMeasure, onLayout and dispatchDraw read it
 * unconditionally. Each measure reapplies the template styling and starts a single thumbnail load:
 * URLs are built on the background executor and the Glide request runs on the UI thread. Taps
 * arrive through the custom gesture listener rather than onTouchEvent, and they either navigate to
 * an article or collection or open a banner's web link.
 */
package wsk.key.p12.browseview.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.analytics.ArticleEvents;
import wsk.key.p12.analytics.BannerEvents;
import wsk.key.p12.analytics.CollectionEvents;
import wsk.key.p12.browseview.utils.ReplacementTokenParser;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.collectionview.controller.LoadAt;
import wsk.key.p12.collectionview.controller.NavigationController;
import wsk.key.p12.collectionview.gesture.HasOnGestureListener;
import wsk.key.p12.collectionview.gesture.OnGestureListener;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.glide.DpsGlideUrl;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.Banner;
import wsk.key.p12.model.Card;
import wsk.key.p12.model.Collection;
import wsk.key.p12.model.CollectionScrollPosition;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.DistilledCardTemplate;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.vo.CardTemplateDescriptor;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.FontUtils;
import wsk.key.p12.utils.PreferencesService;
import wsk.key.p12.utils.UriUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.ThreadUtils;

/**
 * The view representing a card inside a collection view.
 */
public class CardView extends ViewGroup implements HasOnGestureListener
{
    /**
     * Injected, together with the fields below, by the application graph in the constructor; the
     * settings service builds the delivery URLs for the thumbnail.
     */
    @Inject
    SettingsService _settingsService;

    @Inject
    PreferencesService _preferencesService;

    /**
     * Runs the thumbnail URL construction and the unversioned-reference update check off the UI
     * thread.
     */
    @Inject
    BackgroundExecutor _executor;

    /**
     * Posts the Glide request back to the UI thread once the background thread has built the
     * thumbnail URLs.
     */
    @Inject
    ThreadUtils _threadUtils;

    @Inject
    DeviceUtils _deviceUtils;

    /**
     * Analytics trackers, one per clickable content kind: collections, articles and banners.
     */
    @Inject
    CollectionEvents _collectionEvents;

    @Inject
    ArticleEvents _articleEvents;

    @Inject
    BannerEvents _bannerEvents;

    /**
     * Resolves the template's font face names to typefaces for the metadata fields.
     */
    @Inject
    FontUtils _fontUtils;

    /**
     * The parent collection element; when it is null, openNewActivity skips saving the scroll
     * position and analytics, and navigates with a null LoadAt.
     */
    private CollectionElement _collectionElement = null;

    /**
     * Supplies the activity that performs navigation in openNewActivity, which dereferences it
     * whenever a current activity exists.
     */
    private CollectionContext _collectionContext = null;

    private ImageView _thumbnail;

    private View _thumbnailBackground;

    private  LinearLayout _metadataGroup;

    private TextView _field1;

    private TextView _field2;

    private TextView _field3;

    /**
     * Null until setDistilledTemplate is called; the measure, layout and draw overrides
     * dereference it without a null check.
     */
    private DistilledCardTemplate _distilledTemplate = null;

    /**
     * Overlay laid out to fill the whole card and faded in before navigation; on Lollipop and
     * later it gets a unique transition name.
     */
    private View _transitionView;

    private Card _card;

    private Context _context;

    /**
     * Ensures that loadImage starts at most one thumbnail request per assigned card; setCard
     * clears it so the next measure loads the new card's image.
     */
    private AtomicBoolean _thumbnailImageLoaded = new AtomicBoolean(false);

    /**
     * Registered on the template's distillationComplete signal while the template is still
     * uninitialized. post queues requestLayout on the view's UI message queue, so a dispatch from
     * any thread still ends in a UI-thread relayout.
     */
    private Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>() {

        @Override
        public void onDispatch(Void data)
        {
            // Deferring through post keeps requestLayout off the dispatching thread; the next
            // measure then takes the initialized branch.
            post(new Runnable() {

                @Override
                public void run()
                {
                    requestLayout();
                }
            });
        }
    };

    /**
     * Routes a click by content type. The tap handler turns clickability off before calling
     * performClick, so each branch here, or openNewActivity, turns it back on.
     */
    OnClickListener _cardViewOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v)
        {
            ContentElement<?> content = _card.getContentElement();

            if (content instanceof Article || content instanceof Collection)
            {
                openNewActivity();
            }
            else if (content instanceof Banner)
            {
                Banner banner = (Banner)content;
                // Records the banner tap with both the clicked card's collection element and the
                // parent element.
                _bannerEvents.trackClick(_card.getCollectionElement(), _collectionElement);
                // isContentClickable only makes a banner clickable when its tap action is WEB_LINK
                // and its URL is non-null, so a URL is present whenever this branch is reached
                // through a click.
                UriUtils.handleUri(null, UriUtils.stringToAndroidUri(banner.getWebLinkUrl()), true);
                // Re-enabled at once because the link is handled without navigation.
                setClickable(true);
            }
            else
            {
                setClickable(true);
                // Clickability is restored before the exception is thrown, so the card does not
                // stay disabled once the exception propagates.
                throw new IllegalStateException("Illegal ContentElement card clicked: " + content);
            }

        }
    };

    // Notified once the thumbnail has finished loading (or failed to load)
    private volatile CardViewListener _cardViewListener = null;
    /**
     * Set by onThumbnailDone and never cleared in this class, so the listener is notified at most
     * once for each CardView instance.
     */
    private final AtomicBoolean _isThumbnailDone = new AtomicBoolean(false);
    /**
     * Both success and failure count as the thumbnail being done. Returning false leaves Glide's
     * default handling in place, which sets the image or the error drawable.
     */
    private final RequestListener _glideListener = new RequestListener<DpsGlideUrl, GlideDrawable>() {
        @Override
        public boolean onException(Exception e,
                                   DpsGlideUrl model,
                                   Target<GlideDrawable> target,
                                   boolean isFirstResource) {
            onThumbnailDone();
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource,
                                       DpsGlideUrl model,
                                       Target<GlideDrawable> target,
                                       boolean isFromMemoryCache,
                                       boolean isFirstResource) {
            onThumbnailDone();
            return false;
        }
    };

    private OnGestureListener _gestureListener;

    private Drawable _foregroundDrawable;

    /**
     * Injection runs first because the click and gesture code depends on the injected fields. The
     * foreground drawable is the theme's selectableItemBackground, which is drawn over the card to
     * give press feedback.
     */
    public CardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        _context = context;

        // Fills the @Inject fields through the generated members injector.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        setOnClickListener(_cardViewOnClickListener);

        //selectableItemBackground
        int[] customAttrs = new int[]{android.R.attr.selectableItemBackground};
        // The attribute array has a single entry, so index 0 is selectableItemBackground. recycle
        // returns the TypedArray to the system after its drawable has been read.
        TypedArray ta = context.obtainStyledAttributes(customAttrs);
        _foregroundDrawable = ta.getDrawable(0);
        ta.recycle();

        // The callback lets the drawable invalidate this view while its state animates;
        // verifyDrawable accepts it for the same reason.
        _foregroundDrawable.setCallback(this);

        // Consumed by the collection view's gesture system through getOnGestureListener;
        // onTouchEvent returns false, so this listener is what drives pressed state and clicks.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e)
            {
                // Returning true on down claims the gesture, so the later tap, long-press and up
                // callbacks arrive here.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e)
            {
                // Pressed feedback is shown only while the card is clickable, which excludes
                // banners without a web link and cards whose click is still being handled.
                if (isClickable())
                {
                    setPressed(true);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                boolean handled = true;

                if (isClickable())
                {
                    // Turning clickability off before performClick ignores repeated taps until the
                    // click path turns it back on.
                    setClickable(false);
                    setPressed(true);
                    // Holds the pressed state for the system's pressed-state duration and then
                    // clears it, so even a quick tap shows visible feedback.
                    postDelayed(new Runnable() {

                        @Override
                        public void run()
                        {
                            setPressed(false);
                        }
                    }, ViewConfiguration.getPressedStateDuration());

                    // Returns whether the click listener handled the tap; when the card is not
                    // clickable, handled stays true and the tap is still consumed.
                    handled = performClick();
                }

                return handled;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                if (isClickable())
                {
                    // Long press gives the same timed pressed feedback as a tap, but it leaves
                    // clickability unchanged.
                    setPressed(true);
                    postDelayed(new Runnable() {

                        @Override
                        public void run()
                        {
                            setPressed(false);
                        }
                    }, ViewConfiguration.getPressedStateDuration());
                    performLongClick();
                }
            }

            @Override
            public boolean onUp(MotionEvent ev)
            {
                // Focus is requested on up only when the card can take focus in touch mode and
                // does not already have it.
                if (isFocusable() && isFocusableInTouchMode() && !isFocused())
                {
                    requestFocus();
                }
                return true;
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scrollDelta)
            {
                // Any scroll cancels the press highlight; returning null supplies no scroll
                // descriptor from this card.
                setPressed(false);
                return null;
            }
        };
    }

    public void setDistilledTemplate(DistilledCardTemplate distilledTemplate)
    {
        // Only a different template instance causes the child views to be looked up again and the
        // template to be reapplied; passing the same instance again does nothing.
        if (distilledTemplate != _distilledTemplate)
        {
            _distilledTemplate = distilledTemplate;

            // Assign Views
            _thumbnail = (ImageView)findViewById(R.id.cardThumbnail);
            // Child views come from the inflated layout by id, and setCard writes to the field
            // views, so setDistilledTemplate must be called before setCard.
            _thumbnailBackground = findViewById(R.id.cardThumbnailBackground);
            _metadataGroup = (LinearLayout) findViewById(R.id.cardMetadataGroup);
            _field1 = (TextView) findViewById(R.id.cardMetaDataField1);
            _field2 = (TextView) findViewById(R.id.cardMetaDataField2);
            _field3 = (TextView) findViewById(R.id.cardMetaDataField3);
            _transitionView = findViewById(R.id.transitionView);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A random UUID gives each card's overlay a distinct transition name;
                // setTransitionName exists only from Lollipop on.
                _transitionView.setTransitionName(UUID.randomUUID().toString());
            }

            // Refresh all properties from template
            updateTemplateProperties();

        }

    }

    public DistilledCardTemplate getDistilledCardTemplate()
    {
        return _distilledTemplate;
    }

    @SuppressLint("NewApi")
    private void updateTemplateProperties()
    {
        // Does nothing until distillation is done. It runs from setDistilledTemplate and from
        // every onMeasure, so text assigned later by setCard still decides each field's
        // visibility.
        if (_distilledTemplate.initialized)
        {
            // Update CardView properties

            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) getLayoutParams();
            // The cast requires the card to sit in a RecyclerView; other layout params types throw
            // ClassCastException.
            lp.setMargins(_distilledTemplate.marginLeft, _distilledTemplate.marginTop, _distilledTemplate.marginRight, _distilledTemplate.marginBottom);
            setLayoutParams(lp);
            setBackgroundColor(_distilledTemplate.backgroundColor);

            // Set thumbnail overlay color
            _thumbnail.setColorFilter(_distilledTemplate.image.overlayColor, PorterDuff.Mode.SRC_OVER);
            _thumbnailBackground.setBackgroundColor(_distilledTemplate.image.backgroundColor);

            // Update metadata field 1
            DistilledCardTemplate.DistilledTextField field = _distilledTemplate.metadataGroup.field1;
            // A field is shown only when the template defines it and setCard gave it non-empty
            // text; otherwise it is GONE and takes no space in the metadata group.
            if(field != null && _field1.getText().length() != 0) {
                _field1.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);
                _field1.setWidth(field.width);
                _field1.setBackgroundColor(field.backgroundColor);
                _field1.setTextColor(field.fontColor);
                _field1.setTextSize(field.fontSize);
                // Adds the template's extra line height in pixels and keeps the spacing multiplier
                // at 1.
                _field1.setLineSpacing(field.addedLineHeight, 1);
                _field1.setTypeface(_fontUtils.getFontFace(field.fontFace));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field1.setLetterSpacing(field.letterSpacing);
                }
                
                // CENTER maps to centered horizontally and RIGHT to right-aligned; every other
                // value, including LEFT, falls back to left alignment.
                switch(field.align) {
                    case CENTER:
                        _field1.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field1.setGravity(Gravity.RIGHT);
                        break;
                    default:
                        _field1.setGravity(Gravity.LEFT);
                        break;
                }
                
                _field1.setPadding(field.paddingLeft, field.paddingTop, field.paddingRight, field.paddingBottom);
                _field1.setLayoutParams(llp);


            } else {
                _field1.setVisibility(View.GONE);
            }

            // Update metadata field 2
            field = _distilledTemplate.metadataGroup.field2;
            // Same visibility rule as field 1: the template must define the field and its text
            // must be non-empty.
            if(field != null && _field2.getText().length() != 0) {
                _field2.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);
                _field2.setWidth(field.width);
                _field2.setBackgroundColor(field.backgroundColor);
                _field2.setTextColor(field.fontColor);
                _field2.setTextSize(field.fontSize);
                _field2.setLineSpacing(field.addedLineHeight, 1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field2.setLetterSpacing(field.letterSpacing);
                }
                
                switch(field.align) {
                    case CENTER:
                        _field2.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field2.setGravity(Gravity.RIGHT);
                        break;
                    default:
                        _field2.setGravity(Gravity.LEFT);
                        break;
                }

                _field2.setPadding(field.paddingLeft, field.paddingTop, field.paddingRight, field.paddingBottom);
                _field2.setLayoutParams(llp);
                _field2.setTypeface(_fontUtils.getFontFace(field.fontFace));

            } else {
                _field2.setVisibility(View.GONE);
            }

            // Update metadata field 3
            field = _distilledTemplate.metadataGroup.field3;
            // Same visibility rule as the other two fields, applied to field 3.
            if(field != null && _field3.getText().length() != 0) {
                _field3.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);
                _field3.setWidth(field.width);
                _field3.setBackgroundColor(field.backgroundColor);
                _field3.setTextColor(field.fontColor);
                _field3.setTextSize(field.fontSize);
                _field3.setLineSpacing(field.addedLineHeight, 1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field3.setLetterSpacing(field.letterSpacing);
                }
                
                switch(field.align) {
                    case CENTER:
                        _field3.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field3.setGravity(Gravity.RIGHT);
                        break;
                    default:
                        _field3.setGravity(Gravity.LEFT);
                        break;
                }

                _field3.setPadding(field.paddingLeft, field.paddingTop, field.paddingRight, field.paddingBottom);
                _field3.setLayoutParams(llp);
                _field3.setTypeface(_fontUtils.getFontFace(field.fontFace));

            } else {
                _field3.setVisibility(View.GONE);
            }

            // Update metadata-group
            _metadataGroup.setPadding(_distilledTemplate.metadataGroup.paddingLeft, _distilledTemplate.metadataGroup.paddingTop
            ,_distilledTemplate.metadataGroup.paddingRight ,_distilledTemplate.metadataGroup.paddingBottom);

            // The group aligns its fields vertically: CENTER centers them, BOTTOM pins them to the
            // bottom, and any other value pins them to the top.
            switch(_distilledTemplate.metadataGroup.align) {
                case CENTER:
                    _metadataGroup.setGravity(Gravity.CENTER_VERTICAL);
                    break;
                case BOTTOM:
                    _metadataGroup.setGravity(Gravity.BOTTOM);
                    break;
                default:
                    _metadataGroup.setGravity(Gravity.TOP);
                    break;
            }

            _metadataGroup.setBackgroundColor(_distilledTemplate.metadataGroup.backgroundColor);

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The overlay is always measured with the parent's specs, even before the template is
        // initialized, because onLayout sizes it to the full card.
        _transitionView.measure(widthMeasureSpec, heightMeasureSpec);

        if (_distilledTemplate.initialized)
        {
            updateTemplateProperties();

            // The card ignores the parent's specs and takes the template's exact size; a 300 by
            // 400 template gives a measured 300 by 400 even if the parent offers the full screen
            // width.
            super.onMeasure(MeasureSpec.makeMeasureSpec(_distilledTemplate.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(_distilledTemplate.height, MeasureSpec.EXACTLY));
            _thumbnailBackground.measure(MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY));
            _thumbnail.measure(MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY));
            // Each child is measured at its template size so that the template coordinates used in
            // onLayout fit exactly.
            _metadataGroup.measure(MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.height, MeasureSpec.EXACTLY));

            // Fetch an image after measurement, as resampling is based on image view size
            loadImage();
        }
        else
        {
            // Request a new layout once the template distillation is complete
            _distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The overlay covers the card from its own origin; for example, l 100 and r 400 give an
        // overlay 300 wide placed at 0.
        _transitionView.layout(0, 0, r-l, b-t);

        // Only update child view positions if distilled properties are available
        if (_distilledTemplate.initialized)
        {
            // A hidden image is not laid out in this pass, so the thumbnail views keep whatever
            // bounds they had before.
            if (_distilledTemplate.image.isVisible)
            {
                _thumbnailBackground.layout(_distilledTemplate.image.left, _distilledTemplate.image.top, _distilledTemplate.image.right, _distilledTemplate.image.bottom);
                _thumbnail.layout(_distilledTemplate.image.left, _distilledTemplate.image.top, _distilledTemplate.image.right, _distilledTemplate.image.bottom);
            }

            _metadataGroup.layout(_distilledTemplate.metadataGroup.left, _distilledTemplate.metadataGroup.top
                    ,_distilledTemplate.metadataGroup.right, _distilledTemplate.metadataGroup.bottom);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas)
    {
        // Borders are drawn after the children so they sit on top of them. Each border is a
        // rectangle along its edge that is as thick as its stroke; with a width of 300 and a right
        // stroke of 2, the right border spans x from 298 to 300.
        super.dispatchDraw(canvas);
        if (_distilledTemplate.initialized)
        {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            Paint p = new Paint();
            p.setColor(_distilledTemplate.borderRight.color);
            canvas.drawRect(width - _distilledTemplate.borderRight.stroke, 0, width, height, p);

            p.setColor(_distilledTemplate.borderLeft.color);
            canvas.drawRect(0, 0, _distilledTemplate.borderLeft.stroke, height, p);

            p.setColor(_distilledTemplate.borderBottom.color);
            canvas.drawRect(0, height - _distilledTemplate.borderBottom.stroke, width, height, p);

            p.setColor(_distilledTemplate.borderTop.color);
            canvas.drawRect(0, 0, width, _distilledTemplate.borderTop.stroke, p);
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Passes pressed and focused state, including the setPressed calls made by the gesture
        // listener, to the foreground drawable, and redraws so the highlight updates.
        _foregroundDrawable.setState(getDrawableState());
        invalidate();
    }

    /**
     * Called by the layout system when the size is changed.
     * {@inheritDoc}
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight)
    {
        super.onSizeChanged(width, height, oldwidth, oldheight);
        // The foreground drawable always covers the whole card.
        _foregroundDrawable.setBounds(0, 0, width, height);
    }

    /**
     * Called by Android when this view has to be drawn.
     * {@inheritDoc}
     */
    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        // Drawing after super.draw puts the foreground above the children and the borders from
        // dispatchDraw.
        _foregroundDrawable.draw(canvas);
    }

    /**
     * Make sure that this drawable will be redrawn when it changes.
     * {@inheritDoc}
     */
    @Override
    protected boolean verifyDrawable(Drawable who)
    {
        return super.verifyDrawable(who) || who == _foregroundDrawable;
    }

    /**
     * This call is propagated to {@link #_foregroundDrawable}.
     * {@inheritDoc}
     */
    @TargetApi(11)
    @Override
    public void jumpDrawablesToCurrentState()
    {
        super.jumpDrawablesToCurrentState();
        _foregroundDrawable.jumpToCurrentState();
    }

    /**
     * This call is propagated to {@link #_foregroundDrawable}.
     * {@inheritDoc}
     */
    @TargetApi(21)
    @Override
    public void drawableHotspotChanged(float x, float y)
    {
        super.drawableHotspotChanged(x, y);
        // Moves the ripple origin to the hotspot; onTouchEvent supplies the touch coordinates.
        _foregroundDrawable.setHotspot(x, y);
    }

    /**
     * Assigns a card to the view.
     * @param card the card to display
     */
    public void setCard(Card card)
    {
        // The field views must already be assigned by setDistilledTemplate.
        _card = card;

        if (_thumbnail != null)
        {
            // Clears any previous card's thumbnail on a reused view; the thumbnail is null only if
            // no template has been set.
            _thumbnail.setImageResource(android.R.color.transparent);
        }
        // Lets the next measure start a load for this card's image.
        _thumbnailImageLoaded.set(false);

        ContentElement<?> content = card.getContentElement();
        CardTemplateDescriptor.MetadataGroup metadataGroup = card.getTemplate().getMetadataGroup();
        // The accessibility description joins the field texts with spaces; for example, field 1
        // "Title" and field 2 "Author" give "Title Author".
        String contentDescriptionForAccessibility = "";
        String fieldText;
        if (metadataGroup.field1 != null)
        {
            fieldText = ReplacementTokenParser.parseTokenString(metadataGroup.field1.text, content, _context);
            _field1.setText(fieldText);
            contentDescriptionForAccessibility = fieldText;
        }
        else
        {
            _field1.setText("");
        }
        if (metadataGroup.field2 != null)
        {
            fieldText = ReplacementTokenParser.parseTokenString(metadataGroup.field2.text, content, _context);
            _field2.setText(fieldText);
            contentDescriptionForAccessibility += " " + fieldText;
        }
        else
        {
            _field2.setText("");
        }
        if (metadataGroup.field3 != null)
        {
            fieldText = ReplacementTokenParser.parseTokenString(metadataGroup.field3.text, content, _context);
            _field3.setText(fieldText);
            contentDescriptionForAccessibility += " " + fieldText;
        }
        else
        {
            _field3.setText("");
        }
        setContentDescriptionForAccessibility(contentDescriptionForAccessibility);

        // Clickability is decided once per assigned card; click handling later re-enables it after
        // each tap.
        setClickable(isContentClickable(content));
    }

    private boolean isContentClickable(ContentElement content)
    {
        // Banners are only clickable when tapAction == WEB_LINK and webLinkUrl != null.
        boolean clickable = true;

        if (content instanceof Banner)
        {
            Banner banner = (Banner)content;
            clickable = (banner.getTapAction() == Banner.TapAction.WEB_LINK && banner.getWebLinkUrl() != null);
        }

        return clickable;
    }

    /**
     * Stores a reference to the collection element that caused this views creation
     * @param collectionElement Collection element
     */
    public void setParentCollectionElement(CollectionElement collectionElement)
    {
        _collectionElement = collectionElement;
    }

    /**
     * Stores the collection context
     * @param collectionContext of the collection view displaying this card
     */
    public void setCollectionContext(CollectionContext collectionContext) {
        _collectionContext = collectionContext;
    }

    /**
     * Returns the card
     * @return associated with this card view instance
     */
    public Card getCard() {
        return _card;
    }

    @TargetApi(21)
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawableHotspotChanged(event.getX(), event.getY());
        }
        // Returning false leaves touch handling to the gesture listener; the override only moves
        // the ripple hotspot on Lollipop and later.
        return false;
    }

    /**
     * Sets this view's content description if available, otherwise uses a default value
     * @param description the content description
     */
    public void setContentDescriptionForAccessibility(String description)
    {
        // A null or empty description falls back to the default card description string resource.
        if (!Strings.isNullOrEmpty(description))
        {
            setContentDescription(description);
        }
        else
        {
            setContentDescription(getResources().getString(R.string.default_card_content_description));
        }
    }

    private boolean shouldSkipLevel(ContentElement<?> content)
    {
        // True only for a Collection when the SkipCollectionBrowsePage preference is set (default
        // false) or the collection opens to its content view; articles never skip a level.
        boolean skipLevel = false;

        boolean skipBrowsePageOnClick = _preferencesService.getBoolean("SkipCollectionBrowsePage", false);

        if (content instanceof Collection)
        {
            Collection c = (Collection)content;

            if (skipBrowsePageOnClick || Collection.OpenTo.CONTENT_VIEW==c.getOpenTo()) {
                skipLevel = true;
            }
        }

        return skipLevel;
    }

    private void openNewActivity()
    {
        // The overlay fades in before navigation starts; when there is no current activity, the
        // card only becomes clickable again.
        showTransitionView();
        Activity activity = MainApplication.getCurrentActivity();

        if (activity == null) {
            DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Current activity was null when trying to open a new activity.");
            setClickable(true);
        }
        else {
            // Update the unversioned reference of the clicked element
            if (!_card.getCollectionElement().isVersioned()) {
                // Elements that are not versioned refresh their unversioned reference before
                // navigation.
                _card.getCollectionElement().getUnversionedReference().update(false);
            }

            ContentElement<?> content = _card.getContentElement();

            LoadAt loadAt = null;

            // Without a parent element, loadAt stays null, nothing is tracked, and navigateTo
            // still runs.
            if (!(_collectionElement == null)) {
                // Remember the scroll position so the parent collection can restore it
                _collectionElement.setScrollPosition(new CollectionScrollPosition(content.getName()),
                        new NavigationController.ScrollDescriptor(this, false), false);
                _collectionElement.backgroundPersist();

                if (shouldSkipLevel(content)) {
                    // Skipping a level loads the clicked card's own element; otherwise navigation
                    // loads the parent element's id. Both use the same collection context.
                    loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID, _card.getCollectionElement().getId(), null, null, _collectionContext, null);

                    // For content that is not a shell, the unversioned reference is checked for
                    // updates on the background executor so the click path does not wait for it.
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (!content.isShell()) {
                                _card.getCollectionElement().getUnversionedReference().checkForUpdate();
                            }
                        }
                    });

                } else {
                    loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID, _collectionElement.getId(), null, null, _collectionContext, null);
                }

                // Collections are tracked as collection clicks, and all other content reaching
                // this method is tracked as article clicks.
                if (content instanceof Collection) {
                    _collectionEvents.trackClick(_card.getCollectionElement(), _collectionElement);
                } else {
                    _articleEvents.trackClick(_card.getCollectionElement(), _collectionElement);
                }
            }

            _collectionContext.getActivity().navigateTo(loadAt, this);

            // Clickability is restored once navigateTo returns.
            setClickable(true);
        }
    }

    public void showTransitionView() {
        // On Lollipop and later the overlay fades from 0.1 to full opacity over 200 ms; on earlier
        // versions the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _transitionView.setVisibility(View.VISIBLE);
            Animation alphaAnimation = new AlphaAnimation(.1f, 1.0f);
            alphaAnimation.setDuration(200);
            _transitionView.startAnimation(alphaAnimation);
        }
    }

    public void hideTransitionView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Fades from full opacity to 0 over 200 ms, then sets the overlay INVISIBLE, so it
            // keeps its layout bounds.
            Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(200);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _transitionView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            _transitionView.startAnimation(alphaAnimation);
        }
    }

    public View getTransitionView() {
        return _transitionView;
    }

    private void loadImage()
    {
        final ContentElement<?> content = _card.getContentElement();

        // A card without a default thumbnail href counts as done at once, so a waiting listener is
        // not held back. This check comes before the guard, so it runs on every measure.
        if (content.getDynamicThumbnailHref() == null || content.getDynamicThumbnailHref().getDefaultHref() == null) {
            onThumbnailDone();
            return;
        }
        // compareAndSet lets only the first measure after setCard start a request; later measures
        // return here.
        if (!_thumbnailImageLoaded.compareAndSet(false, true)) {
            return;
        }

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Asks for a URL sized to the template image, so the server can return a
                    // downsampled thumbnail; createDeliveryUrl may throw IOException.
                    final String downSampledUrl = _settingsService.createDeliveryUrl(content.getSelfHref(), content.getDynamicThumbnailHref().getHrefForSize(_distilledTemplate.image.width, _distilledTemplate.image.height));

                    DpsLog.d(DpsLogCategory.DOWNSAMPLING, "thumbnail size %s x %s url: %s", _distilledTemplate.image.width,  _distilledTemplate.image.height, downSampledUrl);

                    final String originalUrl = _settingsService.createDeliveryUrl(content.getSelfHref(), content.getDynamicThumbnailHref().getDefaultHref());
                    // The original URL is passed along only when it differs from the downsampled
                    // one; otherwise null is passed.
                    final String originalUrlForDisplay = originalUrl.equals(downSampledUrl) ? null : originalUrl;
                    _threadUtils.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The view's context must be an Activity; no request is made once that
                            // activity is destroyed.
                            Activity activity = (Activity)_context;
                            if (!activity.isDestroyed()) {
                                // centerCrop fills the thumbnail bounds, and
                                // DiskCacheStrategy.SOURCE caches the downloaded source data
                                // rather than resized results.
                                Glide.with(_context)
                                        .load(new DpsGlideUrl(_collectionElement.getContentElement(), downSampledUrl, originalUrlForDisplay))
                                        .listener(_glideListener)
                                        .centerCrop()
                                        .crossFade()
                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                        .into(_thumbnail);
                            }
                        }
                    });
                }
                catch (IOException e) {
                    // On this path the Glide listener is never reached, so the done notification
                    // comes only from onDetachedFromWindow.
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to load thumbnail url");
                }
            }
        });
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching counts as finishing the thumbnail, so a listener waiting on this card is
        // released even if no load ever completed.
        onThumbnailDone();
    }

    private void onThumbnailDone() {
        // getAndSet makes the notification happen once even if a Glide callback and a detach both
        // call this method.
        if (!_isThumbnailDone.getAndSet(true)) {
            if (_cardViewListener != null) {
                _cardViewListener.onThumbnailDone();
            }
        }
    }

    public void setCardViewListener(CardViewListener cardLoadingListener) {
        // The field is volatile so a listener set on one thread is seen by whichever thread calls
        // onThumbnailDone.
        this._cardViewListener = cardLoadingListener;
    }

    public boolean isThumbnailDone() {
        return _isThumbnailDone.get();
    }

    /**
     * Callback fired once when the thumbnail load succeeds or fails, when no thumbnail href
     * exists, or when the view is detached.
     */
    public static interface CardViewListener {
        void onThumbnailDone();
    }
}
