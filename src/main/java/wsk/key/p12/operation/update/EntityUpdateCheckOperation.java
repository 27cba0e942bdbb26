/*
 * Asks the delivery service for the newest descriptor of an entity held by an unversioned
 * reference. When that descriptor differs from the current entity, a new entity is built,
 * persisted and set as the reference's latest. getLatestVersion builds an HTTP request for the
 * current entity's latest-version href with that entity's MIME type, and lets the current entity
 * parse the body. Subclasses hook in through processDependencies, which runs before the new entity
 * is created. The reference is marked complete and persisted whether or not a new version was
 * found.
 */
package wsk.key.p12.operation.update;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import javax.inject.Inject;

import wsk.key.p12.ViewerExceptionCode;
import wsk.key.p12.configuration.SettingsService;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Entity;
import wsk.key.p12.model.factory.EntityFactory;
import wsk.key.p12.model.joins.UnversionedReference;
import wsk.key.p12.model.vo.EntityDescriptor;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationProgress;
import wsk.key.p12.operation.VersionedEntityMimeTypes;
import wsk.key.p12.operation.exceptions.DistributionException;
import wsk.key.p12.utils.EntityDeliveryServiceParserException;
import wsk.key.p12.utils.HttpUtils;

public class EntityUpdateCheckOperation<T extends Entity> extends Operation<OperationProgress> {

	@Inject
	HttpUtils					_httpUtils;

	@Inject
	SettingsService				_settingsService;

	@Inject
	EntityFactory				_entityFactory;

	@Inject
	VersionedEntityMimeTypes	_versionedMimeTypes;

	private UnversionedReference<T>	_reference;

	public EntityUpdateCheckOperation(UnversionedReference<T> entity) {
		super(true);

		_reference = entity;
	}

	@Override
	protected void doWork() throws Throwable {
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(_reference.getCurrent()));

		EntityDescriptor desc = getLatestVersion();

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(_reference.getCurrent()));

		// A null descriptor or one identical to the current entity skips straight to completion.
		if (desc != null && !_reference.getCurrent().isSame(desc))
		{
			// An entity the factory already holds, or one similar to the current one, also leaves
			// the latest version unchanged.
			if ( !_entityFactory.hasEntity(desc) && !_reference.getCurrent().isSimilar(desc)) {
				processDependencies(desc);

				// Unchecked cast; the factory's entity is assumed to match the reference's type T.
				T entity = (T) _entityFactory.getOrCreateEntity(desc);
				entity.persist();
				_reference.setLatest(entity);
			}
		}


		_reference.updateCompleted();
		_reference.persist();

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(_reference.getCurrent()));
	}

	protected EntityDescriptor getLatestVersion() throws IOException, EntityDeliveryServiceParserException, DistributionException {
		String mimeType = _versionedMimeTypes.getMimeType(_reference.getCurrent());
		Request request = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(_reference.getCurrent().getLatestVersionHref())).build();
		request = _httpUtils.addMimeType(request, mimeType);

		Response response = _httpUtils.getHttpClient().newCall(request).execute();

		// A failing status and a content type that does not match the requested MIME type are both
		// rejected. The body is closed first so the connection is released, and the exception
		// carries the URL and status code.
		if (!response.isSuccessful() || !_httpUtils.isContentTypeValid(response, mimeType)) {
			response.body().close();
			throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid EDS response", null, request.url(), response.code());
		}
		
		// The body stream is handed to the parser and is not closed here.
		return _reference.getCurrent().jsonToDescriptor(response.body().byteStream());
	}

	/**
	 * Default does nothing, so the base class creates entities without any dependency step.
	 */
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
		// Children override
	}

	@Override
	public String getThreadDescription() {
		return _reference.toString();
	}
}
