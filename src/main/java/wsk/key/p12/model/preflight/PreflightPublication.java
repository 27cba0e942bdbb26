/*
 * Describes a publication listed for an account and links it to the full Publication entity, which
 * it loads lazily and refreshes on the network executor. Serialization is done by hand: only id,
 * title, name, href and permissions are written. Both the constructor and readObject call init,
 * which injects dependencies, recreates the logo signal and flags, and builds the refresh task.
 * getEdsPublication loads the reference once, refreshEdsPublication lets only one refresh run at a
 * time, and a refresh that changes the logo href announces it through the signal.
 */
package wsk.key.p12.model.preflight;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import wsk.key.p12.MainApplication;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Publication;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.model.joins.UnversionedReference;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationState;
import wsk.key.p12.operation.exceptions.OperationException;
import wsk.key.p12.signal.Signal;
import wsk.key.p12.signal.SignalFactory;
import wsk.key.p12.utils.concurrent.NetworkExecutor;

public class PreflightPublication implements Serializable, Comparable<PreflightPublication> {
	private static final long serialVersionUID = 1L;
	@Inject
	static SignalFactory _signalFactory;
	@Inject
	EntityFactory _entityFactory;
	@Inject
	NetworkExecutor _netExecutor;

	private String _id;
	private String _title;
	private String _name;
	private String _href;

	/**
	 * Built once per object in init and reused by every refreshEdsPublication call.
	 */
	private Runnable _updateEdsPublicationRunnable;

	private SignalFactory.SignalImpl<String> _logoHrefChanged = null;

	private ArrayList<String> _permissions = null;

	private AtomicBoolean _isRecent = new AtomicBoolean(false);

	private AtomicBoolean _hasLoadedEdsPublication = new AtomicBoolean(false);
	private AtomicBoolean _isEdsPublicationUpdating = new AtomicBoolean(false);

	private UnversionedReference<Publication> _edsPublication = null;

	public PreflightPublication(String id, String title, String name, String href, ArrayList<String> permissions) {
		_id = id;
		_title = title;
		_name = name;
		// A null href falls back to a path built from the id, e.g. id "abc" gives
		// "/publication/abc".
		if (href != null) {
			_href = href;
		} else {
			_href = "/publication/" + id;
		}
		_permissions = permissions;
		init();
	}

	private void init() {
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_logoHrefChanged = _signalFactory.createSignal();

		// Deserialization does not run field initializers, so the flags are created again here. On
		// the constructor path this simply replaces the initial ones.
		_isRecent = new AtomicBoolean(false);

		_hasLoadedEdsPublication = new AtomicBoolean(false);
		_isEdsPublicationUpdating = new AtomicBoolean(false);

		_updateEdsPublicationRunnable = new Runnable() {
			@Override
			public void run() {
				Publication currentPublication = getEdsPublication().getCurrent();

				Operation op;

				// Shells are fetched in full with refresh, while other publications only check for
				// an update.
				if (currentPublication.isShell()) {
					op = currentPublication.refresh();
				} else {
					op = getEdsPublication().checkForUpdate();
				}

				try {
					try {
						op.waitForCompletion();

						// Only a completed operation updates the reference. Any other end state
						// leaves it as it was.
						if (op.getState() == OperationState.COMPLETED) {
							// Holds the same monitor as getEdsPublication, so the update and the
							// logo comparison do not interleave with the lazy load.
							synchronized (_hasLoadedEdsPublication) {
								getEdsPublication().update(false);

								Publication newPublication = getEdsPublication().getCurrent();

								// Objects.equals treats two null hrefs as equal, so the signal
								// fires only when the href actually differs, and it carries the
								// new value.
								if (!Objects.equals(currentPublication.getLogoHref(), newPublication.getLogoHref())) {
									_logoHrefChanged.dispatch(newPublication.getLogoHref());
								}
							}
						}
					} catch (OperationException | InterruptedException e) {
						DpsLog.d(DpsLogCategory.OPERATIONS, "Failed to update Publication");
					}
				} finally {
					// Runs on success, failure or interruption, so the next refreshEdsPublication
					// call can start a new run, and isRecent turns true even when the update
					// failed.
					_isEdsPublicationUpdating.set(false);
					_isRecent.set(true);
				}
			}
		};
	}

	/**
	 * Writes a version number, then the five data fields in a fixed order that readObject must
	 * follow. Injected services, flags, the signal and the cached reference are not written.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeLong(serialVersionUID);

		out.writeObject(_id);
		out.writeObject(_title);
		out.writeObject(_name);
		out.writeObject(_href);
		out.writeObject(_permissions);
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// serialized format version, currently unused
		in.readLong();

		_id = (String) in.readObject();
		_title = (String) in.readObject();
		_name = (String) in.readObject();
		_href = (String) in.readObject();
		_permissions = (ArrayList<String>) in.readObject();

		// Rebuilds the state that writeObject leaves out, just as the constructor does.
		init();
	}

	@Override
	public int compareTo(PreflightPublication another) {
		return _title.compareToIgnoreCase(another._title);
	}

	public String getId() {
		return _id;
	}

	public String getTitle() {
		return _title;
	}

	/**
	 * May trigger the lazy database load through getEdsPublication.
	 */
	public String getLogoHref() {
		return getEdsPublication().getCurrent().getLogoHref();
	}

	public ArrayList<String> getPermissions() {
		return _permissions;
	}

	public Signal<String> getLogoHrefChangedSignal() {
		return _logoHrefChanged;
	}

	public boolean isRecent() {
		return _isRecent.get();
	}

	@SuppressWarnings("unchecked")
	public UnversionedReference<Publication> getEdsPublication() {
		// The flag object doubles as the monitor, so concurrent callers wait until the first one
		// has finished loading.
		synchronized (_hasLoadedEdsPublication) {
			if (_hasLoadedEdsPublication.compareAndSet(false, true)) {
				// The database key is the id with a "urn:" prefix, e.g. "abc" becomes "urn:abc".
				String projectId = "urn:" + _id;

				synchronized (UnversionedReference.DATABASE_LOCK) {
					try {
						_edsPublication = (UnversionedReference<Publication>) UnversionedReference.getDao().queryForId(projectId);
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load unversioned Publication reference from database");
					}
				}

				// A failed query also ends up here. A new Publication is then created from the id
				// and href, saved in the background, and its reference is used.
				if (_edsPublication == null) {
					Publication publication = _entityFactory.createPublication(_id, _href);
					publication.backgroundPersist();
					_edsPublication = publication.getPublication();
				}
			}

			return _edsPublication;
		}
	}

	public void refreshEdsPublication() {
		// compareAndSet lets only one caller queue the task until the task's finally block clears
		// the flag. Other callers return at once.
		if (_isEdsPublicationUpdating.compareAndSet(false, true)) {
			_netExecutor.execute(_updateEdsPublicationRunnable);
		}
	}

}
