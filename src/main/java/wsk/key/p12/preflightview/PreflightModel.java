/*
 * Keeps the signed-in user's master accounts and their publications, loading them from the entity
 * factory at construction and refreshing them from the AMAS permissions endpoint on a background
 * executor. During a refresh, each account's publications are sorted and filtered. setAccounts
 * then clears the MasterAccount table, persists the new list and replaces the in-memory one. Every
 * refresh that starts ends by dispatching the current list on the refreshed signal.
 * isPublicationViewPermitted answers view checks from that in-memory list.
 */
package wsk.key.p12.preflightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.MainApplication;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.model.preflight.MasterAccount;
import wsk.key.p12.model.preflight.PreflightPublication;
import wsk.key.p12.persistence.PersistenceManager;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.AmasParser;
import wsk.key.p12.utils.HttpUtils;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * Handles storing information about the user and reaching out to backend services for user information.
 */
@Singleton
public class PreflightModel {
    /**
     * Static and read by the constructor to create the signal, so it has to be set by the static
     * injection before the first PreflightModel is built.
     */
    @Inject static SignalFactory _signalFactory;

    @Inject BackgroundExecutor _executor;
    @Inject HttpUtils _httpUtils;
    @Inject AmasParser _amasParser;
    @Inject EntityFactory _entityFactory;
    @Inject PersistenceManager _persistenceManager;



    @Inject SettingsService _settingsService;

    private List<MasterAccount> _accounts;

    /**
     * Lets only one permissions request run at a time; it is set when a refresh starts and cleared
     * in the finally block when that refresh ends.
     */
    private final AtomicBoolean _hasCalledForAmasPermission = new AtomicBoolean(false);

    private SignalFactory.SignalImpl<List<MasterAccount>> _accountsListRefreshed = null;

    private AlertDialog _alertDialog = null;

    public PreflightModel() {
        _accounts = null;
        // Injection has to come before the account load below, which needs _entityFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _accountsListRefreshed = _signalFactory.createSignal();
        _accounts = _entityFactory.getPreflightMasterAccounts();
    }

    public SignalFactory.SignalImpl<List<MasterAccount>> getAccountListRefreshedSignal() {
        return _accountsListRefreshed;
    }

    public List<MasterAccount> getAccounts() {
        return _accounts;
    }

    public void refreshAccounts() {
        // Only the caller that flips false to true starts a request; calls made while one is in
        // flight return at once and trigger no extra dispatch.
        if (_hasCalledForAmasPermission.compareAndSet(false, true)) {
            final AdobeAuthIdentityManagementService ims = AdobeAuthIdentityManagementService.getSharedInstance();
            // The token is read on the calling thread and captured by the runnable, so the request
            // uses the token as it was when refresh was asked for.
            final String token = ims.getAccessToken();
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Request request = _httpUtils.createRequestBuilder().
                            url(_settingsService.getAuthEndpoint() + "/permissions").
                            addHeader("Authorization", "Bearer " + token).
                            addHeader("x-dps-api-key", "dps-int-Android-previewer").
                        build();

                        // execute() blocks until the response arrives, which is why the call runs
                        // on the executor and not on the caller's thread.
                        Response response = _httpUtils.getHttpClient().newCall(request).execute();
                        if (response.isSuccessful()) {
                            // If the parser returns null, the filtering loop is skipped and
                            // setAccounts(null) clears the stored accounts.
                            ArrayList<MasterAccount> accounts = _amasParser.parsePermissionResponse(response.body().byteStream());

                            // Organize and collapse the permissions for all accounts.
                            if (accounts != null) for (MasterAccount account : accounts) {
                                List<PreflightPublication> publications = account.getPublications();
                                Collections.sort(publications);
                                // master_admin accounts keep all their publications; other
                                // accounts keep only publications that hold at least one granting
                                // permission. For example, a publication with just
                                // producer_preview stays, while one with none of the nine is
                                // removed.
                                if (!account.getPermissions().contains("master_admin")) {
                                    List<String> grantingPermissions = Arrays.asList("producer_content_add",
                                        "producer_content_delete",
                                        "producer_content_view",
                                        "producer_content_publish",
                                        "producer_preview",
                                        "producer_layout_add",
                                        "producer_layout_delete",
                                        "producer_layout_view",
                                        "producer_layout_publish");
                                    // Uses Iterator.remove so publications can be dropped from the
                                    // list while it is being walked.
                                    Iterator<PreflightPublication> pubIt = publications.iterator();
                                    while (pubIt.hasNext()) {
                                        PreflightPublication publication = pubIt.next();
                                        if (Collections.disjoint(publication.getPermissions(), grantingPermissions)) pubIt.remove();
                                    }
                                }
                            }
                            setAccounts(accounts);
                        } else {
                            // Only a 404 clears the accounts; any other failing code, such as 500,
                            // keeps the previous list, which is still dispatched in finally.
                            if (response.code() == 404) setAccounts(null);
                            DpsLog.e(DpsLogCategory.PREFLIGHT, "Unsuccessful response code %s from AMAS", response.code());
                        }

                    } catch (IOException e) {
                        // An I/O failure leaves _accounts unchanged.
                        DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Failed to make AMAS call");
                    } finally {
                        // finally runs after success, error codes and exceptions alike, so
                        // listeners always hear back and the guard is reset for the next refresh.
                        _accountsListRefreshed.dispatch(_accounts);
                        _hasCalledForAmasPermission.set(false);
                    }
                }
            });
        }
    }

    /**
     * Checks if viewing a publication is possible.
     * @param publicationId The ID of the {@link wsk.key.p12.model.preflight.PreflightPublication} identifying the product.
     * @return Returns {@code true} if viewing the specified publication is possible with the user's current permission
     * set, {@code false} otherwise.
     */
    public boolean isPublicationViewPermitted(String publicationId) {
        boolean siteViewPermitted = false;
        // A null id, a null list or an empty list returns false without scanning.
        if (publicationId != null && _accounts != null && !_accounts.isEmpty()) {
            // The label lets the first matching id break out of both loops at once.
            siteViewLoop:
            for (MasterAccount account : _accounts) {
                for (PreflightPublication publication : account.getPublications()) {
                    if (publication.getId().equals(publicationId)) {
                        siteViewPermitted = true;
                        break siteViewLoop;
                    }
                }
            }
        }
        return siteViewPermitted;
    }

    /**
     * Shows a non-cancelable prompt telling the user that access was revoked. Confirming it returns to the drawer
     * activity.
     *
     * @param activity The activity through which to display the prompt.
     */
    public void showRevokeAccessPrompt(final Activity activity) {
        // The dialog is built once and reused, so repeated calls never stack prompts. It is dropped
        // once dismissed, so the next call builds it for the activity passed then; while it is kept,
        // later calls only re-show it if it is hidden.
        if (_alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(2131230817));
            builder.setMessage(activity.getResources().getString(2131230816));
            builder.setPositiveButton(2131230744, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PreflightNavigator.goToDrawerActivity(activity);
                }
            });
            builder.setCancelable(false);
            // show() builds and displays the dialog in one call, so the dismiss listener is
            // attached to an already visible dialog.
            _alertDialog = builder.show();
            _alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    // The identity check clears the field only when the dismissed dialog is the
                    // one still held.
                    if (_alertDialog == dialog) _alertDialog = null;
                }
            });
        } else if (!_alertDialog.isShowing()) {
            _alertDialog.show();
        }
    }

    public void clearAccounts() {
        // Empties both the table and the in-memory list but dispatches nothing on the refreshed
        // signal.
        setAccounts(null);
    }

    private void setAccounts(List<MasterAccount> accounts) {
        try {
            // The whole table is cleared only if it exists; a SQL error is logged, and the new
            // accounts are still persisted and assigned.
            if (MasterAccount.getDao().isTableExists())_persistenceManager.clearTable(MasterAccount.class);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Error clearing MasterAccount table");
        }
        if (accounts != null) for (MasterAccount account : accounts) {
            // Each account is saved in the background, so rows may still be written after this
            // method returns.
            account.backgroundPersist();
        }
        // The in-memory list is replaced whatever happened with the table.
        _accounts = accounts;
    }
}
