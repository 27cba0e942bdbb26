package wsk.key.p12.operation.refresh;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import javax.inject.Inject;

import wsk.key.p12.ViewerExceptionCode;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.logging.LoggingService;
import wsk.key.p12.model.Entity;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.model.joins.UnversionedReference;
import wsk.key.p12.model.vo.CollectionDescriptor;
import wsk.key.p12.model.vo.EntityDescriptor;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.operation.VersionedEntityMimeTypes;
import wsk.key.p12.operation.exceptions.DistributionException;
import wsk.key.p12.utils.HttpUtils;

/**
 * Fetches the entity's self href from the delivery service and parses the body into a descriptor.
 * It then either updates the entity in place, or creates a new entity and points its unversioned
 * reference at it.
 */
public class EntityRefreshOperation
	extends Operation<OperationProgress> {

	@Inject
	EntityFactory _entityFactory;
	@Inject
	HttpUtils _httpUtils;
	@Inject
	LoggingService _loggingService;
	@Inject
	SettingsService _settingsService;
	@Inject
	VersionedEntityMimeTypes _versionedMimeTypes;

	//Fields

	private final Entity<?> _entity;

	//Constructors

	public EntityRefreshOperation(final Entity<?> entity) {
		super(true);
		_entity = entity;
	}

	//Overrides

	@Override
	protected void doWork() throws Throwable {

		DpsLog.i(
			DpsLogCategory.PERFORMANCE,
			"Refresh Started: %s",
			DpsLog.getName(_entity)
		);

		//Create the request

		//	determine which version we want (if entity supports it)

		final String mimeType = _versionedMimeTypes.getMimeType(_entity);

		//	add url and mime type

		Request request = _httpUtils
			.createRequestBuilder()
			.url(_settingsService.createDeliveryUrl(_entity.getSelfHref()))
			.build();

		// addMimeType returns a request that replaces the built one, so only the reassigned
		// request carries the mime type.
		request =
			_httpUtils.addMimeType(request, mimeType);

		//Make the request

		final Response response = _httpUtils
			.getHttpClient()
			.newCall(request).execute();

		DpsLog.i(
			DpsLogCategory.PERFORMANCE,
			"Refresh Response: %s",
			DpsLog.getName(_entity)
		);

		//Process the response

		if (!response.isSuccessful()
			// Check the content type of the response against the requested mime type
			|| !_httpUtils.isContentTypeValid(response, mimeType)) {
			// If response is not valid
			final String errorMessage = "Invalid EDS response: " + response.toString();

			// Log the error
			final LoggingService.ClientEventPayload clientEventPayload =
				new LoggingService.ClientEventPayload();
			// This runs for a non-success status and also for a success status with the wrong
			// content type. The logged status code does not tell those cases apart.
			clientEventPayload.httpStatusCode = Integer.toString(response.code());
			clientEventPayload.message = errorMessage;
			_loggingService.createLogBuilder()
				.setEntityId(_entity.getId())
				.setClientEvent(LoggingService.ClientEvent.UpdateError)
				.setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
				.setPayload(clientEventPayload)
				.send();

			response.body().close();

			// Alert the error
			throw new DistributionException(
				ViewerExceptionCode.BAD_RESPONSE,
				errorMessage,
				null,
				request.url(),
				response.code()
			);
		}

		// The body is read as a stream, so it can be parsed only once.
		EntityDescriptor desc = _entity.jsonToDescriptor(response.body().byteStream());
		DpsLog.i(
			DpsLogCategory.PERFORMANCE,
			"Refresh Done Parsing: %s",
			DpsLog.getName(_entity)
		);

		// A null descriptor skips the update entirely, but the refresh still finishes normally and
		// logs Done.
		if (desc != null) {

			//Push down and get all of the dependencies we need loaded

			processDependencies(desc);

			// Dependencies were loaded before either branch. If that step throws, the entity is
			// neither updated nor replaced.
			if (_entity.isSame(desc)) {

				//Update ourselves

				_entity.updateWith(_key, this, desc, false);
				// Persisted after updateWith so the stored copy matches the new descriptor.
				_entity.persist();
			}
			else if (
				(desc instanceof CollectionDescriptor &&
					!_entityFactory.hasFilteredCollection(
						(CollectionDescriptor)desc
					)) || !_entityFactory.hasEntity(desc)) {

				//Create the new item and make it authoritative

				final Entity entity = _entityFactory.getOrCreateEntity(desc);
				// Persisted before setLatest, so if persisting throws, the reference is never
				// moved.
				entity.persist();

				//Find the unversioned object and set it to the latest

				UnversionedReference<Entity> reference;
				// Only the DAO lookup runs under DATABASE_LOCK; setLatest runs after the lock is
				// released.
				synchronized (UnversionedReference.DATABASE_LOCK) {
					reference = UnversionedReference
						.getDao()
						.queryForId(entity.getEntityId());
				}
				// With no unversioned record for this id, the new entity is stored but nothing
				// points to it as latest.
				if (reference != null) {
					reference.setLatest(entity);

				}
			}
		}

		DpsLog.i(
			DpsLogCategory.PERFORMANCE,
			"Refresh Done: %s",
			DpsLog.getName(_entity)
		);
	}

	//Protected methods

	/**
	 * Hook for subclasses to load the dependencies of the new descriptor
	 * before it is applied. Does nothing by default.
	 *
	 * @param newDesc
	 * @throws Throwable
	 */
	protected void processDependencies(final EntityDescriptor newDesc) throws Throwable {

	}

	//Interface methods

	@Override
	public String getThreadDescription() {
		return _entity.toString();
	}
}
