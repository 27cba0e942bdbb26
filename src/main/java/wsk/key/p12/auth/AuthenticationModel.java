/*
 * Starts a sign-in or sign-out only when no state-changing operation is current, and republishes
 * authentication state as property changes. The delegate's callback announces each operation swap
 * as currentStateChangingOperation. Changes from the AuthenticationProvider are renamed to
 * isSignedIn and hasAuthentication and re-dispatched on the same signal. When authentication turns
 * false, the model also unpins non-entitled collections, may flag restricted content for a forced
 * update, and launches CollectionActivity at the top-level content.
 */
package wsk.key.p12.auth;

import android.content.Intent;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.MainApplication;
import wsk.key.p12.collectionview.CollectionActivity;
import wsk.key.p12.collectionview.controller.LoadAt;
import wsk.key.p12.collectionview.pinning.PinManager;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.model.joins.UnversionedReference;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.operation.OperationOwner;
import wsk.key.p12.operation.OperationOwnerDelegate;
import wsk.key.p12.operation.SignInOperation;
import wsk.key.p12.operation.SignOutOperation;
import wsk.key.p12.signal.PropertyChange;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.DatabaseUtils;
import wsk.key.p12.utils.ModificationKey;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 *  The model singleton for logging into the app
 *
 *  */
@Singleton
public class AuthenticationModel implements OperationOwner {

    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;
	@Inject PinManager _pinManager;
	@Inject DatabaseUtils _databaseUtils;
	@Inject SettingsService _settingsService;

    /**
     * The delegate tracks which operation is current; each change it reports is forwarded as a
     * list naming currentStateChangingOperation, the name AuthenticationHandler's listener
     * compares against.
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null){
        @Override
        protected void onStateChangingOperationChange(Operation oldOperation,
                                                      Operation newOperation) {
            _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this,
                    "currentStateChangingOperation", oldOperation, newOperation));
        }
    };

    private final Signal.Handler<PropertyChange<AuthenticationProvider>>
            _authenticationChangedHandler =
            new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
                @Override
                public void onDispatch(PropertyChange<AuthenticationProvider> change) {
                    // Provider property names are translated to the model's own names, so
                    // listeners of this model match on isSignedIn and hasAuthentication instead.
                    if (change.getPropertyName().equals("isAuthenticated")) {
                        _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, "isSignedIn", change.getOldValue(),
                                change.getNewValue()));

						//If  we are not logged in, we must navigate out of the entitled collection and unpin the now non-entitled collections
						if (!((boolean)change.getNewValue())){
							_pinManager.unpinNonEntitledCollections();

							//determine top-level-content
							CollectionElement topLevelElement  = MainApplication.getPublication().getCurrent().getTopLevelContent();
							if (!(_settingsService.isPreview()) && MainApplication.getHasRestrictedCollection() ) {
								markRestrictedContentToForceAutoUpdate();
							}

							// Cleared only after the check above, because the call to
							// markRestrictedContentToForceAutoUpdate depends on the flag still
							// being set.
							MainApplication.setHasRestrictedCollection(false);

							LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, topLevelElement.getId());
							Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
							intent.putExtra("load_at", loadAt);
							// NEW_TASK is required when starting an activity from the application
							// context rather than from an activity; CLEAR_TOP removes activities
							// above an existing CollectionActivity instead of stacking a new one.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							MainApplication.getAppContext().startActivity(intent);

						}
                    } else if (change.getPropertyName().equals("isAuthenticationEnabled")) {
                        _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, "hasAuthentication", change.getOldValue(),
                                change.getNewValue()));
                    }
                }
            };

    private final SignalFactory.SignalImpl<List<PropertyChange<AuthenticationModel>>> _changedSignal;
    private final AuthenticationProvider _authenticationProvider;

    @Inject
    public AuthenticationModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider) {
        // Field initializers have already run by this point, so _authenticationChangedHandler
        // exists when it is subscribed below; the handler only touches _changedSignal on dispatch,
        // after this assignment.
        _changedSignal =
                signalFactory.createSignal();
        _authenticationProvider = authenticationProvider;
        _authenticationProvider.getChangedSignal().add(_authenticationChangedHandler);
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }

    public Signal<List<PropertyChange<AuthenticationModel>>>  getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Returns null when any state-changing operation, sign-in or sign-out, is already current, and
     * also if start reports a double start, so callers must handle null. Otherwise the operation
     * is returned already running on the background executor.
     */
    public SignInOperation signIn(String username, String password) {
        if (getCurrentStateChangingOperation() == null){
            SignInOperation operation = _operationFactory.createSignIn(this, username, password, null);
            try {
                operation.start(_executor);
                return operation;
            } catch (Operation.DoubleStartException e) {
                //Shouldn't end up here since we verified there are no current state changing ops
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    /**
     * Uses the same gate as signIn: a running sign-in blocks sign-out, and the reverse.
     */
    public SignOutOperation signOut(){
        if (getCurrentStateChangingOperation() == null){
            SignOutOperation operation = _operationFactory.createSignOut(this);
            try {
                operation.start(_executor);
                return operation;
            } catch (Operation.DoubleStartException e) {
                //Shouldn't end up here since we verified there are no current state changing ops
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    /**
     * Both queries read the provider live; the model keeps no copy of the state.
     */
    public boolean isSignedIn(){
        return _authenticationProvider.isAuthenticated();
    }

    public boolean hasAuthentication() {
        return _authenticationProvider.isAuthenticationEnabled();
    }

	/**
	 * Queries getAllUnversionedReferenceCollectionWithHash and marks each returned reference for forceAutoUpdate,
	 * persisting the change in the background.
	 */
	public void markRestrictedContentToForceAutoUpdate()
	{
		// Each returned reference gets forceAutoUpdate set and a background persist queued, so the
		// method returns before the writes finish; an empty result does nothing.
		List<UnversionedReference> allUnversionedReferenceCollectionWithHash= _databaseUtils.getAllUnversionedReferenceCollectionWithHash();

		for(UnversionedReference<FilteredCollection> unversionedReference : allUnversionedReferenceCollectionWithHash){
			unversionedReference.setForceAutoUpdate(true);
			unversionedReference.backgroundPersist();
		}
	}

}
