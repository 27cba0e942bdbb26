/*
 * Keeps the device's standing with a remote entitlement server. It registers the device for an id
 * and bearer ticket, fetches and caches per-product entitlements, priced offers, metered-preview
 * counts and integrator login state, and reports changes through four signals. Nearly every
 * request goes through getDeviceId and getDeviceTicket, which register the device under a shared
 * lock when nothing is stored or a reregister is due. Every parsed response then passes through
 * updateFromEntitlementResponse, which refreshes the ticket and the integrator association. Most
 * scalar state lives in SharedPreferences behind nullable in-memory caches that load on first read
 * and write through on change.
 */
package wsk.key.p12.entitlement;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import wsk.key.p12.ViewerExceptionCode;
import wsk.key.p12.analytics.AnalyticsTracker;
import wsk.key.p12.auth.AuthenticationProvider;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.enums.AccessState;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.purchasing.Product;
import wsk.key.p12.purchasing.PurchasingService;
import wsk.key.p12.purchasing.Receipt;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.DeviceUtils;
import wsk.key.p12.utils.HttpUtils;
import wsk.key.p12.utils.NetworkUtils;
import wsk.key.p12.utils.SharedPreferencesFactory;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * A single instance holds all the caches and is used from the UI thread and from the background
 * executor, which is why the entitlement and offer maps are concurrent and device registration is
 * serialized on one lock.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {
  @Inject AnalyticsTracker _analyticsTracker;
  @Inject BackgroundExecutor _backgroundExecutor;
  @Inject DeviceUtils _deviceUtils;
  @Inject DirectEntitlementService _directEntitlementService;
  @Inject EntitlementParser _entitlementParser;
  @Inject EntityFactory _entityFactory;
  @Inject HttpUtils _httpUtils;
  @Inject PurchasingService _purchasingService;
  @Inject SettingsService _settingsService;

  /**
   * Monitor held by getDeviceId, getDeviceTicket and logout around registration, so two threads
   * that both find no ticket register the device only once.
   */
  private final Object _registerDeviceLock = new Object();
  // core device info
  private String _deviceTicket = null;
  /**
   * Like the other nullable cache fields below, null means the preference has not been read yet;
   * an absent preference also reads back as null, so the lookup repeats on every call until a
   * value is set.
   */
  private String _deviceId = null;

  private String _associatedIntegrator = null;
  private String _associatedToken = null;

  private String _recommendedIntegrator = null;
  private String _integratorEndpoint = null;
  private String _createAccountUrl = null;
  private String _forgotPasswordUrl = null;
  private String _bundleId = null;

  /**
   * Keyed by product id; each value is either a real entitlement or a non-entitlement marker
   * cached for a product the server did not entitle. Filled lazily by getEntitlements.
   */
  private final Map<String, Entitlement> _entitlements = new ConcurrentHashMap<>();

  private Boolean _logoutQueued = null;

  private Boolean _meteringEnabled = null;
  private String _meteringPeriod = null;
  private Long _nextMeteringPeriodStart = null;
  /**
   * Client-side count of previews left; it goes down by one for each new metered view and is
   * replaced from server responses only when no views are queued.
   */
  private Integer _remainingPreviews = null;
  private Boolean _shouldShowMeteringToast = null;

  /**
   * Ids the server reports as already previewed; held as an immutable copy and replaced as a whole
   * by setPreviewedArticles.
   */
  private Set<String> _previewedArticles = null;
  /**
   * Ids viewed locally but not yet posted to the server; a concurrent set because the UI thread
   * adds to it while the background executor posts and removes ids.
   */
  private Set<String> _queuedArticles = null;

  /**
   * Keyed by the set of product ids of a content element; ImmutableSet equality ignores order, so
   * elements listing the same products in any order share one entry.
   */
  private final Map<ImmutableSet<String>, List<Offer>> _offers = new ConcurrentHashMap<>();

  /**
   * Last authentication state announced; triggerAuthenticatedSignalIfChanged compares against it
   * so the signal fires only on a real change.
   */
  private boolean _isAuthenticated = false;

  // signals
  private final SignalFactory.SignalImpl<PropertyChange<AuthenticationProvider>> _authenticationChangedSignal;
  private final SignalFactory.SignalImpl<Boolean> _previewsDepletedSignal;
  private final SignalFactory.SignalImpl<Set<String>> _offersChangedSignal;
  private final SignalFactory.SignalImpl<List<String>> _entitlementsChangedSignal;

  /**
   * Serves both as the loaded-once flag and as the monitor for getEntitlements.
   */
  private final AtomicBoolean _haveLoadedEntitlements = new AtomicBoolean(false);

  private SharedPreferences _sharedPreferences = null;
  /**
   * Older preferences file, read only in registerDevice to reuse its ticket and wiped once a
   * registration using that ticket succeeds.
   */
  private SharedPreferences _classicPreferences = null;

  /**
   * Persisted so that a reregister requested before the app stops still happens on the next
   * request.
   */
  private Boolean _reregisterQueued = null;

  /**
   * Running count of metered views for analytics; this class only ever increments it.
   */
  private Integer _consumedPreviews = null;

  NetworkUtils _networkUtils;

  /**
   * Signals are created and both preference files opened before the network handler is added,
   * because the handler and isAuthenticated read that state.
   */
  @Inject
  public EntitlementService(SignalFactory signalFactory, SharedPreferencesFactory sharedPreferencesFactory, NetworkUtils networkUtils) {
    _networkUtils = networkUtils;
    _authenticationChangedSignal = signalFactory.createSignal();
    _previewsDepletedSignal = signalFactory.createSignal();
    _offersChangedSignal = signalFactory.createSignal();
    _entitlementsChangedSignal = signalFactory.createSignal();
    _sharedPreferences = sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE);
    _classicPreferences = sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);

    // _networkChangedHandler is set by a field initializer, which runs before this constructor
    // body, so it is already non-null here.
    _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

    // Seeds the last-announced state from stored preferences, so a logged-in state restored at
    // startup fires no signal.
    _isAuthenticated = isAuthenticated();
  }

  /**
   * Registers first when no ticket is stored or a reregister is due, then retries a queued logout.
   * logout takes the same lock, which the current thread already holds, and it may replace
   * _deviceTicket through updateFromEntitlementResponse before the ticket is returned.
   */
  public String getDeviceTicket() throws IOException {
    synchronized (_registerDeviceLock) {
      if (isReregisterNeeded() || _getDeviceTicket() == null) {
        registerDevice();
      }

      if (isLogoutQueued()) {
        logout();
      }

      return _deviceTicket;
    }
  }

  /**
   * Loads every stored entitlement from the database on the first call; getAndSet inside the lock
   * lets only one caller load while later callers block until it finishes. The flag is set before
   * loading, so after an SQLException the load is not tried again and the map keeps whatever was
   * read. Returns the live map, which callers in this class change directly.
   */
  public Map<String, Entitlement> getEntitlements() {
    synchronized (_haveLoadedEntitlements) {
      if (!_haveLoadedEntitlements.getAndSet(true)) {
        try {
          for (Entitlement entitlement : Entitlement.getDao()) {
            _entitlements.put(entitlement.getProductId(), entitlement);
          }
        } catch (SQLException e) {
          DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
        }
      }
    }
    return _entitlements;
  }

  /**
   * Makes two passes over the ids in their given order, with duplicates dropped. The first pass
   * returns a real entitlement that is unexpired, or any real one while offline; the second
   * returns a non-entitlement marker. For ids [A, B], where A is an expired entitlement and B has
   * a marker, the result is B online and A offline. Returns null when neither pass matches.
   */
  public Entitlement getExistingEntitlement(List<String> productIds) {
    final ImmutableSet<String> validProductIds = ImmutableSet.copyOf(productIds);
    final boolean offline = !_networkUtils.isOnline();

    for (String productId : validProductIds) {
      Entitlement entitlement = getEntitlements().get(productId);
      // An expired entitlement still counts while the device is offline; markers wait for the
      // second pass.
      if (entitlement != null && entitlement.isEntitlement() && (!entitlement.isExpired() || offline)) {
        return entitlement;
      }
    }

    for (String productId : validProductIds) {
      Entitlement entitlement = getEntitlements().get(productId);
      if (entitlement != null && !entitlement.isEntitlement()) {
        return entitlement;
      }
    }

    return null;
  }

  /**
   * Returns without a request for null or empty input. Otherwise it posts each id as a repeated
   * productId field, and the parser receives the response body together with its signature
   * headers.
   */
  public void refreshEntitlements(List<String> productIds) throws IOException {
    if (productIds == null || productIds.isEmpty()) {
      return;
    }

    FormEncodingBuilder formBuilder = new FormEncodingBuilder();
    for (String productId : productIds) {
      formBuilder.add("productId", productId);
    }

    // URL shape shared by the device-scoped calls is
    // endpoint/devices/{deviceId}/applications/{projectId}/...; getDeviceId is evaluated before
    // getDeviceTicket, so any registration it triggers finishes before the ticket is read.
    Request request =
        _httpUtils.createRequestBuilder().url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/" + _settingsService.getProjectId() + "/entitlements").post(formBuilder.build()).addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

    Response response = _httpUtils.getHttpClient().newCall(request).execute();

    if (!response.isSuccessful()) {
      throw new IOException(response.body().string());
    }

    EntitlementDetailsResponse entitlementDetailsResponse =
        _entitlementParser.parseEntitlementDetailsResponse(response.body().string(), response.header("x-es-signature"), response.header("x-es-signing-key-id"));

    updateFromEntitlementResponse(entitlementDetailsResponse);

    List<String> changedIds = new ArrayList<>();

    // Each returned descriptor replaces the cached value, is persisted and counts as changed, even
    // when it matches what was cached.
    for (EntitlementDescriptor desc : entitlementDetailsResponse.entitlements) {
      Entitlement entitlement = _entityFactory.createEntitlement(desc);

      // Always update the in memory cache.
      getEntitlements().put(desc.productId, entitlement);

      entitlement.persist();

      changedIds.add(desc.productId);
    }

    // Products missing from the response are no longer entitled
    List<String> notChanged = new ArrayList<>(productIds);
    // Example: the request is [A, B, C] and the response lists only A. If B held a real
    // entitlement, it is deleted and reported; C only gets a marker; so the signal carries [A, B].
    notChanged.removeAll(changedIds);

    for (String productId : notChanged) {
      Entitlement entitlement = getEntitlements().get(productId);

      if (entitlement != null && entitlement.isEntitlement()) {
        entitlement.unpersist();
        getEntitlements().remove(productId);
        changedIds.add(productId);
      }

      // Every missing id ends up cached as a non-entitlement marker, so getExistingEntitlement
      // answers from the cache until clearNonEntitlements removes it.
      getEntitlements().put(productId, _entityFactory.createNonEntitlement());
    }

    if (!changedIds.isEmpty()) {
      _entitlementsChangedSignal.dispatch(changedIds);
    }
  }

  /**
   * Removes only the markers, through the iterator, which the concurrent map allows during
   * iteration; real entitlements and the database are untouched.
   */
  public void clearNonEntitlements() {
    Set<Map.Entry<String, Entitlement>> entries = getEntitlements().entrySet();

    Iterator<Map.Entry<String, Entitlement>> entryIterator = entries.iterator();

    while (entryIterator.hasNext()) {
      Map.Entry<String, Entitlement> entry = entryIterator.next();

      Entitlement e = entry.getValue();

      if (!e.isEntitlement()) {
        entryIterator.remove();
      }
    }
  }

  public Signal<List<String>> getEntitlementsChangedSignal() {
    return _entitlementsChangedSignal;
  }

  /**
   * Reads the preference once, then serves the value from the field until a setter changes it.
   */
  public String getAssociatedToken() {
    if (_associatedToken == null) {
      _associatedToken = _sharedPreferences.getString("associatedToken", null);
    }
    return _associatedToken;
  }

  public String getCreateAccountUrl() {
    if (_createAccountUrl == null) {
      _createAccountUrl = _sharedPreferences.getString("createAccountUrl", null);
    }
    return _createAccountUrl;
  }

  public String getForgotPasswordUrl() {
    if (_forgotPasswordUrl == null) {
      _forgotPasswordUrl = _sharedPreferences.getString("forgotPasswordUrl", null);
    }
    return _forgotPasswordUrl;
  }

  public boolean isMeteringEnabled() {
    if (_meteringEnabled == null) {
      _meteringEnabled = _sharedPreferences.getBoolean("meteringEnabled", false);
    }
    return _meteringEnabled;
  }

  /**
   * Has no effect unless metering is on and the article is metered and not entitled. A network
   * failure is only logged, so the caller never sees an exception from the post.
   */
  public void registerArticleViewed(Article article) {
    if (!isMeteringEnabled() || article.getAccessState() != AccessState.METERED || article.isEntitled()) {
      return;
    }

    // If the number of remaining previews is 0, don't queue the article up for view registration.
    // The same goes for articles that have already been previewed or queued for view registration.
    if (getRemainingPreviews() == 0 || getPreviewedArticles().contains(article.getId()) || getQueuedArticles().contains(article.getId())) {
      return;
    }

    // Example: with 1 preview left, a new article drops the count to 0, which fires the depleted
    // signal with true. Its id is queued before any network call, so the view is kept even
    // offline.
    DpsLog.d(DpsLogCategory.METERING, "Registering metered article as viewed %s", article.getId());

    // Decrement our count client-side, and queue the request.
    setRemainingPreviews(getRemainingPreviews() - 1);
    addQueuedArticle(article.getId());

    // Counts the view for analytics as soon as it is queued, whether or not the later post
    // succeeds.
    updateConsumedForAnalytics();

    // Queued articles that fail to register here get registered again on a network resumption.
    try {
      registerQueuedArticles();
    } catch (IOException e) {
      DpsLog.w(DpsLogCategory.METERING, e, "Register article views failed");
    }
  }

  /**
   * Articles already previewed or queued stay readable even after the count reaches zero; any
   * other metered article needs at least one preview left.
   */
  public boolean canPreview(Article article) {
    return isMeteringEnabled() && article.getAccessState() == AccessState.METERED && (getPreviewedArticles().contains(article.getId()) || getQueuedArticles().contains(article.getId()) || getRemainingPreviews() > 0);
  }

  public Signal<Boolean> getPreviewsDepletedSignal() {
    return _previewsDepletedSignal;
  }

  /**
   * Only reads the server's metering state. The queue is left as it is, and the remaining count is
   * taken from the response only when the queue is empty.
   */
  public void refreshMeteringInfo() throws IOException {
    DpsLog.d(DpsLogCategory.METERING, "Refreshing metering info.");
    Request request =
        _httpUtils.createRequestBuilder().url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/" + _settingsService.getProjectId() + "/previews").get().addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

    Response response = _httpUtils.getHttpClient().newCall(request).execute();

    if (!response.isSuccessful()) {
      throw new IOException(response.body().string());
    }

    final ArticlePreviewResponse articlePreviewResponse = _entitlementParser.parseArticlePreviewResponse(response.body().byteStream());

    updateFromEntitlementResponse(articlePreviewResponse);
    updateFromPreviewResponse(articlePreviewResponse);
  }

  public String getMeteringPeriod() {
    if (_meteringPeriod == null) {
      _meteringPeriod = _sharedPreferences.getString("meteringPeriod", null);
    }
    return _meteringPeriod;
  }

  /**
   * One-shot flag: returns true at most once per metering period, because
   * setNextMeteringPeriodStart re-arms it. The stored default is true, so the first call on a
   * fresh install returns true.
   */
  public boolean shouldShowMeteringToast() {
    if (_shouldShowMeteringToast()) {
      setShouldShowMeteringToast(false);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns without a request when there is no purchasing service or the element lists no
   * products. Each paid offer takes its price from the store product with the same id, and a paid
   * offer with no matching product is dropped; free offers are kept without a store lookup.
   */
  public void refreshOffers(ContentElement<?> element) throws IOException {
    if (_purchasingService == null) {
      return;
    }

    ImmutableSet<String> validProductIds = ImmutableSet.copyOf(element.getProductIds());

    if (validProductIds.isEmpty()) {
      return;
    }

    DpsLog.d(DpsLogCategory.OFFERS, "Refreshing offers for element %s", element.getId());
    FormEncodingBuilder formBuilder = new FormEncodingBuilder();
    for (String productId : validProductIds) {
      formBuilder.add("productId", productId);
    }

    Request request =
        _httpUtils.createRequestBuilder().url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/" + _settingsService.getProjectId() + "/offers/products").post(formBuilder.build()).addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

    Response response = _httpUtils.getHttpClient().newCall(request).execute();

    if (!response.isSuccessful()) {
      throw new IOException(response.body().string());
    }

    OffersResponse offersResponse = _entitlementParser.parseOffersResponse(response.body().byteStream());
    updateFromEntitlementResponse(offersResponse);

    if (!offersResponse.offers.isEmpty()) {
      List<String> offerIds = new ArrayList<>();

      for (Offer offer : offersResponse.offers) {
        if (!offer.isFree) {
          offerIds.add(offer.id);
        }
      }

      if (!offerIds.isEmpty()) {
        // A null product list aborts the refresh before the cached offers change.
        List<Product> products = _purchasingService.getProducts(offerIds);

        if (products == null) {
          throw new IOException("Error retrieving products");
        }

        Iterator<Offer> iterator = offersResponse.offers.iterator();

        while (iterator.hasNext()) {
          Offer offer = iterator.next();

          for (Product product : products) {
            if (offer.id.equals(product.id)) {
              offer.price = product.price;
              break;
            }
          }

          // A paid offer that matched no store product still has no price and is dropped.
          if (!offer.isFree && offer.price == null) {
            iterator.remove();
          }
        }
      }
    }

    // On the first refresh for a product set there is no old list, so equals is false and the
    // signal fires even for an empty result; later refreshes fire only when the list differs.
    List<Offer> oldOffers = _offers.get(validProductIds);

    if (!offersResponse.offers.equals(oldOffers)) {
      if (!offersResponse.offers.isEmpty()) {
        DpsLog.d(DpsLogCategory.OFFERS, "New offers for %s:", Arrays.toString(validProductIds.toArray()));

        for (Offer offer : offersResponse.offers) {
          DpsLog.d(DpsLogCategory.OFFERS, "  %s", offer.toString());
        }
      } else {
        DpsLog.d(DpsLogCategory.OFFERS, "No offers for %s", Arrays.toString(validProductIds.toArray()));
      }

      _offers.put(validProductIds, offersResponse.offers);
      _offersChangedSignal.dispatch(validProductIds);
    }
  }

  /**
   * Returns the cached list itself, or null if offers were never refreshed for this product set.
   * Returns a new empty list when there is no purchasing service or the element has no products.
   */
  public List<Offer> getExistingOffers(ContentElement<?> element) {
    if (_purchasingService == null) {
      return new ArrayList<>();
    }

    ImmutableSet<String> validProductIds = ImmutableSet.copyOf(element.getProductIds());

    if (validProductIds.isEmpty()) {
      return new ArrayList<>();
    }

    return _offers.get(validProductIds);
  }

  public Signal<Set<String>> getOffersChangedSignal() {
    return _offersChangedSignal;
  }

  /**
   * Sends the receipt's product id and its string form. A 400 response is read as a structured
   * error and turned into an EntitlementException chosen by error code; any other failure becomes
   * an IOException carrying the body.
   */
  public void addReceipt(Receipt receipt) throws IOException, EntitlementException {
    if (_purchasingService == null) {
      return;
    }

    FormEncodingBuilder formBuilder = new FormEncodingBuilder();
    formBuilder.add("productId", receipt.productId);
    formBuilder.add("receipt", receipt.toString());

    Request request =
        _httpUtils.createRequestBuilder().url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/" + _settingsService.getProjectId() + "/receipts").post(formBuilder.build()).addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

    Response response = _httpUtils.getHttpClient().newCall(request).execute();

    if (!response.isSuccessful()) {
      if (response.code() == 400) {
        ErrorResponse errorResponse = _entitlementParser.parseErrorResponse(response.body().byteStream());

        if (ErrorResponse.INVALID_PURCHASE.equals(errorResponse.errorCode)) {
          throw new EntitlementException(ViewerExceptionCode.INVALID_PURCHASE, errorResponse.errorMessage);
        } else if (ErrorResponse.PROJECT_CONFIGURATION.equals(errorResponse.errorCode)) {
          throw new EntitlementException(ViewerExceptionCode.PROJECT_CONFIGURATION, errorResponse.errorMessage);
        } else {
          throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, errorResponse.errorCode + ": " + errorResponse.errorMessage);
        }
      }

      throw new IOException(response.body().string());
    }

    EntitlementResponse entitlementResponse = _entitlementParser.parseEntitlementResponse(response.body().byteStream());

    updateFromEntitlementResponse(entitlementResponse);
  }

  /**
   * Skips receipts whose product already holds a real entitlement sourced from a receipt, and the
   * first receipt that fails aborts the rest with its exception. The products of the receipts sent
   * are then refreshed in batches of 100, so 250 ids give calls of 100, 100 and 50.
   */
  public void restorePurchases() throws IOException, EntitlementException {
    if (_purchasingService == null) {
      return;
    }

    List<Receipt> receipts = _purchasingService.getReceipts();

    if (receipts == null) {
      return;
    }

    // Markers are removed up front; refreshEntitlements recreates them for any product the server
    // still does not entitle.
    clearNonEntitlements();

    List<String> productIds = new ArrayList<>();

    for (Receipt receipt : receipts) {
      Entitlement entitlement = getEntitlements().get(receipt.productId);

      if (entitlement != null && entitlement.isEntitlement() && entitlement.getSources().contains("receipt")) {
        continue;
      }

      try {
        addReceipt(receipt);
        productIds.add(receipt.productId);
      } catch (IOException e) {
        DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't restore receipt for '%s'", receipt.productId, e);
        throw e;
      } catch (EntitlementException e) {
        DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't restore receipt for '%s': %s", receipt.productId, e.getErrorCode().name(), e);
        throw e;
      }
    }

    List<List<String>> partitions = Lists.partition(productIds, 100);

    for (List<String> partition : partitions) {
      try {
        refreshEntitlements(partition);
      } catch (IOException e) {
        DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't refresh entitlements on restored receipt ids");
        throw e;
      }
    }
  }

  /**
   * True only when the last integrators refresh stored both a recommended integrator and its
   * endpoint, which that refresh always sets or clears together.
   */
  @Override
  public boolean isAuthenticationEnabled() {
    return (getRecommendedIntegrator() != null && getIntegratorEndpoint() != null);
  }

  /**
   * A queued logout counts as logged out even while the association is still stored.
   */
  @Override
  public boolean isAuthenticated() {
    return (getAssociatedIntegrator() != null && !isLogoutQueued());
  }

  @Override
  public Signal<PropertyChange<AuthenticationProvider>> getChangedSignal() {
    return _authenticationChangedSignal;
  }

  /**
   * Needs a non-empty token, or else both a non-empty username and password, which are exchanged
   * at the integrator endpoint for a token. The token is stored before it is sent, so it stays
   * stored if the later request throws. The result is true only if the server's response lists the
   * recommended integrator among the associated devices.
   */
  @Override
  public boolean authenticate(String username, String password, String token) throws IOException, EntitlementException {
    if (Strings.isNullOrEmpty(token) && (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password))) {
      DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password and token was null or empty");
      throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password with empty token", false);
    }

    if (Strings.isNullOrEmpty(token)) {
      final DirectEntitlementResponse tokenResult = _directEntitlementService.getToken(getIntegratorEndpoint(), username, password, getBundleId());

      // Fail unless the request succeeded and returned a token
      if (!HttpUtils.isHttpSuccessful(tokenResult.httpResponseCode) || Strings.isNullOrEmpty(tokenResult.token)) {
        throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false);
      }

      token = tokenResult.token;
    }

    setAssociatedToken(token);
    authenticate(token);

    return isAuthenticated();
  }

  /**
   * Only sets a persisted flag; the registration itself happens on the next call that needs the
   * device id or ticket.
   */
  public void queueReregisterDevice() {
    setReregisterQueued(true);
  }

  /**
   * Does nothing unless there is a login or a queued logout. It reads the ticket through
   * _getDeviceTicket, not getDeviceTicket, because getDeviceTicket calls logout whenever one is
   * queued. On an IOException the logout is queued, which drops integrator entitlements and
   * announces the logged-out state at once; getDeviceTicket retries it later.
   */
  @Override
  public void logout() {
    if (!isAuthenticated() && !isLogoutQueued()) {
      return;
    }

    try {
      synchronized (_registerDeviceLock) {
        // Registers only when no ticket is stored at all; a pending reregister is left to the
        // getDeviceId call that builds the URL.
        if (_getDeviceTicket() == null) {
          registerDevice();
        }
      }

      Request request =
          _httpUtils.createRequestBuilder().url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/" + _settingsService.getProjectId() + "/integrators/" + getAssociatedIntegrator() + "/associations").delete().addHeader("Authorization", "Bearer " + _getDeviceTicket()).build();

      Response response = _httpUtils.getHttpClient().newCall(request).execute();

      if (!response.isSuccessful()) {
        throw new IOException(response.body().string());
      }

      EntitlementResponse entitlementResponse = _entitlementParser.parseEntitlementResponse(response.body().byteStream());

      // If the response no longer lists the recommended integrator, this clears the token, the
      // association and the queued logout.
      updateFromEntitlementResponse(entitlementResponse);
    } catch (IOException e) {
      setLogoutQueued(true);
      DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Logout failed");
    }
  }

  /**
   * Returns null without a request when there are no ids or the settings are in preview mode. Each
   * map entry becomes one keyed object, so an entry a1 to m1 is sent as
   * {"content":{"a1":{"metadata":"m1"}}}.
   */
  public ContentVisibilityResponse getContentVisibility(Map<String, String> contentMetadataIds) throws IOException {
    if (contentMetadataIds == null || contentMetadataIds.isEmpty() || _settingsService.isPreview()) {
      return null;
    }

    ObjectMapper mapper = new ObjectMapper();

    final ObjectNode rootNode = mapper.createObjectNode();
    final ObjectNode contentNode = rootNode.putObject("content");

    for (Map.Entry<String, String> entry : contentMetadataIds.entrySet()) {
      ObjectNode entityIdNode = contentNode.putObject(entry.getKey());
      entityIdNode.put("metadata", entry.getValue());
    }

    final RequestBody body = RequestBody.create(MediaType.parse("application/json"), rootNode.toString());

    Request request =
        _httpUtils.createRequestBuilder().url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/" + _settingsService.getProjectId() + "/visibility").post(body).addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

    Response response = _httpUtils.getHttpClient().newCall(request).execute();

    if (!response.isSuccessful()) {
      throw new IOException(response.body().string());
    }

    ContentVisibilityResponse contentVisibilityResponse = _entitlementParser.parseContentVisibility(response.body().byteStream());

    updateFromEntitlementResponse(contentVisibilityResponse);

    return contentVisibilityResponse;
  }

  /**
   * Uses the same registration check as getDeviceTicket, but without the queued-logout retry.
   */
  private String getDeviceId() throws IOException {
    synchronized (_registerDeviceLock) {
      if (isReregisterNeeded() || _getDeviceId() == null) {
        registerDevice();
      }

      return _deviceId;
    }
  }

  /**
   * Cached read that never triggers registration; logout and the registration checks use it where
   * registering would recurse or is decided separately.
   */
  private String _getDeviceId() {
    if (_deviceId == null) {
      _deviceId = _sharedPreferences.getString("deviceId", null);
    }
    return _deviceId;
  }

  private String _getDeviceTicket() {
    if (_deviceTicket == null) {
      _deviceTicket = _sharedPreferences.getString("deviceTicket", null);
    }

    return _deviceTicket;
  }

  private String getAssociatedIntegrator() {
    if (_associatedIntegrator == null) {
      _associatedIntegrator = _sharedPreferences.getString("associatedIntegrator", null);
    }

    return _associatedIntegrator;
  }

  private String getIntegratorEndpoint() {
    if (_integratorEndpoint == null) {
      _integratorEndpoint = _sharedPreferences.getString("integratorEndpoint", null);
    }

    return _integratorEndpoint;
  }

  private String getRecommendedIntegrator() {
    if (_recommendedIntegrator == null) {
      _recommendedIntegrator = _sharedPreferences.getString("recommendedIntegrator", null);
    }

    return _recommendedIntegrator;
  }

  /**
   * Falls back to the application id when none is stored. setBundleId compares against this
   * fallback too, so storing a value equal to the application id over an empty preference writes
   * nothing.
   */
  private String getBundleId() {
    if (_bundleId == null) {
      _bundleId = _sharedPreferences.getString("bundleId", null);
    }
    return _bundleId != null ? _bundleId : _deviceUtils.getApplicationId();
  }

  /**
   * Zero when never stored; any different value passed to the setter then counts as a new period.
   */
  private long getNextMeteringPeriodStart() {
    if (_nextMeteringPeriodStart == null) {
      _nextMeteringPeriodStart = _sharedPreferences.getLong("nextMeteringPeriodStart", 0l);
    }
    return _nextMeteringPeriodStart;
  }

  private boolean _shouldShowMeteringToast() {
    if (_shouldShowMeteringToast == null) {
      _shouldShowMeteringToast = _sharedPreferences.getBoolean("shouldShowMeteringToast", true);
    }
    return _shouldShowMeteringToast;
  }

  /**
   * Zero when never stored, so canPreview refuses articles not yet previewed until the server
   * reports a count.
   */
  private int getRemainingPreviews() {
    if (_remainingPreviews == null) {
      _remainingPreviews = _sharedPreferences.getInt("remainingPreviews", 0);
    }
    return _remainingPreviews;
  }

  /**
   * Copies the stored set into an immutable one, or uses an empty set when none is stored, so
   * callers never hold the set returned by the preferences.
   */
  private Set<String> getPreviewedArticles() {
    if (_previewedArticles == null) {
      Set<String> ids = _sharedPreferences.getStringSet("previewedArticles", null);

      if (ids != null) {
        _previewedArticles = ImmutableSet.copyOf(ids);
      } else {
        _previewedArticles = ImmutableSet.of();
      }
    }
    return _previewedArticles;
  }

  /**
   * Mutable and concurrent, because the queue is added to, cleared and trimmed in place and is
   * also read from the background executor.
   */
  private Set<String> getQueuedArticles() {
    if (_queuedArticles == null) {
      Set<String> ids = _sharedPreferences.getStringSet("queuedArticles", null);

      if (ids != null) {
        _queuedArticles = Sets.newConcurrentHashSet(ids);
      } else {
        _queuedArticles = Sets.newConcurrentHashSet();
      }
    }
    return _queuedArticles;
  }

  /**
   * Writes only on a real change. A null or empty ticket is rejected only when it differs from the
   * stored one, so passing null while none is stored does nothing and throws nothing.
   */
  private void setDeviceTicket(String ticket) {
    if (!Objects.equal(_getDeviceTicket(), ticket)) {
      if (Strings.isNullOrEmpty(ticket)) {
        throw new IllegalArgumentException("Ticket must be non-null and non-empty");
      }

      _deviceTicket = ticket;

      SharedPreferences.Editor editor = _sharedPreferences.edit();
      editor.putString("deviceTicket", _deviceTicket);
      editor.apply();
    }
  }

  /**
   * Follows the same rules as setDeviceTicket, applied to the device id.
   */
  private void setDeviceId(String deviceId) {
    if (!Objects.equal(_getDeviceId(), deviceId)) {
      if (Strings.isNullOrEmpty(deviceId)) {
        throw new IllegalArgumentException("Device id must be non-null and non-empty");
      }

      _deviceId = deviceId;

      final SharedPreferences.Editor editor = _sharedPreferences.edit();
      editor.putString("deviceId", _deviceId);
      editor.apply();
    }
  }

  /**
   * Clearing the association also strips integrator-sourced entitlements; after any change, the
   * authentication signal is checked.
   */
  private void setAssociatedIntegrator(String associatedIntegrator) {
    if (!Objects.equal(getAssociatedIntegrator(), associatedIntegrator)) {
      _associatedIntegrator = associatedIntegrator;

      SharedPreferences.Editor editor = _sharedPreferences.edit();
      editor.putString("associatedIntegrator", _associatedIntegrator);
      editor.apply();

      if (_associatedIntegrator == null) {
        clearIntegratorEntitlements();
      }

      triggerAuthenticatedSignalIfChanged();
    }
  }

  private void setAssociatedToken(String associatedToken) {
    if (!Objects.equal(getAssociatedToken(), associatedToken)) {
      _associatedToken = associatedToken;

      SharedPreferences.Editor editor = _sharedPreferences.edit();
      editor.putString("associatedToken", _associatedToken);
      editor.apply();
    }
  }

  private void setRecommendedIntegrator(String recommendedIntegrator) {
    if (!Objects.equal(getRecommendedIntegrator(), recommendedIntegrator)) {
      _recommendedIntegrator = recommendedIntegrator;

      SharedPreferences.Editor editor = _sharedPreferences.edit();
      editor.putString("recommendedIntegrator", _recommendedIntegrator);
      editor.apply();
    }
  }

  private void setIntegratorEndpoint(String integratorEndpoint) {
    if (!Objects.equal(getIntegratorEndpoint(), integratorEndpoint)) {
      _integratorEndpoint = integratorEndpoint;

      SharedPreferences.Editor editor = _sharedPreferences.edit();
      editor.putString("integratorEndpoint", _integratorEndpoint);
      editor.apply();
    }
  }

  private void setBundleId(String bundleId) {
    if (!Objects.equal(getBundleId(), bundleId)) {
      _bundleId = bundleId;

      SharedPreferences.Editor editor = _sharedPreferences.edit();
      editor.putString("bundleId", _bundleId);
      editor.apply();
    }
  }

  private void setCreateAccountUrl(String createAccountUrl) {
    if (!Objects.equal(getCreateAccountUrl(), createAccountUrl)) {
      _createAccountUrl = createAccountUrl;

      SharedPreferences.Editor editor = _sharedPreferences.edit();
      editor.putString("createAccountUrl", _createAccountUrl);
      editor.apply();
    }
  }

  private void setForgotPasswordUrl(String forgotPasswordUrl) {
    if (!Objects.equal(getForgotPasswordUrl(), forgotPasswordUrl)) {
      _forgotPasswordUrl = forgotPasswordUrl;

      SharedPreferences.Editor editor = _sharedPreferences.edit();
      editor.putString("forgotPasswordUrl", _forgotPasswordUrl);
      editor.apply();
    }
  }

  private void setMeteringEnabled(boolean meteringEnabled) {
    if (meteringEnabled == isMeteringEnabled()) {
      return;
    }

    _meteringEnabled = meteringEnabled;

    SharedPreferences.Editor sharedPrefsEditor = _sharedPreferences.edit();
    sharedPrefsEditor.putBoolean("meteringEnabled", _meteringEnabled);
    sharedPrefsEditor.apply();
  }

  private void setMeteringPeriod(String meteringPeriod) {
    if (!Objects.equal(getMeteringPeriod(), meteringPeriod)) {
      _meteringPeriod = meteringPeriod;

      SharedPreferences.Editor editor = _sharedPreferences.edit();
      editor.putString("meteringPeriod", _meteringPeriod);
      editor.apply();
    }
  }

  /**
   * A new period start re-arms the metering toast. Example: with 0 stored, a response giving a
   * nonzero start writes that start and sets the toast flag to true.
   */
  private void setNextMeteringPeriodStart(long nextPeriodStart) {
    if (nextPeriodStart != getNextMeteringPeriodStart()) {
      _nextMeteringPeriodStart = nextPeriodStart;

      SharedPreferences.Editor editor = _sharedPreferences.edit();
      editor.putLong("nextMeteringPeriodStart", _nextMeteringPeriodStart);
      editor.apply();
      setShouldShowMeteringToast(true);
    }
  }

  private void setShouldShowMeteringToast(boolean shouldShow) {
    if (shouldShow != _shouldShowMeteringToast()) {
      _shouldShowMeteringToast = shouldShow;

      SharedPreferences.Editor editor = _sharedPreferences.edit();
      editor.putBoolean("shouldShowMeteringToast", _shouldShowMeteringToast);
      editor.apply();
    }
  }

  /**
   * Returns on an unchanged value before the negativity check. The depleted signal fires only when
   * the count reaches or leaves zero, carrying true when it reaches zero: 1 to 0 sends true, 0 to
   * 3 sends false, 3 to 2 sends nothing. The getRemainingPreviews call loads _remainingPreviews
   * before it is compared.
   */
  private void setRemainingPreviews(int remainingPreviews) {
    if (remainingPreviews == getRemainingPreviews()) {
      return;
    }
    if (remainingPreviews < 0) {
      throw new IllegalArgumentException("Remaining previews must be non-negative");
    }

    boolean dispatchSignal = false;

    // We dispatch the previewsDepletedSignal whenever the count leaves zero or reaches zero.
    if (_remainingPreviews == 0 || remainingPreviews == 0) {
      dispatchSignal = true;
    }

    _remainingPreviews = remainingPreviews;

    SharedPreferences.Editor editor = _sharedPreferences.edit();
    editor.putInt("remainingPreviews", _remainingPreviews);
    editor.apply();

    if (dispatchSignal) {
      _previewsDepletedSignal.dispatch(_remainingPreviews == 0);
    }
  }

  /**
   * Loads the stored count through getConsumedPreviews before adding one, so the first view after
   * a restart continues the persisted total.
   */
  private void updateConsumedForAnalytics() {
    _consumedPreviews = getConsumedPreviews() + 1;
    SharedPreferences.Editor editor = _sharedPreferences.edit();
    editor.putInt("consumedPreviews", _consumedPreviews);
    editor.apply();
  }

  public int getConsumedPreviews() {
    if (_consumedPreviews == null) {
      _consumedPreviews = _sharedPreferences.getInt("consumedPreviews", 0);
    }

    return _consumedPreviews;
  }

  /**
   * An equal set returns early; otherwise null is rejected, and the given set is stored as it is,
   * without a copy.
   */
  private void setPreviewedArticles(Set<String> previewedArticles) {
    if (getPreviewedArticles().equals(previewedArticles)) {
      return;
    }
    if (previewedArticles == null) {
      throw new IllegalArgumentException("articleIds must be non-null");
    }

    _previewedArticles = previewedArticles;

    SharedPreferences.Editor editor = _sharedPreferences.edit();
    editor.putStringSet("previewedArticles", _previewedArticles);
    editor.apply();
  }

  /**
   * Persists only when the id was not already queued; the getQueuedArticles call in the condition
   * has already initialized _queuedArticles.
   */
  private void addQueuedArticle(String articleId) {
    if (getQueuedArticles().add(articleId)) {
      final SharedPreferences.Editor editor = _sharedPreferences.edit();
      editor.putStringSet("queuedArticles", _queuedArticles);
      editor.apply();
    }
  }

  private void clearQueuedArticles() {
    if (!getQueuedArticles().isEmpty()) {
      getQueuedArticles().clear();

      final SharedPreferences.Editor editor = _sharedPreferences.edit();
      editor.putStringSet("queuedArticles", _queuedArticles);
      editor.apply();
    }
  }

  /**
   * Writes back only if at least one id was removed; ids queued after the snapshot stay in place.
   */
  private void removeQueuedArticles(Set<String> articleIds) {
    if (getQueuedArticles().removeAll(articleIds)) {
      final SharedPreferences.Editor editor = _sharedPreferences.edit();
      editor.putStringSet("queuedArticles", _queuedArticles);
      editor.apply();
    }
  }

  /**
   * Must run under _registerDeviceLock, as every caller in this class does. It sends the store, a
   * tablet or phone segment and the analytics device id, authorized with the current ticket or,
   * failing that, the older file's ticket, in which case it also sends the project id. With no
   * ticket at all, the request carries no Authorization header.
   */
  private void registerDevice() throws IOException {
    final String userClientId = _analyticsTracker.getDeviceId();

    String oldTicket = _getDeviceTicket();
    String oldTicketForClassic = null;

    if (oldTicket == null) {
      oldTicketForClassic = _classicPreferences.getString("entitlementTicket", null);
      oldTicket = oldTicketForClassic;
    }

    final FormEncodingBuilder formBuilder = new FormEncodingBuilder();
    formBuilder.add("store", "android");
    formBuilder.add("deviceSegment", _deviceUtils.isTablet() ? "tablet/android" : "phone/android");
    formBuilder.add("userClientId", userClientId);

    if (oldTicketForClassic != null) {
      formBuilder.add("projectId", _settingsService.getProjectId());
    }

    Request.Builder requestBuilder =
        _httpUtils.createRequestBuilder().url(_settingsService.getEntitlementEndpoint() + "/devices").post(formBuilder.build());

    if (!Strings.isNullOrEmpty(oldTicket)) {
      requestBuilder.addHeader("Authorization", "Bearer " + oldTicket);
    }

    Request request = requestBuilder.build();

    Response response = _httpUtils.getHttpClient().newCall(request).execute();

    if (!response.isSuccessful()) {
      DpsLog.e(DpsLogCategory.ENTITLEMENT, "Device registration failed with a %s", response.code());
      throw new IOException(response.body().string());
    }

    RegisterDeviceResponse registerDeviceResponse = _entitlementParser.parseRegisterDeviceResponse(response.body().byteStream());

    // The ticket is stored first, and an empty ticket or id throws before the values after it are
    // stored. The user client id is recorded only after success, which is what stops
    // userClientIdHasChanged from returning true.
    setDeviceTicket(registerDeviceResponse.deviceTicket);
    setDeviceId(registerDeviceResponse.deviceId);
    setUserClientId(userClientId);

    if (isReregisterQueued()) {
      setReregisterQueued(false);
    }

    // The older preferences are wiped only after a registration that used their ticket succeeds,
    // so a failed attempt can retry with that ticket.
    if (oldTicketForClassic != null) {
      clearOldEntitlementPreferences();
    }
  }

  /**
   * Every response carries a ticket, which is stored first. The association survives only if the
   * recommended integrator appears among the response's associated devices, in which case that
   * device's token and id are stored. Otherwise the token and association are cleared and any
   * queued logout counts as done. Example: recommended x with devices [x] keeps the login; devices
   * [] logs out.
   */
  private void updateFromEntitlementResponse(EntitlementResponse entitlementResponse) {
    setDeviceTicket(entitlementResponse.deviceTicket);

    String recommendedIntegrator = getRecommendedIntegrator();

    for (EntitlementResponse.AssociatedDevice associatedDevice : entitlementResponse.associatedDevices) {
      if (associatedDevice.id.equals(recommendedIntegrator)) {
        setAssociatedToken(associatedDevice.authToken);
        setAssociatedIntegrator(associatedDevice.id);
        return;
      }
    }

    // Clearing the integrator fires the logged-out signal if needed; resetting the queued flag
    // afterwards cannot fire it again, because the association is already null.
    setAssociatedToken(null);
    setAssociatedIntegrator(null);
    setLogoutQueued(false);
  }

  private void updateFromPreviewResponse(ArticlePreviewResponse previewResponse) {
    setMeteringEnabled(previewResponse.enabled);
    setMeteringPeriod(previewResponse.period);
    setPreviewedArticles(previewResponse.consumedPreviews);
    setNextMeteringPeriodStart(previewResponse.nextPeriodStart);

    // If there are queued articles whose views we haven't yet registered, their views may not yet
    // be counted against the user's remaining previews value that is provided in this response.
    // In that case, just leave our existing value for remaining previews alone.
    if (getQueuedArticles().isEmpty()) {
      setRemainingPreviews(previewResponse.remainingPreviews);
    }

    // With metering off, queued views are discarded instead of posted.
    if (!isMeteringEnabled()) {
      clearQueuedArticles();
    }
  }

  private boolean isReregisterQueued() {
    if (_reregisterQueued == null) {
      _reregisterQueued = _sharedPreferences.getBoolean("reregisterQueued", false);
    }

    return _reregisterQueued;
  }

  private void setReregisterQueued(boolean reregisterQueued) {
    if (reregisterQueued != isReregisterQueued()) {
      _reregisterQueued = reregisterQueued;

      final SharedPreferences.Editor editor = _sharedPreferences.edit();
      editor.putBoolean("reregisterQueued", _reregisterQueued);
      editor.apply();
    }
  }

  /**
   * Helper methods for detecting if we need to reregister the device with the entitlement service.
   * If this method returns true, the device needs to be reregistered the next time we request an
   * entitlement-specific operation.
   *
   * @return True if the device needs to be registered, false otherwise
   */
  private boolean isReregisterNeeded() {
    // Both checks read their sources on each call, so a changed analytics id is caught on the next
    // request.
    return isReregisterQueued() || userClientIdHasChanged();
  }

  /**
   * Performs a simple check on the current userClientId value fetched from the {@link
   * AnalyticsTracker} against the last userClientId value that was sent to the entitlement service.
   * If these values are not equal or if a previous userClientId has never been sent, this method
   * returns true.
   *
   * @return True if the userClientId values differ, false otherwise
   */
  private boolean userClientIdHasChanged() {
    // The previous id is read from preferences each time, not cached. Before the first successful
    // registration it is null, so this returns true whenever the analytics id is non-null.
    final String currentUserClientId = _analyticsTracker.getDeviceId();
    final String previousUserClientId = _sharedPreferences.getString("userClientId", null);

    return !Objects.equal(currentUserClientId, previousUserClientId);
  }

  private void setUserClientId(String userClientId) {
    final SharedPreferences.Editor editor = _sharedPreferences.edit();
    editor.putString("userClientId", userClientId);
    editor.apply();
  }

  /**
   * Removes every key from the older preferences file, including its ticket.
   */
  private void clearOldEntitlementPreferences() {
    _classicPreferences.edit().clear().apply();
  }

  /**
   * Asks for integrators with v=2, applies the common response update, then looks up the
   * integrator named as recommended in the returned map. If it is missing or lacks an id or auth
   * URL, all five stored integrator values are cleared; otherwise all five are replaced. The
   * signal fires only when isAuthenticationEnabled flips.
   */
  public void refreshIntegrators() throws IOException {
    List<NameValuePair> requestParameters = new ArrayList<>();
    requestParameters.add(new BasicNameValuePair("v", "2"));

    Request request =
        _httpUtils.createRequestBuilder().url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/" + _settingsService.getProjectId() + "/integrators?" + _httpUtils.encodeUrlParameters(requestParameters)).get().addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

    Response response = _httpUtils.getHttpClient().newCall(request).execute();

    if (!response.isSuccessful()) {
      throw new IOException(response.body().string());
    }

    IntegratorsResponse integratorsResponse = _entitlementParser.parseIntegratorsResponse(response.body().byteStream());

    // Runs before the recommended integrator is replaced, so the association check uses the
    // previously stored one.
    updateFromEntitlementResponse(integratorsResponse);

    // Captured after the response update, which leaves the recommended integrator and endpoint
    // untouched, so it reflects the state before this refresh.
    boolean oldIsAuthenticationEnabled = isAuthenticationEnabled();

    IntegratorsResponse.Integrator recommendedIntegrator = integratorsResponse.integrators.get(integratorsResponse.recommendedIntegrator);

    if (recommendedIntegrator == null || Strings.isNullOrEmpty(recommendedIntegrator.id) || Strings.isNullOrEmpty(recommendedIntegrator.serviceAuthUrl)) {
      setRecommendedIntegrator(null);
      setIntegratorEndpoint(null);
      setBundleId(null);
      setCreateAccountUrl(null);
      setForgotPasswordUrl(null);
    } else {
      setRecommendedIntegrator(recommendedIntegrator.id);
      setIntegratorEndpoint(recommendedIntegrator.serviceAuthUrl);
      setBundleId(recommendedIntegrator.bundleId);
      setCreateAccountUrl(recommendedIntegrator.createAccountUrl);
      setForgotPasswordUrl(recommendedIntegrator.forgotPasswordUrl);
    }

    if (oldIsAuthenticationEnabled != isAuthenticationEnabled()) {
      _authenticationChangedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticationEnabled", oldIsAuthenticationEnabled, isAuthenticationEnabled(), this));
    }
  }

  /**
   * Requires a non-empty token and a recommended integrator, and posts the token with the bundle
   * id and version to that integrator's authTokens path. A 401 response becomes an UNAUTHORIZED
   * EntitlementException; other failures become an IOException.
   */
  private void authenticate(String associatedToken) throws IOException, EntitlementException {
    if (Strings.isNullOrEmpty(associatedToken)) {
      throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "authToken was null or empty");
    }

    if (getRecommendedIntegrator() == null) {
      throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "recommended integrator is null");
    }

    FormEncodingBuilder formBuilder = new FormEncodingBuilder();
    formBuilder.add("authToken", associatedToken);
    formBuilder.add("bundleId", getBundleId());
    formBuilder.add("bundleVersion", _deviceUtils.getMarketingVersion());

    Request request =
        _httpUtils.createRequestBuilder().url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/" + _settingsService.getProjectId() + "/integrators/" + getRecommendedIntegrator() + "/authTokens").post(formBuilder.build()).addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

    Response response = _httpUtils.getHttpClient().newCall(request).execute();

    if (!response.isSuccessful()) {
      if (response.code() == 401) {
        throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, response.body().string(), false);
      } else {
        throw new IOException(response.body().string());
      }
    }

    // Markers are cleared only after success, because the newly associated account may grant
    // products that were cached as unentitled.
    clearNonEntitlements();

    EntitlementResponse entitlementResponse = _entitlementParser.parseEntitlementResponse(response.body().byteStream());

    updateFromEntitlementResponse(entitlementResponse);
  }

  /**
   * Posts a snapshot of the queue, so ids added during the request stay queued, and leaves the
   * queue unchanged when the request fails. The snapshot is removed before
   * updateFromPreviewResponse because that method takes the server's remaining count only when the
   * queue is empty; reversing the two would keep the local count.
   */
  private void registerQueuedArticles() throws IOException {
    if (getQueuedArticles().isEmpty()) {
      return;
    }

    Set<String> registeredArticleIds = ImmutableSet.copyOf(getQueuedArticles());

    FormEncodingBuilder formBuilder = new FormEncodingBuilder();
    for (String articleId : registeredArticleIds) {
      formBuilder.add("contentId", articleId);
    }

    Request request =
        _httpUtils.createRequestBuilder().url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/" + _settingsService.getProjectId() + "/previews").post(formBuilder.build()).addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

    Response response = _httpUtils.getHttpClient().newCall(request).execute();

    if (!response.isSuccessful()) {
      throw new IOException(response.body().string());
    }

    ArticlePreviewResponse articlePreviewResponse = _entitlementParser.parseArticlePreviewResponse(response.body().byteStream());

    updateFromEntitlementResponse(articlePreviewResponse);
    removeQueuedArticles(registeredArticleIds);
    updateFromPreviewResponse(articlePreviewResponse);
  }

  private boolean isLogoutQueued() {
    if (_logoutQueued == null) {
      _logoutQueued = _sharedPreferences.getBoolean("logoutQueued", false);
    }

    return _logoutQueued;
  }

  /**
   * Queuing a logout strips integrator entitlements at once, and because isAuthenticated treats a
   * queued logout as logged out, it can fire the authentication signal.
   */
  private void setLogoutQueued(boolean logoutQueued) {
    if (logoutQueued != isLogoutQueued()) {
      _logoutQueued = logoutQueued;

      SharedPreferences.Editor editor = _sharedPreferences.edit();
      editor.putBoolean("logoutQueued", _logoutQueued);
      editor.apply();

      if (_logoutQueued) {
        clearIntegratorEntitlements();
      }

      triggerAuthenticatedSignalIfChanged();
    }
  }

  /**
   * Removes what an integrator granted. An entitlement whose only source is integrator is deleted
   * from the database and the cache, while one with other sources loses just that source and is
   * saved again. Example: [integrator] is deleted, [receipt, integrator] becomes [receipt], and
   * [receipt] is untouched. Markers are skipped.
   */
  private void clearIntegratorEntitlements() {
    List<String> changedProductIds = new ArrayList<>();
    final Iterator<Map.Entry<String, Entitlement>> iterator = getEntitlements().entrySet().iterator();

    while (iterator.hasNext()) {
      Entitlement entitlement = iterator.next().getValue();
      if (entitlement.isEntitlement()) {
        List<String> sources = entitlement.getSources();
        if (sources.size() == 1 && "integrator".equals(sources.get(0))) {
          entitlement.unpersist();
          iterator.remove();

          changedProductIds.add(entitlement.getProductId());
        } else if (sources.remove("integrator")) {
          entitlement.setSources(sources);
          entitlement.persist();

          changedProductIds.add(entitlement.getProductId());
        }
      }
    }

    if (!changedProductIds.isEmpty()) {
      _entitlementsChangedSignal.dispatch(changedProductIds);
    }
  }

  /**
   * The old value sent is the negation of the new one, because the method only dispatches when the
   * boolean has changed.
   */
  private void triggerAuthenticatedSignalIfChanged() {
    if (_isAuthenticated != isAuthenticated()) {
      _isAuthenticated = isAuthenticated();
      _authenticationChangedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticated", !isAuthenticated(), isAuthenticated(), this));
    }
  }

  /**
   * We listen for network changes so that we can register any queued metered articles
   * if the device comes back online. This handler gets attached to _networkUtils in
   * the constructor.
   */
  private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
    // The old and new values are cast to NetworkInfo, so the network signal must carry that type;
    // a null old network counts as offline, and a null new network means no retry.
    @Override
    public void onDispatch(PropertyChange<NetworkUtils> argument) {
      final NetworkInfo oldNetwork = (NetworkInfo) argument.getOldValue();
      final NetworkInfo newNetwork = (NetworkInfo) argument.getNewValue();

      // Only attempt to register queued metered articles if there are queued articles to register
      // and the device was previously offline
      if (getQueuedArticles().isEmpty() || (oldNetwork != null && oldNetwork.isConnected()) || newNetwork == null || !newNetwork.isConnected()) {
        return;
      }

      // Submit to the background executor so we aren't blocking the UI thread. Metered
      // article registration errors are swallowed and not shown to the user.
      _backgroundExecutor.execute(new Runnable() {
        @Override
        public void run() {
          try {
            // Runs on the background executor; failures are only logged, and the ids stay queued
            // for the next reconnection or metered view.
            registerQueuedArticles();
          } catch (IOException e) {
            DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Register article views failed");
          }
        }
      });
    }
  };
}
