/*
 * Controls one article entry in a collection view by choosing between a paywall, a splash screen
 * with operation progress, and the article content, and it creates the content controller once the
 * article is ready. updateArticleDisplay is the decision point: the constructor calls it once, and
 * later events post _updateArticleContentRunnable to the UI thread to run it again. Those events
 * are access-state, sign-in and entitlement changes, finished operations, focus moves and lifting
 * of the download block. Two background operations can be in flight, an update list and a
 * download-and-parse bucket; their removed-signal handlers clear the matching field under the
 * instance lock and trigger a redisplay. Once a content controller exists, most layout, lifecycle
 * and memory calls are forwarded to it, and unloadController detaches each signal handler the
 * constructor added.
 */
package wsk.key.p12.collectionview.controller;

import android.content.res.Resources;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.R;
import wsk.key.p12.articlemodel.Dimension;
import wsk.key.p12.articlemodel.LayoutType;
import wsk.key.p12.auth.AuthenticationModel;
import wsk.key.p12.collectionview.CollectionContext;
import wsk.key.p12.collectionview.view.ArticleView;
import wsk.key.p12.collectionview.view.EntityView;
import wsk.key.p12.collectionview.view.SplashScreenView;
import wsk.key.p12.content.MemoryManager;
import wsk.key.p12.content.delegates.IContentLifecycle;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.DynamicSizedImageHref;
import wsk.key.p12.model.enums.AccessState;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationBucket;
import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.operation.OperationList;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.operation.OperationState;
import wsk.key.p12.operation.purge.PurgeManager;
import wsk.key.p12.placeholder.peekaboo.PeekabooManager;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.PreferencesService;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;
import wsk.key.p12.utils.concurrent.CalledFromWrongThreadException;
import wsk.key.p12.utils.concurrent.ThreadUtils;
import wsk.key.p12.utils.factories.ViewFactory;

public class ArticleViewController extends AbstractEntityViewController {
	/**
	 * Splash status text for a download-and-parse operation, keyed by operation state. ACTIVE and
	 * COMPLETED share the downloading text, PAUSED gets its own text, and only these three states
	 * have entries.
	 */
	private static final HashMap<OperationState, String> _splashScreenDownloadingTextMap = new HashMap<OperationState, String>();
	static {
		// Filled once when the class is loaded, so the application context must already exist by
		// then.
		final Resources resources = MainApplication.getAppContext().getResources();
		final String text = resources.getString(R.string.downloading_article);
		_splashScreenDownloadingTextMap.put(OperationState.ACTIVE, text);
		_splashScreenDownloadingTextMap.put(OperationState.COMPLETED, text);
		_splashScreenDownloadingTextMap.put(OperationState.PAUSED, resources.getString(R.string.pause_download));
	}

	/**
	 * Filled by the inject call in the constructor. These fields are null before that call.
	 */
	@Inject ViewControllerFactory _controllerFactory;
	@Inject MemoryManager _memoryManager;
	@Inject PreferencesService _preferencesService;
	@Inject PurgeManager _purgeManager;
	@Inject PeekabooManager _peekabooManager;
	@Inject OperationFactory _operationFactory;
	@Inject NetworkUtils _networkUtils;
	@Inject EntitlementService _entitlementService;
	
	/**
	 * Stays null until updateArticleDisplay finds the article displayable. Most forwarding methods
	 * and hasFinishedDownloading test it, and the previews-depleted handler sets it back to null.
	 */
	private AbstractArticleContentViewController _contentController = null;
	private final Article _article;
	/**
	 * Replaced in the constructor. The current value is passed to the content controller when that
	 * controller is created.
	 */
	private int _distanceFromFocusElement = Integer.MAX_VALUE;
	private final ArticleView _articleView;
	private boolean _visibleToUser = false;
	/**
	 * Non-null while an update operation is pending. updateArticleDisplay creates one only when
	 * this is null, so at most one exists at a time.
	 */
	private OperationList _articleUpdateOperation = null;
	/**
	 * Guarded by the instance lock. downloadAndParseArticle sets it, and cancelDownloadAndParse or
	 * the removed handler clears it once the operation is done.
	 */
	private OperationBucket _downloadAndParseOperation = null;
	/**
	 * Volatile because signal handlers write it and updateArticleDisplay reads it on the main
	 * thread. It starts true until the constructor asks ArticleViewUtils whether an update is
	 * needed.
	 */
	private volatile boolean _needsArticleUpdate = true;
	/**
	 * Read once from preferences. When true, an article counts as displayable once its
	 * pre-downloaded assets are present, rather than only when it is fully installed.
	 */
	private final boolean _enableTileDownloadUi;


	ArticleViewController(CollectionContext context, 
						  CollectionElement collectionElement,
						  Article article,
						  int distanceFromFocusElement,
						  boolean visibleToUser,
						  boolean preventNewDownloads,
						  ViewFactory viewFactory,
						  BackgroundExecutor backgroundExecutor,
						  ThreadUtils threadUtils,
						  DeviceUtils deviceUtils,
						  SignalFactory signalFactory,
						  ArticleViewUtils articleViewUtils) {
		super(context, collectionElement, article, distanceFromFocusElement, preventNewDownloads,
				viewFactory, backgroundExecutor, threadUtils, deviceUtils, signalFactory);

		if (collectionElement == null) {
            throw new IllegalArgumentException("Article must not be null");
		}

       // Fills the @Inject fields. It must run before _preferencesService, _purgeManager and the
       // other injected fields are used below.
       MainApplication.getApplication().getApplicationGraph().inject(this);

		_enableTileDownloadUi = _preferencesService.getBoolean("EnableTileDownloadUi", false);
		
		_article = article;
		_distanceFromFocusElement = distanceFromFocusElement;
		_visibleToUser = visibleToUser;

		_articleView = _viewFactory.createArticleView(_context.getActivity());
        // Registers this controller as a purge blocker for the article. unloadController removes
        // it with the matching unregister call.
        _purgeManager.registerPurgeBlocker(_article, this, false);

        _article.getChangedSignal().add(_articleChangeHandler);
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        // Decides whether an update must run before the local copy may be shown. The sign-in and
        // entitlement handlers can set it back to true later.
        _needsArticleUpdate = articleViewUtils.needsUpdateOperation(_article, _collectionElement.getCollection());
        _entitlementService.getPreviewsDepletedSignal().add(_previewsDepletedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);

        // Runs the first display decision. The constructor must therefore run on the main thread,
        // or updateArticleDisplay throws.
        updateArticleDisplay();
	}

    @Override
    public void setMaxDimensions(final Dimension maxDimensions, final int viewableElementIndex) {
        // Passes the inherited _maxDimension to an existing content controller. A controller
        // created later gets it in updateArticleDisplay instead.
        super.setMaxDimensions(maxDimensions, viewableElementIndex);
        if (_contentController != null) {
            _contentController.setMaxDimensions(_maxDimension, viewableElementIndex);
        }
    }

    /**
     * Returns true only when this call created the content controller, which tells
     * _updateArticleContentRunnable to invalidate memory windows. With a non-shell article that
     * needs no update, or when offline, it shows the paywall, starts a download, or builds the
     * content. A shell article, or one that needs an update while online, starts a single update
     * operation instead. Example: non-shell, update needed and online takes the update branch; the
     * same article offline shows the local copy.
     */
    boolean updateArticleDisplay() {
        boolean contentDisplayed = false;

		// Enforced because this method adds views and drives the splash screen.
		if (!_threadUtils.isMainThread()) {
			throw new CalledFromWrongThreadException("Must update display on main thread");
		}

		// We already have active Content display... Nothing left to do.
		if (_contentController != null) {
			return false;
		}

        // We only need to update if we have no local content OR if we need an update AND we're online
        if (!_article.isShell() && (!_needsArticleUpdate || !_networkUtils.isOnline())) {
            final AccessState accessState = _article.getAccessState();
            // The paywall shows only when neither the collection nor the article is entitled, and
            // the article is PROTECTED, or METERED with no preview allowed. Example: METERED, not
            // entitled, canPreview false shows the paywall; canPreview true goes on to display.
            final boolean noEntitledAccess = !_collectionElement.getCollection().isEntitled()
                            && !_article.isEntitled();
            final boolean canPreviewAtMeteredPayWall = accessState == AccessState.METERED
                    && !_article.canPreview();
            final boolean protectedPayWall = accessState == AccessState.PROTECTED;

            if (noEntitledAccess && (protectedPayWall || canPreviewAtMeteredPayWall)) {
                showPaywall(_collectionElement);
                // A paywalled element is taken off the metering dwell list. Only the
                // ready-to-display handler registers it again.
                _context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
            } else {
                hidePaywall();
                // A pending upgrade always downloads again, even when an installed copy exists.
                if (_article.isUpgradePending()) {
                    showSplashScreen(true);
                    downloadAndParseArticle();
                } else if (
                        ((_enableTileDownloadUi && _article.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS)) ||
                            (!_enableTileDownloadUi && _article.isInstalled(true))) && _article.isParsed()) {
                    _contentController = _controllerFactory.createArticleContentViewController(_context, _collectionElement, _distanceFromFocusElement, _visibleToUser);
                    if (_contentController instanceof HtmlArticleContentViewController) {
                        // Only HTML content gets the splash screen here. The ready handler hides
                        // it once the content reports ready.
                        showSplashScreen(false);
                    }
                    _contentController.addReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
                    // Dispatches the current ready state at once, in case the content is already
                    // ready when the handler is added.
                    _articleContentReadyToDisplayHandler.onDispatch(_contentController.isReadyToDisplay());
                    if (_maxDimension != null) {
                        _contentController.setMaxDimensions(_maxDimension, getViewableElementIndex());
                    }
                    // Index 0 puts the content below any other child of the article view, because
                    // Android draws children in index order.
                    _articleView.addView(_contentController.getView(), 0);
                    contentDisplayed = true;
                } else if (!_article.isParsed() || !_article.isInstalled(true)) {
                    if (!_article.isInstalled(true)) {
                        showSplashScreen(true);
                    }
                    downloadAndParseArticle();
                }
            }
        } else {
            // Only one update runs at a time. Later calls do nothing here until the removed
            // handler clears the field.
            if (_articleUpdateOperation == null) {
                showSplashScreen(true);
                _context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
                _articleUpdateOperation = _operationFactory.createArticleUpdateOperationList(_article, _collectionElement.getCollection());
                if (getSplashScreenView() != null) {
                    getSplashScreenView().setOperation(_articleUpdateOperation, null);
                }
                _articleUpdateOperation.getRemovedSignal().add(_articleUpdateRemovedHandler);

                try {
                    // Runs on the background executor. Completion or failure comes back through
                    // _articleUpdateRemovedHandler.
                    _articleUpdateOperation.start(_backgroundExecutor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.wtf(DpsLogCategory.ARTICLE_UPDATE, e, "We just created this Operation, it should not be possible to double start it.");
                }
            }
        }

        return contentDisplayed;
    }

    /**
     * Does nothing while new downloads are blocked; setPreventNewDownloads runs the display
     * decision again when the block lifts. The lock and the null check keep this to one request
     * per controller.
     */
    private void downloadAndParseArticle() {
        if (!_preventNewDownloads) {
			DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download started: %s",
                    DpsLog.getName(_article));
            synchronized(this) {
                if (_downloadAndParseOperation == null) {
                    // The cast relies on the download manager returning an OperationBucket for
                    // article requests.
                    _downloadAndParseOperation = (OperationBucket) _context.getCollectionDownloadManager().requestArticleDownload(_context.getCollection(), _collectionElement, _article, getViewableElementIndex(), false);
                    _context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);

                    if (getSplashScreenView() != null) {
                        getSplashScreenView().setOperation(_downloadAndParseOperation, _splashScreenDownloadingTextMap);
                    }

                    // The handler is added before the direct dispatch. A completion that happens
                    // between the two is then still seen, and the done-check under the lock keeps
                    // onFinishedDownloading to one call.
                    _downloadAndParseOperation.getRemovedSignal().add(_downloadAndParseRemovedHandler);

                    // Dispatch right away in case the operation is already done at this point.
                    _downloadAndParseRemovedHandler.onDispatch(_downloadAndParseOperation);
                }
            }
        }
    }

    /**
     * Detaches the handler first so it does not run for this operation again. It then cancels only
     * an unfinished request and drops the reference either way.
     */
    private void cancelDownloadAndParse() {
        synchronized(this) {
            if (_downloadAndParseOperation != null) {
                _downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
                if (!_downloadAndParseOperation.isDone()) {
                    _context.getCollectionDownloadManager().cancelDownloadRequest(_collectionElement);
                }

                _downloadAndParseOperation = null;
            }
        }
    }

    @Override
	public void unloadController() {
        // Undoes what the constructor set up: it marks the element not ready, removes the four
        // signal handlers, leaves metering, cancels the download, unloads content and finally
        // drops the purge blocker.
        super.unloadController();

        final CollectionElement collectionElement = getCollectionElement();
        // Guarded because the inherited getter's result is checked for null here.
        if (collectionElement != null) {
            collectionElement.setReady(false);
        }
        _article.getChangedSignal().remove(_articleChangeHandler);
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getPreviewsDepletedSignal().remove(_previewsDepletedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
        _context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
        cancelDownloadAndParse();
        if (_contentController != null) {
			_contentController.unloadController();
		}
		_purgeManager.unregisterPurgeBlocker(_article, this, false, true);
	}

	@Override
	void setDistanceFromFocusCollectionElement(final int distanceFromFocusCollectionElement,  final boolean visibleToUser) {
        // Existing content takes the new distance directly. Without content, a display decision is
        // posted to the UI thread.
        super.setDistanceFromFocusCollectionElement(distanceFromFocusCollectionElement, visibleToUser);

        _distanceFromFocusElement = distanceFromFocusCollectionElement;
		_visibleToUser = visibleToUser;
		if (_contentController != null) {
			_contentController.setDistanceFromFocusArticle(distanceFromFocusCollectionElement, visibleToUser);
		} else {
			_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
		}
	}

	@Override
	void updateFlattenedArticlePosition(final int distanceFromCurrentEntity) {
		if (distanceFromCurrentEntity != 0) {
			final NavigationController navController = _context.getNavigationController();

			// For horizontal articles, tell the navigation controller which boundary to position at.
			if (distanceFromCurrentEntity < 0 && _article.getLayoutPolicy() == LayoutType.HORIZONTAL) {
				navController.setArticlePosition(_collectionElement, NavigationController.ArticleBoundary.LAST);
			} else if (distanceFromCurrentEntity > 0 && _article.getLayoutPolicy() == LayoutType.HORIZONTAL) {
				navController.setArticlePosition(_collectionElement, NavigationController.ArticleBoundary.FIRST);
			}
		}
	}

	@Override
	void setImmediateVisibility(boolean visibileToUser) {
		// The parent is always told, but the content controller only hears of real changes.
		// Repeated calls with the same value stop here.
		super.setImmediateVisibility(visibileToUser);

		if (_visibleToUser != visibileToUser) {
			_visibleToUser = visibileToUser;
			if (_contentController != null) {
				_contentController.setImmediateVisibility(visibileToUser);
			}
		}
	}

	@Override
	public void setArticleScaleToDefault() {
		if (_contentController != null) {
			_contentController.setContentScaleToDefault();
		}
	}

	@Override
	void onLifecycleUpdateStarting() {
		if (_contentController != null) {
			_contentController.onLifecycleUpdateStarting();
		}
	}

	@Override
	void updateWindowSize(final WindowSize maxSize) {
		// With no content, the entry still takes one vertical slice of the window size.
		if (_contentController == null) {
			maxSize.consumeVerticalSlice();
		} else {
			_contentController.updateWindowSize(maxSize);
		}
	}

	@Override
	boolean addMemoryEstimate(final WindowLocation location) {
		// True when there is no content controller; otherwise the content controller gives the
		// answer.
		return _contentController == null || _contentController.addMemoryEstimate(location);
	}

	@Override
	void setContentLifecycle(final WindowLocation location, final IContentLifecycle.LifecycleState state) {
		if (_contentController != null) {
			_contentController.setContentLifecycle(location, state);
		}
	}

	@Override
	boolean hasFinishedDownloading() {
		// True once a content controller exists. It turns false again if the previews handler
		// unloads that controller.
		return _contentController != null;
	}

	@Override
	void setPreventNewDownloads(boolean preventNewDownloads) {
		// Runs the display decision synchronously, only when the block changes from on to off,
		// because downloadAndParseArticle skipped its request while the block was on. The caller
		// must be on the main thread.
		boolean previousPreventNewDownloads = _preventNewDownloads;
		super.setPreventNewDownloads(preventNewDownloads);
		if (previousPreventNewDownloads && !preventNewDownloads) {
			_updateArticleContentRunnable.run();
		}
	}

	/**
	 * Shared by every handler that needs a redisplay. When a new content controller is created,
	 * the memory manager's windows are invalidated so they include it.
	 */
	private final Runnable _updateArticleContentRunnable = new Runnable() {
		@Override
		public void run() {
			if (updateArticleDisplay()) {
				_memoryManager.onLifecycleWindowsInvalidated();
			}
		}
	};

	/**
	 * Runs when the update operation is removed. COMPLETED clears _needsArticleUpdate so the next
	 * decision uses the local copy, and FAILED shows the error on the splash screen from the UI
	 * thread.
	 */
	private final Signal.Handler<Operation<OperationProgress>> _articleUpdateRemovedHandler =
			new Signal.Handler<Operation<OperationProgress>>() {
				@Override
				public void onDispatch(final Operation<OperationProgress> operation) {
					final OperationState state = operation.getState();
					if (state == OperationState.COMPLETED) {
                        DpsLog.d(DpsLogCategory.ARTICLE_UPDATE,
                                "Article (%s) is updated.", _article.getId());
                        _needsArticleUpdate = false;
						_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
					} else if (state == OperationState.FAILED) {
						_threadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (getSplashScreenView() != null) {
									getSplashScreenView().setThrowable(operation.getThrowable());
								}
							}
						});
					}

					// Clears the field only for a finished operation, so updateArticleDisplay can
					// start a new update later.
					synchronized (ArticleViewController.this) {
						if (_articleUpdateOperation != null && _articleUpdateOperation.isDone()) {
							_articleUpdateOperation.getRemovedSignal().remove(_articleUpdateRemovedHandler);
							_articleUpdateOperation = null;
						}
					}
				}
			};

	/**
	 * Called from the removed signal or directly from downloadAndParseArticle. Splash updates go
	 * through the UI thread, and a redisplay is posted to it.
	 */
	private final Signal.Handler<Operation<OperationProgress>> _downloadAndParseRemovedHandler =
			new Signal.Handler<Operation<OperationProgress>>() {
				@Override
				public void onDispatch(final Operation<OperationProgress> operation) {
					boolean allDownloadAndParseOperationsCompleted = false;
					final OperationState state = operation.getState();
					if (state == OperationState.COMPLETED) {
						DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download completed: %s",
								DpsLog.getName(_article));
                        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING,
                                "Article (%s) is parsed and installed.",
                                _article.getId());
						_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
					} else if (state == OperationState.FAILED) {
						DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download failed: %s",
								DpsLog.getName(_article));
						_threadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (getSplashScreenView() != null) {
									getSplashScreenView().setThrowable(operation.getThrowable());
								}
							}
						});
					}

					// Only the call that finds the operation done and clears the field calls
					// onFinishedDownloading. It therefore runs once per request, even if this
					// handler is dispatched twice.
					synchronized (ArticleViewController.this) {
						if (_downloadAndParseOperation != null && _downloadAndParseOperation.isDone()) {
							_downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
							_downloadAndParseOperation = null;
							allDownloadAndParseOperationsCompleted = true;
						}
					}

					if (allDownloadAndParseOperationsCompleted) {
						onFinishedDownloading();
					}
				}
			};

	/**
	 * Hides the splash and marks the element ready when the content is ready, or at once when
	 * there is no splash view. It then removes itself, so it acts once per content controller.
	 */
	private final Signal.Handler<Boolean> _articleContentReadyToDisplayHandler = new Signal.Handler<Boolean>() {
		@Override
		public void onDispatch(final Boolean isReady) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isReady || getSplashScreenView() == null) {
						getCollectionElement().setReady(true);
						hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
						_context.getMeteringDwellManager().registerDisplayedElement(_collectionElement);
						_contentController.removeReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
					}
				}
			});
		}
	};

	private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler =
			new Signal.Handler<List<PropertyChange<Article>>>() {
				@Override
				public void onDispatch(List<PropertyChange<Article>> changes) {
					// Only accessState changes trigger a redisplay; other property changes in the
					// batch are ignored.
					for (PropertyChange<Article> change : changes) {
						if ("accessState".equals(change.getPropertyName())) {
							_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
						}
					}
				}
			};

	private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler =
			new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
				@Override
				public void onDispatch(final List<PropertyChange<AuthenticationModel>> data) {
					for (final PropertyChange<AuthenticationModel> change : data) {
						if ("isSignedIn".equals(change.getPropertyName())) {
							// A sign-in change forces an update only when the user is now signed
							// in and the article is not FREE. Signing out does nothing here.
							if (_authenticationModel.isSignedIn() && _article.getAccessState() != AccessState.FREE) {
								_needsArticleUpdate = true;
								_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
							}
						} else if ("hasAuthentication".equals(change.getPropertyName())) {
							// A hasAuthentication change redisplays without forcing an update.
							_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
						}
					}
				}
			};

	private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
		@Override
		public void onDispatch(final List<String> data) {
			// Copies the article's ids into a new list before adding the collection's ids.
			// Example: article [a], collection [b], changed [b] overlap, so an update is forced;
			// changed [c] is ignored.
			final List<String> possibleProductsIds = new ArrayList<String>(_article.getProductIds());
			possibleProductsIds.addAll(_collectionElement.getCollection().getProductIds());
			if (!Collections.disjoint(data, possibleProductsIds)) {
                _needsArticleUpdate = true;
				_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
			}
		}
	};

	/**
	 * Unloads the content when previews run out and this article cannot be previewed. It cancels
	 * any download and takes the element off metering.
	 */
	private final Signal.Handler<Boolean> _previewsDepletedHandler = new Signal.Handler<Boolean>() {
		@Override
		public void onDispatch(final Boolean previewsDepleted) {
            _threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (previewsDepleted && !_article.canPreview()) {
						cancelDownloadAndParse();

						if (_contentController != null) {
							View contentView = _contentController.getView();
							_articleView.removeView(contentView);
							_context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
							_contentController.unloadController();
							_contentController = null;
							// Recomputes memory windows once the controller is released, matching
							// the call made when a controller is created.
							_memoryManager.onLifecycleWindowsInvalidated();
						}
					}
				}
			});
		}

	};

	@Override
	protected String getSplashScreenTitle() {
		// The splash screen and the paywall both use the article's title.
		return _article.getTitle();
	}

	@Override
	protected String getPaywallTitle() {
		return _article.getTitle();
	}

	@Override
	protected String getAuthor() {
		return _article.getAuthor();
	}

	@Override
	protected DynamicSizedImageHref getThumbnailUrl() {
		return _article.getDynamicThumbnailHref();
	}

	@Override
	public EntityView getView() {
		// Returns the view built in the constructor. Loaded content is added to it as a child.
		return _articleView;
	}
}
