/*
 * The blocker maps, the tracked sizes and the running, deferred and forced flags are shared
 * between callers and one background purge, and are changed only under this manager's monitor.
 * Database queries and purge operations run outside it. schedulePurge is the single way a purge
 * starts: it defers the purge while operation blockers exist, drops the request while a purge is
 * running, and otherwise hands purge() to the executor. purge() walks the candidates oldest first,
 * checks again before each one whether purging is still needed and whether the item is blocked or
 * pinned, and waits for each purge operation to finish. A purged article then releases its shared
 * resources, which are purged too when nothing else blocks them.
 */
package wsk.key.p12.operation.purge;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.SelectArg;

import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.model.Article;
import wsk.key.p12.model.ContentElement;
import wsk.key.p12.model.FilteredCollection;
import wsk.key.p12.model.FilteredCollectionData;
import wsk.key.p12.model.Purgeable;
import wsk.key.p12.model.SharedResource;
import wsk.key.p12.model.joins.ArticleSharedResource;
import wsk.key.p12.model.joins.CollectionElement;
import wsk.key.p12.operation.Operation;
import wsk.key.p12.operation.OperationFactory;
import wsk.key.p12.signal.collection.ISignalingPagedChunk;
import wsk.key.p12.utils.DatabaseUtils;
import wsk.key.p12.utils.FileUtils;
import wsk.key.p12.utils.ModificationKey;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

/**
 * Keeps downloaded content within bounds by deleting the least recently used content that nothing
 * needs.
 *
 * Content in use is protected by purge blockers: views and operations register themselves as
 * blockers of the articles and collections they use, pinning registers the pinned collection, and
 * an article blocks its shared resources. Purge operation blockers hold back every purge until the
 * last one is removed.
 *
 * A purge runs when the free space falls below LOW_SPACE_BYTES or the content sizes reported
 * through updatePurgeableSize() exceed CONTENT_BUDGET_BYTES, and after a download failed on a full
 * disk. It deletes, oldest access first, unblocked articles that are not in a pinned collection and
 * the files of unpinned collections, until the space and the budget are fine again.
 */
@Singleton
public class PurgeManager
{
	/**
	 * 100,000,000 bytes, about 95 MiB: free space below this starts a purge.
	 */
	static final long LOW_SPACE_BYTES = 100000000L;
	/**
	 * 1,000,000,000 bytes: once the sum of the sizes in _sizes goes above this, a purge starts
	 * even with plenty of free space.
	 */
	static final long CONTENT_BUDGET_BYTES = 1000000000L;

	private final OperationFactory _operationFactory;
	private final DatabaseUtils _databaseUtils;
	private final FileUtils _fileUtils;
	private final BackgroundExecutor _executor;

	/**
	 * Blockers by purgeable id. Guarded by this.
	 */
	private final Map<String, Set<Object>> _purgeBlockers = new HashMap<String, Set<Object>>();
	/**
	 * Guarded by this.
	 */
	private final Set<Object> _purgeOperationBlockers = new HashSet<Object>();
	/**
	 * Last reported size of each purgeable, by id. Guarded by this.
	 */
	private final Map<String, Long> _sizes = new HashMap<String, Long>();
	/**
	 * Guarded by this.
	 */
	private boolean _purgeRunning = false;
	/**
	 * Set when a purge was asked for, or stopped, while operation blockers existed; removing the
	 * last blocker then schedules it. Read and written under this.
	 */
	private boolean _purgeDeferred = false;
	/**
	 * OR-ed in by schedulePurge and reset by the next purge() that starts, so a force request made
	 * while a purge runs or is deferred is kept for the next pass.
	 */
	private boolean _forcePurge = false;

	@Inject
	public PurgeManager(OperationFactory operationFactory, DatabaseUtils databaseUtils, FileUtils fileUtils, BackgroundExecutor executor)
	{
		_operationFactory = operationFactory;
		_databaseUtils = databaseUtils;
		_fileUtils = fileUtils;
		_executor = executor;
	}

	/**
	 * @param pinned true when the blocker is a pinned collection protecting its content
	 */
	public void registerPurgeBlocker(Purgeable purgeable, Object blocker, boolean pinned)
	{
		synchronized (this)
		{
			// Keyed by id rather than by object, so two instances of the same purgeable share one
			// blocker set.
			Set<Object> blockers = _purgeBlockers.get(purgeable.getId());
			if (blockers == null)
			{
				blockers = new HashSet<Object>();
				_purgeBlockers.put(purgeable.getId(), blockers);
			}
			// A set, so a blocker registered twice needs only one unregister.
			blockers.add(blocker);
		}
		// The pinned flag only shows in the log; registration works the same either way.
		DpsLog.v(DpsLogCategory.FILE_PURGE, "Registered purge blocker on %s (pinned:%s)", purgeable.getId(), pinned);
	}

	/**
	 * @param pinned true when the blocker is a pinned collection
	 * @param touch true to record the purgeable as used now
	 */
	public void unregisterPurgeBlocker(Purgeable purgeable, Object blocker, boolean pinned, boolean touch)
	{
		synchronized (this)
		{
			Set<Object> blockers = _purgeBlockers.get(purgeable.getId());
			// Unregistering an unknown blocker or purgeable does nothing.
			if (blockers != null)
			{
				blockers.remove(blocker);
				if (blockers.isEmpty())
				{
					// Empty sets are removed, so containsKey in purge() means blocked by at least
					// one blocker.
					_purgeBlockers.remove(purgeable.getId());
				}
			}
		}
		DpsLog.v(DpsLogCategory.FILE_PURGE, "Unregistered purge blocker on %s (pinned:%s)", purgeable.getId(), pinned);
		if (touch)
		{
			// Runs after the monitor is released; with a null key the time always goes through an
			// UpdateAccessedTimeOperation.
			updateLastAccessedTime(purgeable, null);
		}
	}

	/**
	 * Makes the article a blocker of each of its shared resources, or with release true removes it
	 * again (once the article itself is purged).
	 */
	public void updateSharedResourcePurgeBlockers(Article article, boolean release)
	{
		for (ArticleSharedResource articleSharedResource : article.getArticleSharedResources())
		{
			SharedResource sharedResource = articleSharedResource.getSharedResource();
			if (release)
			{
				// Not touched: releasing a resource does not count as using it.
				unregisterPurgeBlocker(sharedResource, article, false, false);
			}
			else
			{
				registerPurgeBlocker(sharedResource, article, false);
			}
		}
	}

	public void addPurgeOperationBlocker(Object blocker)
	{
		synchronized (this)
		{
			_purgeOperationBlockers.add(blocker);
		}
	}

	/**
	 * Runs a purge that was held back while blockers existed once the last one is gone.
	 */
	public void removePurgeOperationBlocker(Object blocker)
	{
		boolean runDeferred;
		synchronized (this)
		{
			_purgeOperationBlockers.remove(blocker);
			// Decided under the lock so it matches the set at the moment of removal; the purge
			// itself is scheduled outside the lock.
			runDeferred = _purgeOperationBlockers.isEmpty() && _purgeDeferred;
		}
		if (runDeferred)
		{
			// false here does not lose a pending force request, which stays in _forcePurge.
			schedulePurge(false);
		}
	}

	/**
	 * Records the size of the purgeable's files and purges when the content is over budget or the
	 * disk is short of space.
	 */
	public void updatePurgeableSize(Purgeable purgeable)
	{
		File root = getRoot(purgeable);
		// A null root counts as 0 bytes.
		long size = root == null ? 0 : _fileUtils.getDirectorySize(root);
		synchronized (this)
		{
			// Replaces the previous size, so repeated reports for one id never count twice.
			_sizes.put(purgeable.getId(), size);
		}
		// Checked on every report; a request made while a purge runs is dropped by schedulePurge.
		if (needsPurge())
		{
			schedulePurge(false);
		}
	}

	/**
	 * Records the purgeable as used now. With a key that is valid for it the time is set directly,
	 * otherwise through an UpdateAccessedTimeOperation.
	 */
	public void updateLastAccessedTime(Purgeable purgeable, ModificationKey key)
	{
		final long now = System.currentTimeMillis();
		// A null key, or one the purgeable rejects, takes the operation path.
		if (key != null && purgeable.validateKey(key))
		{
			purgeable.setLastAccessedTime(key, now);
			try
			{
				// A failed save is only logged; the time stays set in memory.
				purgeable.persist();
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.FILE_PURGE, e, "Failed to persist the accessed time of %s", purgeable.getId());
			}
		}
		else
		{
			try
			{
				_operationFactory.createUpdateAccessedTimeOperation(purgeable, now).start();
			}
			catch (Operation.DoubleStartException e)
			{
				// A newly created operation is started only once, so this case is only logged.
				DpsLog.e(DpsLogCategory.FILE_PURGE, e, "Unexpected DoubleStartException");
			}
		}
	}

	/**
	 * Called after a download failed while the disk was nearly full: purges at once.
	 */
	public void onDiskFullFailure()
	{
		schedulePurge(true);
	}

	// ---------------------------------------------------------------------------------------------

	private boolean needsPurge()
	{
		// Either condition is enough. Example: 80,000,000 bytes free triggers a purge even when
		// nothing is tracked.
		return _fileUtils.getAvailableSpaceOnSdCard() < LOW_SPACE_BYTES || getTrackedSize() > CONTENT_BUDGET_BYTES;
	}

	/**
	 * Sums the last reported sizes; purge() removes the entries of purged items, so they stop
	 * counting.
	 */
	private synchronized long getTrackedSize()
	{
		long total = 0;
		for (Long size : _sizes.values())
		{
			total += size;
		}
		return total;
	}

	private void schedulePurge(boolean force)
	{
		synchronized (this)
		{
			// OR-ed, so a later non-forced request never clears a pending force.
			_forcePurge |= force;
			if (!_purgeOperationBlockers.isEmpty())
			{
				// Deferred rather than dropped: removePurgeOperationBlocker schedules it once the
				// set is empty.
				_purgeDeferred = true;
				return;
			}
			_purgeDeferred = false;
			// Only one purge runs at a time. This request is dropped, but the running pass checks
			// needsPurge again between candidates.
			if (_purgeRunning)
			{
				return;
			}
			// Set before the lock is released, so a concurrent call cannot start a second purge.
			_purgeRunning = true;
		}
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					purge();
				}
				finally
				{
					// In finally, so an exception in purge() cannot leave the flag set and block
					// every later purge.
					synchronized (PurgeManager.this)
					{
						_purgeRunning = false;
					}
				}
			}
		});
	}

	private void purge()
	{
		boolean force;
		synchronized (this)
		{
			// Read and reset together, so one force request applies to exactly one pass.
			force = _forcePurge;
			_forcePurge = false;
		}
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge (forced:%s)", force);

		long bytesPurged = 0;
		// Read once per pass, before any candidate is purged.
		final Set<String> pinnedContent = getPinnedContentIds();
		for (Purgeable candidate : getCandidates())
		{
			// A forced purge removes at least one item even when the disk now reports enough space.
			if (!(force && bytesPurged == 0) && !needsPurge())
			{
				// Example: with force set, the pass goes on while bytesPurged is still 0, even if
				// needsPurge() is false, and that includes after a purge that freed 0 bytes; after
				// the first freed byte only needsPurge() decides.
				break;
			}
			synchronized (this)
			{
				if (!_purgeOperationBlockers.isEmpty())
				{
					_purgeDeferred = true;
					// A blocker added in the middle of a pass stops it and marks it deferred; the
					// next pass starts again from the oldest candidate.
					break;
				}
				if (_purgeBlockers.containsKey(candidate.getId()))
				{
					// Blocked items are skipped, not waited for.
					continue;
				}
			}
			// Content of pinned collections, and items another operation is changing, are left
			// alone.
			if (pinnedContent.contains(candidate.getId()) || candidate.getCurrentStateChangingOperation() != null)
			{
				continue;
			}

			AbstractPurgeOperation operation = _operationFactory.createPurgeOperation(candidate);
			try
			{
				operation.start();
				// Waiting means the next needsPurge() sees the space this purge freed.
				operation.waitForCompletion();
			}
			catch (Exception e)
			{
				DpsLog.e(DpsLogCategory.FILE_PURGE, e, "Purge of %s did not complete", candidate.getId());
				// A failed purge adds no bytes and keeps its tracked size; the pass moves on.
				continue;
			}
			bytesPurged += operation.getBytesPurged();
			synchronized (this)
			{
				// Drop the purged item's size so it stops counting against the budget.
				_sizes.remove(candidate.getId());
			}
			if (candidate instanceof Article)
			{
				// Only articles block shared resources, so only they release any.
				releaseSharedResources((Article) candidate);
			}
		}
		DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge, %d bytes purged", bytesPurged);
	}

	/**
	 * Releases the purged article's hold on its shared resources and purges those that nothing
	 * else blocks.
	 */
	private void releaseSharedResources(Article article)
	{
		// First removes this article from each resource's blocker set, so a resource used only by
		// this article becomes unblocked.
		updateSharedResourcePurgeBlockers(article, true);
		for (ArticleSharedResource articleSharedResource : article.getArticleSharedResources())
		{
			SharedResource sharedResource = articleSharedResource.getSharedResource();
			synchronized (this)
			{
				if (_purgeBlockers.containsKey(sharedResource.getId()))
				{
					// Still blocked by another article or user.
					continue;
				}
			}
			if (sharedResource.getCurrentStateChangingOperation() != null)
			{
				continue;
			}
			AbstractPurgeOperation operation = _operationFactory.createPurgeOperation(sharedResource);
			try
			{
				operation.start();
				operation.waitForCompletion();
				synchronized (this)
				{
					// Dropped only after the operation completed; on an exception the size stays
					// tracked.
					_sizes.remove(sharedResource.getId());
				}
			}
			catch (Exception e)
			{
				DpsLog.e(DpsLogCategory.FILE_PURGE, e, "Purge of %s did not complete", sharedResource.getId());
			}
		}
	}

	/**
	 * Downloaded articles and unpinned collections with files, least recently used first.
	 */
	private List<Purgeable> getCandidates()
	{
		List<Purgeable> candidates = new ArrayList<Purgeable>();
		try
		{
			// Each query holds its own model class's database lock.
			synchronized (Article.DATABASE_LOCK)
			{
				// Articles with any download flag set, in ascending lastAccessedTime order.
				candidates.addAll(Article.getDao().queryBuilder()
						.orderBy("lastAccessedTime", true)
						.where().ne("downloadFlags", new SelectArg(SqlType.INTEGER, 0))
						.query());
			}
			List<FilteredCollectionData> unpinned;
			synchronized (FilteredCollectionData.DATABASE_LOCK)
			{
				// Only unpinned collections (pinState 0) with any download flag set; pinned
				// collections never become candidates.
				unpinned = FilteredCollectionData.getDao().queryBuilder()
						.orderBy("lastAccessedTime", true)
						.where().eq("pinState", new SelectArg(SqlType.INTEGER, 0))
						.and().ne("downloadFlags", new SelectArg(SqlType.INTEGER, 0))
						.query();
			}
			for (FilteredCollectionData data : unpinned)
			{
				FilteredCollection collection = _databaseUtils.getFilteredCollection(data.getCollectionId());
				// A row whose collection cannot be loaded is skipped.
				if (collection != null)
				{
					candidates.add(collection);
				}
			}
		}
		catch (SQLException e)
		{
			// On a query error the candidates found so far are still sorted and returned; for
			// example, a failed collection query still lets articles be purged.
			DpsLog.e(DpsLogCategory.FILE_PURGE, e, "Failed to query purge candidates");
		}

		// Sorted again because the two queries are ordered separately. Example: a collection
		// accessed at 50 comes before an article accessed at 100.
		java.util.Collections.sort(candidates, new java.util.Comparator<Purgeable>()
		{
			@Override
			public int compare(Purgeable a, Purgeable b)
			{
				return Long.compare(a.getLastAccessedTime(), b.getLastAccessedTime());
			}
		});
		return candidates;
	}

	/**
	 * Ids of the content of every collection with a pin state, read from the database because the
	 * pin blockers registered in memory do not survive a restart.
	 */
	private Set<String> getPinnedContentIds()
	{
		Set<String> ids = new HashSet<String>();
		// Every collection whose pin state is anything but NONE; its own id is protected as well
		// as its content.
		for (FilteredCollection collection : _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", true))
		{
			ids.add(collection.getId());
			for (ISignalingPagedChunk chunk : collection.getChunks().getChunks())
			{
				// Iterates a clone of the elements, not the chunk's live list.
				for (CollectionElement element : chunk.getElementsClone())
				{
					ContentElement contentElement = element.getContentElement();
					// An element without a content element adds nothing.
					if (contentElement != null)
					{
						ids.add(contentElement.getId());
					}
				}
			}
		}
		return ids;
	}

	private static File getRoot(Purgeable purgeable)
	{
		if (purgeable instanceof Article)
		{
			return ((Article) purgeable).getRoot();
		}
		if (purgeable instanceof SharedResource)
		{
			return ((SharedResource) purgeable).getRoot();
		}
		if (purgeable instanceof FilteredCollection)
		{
			return ((FilteredCollection) purgeable).getRoot();
		}
		// Other purgeable types have no known root and count as 0 bytes in updatePurgeableSize.
		return null;
	}
}
