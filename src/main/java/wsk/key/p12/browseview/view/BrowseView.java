/*
 * Shows a browse page's cards in a RecyclerView and turns each card template's delivered sizes
 * into pixels once the grid width is known. It scrolls only through a gesture listener that it
 * hands out. setAdapter collects the adapter's distilled templates and queues the uninitialised
 * ones. The next onMeasure with a positive width runs distillPendingTemplates, which works down
 * through distill, distillImageAndMetadata, distillMetadataGroup, distillTextField and
 * distillBorder, all built on toPx and parseNumber. The listener's fields carry one gesture's
 * state from onDown to onUp, and _isOnFocus gates drags and flings.
 */
package wsk.key.p12.browseview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.browseview.BrowseViewLayoutManager;
import wsk.key.p12.browseview.CardAdapter;
import wsk.key.p12.collectionview.gesture.HasOnGestureListener;
import wsk.key.p12.collectionview.gesture.OnGestureListener;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.CardMatrix;
import wsk.key.p12.model.CardTemplate;
import wsk.key.p12.model.DistilledCardTemplate;
import wsk.key.p12.model.Layout;
import wsk.key.p12.model.joins.LayoutCardTemplate;
import wsk.key.p12.model.vo.CardTemplateDescriptor;
import wsk.key.p12.utils.DeviceUtils;

/**
 * The grid of cards of a browse page. Touches come only through the central gesture handling: a
 * vertical drag scrolls the grid while the page has focus, and taps go to the cards themselves.
 *
 * A card adapter gets the distilled templates of its layout (for its matrix and the current
 * orientation) before any card view is made. Templates not yet distilled are distilled here once
 * the width of the grid is known, and the grid's top margin becomes the top padding.
 *
 * The ready latch opens on the first layout pass that shows the adapter's cards with their
 * distilled templates, or when the view leaves the window, so nobody waits on a page that is gone.
 */
public class BrowseView extends RecyclerView implements HasOnGestureListener {

    /**
     * Set by the injection in the constructor and read in setAdapter for the current orientation.
     */
    @Inject
    DeviceUtils _deviceUtils;

    /**
     * A count of one: the first countDown opens it for good, and later calls change nothing.
     */
    private final CountDownLatch _readyLatch = new CountDownLatch(1);
    /**
     * Read by canScroll and onFling; it stays false until setIsOnFocus(true), so a new page takes
     * no drags.
     */
    private boolean _isOnFocus = false;

    /**
     * The layout and the templates of the current card adapter, with their holders, until they
     * are distilled.
     */
    private Layout _pendingLayout = null;
    /**
     * Kept parallel to _pendingDistilled: entry i of both lists belongs to the same template, and
     * distillPendingTemplates pairs them by index.
     */
    private final List<CardTemplate> _pendingTemplates = new ArrayList<CardTemplate>();
    private final List<DistilledCardTemplate> _pendingDistilled = new ArrayList<DistilledCardTemplate>();

    /**
     * One listener instance serves every gesture, so onDown must reset all of its fields before a
     * new gesture starts.
     */
    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        /**
         * Decided on the first scroll step of a gesture: a mostly horizontal drag is left to the
         * pager.
         */
        private boolean _directionDecided = false;
        // _verticalDrag holds that first decision. _scrolled records that doScroll really moved
        // the grid and _flung that a fling started, and onUp combines the two.
        private boolean _verticalDrag = false;
        private boolean _scrolled = false;
        private boolean _flung = false;

        @Override
        public boolean onDown(MotionEvent e) {
            // A finger on the grid stops a running fling.
            stopScroll();
            _directionDecided = false;
            _verticalDrag = false;
            _scrolled = false;
            _flung = false;
            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D scrollDelta) {
            if (!_directionDecided) {
                _directionDecided = true;
                // A tie counts as vertical, so a first step of (5, -5) decides a vertical drag.
                // Only the first step decides, so a drag that later bends sideways keeps its first
                // direction.
                _verticalDrag = Math.abs(scrollDelta.y) >= Math.abs(scrollDelta.x);
            }
            // At the top a downward drag is declined, which leaves it to pull-to-refresh.
            if (!_isOnFocus || !_verticalDrag || scrollDelta.y == 0
                    || !canScrollVertically(scrollDelta.y > 0 ? 1 : -1)) {
                // canScrollVertically(1) asks whether later cards lie below, so a positive delta
                // at the last card is declined as well as the cases named above.
                return null;
            }
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta.set(scrollDelta.x, scrollDelta.y);
            // Only the vertical part is marked as consumed; the horizontal part is recorded as
            // zero.
            descriptor.consumed.set(0, scrollDelta.y);
            return descriptor;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D scroll, ScrollDescriptor descriptor) {
            // The offset is measured before and after because scrollBy stops at the ends. The
            // returned vector holds the distance actually moved, for example 30 when 50 was asked
            // and only 30 remained.
            final int before = computeVerticalScrollOffset();
            scrollBy(0, scroll.y);
            final int moved = computeVerticalScrollOffset() - before;
            if (moved != 0) {
                _scrolled = true;
            }
            return new Vector2D(0, moved);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!_isOnFocus || !_verticalDrag) {
                return false;
            }
            // A finger moving up (negative velocity) moves the grid on to later cards.
            _flung = fling(0, Math.round(-velocityY));
            // RecyclerView.fling returns false when it declines, for instance below its minimum
            // fling velocity, and that result is passed on unchanged.
            return _flung;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            // onUserScrollEnded is sent only for a drag that ended without a fling. The instanceof
            // check also covers a missing or different layout manager.
            if (_scrolled && !_flung && getLayoutManager() instanceof BrowseViewLayoutManager) {
                ((BrowseViewLayoutManager) getLayoutManager()).onUserScrollEnded();
            }
            // The return reports whether the gesture moved the grid; a plain tap returns false.
            return _scrolled;
        }
    };

    public BrowseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection runs after RecyclerView's own construction, so _deviceUtils can only be used
        // from this point on.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // Only clickable views take part in the central scrolling.
        setClickable(true);
        // Cards scroll through the top padding that holds the grid's top margin.
        setClipToPadding(false);
    }

    /**
     * While not focused the page takes no drags and any fling stops.
     */
    public void setIsOnFocus(boolean isOnFocus) {
        _isOnFocus = isOnFocus;
        if (!isOnFocus) {
            // stopScroll ends a fling already under way; new flings are refused by the focus check
            // in onFling.
            stopScroll();
        }
    }

    /**
     * Counted down once, see the class comment.
     */
    public CountDownLatch getReadyLatch() {
        return _readyLatch;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // All pending state is dropped first, so templates of a replaced adapter are never
        // distilled, and an adapter that is not a card adapter leaves nothing pending.
        _pendingLayout = null;
        _pendingTemplates.clear();
        _pendingDistilled.clear();
        if (adapter instanceof CardAdapter) {
            final CardAdapter cardAdapter = (CardAdapter) adapter;
            // Keyed by each template's index, and every template of the layout gets an entry. The
            // queued entries are these same objects, so filling them later in
            // distillPendingTemplates also fills what the adapter holds.
            final SparseArray<DistilledCardTemplate> distilledTemplates = new SparseArray<DistilledCardTemplate>();
            final CardMatrix matrix = cardAdapter.getCardMatrix();
            final Layout layout = cardAdapter.getCollection().getLayout();
            // Qualified: RecyclerView has a nested Orientation of its own.
            final wsk.key.p12.model.enums.Orientation orientation = _deviceUtils.getCurrentOrientation();
            for (LayoutCardTemplate layoutTemplate : layout.getCardTemplates()) {
                final CardTemplate template = layoutTemplate.getCardTemplate();
                final DistilledCardTemplate distilled = template.getDistilled(matrix, orientation);
                distilledTemplates.put(template.getIndex(), distilled);
                // Only templates whose distilled form is not yet initialised are queued for
                // distillation.
                if (!distilled.initialized) {
                    _pendingTemplates.add(template);
                    _pendingDistilled.add(distilled);
                }
            }
            // The layout is set even when nothing is queued, so the next measure still runs
            // distillPendingTemplates and sets the top padding.
            _pendingLayout = layout;
            cardAdapter.setDistilledTemplates(distilledTemplates);
        }
        super.setAdapter(adapter);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false from both touch methods keeps RecyclerView's own dragging and flinging
        // from ever running. All movement goes through doScroll and onFling.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // Distilled before the layout pass, so the cards are made with their final values.
        if (_pendingLayout != null && getMeasuredWidth() > 0) {
            // The width handed on excludes horizontal padding. While the measured width is still
            // zero, the layout stays pending for a later measure.
            distillPendingTemplates(getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The count check skips the child scan once the latch is open. With no card children
        // areCardsDistilled returns true, so an adapter with no cards opens the latch on its first
        // layout.
        if (_readyLatch.getCount() > 0 && getAdapter() != null && areCardsDistilled()) {
            _readyLatch.countDown();
        }
    }

    private boolean areCardsDistilled() {
        // Children that are not a CardView are ignored. A card whose template is missing or still
        // uninitialised keeps the latch shut until a later layout.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CardView) {
                final DistilledCardTemplate template = ((CardView) getChildAt(i)).getDistilledCardTemplate();
                if (template == null || !template.initialized) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        _readyLatch.countDown();
    }

    // Distillation: the delivered sizes ("8", "8px", "5%") become pixels for this grid width.

    private void distillPendingTemplates(int gridWidth) {
        // The layout is taken and cleared at once, so each adapter's templates are distilled in
        // one measure pass only.
        final Layout layout = _pendingLayout;
        _pendingLayout = null;
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final float density = metrics.density;

        // At least one cell per row is used, and a missing or non-positive aspect ratio counts as
        // square. This keeps the division and the product below defined.
        final int cellsPerRow = Math.max(1, layout.getCellsPerRow());
        final float lateralMargin = toPx(layout.getLateralMargin(), gridWidth, density);
        final float gutter = toPx(layout.getGutter(), gridWidth, density);
        final float topMargin = toPx(layout.getTopMargin(), gridWidth, density);
        final float aspectRatio = layout.getCellAspectRatio() > 0 ? layout.getCellAspectRatio() : 1.0f;
        // Example at density 2 and grid width 1000 with 4 cells, lateral margin "20" (40 px) and
        // gutter "10" (20 px): (1000 - 80 - 60) / 4 gives cells 215 px wide. A grid narrower than
        // its margins and gutters gets width 0.
        final float cellWidth = Math.max(0, (gridWidth - 2 * lateralMargin - (cellsPerRow - 1) * gutter) / cellsPerRow);
        // This ratio is a cell's height over its width: 1.5 makes a 215 px cell 322.5 px tall.
        final float cellHeight = cellWidth * aspectRatio;

        // Each card's box is its cells plus one gutter, half of it on either side; the layout
        // manager centres the row of boxes, which leaves the lateral margin at both ends.
        setPadding(getPaddingLeft(), Math.max(0, Math.round(topMargin - gutter / 2)), getPaddingRight(), getPaddingBottom());

        for (int i = 0; i < _pendingTemplates.size(); i++) {
            final CardTemplate template = _pendingTemplates.get(i);
            final DistilledCardTemplate distilled = _pendingDistilled.get(i);
            if (!distilled.initialized) {
                // A width of -1 spans the whole row; other widths and heights count cells, with at
                // least 1. Continuing the example, a 2 by 1 card gets a 470 by 235 px box, its own
                // gutter included.
                final int columns = template.getWidth() == -1 ? cellsPerRow : Math.max(1, template.getWidth());
                final int rows = Math.max(1, template.getHeight());
                distill(template, distilled, columns * (cellWidth + gutter), rows * (cellHeight + gutter),
                        gutter / 2, density, metrics.scaledDensity);
                // The template is marked initialised before the completion signal is dispatched.
                distilled.initialized = true;
                distilled.distillationComplete.dispatch(null);
            }
        }
        // Both lists are emptied together, so they stay paired for the next adapter.
        _pendingTemplates.clear();
        _pendingDistilled.clear();
        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Distilled card templates for width %d: cell %f x %f, gutter %f",
                gridWidth, cellWidth, cellHeight, gutter);
    }

    private static void distill(CardTemplate template, DistilledCardTemplate distilled, float boxWidth,
                                float boxHeight, float halfGutter, float density, float scaledDensity) {
        final Map<CardTemplate.Layout, String> margins = template.getMargins();
        // Half a gutter joins each card margin, so two neighbouring cards end a full gutter apart.
        // Percent margins, the vertical ones too, are taken of the box width: with a 470 px box,
        // "2%" gives 9.4, plus 10 for the half gutter, rounded to 19.
        distilled.marginLeft = Math.round(halfGutter + toPx(margins.get(CardTemplate.Layout.LEFT), boxWidth, density));
        distilled.marginRight = Math.round(halfGutter + toPx(margins.get(CardTemplate.Layout.RIGHT), boxWidth, density));
        distilled.marginTop = Math.round(halfGutter + toPx(margins.get(CardTemplate.Layout.TOP), boxWidth, density));
        distilled.marginBottom = Math.round(halfGutter + toPx(margins.get(CardTemplate.Layout.BOTTOM), boxWidth, density));
        // Width and height are what remains of the rounded box after the margins, never below 0.
        // The card padding below is then measured against this card width.
        distilled.width = Math.max(0, Math.round(boxWidth) - distilled.marginLeft - distilled.marginRight);
        distilled.height = Math.max(0, Math.round(boxHeight) - distilled.marginTop - distilled.marginBottom);

        final Map<CardTemplate.Layout, String> padding = template.getPadding();
        distilled.paddingLeft = Math.round(toPx(padding.get(CardTemplate.Layout.LEFT), distilled.width, density));
        distilled.paddingRight = Math.round(toPx(padding.get(CardTemplate.Layout.RIGHT), distilled.width, density));
        distilled.paddingTop = Math.round(toPx(padding.get(CardTemplate.Layout.TOP), distilled.width, density));
        distilled.paddingBottom = Math.round(toPx(padding.get(CardTemplate.Layout.BOTTOM), distilled.width, density));
        distilled.internalWidth = Math.max(0, distilled.width - distilled.paddingLeft - distilled.paddingRight);
        distilled.internalHeight = Math.max(0, distilled.height - distilled.paddingTop - distilled.paddingBottom);

        distilled.backgroundColor = template.getBackgroundColor();
        // A missing blueprint falls back to IMAGE_TOP, and distillImageAndMetadata lays the card
        // out by that value.
        distilled.blueprint = template.getBlueprint() != null ? template.getBlueprint() : CardTemplate.CardBlueprint.IMAGE_TOP;

        final Map<CardTemplate.Layout, CardTemplateDescriptor.Border> borders = template.getBorders();
        // Each side gets a border object even when the template has none; that object then keeps
        // its default color and stroke.
        distilled.borderTop = distillBorder(borders.get(CardTemplate.Layout.TOP), distilled.width, density);
        distilled.borderRight = distillBorder(borders.get(CardTemplate.Layout.RIGHT), distilled.width, density);
        distilled.borderBottom = distillBorder(borders.get(CardTemplate.Layout.BOTTOM), distilled.width, density);
        distilled.borderLeft = distillBorder(borders.get(CardTemplate.Layout.LEFT), distilled.width, density);

        distillImageAndMetadata(template, distilled, density, scaledDensity);
    }

    /**
     * Splits the card's inner area between the image and the metadata group as the blueprint
     * says. The image keeps its aspect ratio (width over height) along the side it shares with
     * the metadata group; in the background blueprint the group lies over the image.
     */
    private static void distillImageAndMetadata(CardTemplate template, DistilledCardTemplate distilled,
                                                float density, float scaledDensity) {
        final CardTemplateDescriptor.TemplateImage image = template.getImage();
        final CardTemplate.CardBlueprint blueprint = distilled.blueprint;
        final int left = distilled.paddingLeft;
        final int top = distilled.paddingTop;
        // These inner-area edges are in card coordinates, so they start after the card's padding,
        // not at 0.
        final int right = left + distilled.internalWidth;
        final int bottom = top + distilled.internalHeight;

        final DistilledCardTemplate.DistilledTemplateImage distilledImage = new DistilledCardTemplate.DistilledTemplateImage();
        // TEXT_ONLY hides the image even when the template defines one. Without a visible image,
        // the group takes the whole inner area.
        distilledImage.isVisible = image != null && blueprint != CardTemplate.CardBlueprint.TEXT_ONLY;
        // The group's area, before its own margins.
        int groupLeft = left;
        int groupTop = top;
        int groupRight = right;
        int groupBottom = bottom;

        if (distilledImage.isVisible) {
            distilledImage.backgroundColor = image.backgroundColor;
            distilledImage.overlayColor = image.overlayColor;
            // All four image margins are percent of the card's inner width, the vertical ones
            // included.
            final int ml = Math.round(toPx(image.margins.get(CardTemplate.Layout.LEFT), distilled.internalWidth, density));
            final int mr = Math.round(toPx(image.margins.get(CardTemplate.Layout.RIGHT), distilled.internalWidth, density));
            final int mt = Math.round(toPx(image.margins.get(CardTemplate.Layout.TOP), distilled.internalWidth, density));
            final int mb = Math.round(toPx(image.margins.get(CardTemplate.Layout.BOTTOM), distilled.internalWidth, density));
            final int availableWidth = Math.max(0, distilled.internalWidth - ml - mr);
            final int availableHeight = Math.max(0, distilled.internalHeight - mt - mb);
            final double ratio = image.aspectRatio;
            int width = availableWidth;
            int height = availableHeight;
            switch (blueprint) {
                case IMAGE_TOP:
                case IMAGE_BOTTOM:
                    // For IMAGE_TOP with a 300 by 400 px area and no margins, ratio 1.5 gives
                    // height round(300 / 1.5) = 200, and a ratio of 0 or below gives half the
                    // height, also 200. The height is capped at the area, so a very tall image
                    // stops at 400 and no longer keeps its ratio.
                    height = ratio > 0 ? Math.min(availableHeight, (int) Math.round(availableWidth / ratio)) : availableHeight / 2;
                    break;
                case IMAGE_LEFT:
                case IMAGE_RIGHT:
                    // The same rule applies sideways: the width is height times ratio, capped at
                    // the available width, or half of it without a ratio.
                    width = ratio > 0 ? Math.min(availableWidth, (int) Math.round(availableHeight * ratio)) : availableWidth / 2;
                    break;
                // Other blueprints keep the image at the full available size.
                default:
                    break;
            }
            // IMAGE_RIGHT anchors the image to the right inner edge and IMAGE_BOTTOM to the bottom
            // one. Every other blueprint starts at the left and top margins.
            distilledImage.left = blueprint == CardTemplate.CardBlueprint.IMAGE_RIGHT ? right - mr - width : left + ml;
            distilledImage.top = blueprint == CardTemplate.CardBlueprint.IMAGE_BOTTOM ? bottom - mb - height : top + mt;
            distilledImage.width = width;
            distilledImage.height = height;
            distilledImage.right = distilledImage.left + width;
            distilledImage.bottom = distilledImage.top + height;

            switch (blueprint) {
                case IMAGE_TOP:
                    // The group starts beyond the image's far margin; in the 300 by 400 example it
                    // runs from top + 200 down to the bottom.
                    groupTop = distilledImage.bottom + mb;
                    break;
                case IMAGE_BOTTOM:
                    groupBottom = distilledImage.top - mt;
                    break;
                case IMAGE_LEFT:
                    groupLeft = distilledImage.right + mr;
                    break;
                case IMAGE_RIGHT:
                    groupRight = distilledImage.left - ml;
                    break;
                case IMAGE_ONLY:
                    // IMAGE_ONLY collapses the group to a zero-size area at the inner top-left
                    // corner.
                    groupRight = groupLeft;
                    groupBottom = groupTop;
                    break;
                default:
                    break;
            }
        }
        distilled.image = distilledImage;
        // The max calls keep the group area from turning inside out when the image and its margins
        // fill the card.
        distilled.metadataGroup = distillMetadataGroup(template.getMetadataGroup(), groupLeft, groupTop,
                Math.max(groupLeft, groupRight), Math.max(groupTop, groupBottom), density, scaledDensity);
    }

    private static DistilledCardTemplate.DistilledMetadataGroup distillMetadataGroup(
            CardTemplateDescriptor.MetadataGroup group, int left, int top, int right, int bottom,
            float density, float scaledDensity) {
        final DistilledCardTemplate.DistilledMetadataGroup distilled = new DistilledCardTemplate.DistilledMetadataGroup();
        distilled.align = CardTemplate.GroupAlignment.TOP;
        // With no group, only a zero-size position at the area's top-left and TOP alignment are
        // set.
        if (group == null) {
            distilled.left = distilled.right = left;
            distilled.top = distilled.bottom = top;
            return distilled;
        }
        final int areaWidth = right - left;
        // Group margins are percent of the area width. The right and bottom edges are kept from
        // crossing the left and top ones, so width and height are never negative.
        final int ml = Math.round(toPx(group.margins.get(CardTemplate.Layout.LEFT), areaWidth, density));
        final int mr = Math.round(toPx(group.margins.get(CardTemplate.Layout.RIGHT), areaWidth, density));
        final int mt = Math.round(toPx(group.margins.get(CardTemplate.Layout.TOP), areaWidth, density));
        final int mb = Math.round(toPx(group.margins.get(CardTemplate.Layout.BOTTOM), areaWidth, density));
        distilled.left = left + ml;
        distilled.top = top + mt;
        distilled.right = Math.max(distilled.left, right - mr);
        distilled.bottom = Math.max(distilled.top, bottom - mb);
        distilled.width = distilled.right - distilled.left;
        distilled.height = distilled.bottom - distilled.top;
        distilled.paddingLeft = Math.round(toPx(group.padding.get(CardTemplate.Layout.LEFT), distilled.width, density));
        distilled.paddingRight = Math.round(toPx(group.padding.get(CardTemplate.Layout.RIGHT), distilled.width, density));
        distilled.paddingTop = Math.round(toPx(group.padding.get(CardTemplate.Layout.TOP), distilled.width, density));
        distilled.paddingBottom = Math.round(toPx(group.padding.get(CardTemplate.Layout.BOTTOM), distilled.width, density));
        distilled.backgroundColor = group.backgroundColor;
        if (group.align != null) {
            distilled.align = group.align;
        }
        // Fields are sized against the group's width less its padding, and percent values inside
        // them refer to that inner width.
        final int innerWidth = Math.max(0, distilled.width - distilled.paddingLeft - distilled.paddingRight);
        distilled.field1 = distillTextField(group.field1, innerWidth, density, scaledDensity);
        distilled.field2 = distillTextField(group.field2, innerWidth, density, scaledDensity);
        distilled.field3 = distillTextField(group.field3, innerWidth, density, scaledDensity);
        return distilled;
    }

    /**
     * Font sizes stay in sp, as the card view sets them. Letter spacing becomes ems of the font
     * size, and the leading the pixels added to each line beyond the font's size.
     */
    private static DistilledCardTemplate.DistilledTextField distillTextField(
            CardTemplateDescriptor.TextField field, int groupInnerWidth, float density, float scaledDensity) {
        if (field == null) {
            return null;
        }
        final DistilledCardTemplate.DistilledTextField distilled = new DistilledCardTemplate.DistilledTextField();
        distilled.backgroundColor = field.backgroundColor;
        distilled.align = field.align != null ? field.align : CardTemplate.TextAlignment.LEFT;
        distilled.fontFace = field.fontFace;
        distilled.fontColor = field.fontColor;
        // "16px" and "16" both become 16: the unit is dropped, not converted.
        distilled.fontSize = Math.round(parseNumber(field.fontSize));
        final float fontSizePx = distilled.fontSize * scaledDensity;
        // Letter spacing given in em is taken as is; any other value is turned into ems, and a
        // missing one gives 0. At density and scaledDensity 2 with font size 16, the font is 32
        // px, so "2px" gives 4 px (0.125 em) and "10%" gives 3.2 px (0.1 em).
        if (field.letterSpacing != null && field.letterSpacing.trim().endsWith("em")) {
            distilled.letterSpacing = parseNumber(field.letterSpacing);
        } else if (fontSizePx > 0) {
            distilled.letterSpacing = toPx(field.letterSpacing, fontSizePx, density) / fontSizePx;
        }
        if (field.leading != null && !field.leading.trim().isEmpty()) {
            // A leading of "120%" on that 32 px font is 38.4 px, so 6 px are added per line; a
            // leading smaller than the font adds nothing.
            distilled.addedLineHeight = Math.max(0, Math.round(toPx(field.leading, fontSizePx, density) - fontSizePx));
        }
        distilled.marginLeft = Math.round(toPx(field.margins.get(CardTemplate.Layout.LEFT), groupInnerWidth, density));
        distilled.marginRight = Math.round(toPx(field.margins.get(CardTemplate.Layout.RIGHT), groupInnerWidth, density));
        distilled.marginTop = Math.round(toPx(field.margins.get(CardTemplate.Layout.TOP), groupInnerWidth, density));
        distilled.marginBottom = Math.round(toPx(field.margins.get(CardTemplate.Layout.BOTTOM), groupInnerWidth, density));
        distilled.paddingLeft = Math.round(toPx(field.padding.get(CardTemplate.Layout.LEFT), groupInnerWidth, density));
        distilled.paddingRight = Math.round(toPx(field.padding.get(CardTemplate.Layout.RIGHT), groupInnerWidth, density));
        distilled.paddingTop = Math.round(toPx(field.padding.get(CardTemplate.Layout.TOP), groupInnerWidth, density));
        distilled.paddingBottom = Math.round(toPx(field.padding.get(CardTemplate.Layout.BOTTOM), groupInnerWidth, density));
        // Only the width is computed here; no field height is set.
        distilled.width = Math.max(0, groupInnerWidth - distilled.marginLeft - distilled.marginRight);
        return distilled;
    }

    private static DistilledCardTemplate.DistilledBorder distillBorder(CardTemplateDescriptor.Border border,
                                                                       float reference, float density) {
        final DistilledCardTemplate.DistilledBorder distilled = new DistilledCardTemplate.DistilledBorder();
        if (border != null) {
            distilled.color = border.color;
            // A percent stroke refers to the card width passed in as reference.
            distilled.stroke = Math.round(toPx(border.stroke, reference, density));
        }
        return distilled;
    }

    /**
     * "N%" is that share of the reference; "Npx" and a bare number are CSS pixels, scaled by the
     * display density. Missing or unreadable values are 0.
     */
    private static float toPx(String value, float reference, float density) {
        if (value == null) {
            return 0;
        }
        final String trimmed = value.trim();
        // "5%" against 200 gives 10, and "8px" or "8" at density 2 give 16. Any other unit, "2em"
        // for instance, is read as that number of CSS pixels.
        if (trimmed.endsWith("%")) {
            return parseNumber(trimmed) / 100 * reference;
        }
        return parseNumber(trimmed) * density;
    }

    /**
     * The leading number of the text ("12px" gives 12), or 0 when there is none.
     */
    private static float parseNumber(String value) {
        if (value == null) {
            return 0;
        }
        final String trimmed = value.trim();
        int end = 0;
        // Digits and dots are accepted anywhere, and a sign only as the first character: "-1.5em"
        // reads -1.5 and "px" reads 0.
        while (end < trimmed.length()
                && (Character.isDigit(trimmed.charAt(end)) || trimmed.charAt(end) == '.'
                || (end == 0 && (trimmed.charAt(end) == '-' || trimmed.charAt(end) == '+')))) {
            end++;
        }
        try {
            return end > 0 ? Float.parseFloat(trimmed.substring(0, end)) : 0;
        } catch (NumberFormatException e) {
            // A malformed prefix such as "1.2.3" or a lone "-" fails to parse and becomes 0.
            return 0;
        }
    }
}
