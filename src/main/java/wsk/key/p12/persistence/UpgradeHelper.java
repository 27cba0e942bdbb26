/*
 * Brings an installed app up to date at two levels: app data kept in shared preferences and files,
 * and the SQLite schema. upgradeViewer compares the version stored under UpgradePrefs with the
 * literal 2015.8.0 and queues three one-time file cleanups on the injected BackgroundExecutor. For
 * older installs it also queues device re-registration, then records the new version.
 * upgradeDatabase applies cumulative blocks keyed on the old schema number, each guarded by
 * tableExists, so one call can carry a database through many versions.
 */
package wsk.key.p12.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import wsk.key.p12.MainApplication;
import wsk.key.p12.debug.log.DpsLog;
import wsk.key.p12.debug.log.DpsLogCategory;
import wsk.key.p12.entitlement.EntitlementService;
import wsk.key.p12.persistence.upgrades.TypedIdsUpgrade;
import wsk.key.p12.persistence.upgrades.UnversionedReferenceUpgrade;
import wsk.key.p12.utils.FileUtils;
import wsk.key.p12.utils.SharedPreferencesFactory;
import wsk.key.p12.utils.StorageUtils;
import wsk.key.p12.utils.Version;
import wsk.key.p12.utils.concurrent.BackgroundExecutor;

@Singleton
public class UpgradeHelper
{
   /**
    * The version literal here must equal the one written by setCurrentVersion; otherwise the two
    * would never compare equal, and the upgrade branch would run on every call.
    */
   public void upgradeViewer()
   {
      Version currentVersion = Version.fromString("2015.8.0");
      // A missing preference reads as 0.0.0, which is how the state with no stored version is told
      // apart from a real earlier version.
      Version oldVersion = getOldVersion();

      //Regardless of current or old version, deleted folios need to be cleaned up.
      cleanUpLegacyViewerFoliosIfNeeded();

      //Delete external files and cache once for image downsampling
      cleanUpForImageDownsamplingIfNeeded();

      // Gets the version read before setCurrentVersion can overwrite it, so its check sees the
      // pre-upgrade value.
      cleanUpClassicViewerFoliosIfNeeded(oldVersion);

      //If this is the first time we are running this version of the viewer
      if(!oldVersion.equals(currentVersion))
      {
         //check if shared preferences from old viewer can be found
         //If not, don't need to upgrade anything. New installs can be trusted
         if(oldVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound())
         {
            // Example: no stored version and no saved entitlement ticket, so only the version is
            // recorded and no re-registration is queued.
            setCurrentVersion();
         }
         else
         {
            //Versions before 2015 need the device to be re-registered
            if(oldVersion.compareTo(new Version(2015, 0)) < 0)
            {
               // Reached for any stored version below 2015.0, including 0.0.0 (no stored version)
               // when an entitlement ticket exists, and any 2014.x value.
               _entitlementService.queueReregisterDevice();

               //clear out old device pref values
               SharedPreferences devicePrefs = _sharedPreferencesFactory.getSharedPreferences(DEVICE_PREFS, 0);
               // Runs only after re-registration is queued; apply writes asynchronously, so the
               // call returns before the prefs file is updated on disk.
               devicePrefs.edit().clear().apply();
            }
            // Also reached for 2015.x versions other than 2015.8.0, which skip re-registration but
            // still get the new version recorded.
            setCurrentVersion();
         }

      }
   }

   /**
    * The check runs on the calling thread, while the flag it reads is written only by the task
    * itself after both deletions finish.
    */
   protected void cleanUpForImageDownsamplingIfNeeded()
   {
      SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFS, Context.MODE_PRIVATE);
      boolean cleanUpForImageDownsamplingDone = upgradePrefs.getBoolean(CLEANUP_DOWNSAMPLING_DONE, false);
      if(!cleanUpForImageDownsamplingDone)
      {
         _backgroundExecutor.execute(_cleanUpForImageDownsampling);
      }
   }

   /**
    * Built at construction, but it reads the injected fields only inside run, so executing it
    * before injection would find them null.
    */
   Runnable _cleanUpForImageDownsampling = new Runnable()
   {

      @Override
      public void run()
      {
         SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFS, Context.MODE_PRIVATE);

         File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
         File cacheDir = MainApplication.getAppContext().getCacheDir();
         // Removes the whole external files directory and cache directory, not only image files;
         // every recursiveDelete call in this class passes null as the second argument.
         _fileUtils.recursiveDelete(externalFilesDir, null);
         _fileUtils.recursiveDelete(cacheDir, null);

         //Set preferences once done to do this
         SharedPreferences.Editor editor = upgradePrefs.edit();
         // Written last, so a run stopped before this point leaves the flag false, and the cleanup
         // is scheduled again on the next upgradeViewer call.
         editor.putBoolean(CLEANUP_DOWNSAMPLING_DONE, true);
         editor.apply();
      }
   };

   /**
    * Same one-shot pattern as the downsampling cleanup, with its own flag key.
    */
   protected void cleanUpLegacyViewerFoliosIfNeeded()
   {
      SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFS, Context.MODE_PRIVATE);
      boolean cleanUpLegacyFoliosDone = upgradePrefs.getBoolean(CLEANUP_LEGACY_FOLIOS_DONE, false);
      if(!cleanUpLegacyFoliosDone)
      {
         _backgroundExecutor.execute(_cleanUpLegacyFolios);
      }
   }

   Runnable _cleanUpLegacyFolios = new Runnable()
   {
      @Override
      public void run()
      {
         SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFS, Context.MODE_PRIVATE);

         // Only the three dot-prefixed folders under this directory are removed; other content
         // there is kept.
         File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);

         //Get the .library, .previews and .temp folders
         String[] paths = { DEPRECATE_LIBRARY_FOLDER, DEPRECATE_PREVIEWS_FOLDER,
            DEPRECATE_TEMP_FOLDER };
         for (int i = 0; i < paths.length; i ++)
         {
            String name = paths[i];
            File file = _fileUtils.createFile(externalFilesDir, name);
            // Missing entries, and plain files that use those names, are skipped, so the loop also
            // handles a device that never had the old folder layout.
            if (file.exists() && file.isDirectory())
            {
               _fileUtils.recursiveDelete(file, null);
            }
         }

         //Set preferences once done to do this
         SharedPreferences.Editor editor = upgradePrefs.edit();
         editor.putBoolean(CLEANUP_LEGACY_FOLIOS_DONE, true);
         editor.apply();
      }
   };

   /**
    * Uses a three-state flag: absent means never started, false means started but not finished,
    * and true means done. Example: a stored 2014.x version with no flag schedules the task; if
    * that run crashes, the next launch finds false and schedules it again, whatever the stored
    * version is by then.
    */
   protected void cleanUpClassicViewerFoliosIfNeeded(Version oldVersion)
   {
      SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFS, Context.MODE_PRIVATE);
      if(!upgradePrefs.contains(CLEANUP_CLASSIC_FOLIOS_DONE))
      {
         //Cleanup has never been started: run it only when upgrading from a version older than 2015
         if(oldVersion.compareTo(new Version(2015, 0)) < 0)
         {
            // A fresh install also reads 0.0.0 here, which compares below 2015.0, so the task is
            // scheduled for it too.
            _backgroundExecutor.execute(_cleanUpClassicFolios);
         }
      }
      else if (!upgradePrefs.getBoolean(CLEANUP_CLASSIC_FOLIOS_DONE, true))
      {
         //Cleanup was started but did not finish, so retry it
         _backgroundExecutor.execute(_cleanUpClassicFolios);
      }
      // else true meaning cleanup is already done
   }

   Runnable _cleanUpClassicFolios = new Runnable()
   {
      @Override
      public void run()
      {
         SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFS, Context.MODE_PRIVATE);

         SharedPreferences.Editor editor = upgradePrefs.edit(); //create the editor now for the shared preferences to be used when progress is done since in a background thread
         editor.putBoolean(CLEANUP_CLASSIC_FOLIOS_DONE, false); //flag to signify the process has started (this way it retries if it fails (like if the app closes or a crash occurs)
         editor.apply(); //apply this immediately in case they open this app back in between starting and ending the process

         //1. Classic thumbnail cache and WebView cache
         DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Clean up classic thumbnail cache and classic webviewutils related data");
         String[] paths = { CLEANUP_PREVIEWPROVIDER_CACHE, CLEANUP_WEBVIEW_CACHE, CLEANUP_WEBVIEW_DB };
         for (int i = 0; i < paths.length; i ++)
         {

            String name = paths[i];
            // Context.getDir resolves these names inside the app's private data directory, where
            // Android adds an app_ prefix. This is separate from the cache and external
            // directories handled in step 2.
            File file = MainApplication.getAppContext().getDir(name, Context.MODE_PRIVATE);
            if (file.exists() && file.isDirectory())
            {
               DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", file.toString());
               _fileUtils.recursiveDelete(file, null);
            }
         }

         // 2. Internal external directories of the previous version of the app
         DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Clean up internal sdcard and cache directory");
         // These are the same two directories that the downsampling task deletes.
         File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
         File cacheDir = MainApplication.getAppContext().getCacheDir();
         DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", externalFilesDir.toString());
         _fileUtils.recursiveDelete(externalFilesDir, null);
         DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", cacheDir.toString());
         _fileUtils.recursiveDelete(cacheDir, null);

         // 3. external SD card if possible
         DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Delete external SD card");
         // Null entries are skipped one by one, so an unavailable volume does not stop the other
         // directories from being deleted.
         List<File> foliosDirs = _storageUtils.getExternalStorageDirs(null);
         for (File dir : foliosDirs)
         {
            if(dir != null && dir.exists() && dir.isDirectory())
            {
               DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", dir.toString());
               _fileUtils.recursiveDelete(dir, null);
            }
         }

         // 4.  This goes through all the cache folders for custom store images found in StorageUtils and deletes what is found
         DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Delete Custom store images cache");
         // Each directory gets the same null, existence and directory checks as in step 3 before
         // it is deleted.
         List<File> cacheDirs = _storageUtils.getAndroidUniversalImageLoaderCacheDirectories();
         for (File dir : cacheDirs)
         {
            if(dir != null && dir.exists() && dir.isDirectory())
            {
               DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", dir.toString());
               _fileUtils.recursiveDelete(dir, null);
            }
         }

         //this means cleanup is finished (Set preferences once done to do this)
         editor.putBoolean(CLEANUP_CLASSIC_FOLIOS_DONE, true);
         // Reuses the editor created at the start, so this true value overwrites the false written
         // before any deletion.
         editor.apply();
      }
   };

   /**
    * Blocks are cumulative and run in order: each runs when oldVersion is below its threshold, so
    * a database at version 22 goes through the 23, 24 and 25 blocks in one call. newVersion is
    * read only in the version-25 block, where it is appended to ids as text.
    */
   public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion)
   {
      if (oldVersion < 2)
      {
         // Every table step is guarded by tableExists, so a database without a given table skips
         // that table's changes instead of failing on them.
         if (tableExists(db, "article"))
         {
            // Recreate the article table and copy its rows
            db.execSQL("CREATE TABLE `article_temp` (" +
                  "`articleScrollPosition` BLOB , " +
                  "`orientations` VARCHAR , " +
                  "`title` VARCHAR , " +
                  "`description` TEXT , " +
                  "`author` VARCHAR , " +
                  "`kicker` VARCHAR , " +
                  "`hasPhoto` SMALLINT , " +
                  "`hasVideo` SMALLINT , " +
                  "`hasAudio` SMALLINT , " +
                  "`hasSlideshow` SMALLINT , " +
                  "`isAdvertisement` SMALLINT , " +
                  "`hideFromToc` SMALLINT , " +
                  "`portraitPages` INTEGER , " +
                  "`landscapePages` INTEGER , " +
                  "`portraitSmoothScrolling` SMALLINT , " +
                  "`landscapeSmoothScrolling` SMALLINT , " +
                  "`targetDimensions` BLOB , " +
                  "`formatVersion` BLOB , " +
                  "`targetViewerVersion` BLOB , " +
                  "`portraitThumbnail` VARCHAR , " +
                  "`landscapeThumbnail` VARCHAR , " +
                  "`tocThumbnail` VARCHAR , " +
                  "`lastUpdated` VARCHAR , " +
                  "`alwaysDisplayOverlays` SMALLINT , " +
                  "`enableZooming` SMALLINT , " +
                  "`collectionData` TEXT , " +
                  "`index` INTEGER , " +
                  "`id` VARCHAR , " +
                  "`folioId` VARCHAR , " +
                  "`section` VARCHAR , " +
                  "`downloadSize` BIGINT , " +
                  "`uncompressedSize` BIGINT , " +
                  "`md5` VARCHAR , " +
                  "`downloadPriority` VARCHAR , " +
                  "`currentServerVersion` INTEGER , " +
                  "`installedVersion` INTEGER , " +
                  "`isInstalled` SMALLINT , " +
                  "`currentStateChangingOperation` VARCHAR , " +
                  "`tempFile` BLOB , " +
                  "`localStorageId` VARCHAR , " +
                  "`localRoot` BLOB , " +
                  "PRIMARY KEY (`localStorageId`) " +
                  ");");
            // SELECT * copies columns by position, so this needs the existing article columns to
            // match the new definition in count and order.
            db.execSQL("INSERT INTO `article_temp` " +
                  "SELECT * FROM `article`;");
            db.execSQL("DROP TABLE `article`;");
            // Dropping first frees the name for the rename; the rebuilt table has localStorageId
            // as its primary key.
            db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
         }

         if (tableExists(db, "otherfoliopart"))
         {
            // Recreate the otherfoliopart table and copy its rows
            db.execSQL("CREATE TABLE `otherfoliopart_temp` (" +
                  "`id` VARCHAR , " +
                  "`folioId` VARCHAR , " +
                  "`section` VARCHAR , " +
                  "`downloadSize` BIGINT , " +
                  "`uncompressedSize` BIGINT , " +
                  "`md5` VARCHAR , " +
                  "`downloadPriority` VARCHAR , " +
                  "`currentServerVersion` INTEGER , " +
                  "`installedVersion` INTEGER , " +
                  "`isInstalled` SMALLINT , " +
                  "`currentStateChangingOperation` VARCHAR , " +
                  "`tempFile` BLOB , " +
                  "`localStorageId` VARCHAR , " +
                  "`localRoot` BLOB , " +
                  "PRIMARY KEY (`localStorageId`) " +
                  ");");
            db.execSQL("INSERT INTO `otherfoliopart_temp` " +
                  "SELECT * FROM `otherfoliopart`;");
            db.execSQL("DROP TABLE `otherfoliopart`;");
            db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
         }

         // IF EXISTS lets this run whether or not the table was ever created.
         db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
      }

      if (oldVersion < 3)
      {
         if (tableExists(db, "folio"))
         {
            db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
            db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
         }
      }

      if(oldVersion < 4)
      {
         if(tableExists(db, "article"))
         {
            db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
         }

         if(tableExists(db, "folio"))
         {
            db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
            // Only rows with installedVersion above -1 are updated: isFree 1 gives 'free', isFree
            // 0 copies entitlementType, and any other isFree value gives NULL. Rows at -1 or below
            // keep the new column's NULL.
            db.execSQL("UPDATE `folio` SET `downloadEntitlementType` = " +
                  "CASE `isFree` " +
                     "WHEN 1 THEN 'free' " +
                     "WHEN 0 THEN `entitlementType` " +
                  "END " +
                  "WHERE `installedVersion` > -1;");
         }
      }

      if(oldVersion < 5)
      {
         if(tableExists(db, "folio"))
         {
            db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
            db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
         }
      }

      if(oldVersion < 6)
      {
         if (tableExists(db, "folio"))
         {
            db.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
            // Without this update, existing rows would hold NULL in the newly added column.
            db.execSQL("UPDATE `folio` SET `shouldPersist` = 1;");
            db.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");

            // Rows at installedVersion -1 lose their localRoot, and rows above -1 get volumeId
            // 'internal'; rows at -1 keep a NULL volumeId.
            db.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");
            db.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
         }
         if (tableExists(db, "article"))
         {
            db.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
            db.execSQL("UPDATE `article` SET `shouldPersist` = 1;");
            db.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
         }
         if (tableExists(db, "section"))
         {
            db.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
            db.execSQL("UPDATE `section` SET `shouldPersist` = 1;");
            db.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
         }
         if (tableExists(db, "otherfoliopart"))
         {
            db.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
            db.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;");
            db.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
         }
      }

      if (oldVersion < 20)
      {
         // Any database at version 19 or below loses every listed table, so the later guarded
         // steps in this method skip these tables unless something recreates them first.
         db.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");
         db.execSQL("DROP TABLE IF EXISTS `folio`;");
         db.execSQL("DROP TABLE IF EXISTS `article`;");
         db.execSQL("DROP TABLE IF EXISTS `section`;");
         db.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
         db.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
         db.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
         db.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
         db.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
         db.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");
         db.execSQL("DROP TABLE IF EXISTS `subscription`;");
      }

      if (oldVersion < 21)
      {
         // article is in both lists; IF EXISTS turns the second drop into a no-op for databases
         // that already went through the previous block.
         db.execSQL("DROP TABLE IF EXISTS `article`;");
         db.execSQL("DROP TABLE IF EXISTS `banner`;");
         db.execSQL("DROP TABLE IF EXISTS `cardtemplate`;");
         db.execSQL("DROP TABLE IF EXISTS `collection`;");
         db.execSQL("DROP TABLE IF EXISTS `collectionelement`;");
         db.execSQL("DROP TABLE IF EXISTS `layout`;");
         db.execSQL("DROP TABLE IF EXISTS `layoutcardtemplate`;");
         db.execSQL("DROP TABLE IF EXISTS `publication`;");
         db.execSQL("DROP TABLE IF EXISTS `pagedchunk`;");
         db.execSQL("DROP TABLE IF EXISTS `tile`;");
      }

      if (oldVersion < 22)
      {
         // The version-21 block drops article, so this finds an article table only when oldVersion
         // is exactly 21.
         updateContentHref(db);
      }

      if (oldVersion < 23)
      {
         TypedIdsUpgrade.execute(db);
         UnversionedReferenceUpgrade.execute(db);

         //add new collection columns
         if(tableExists(db, "collection"))
         {
            //Collection Pin State
            db.execSQL("ALTER TABLE `collection` ADD `pinState` INTEGER;");
            // Added columns start as NULL in existing rows, so pinState is set to 0 here and
            // allowDownload to 1 below.
            db.execSQL("UPDATE `collection` SET `pinState` = 0;");

            //Collection Allow Download
            db.execSQL("ALTER TABLE `collection` ADD `allowDownload` SMALLINT;");
            db.execSQL("UPDATE `collection` SET `allowDownload` = 1;");
         }
      }

      if (oldVersion < 24)
      {

         //add new collection filtered columns
         if(tableExists(db, "collection"))
         {
            db.execSQL("ALTER TABLE `collection` ADD `lastAccessedTime` BIGINT;");
            // Each new column is followed by an UPDATE that gives existing rows an explicit
            // starting value; the ones that set NULL only restate what the new column already
            // holds.
            db.execSQL("UPDATE `collection` SET `lastAccessedTime` = 0;");
            db.execSQL("ALTER TABLE `collection` ADD `tempRoot` BLOB;");
            db.execSQL("UPDATE `collection` SET `tempRoot` = NULL;");
            db.execSQL("ALTER TABLE `collection` ADD `localStorageId` STRING;");
            db.execSQL("UPDATE `collection` SET `localStorageId` = NULL;");
            db.execSQL("ALTER TABLE `collection` ADD `localRoot` BLOB;");
            db.execSQL("UPDATE `collection` SET `localRoot` = NULL;");
            db.execSQL("ALTER TABLE `collection` ADD `downloadFlags` INTEGER;");
            db.execSQL("UPDATE `collection` SET `downloadFlags` = 0;");
         }

         // clear Glide's internal disk cache
         DiskCache.Factory diskCacheFactory = new InternalCacheDiskCacheFactory(MainApplication.getAppContext()); //glide stores in getCacheDir()
         // Clears Glide's disk cache as part of the version-24 step, whether or not the collection
         // table exists.
         DiskCache diskCache = diskCacheFactory.build();
         diskCache.clear();

      }

      if (oldVersion < 25)
      {

         if (tableExists(db, "article"))
         {
            //add new article columns
            db.execSQL("ALTER TABLE `article` ADD `importance` STRING;");
            db.execSQL("ALTER TABLE `article` ADD `advertiser` STRING;");

         }

         if (tableExists(db, "banner"))
         {
            //add new banner columns
            db.execSQL("ALTER TABLE `banner` ADD `importance` STRING;");

         }

         if (tableExists(db, "collection"))
         {
            db.execSQL("ALTER TABLE `collection` ADD `restrictedContentMetadataMap` BLOB;");
            // The latestVersion backfill below runs before the id suffix is added, so it takes the
            // unsuffixed id from character 15 onward. After that, every id gets '-' plus
            // newVersion appended; for example, id abc with newVersion 25 becomes abc-25.
            db.execSQL("UPDATE `collection` SET `restrictedContentMetadataMap` = NULL;");

            //make sure latestVersion is not null
            db.execSQL("UPDATE `collection` SET `latestVersion` = SUBSTR(`id`, 15) WHERE `latestVersion` IS NULL;");

            //append the new database version to the collection ids
            db.execSQL("UPDATE `collection` SET `id` = `id` || '-" + newVersion + "';");

         }

         if (tableExists(db, "collectionelement"))
         {
            // Applies the same suffix to the referencing column, so collectionelement rows keep
            // matching the renamed collection ids.
            db.execSQL("UPDATE `collectionelement` SET `collectionId` = `collectionId` || '-" + newVersion + "';");
            // The id prefixes below apply only to ARTICLE and BANNER rows, so the rows just
            // renamed from VIEW keep their element ids unchanged.
            db.execSQL("UPDATE `collectionelement` SET `contentElementType` = 'FILTERED_COLLECTION' WHERE `contentElementType` = 'VIEW';"); //rename "VIEW" to "FILTERED_COLLECTION"

            //prefix article element ids with "Article::::"
            db.execSQL("UPDATE `collectionelement` SET `contentElementId` = 'Article::::' || `contentElementId` WHERE `contentElementType` = 'ARTICLE';");

            //prefix banner element ids with "Banner::::"
            db.execSQL("UPDATE `collectionelement` SET `contentElementId` = 'Banner::::' || `contentElementId` WHERE `contentElementType` = 'BANNER';");

         }

         if (tableExists(db, "pagedchunk"))
         {
            // Suffixes pagedchunk references the same way as collection ids.
            db.execSQL("UPDATE `pagedchunk` SET `collectionId` = `collectionId` || '-" + newVersion + "';");
         }

         if (tableExists(db, "unversionedreference"))
         {
            // Both new columns start at 0, and rows whose currentVersion begins with
            // Collection:::: get 1. This must run before currentVersion is rewritten below,
            // because the rewritten values begin with Filtered and no longer match the pattern.
            db.execSQL("ALTER TABLE `unversionedreference` ADD `tryAutoUpdate` SMALLINT;");
            db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 0;");
            db.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Collection::::%';"); //try to auto update all collections

            db.execSQL("ALTER TABLE `unversionedreference` ADD `forceAutoUpdate` SMALLINT;");
            db.execSQL("UPDATE `unversionedreference` SET `forceAutoUpdate` = 0;");
            db.execSQL("UPDATE `unversionedreference` SET `forceAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Collection::::%';"); //force all collections to auto update

            //point collection references at filtered collections with no hash
            db.execSQL("UPDATE `unversionedreference` SET `currentVersion` = 'Filtered' || `currentVersion` || '-" + newVersion + "' || '::::NO_HASH' WHERE `currentVersion` LIKE 'Collection::::%';");
            // Example: Collection::::abc with newVersion 25 becomes
            // FilteredCollection::::abc-25::::NO_HASH. latestVersion is matched on its own value,
            // independently of currentVersion.
            db.execSQL("UPDATE `unversionedreference` SET `latestVersion` = 'Filtered' || `latestVersion` || '-" + newVersion + "' || '::::NO_HASH' WHERE `latestVersion` LIKE 'Collection::::%';");
         }

         // A second collection check: the per-collection state moves into a new table, and
         // collection is rebuilt without those columns.
         if(tableExists(db, "collection"))
         {
            // Filled from collection after the id suffix above, so collection abc with newVersion
            // 25 is stored here as Filteredabc-25::::NO_HASH.
            db.execSQL("CREATE TABLE `filteredcollectiondata` (" +
                  "`collectionId` VARCHAR , " +
                  "`pinState` INTEGER , " +
                  "`lastAccessedTime` BIGINT , " +
                  "`tempRoot` BLOB , " +
                  "`localStorageId` VARCHAR , " +
                  "`localRoot` BLOB , " +
                  "`downloadFlags` INTEGER , " +
                  "`visibilityMap` BLOB , " +
                  "`visibilityHash` VARCHAR , " +
                  "PRIMARY KEY (`collectionId`) " +
                  ");");


            //copy the old collection data into the new table
            db.execSQL("INSERT INTO 'filteredcollectiondata' " +
                  "(`collectionId`, `pinState`, `lastAccessedTime`, `tempRoot`, `localStorageId`, `localRoot`, `downloadFlags`) " +
                  "SELECT `id`, `pinState`, `lastAccessedTime`, `tempRoot`, `localStorageId`, `localRoot`, `downloadFlags` FROM `collection`;");

            //mark the ids as filtered, with no hash
            db.execSQL("UPDATE `filteredcollectiondata` SET `collectionId` = 'Filtered' || `collectionId` || '::::NO_HASH';");

            //clean old stuff
            db.execSQL("UPDATE `filteredcollectiondata` SET `visibilityMap` = NULL;");
            // visibilityMap and visibilityHash were left out of the insert, so they are already
            // NULL; these updates set that value explicitly.
            db.execSQL("UPDATE `filteredcollectiondata` SET `visibilityHash` = NULL;");

            // This definition leaves out pinState, lastAccessedTime, tempRoot, localStorageId,
            // localRoot and downloadFlags. Those values survive only through the copy into
            // filteredcollectiondata, which has to run before collection is dropped.
            db.execSQL("CREATE TABLE `collection_temp` (" +
                  "`openTo` VARCHAR , " +
                  "`allowDownload` SMALLINT , " +
                  "`horizontalNavigation` SMALLINT , " +
                  "`layoutId` VARCHAR , " +
                  "`cardMatrix` BLOB , " +
                  "`readingPosition` VARCHAR , " +
                  "`findElementHref` VARCHAR , " +
                  "`backgroundHref` BLOB , " +
                  "`openCount` INTEGER , " +
                  "`restrictedContentMetadataMap` BLOB , " +
                  "`title` VARCHAR , " +
                  "`shortTitle` VARCHAR , " +
                  "`abstract` TEXT , " +
                  "`shortAbstract` VARCHAR , " +
                  "`category` VARCHAR , " +
                  "`department` VARCHAR , " +
                  "`author` VARCHAR , " +
                  "`authorUrl` VARCHAR , " +
                  "`isAd` SMALLINT , " +
                  "`thumbnailHref` BLOB , " +
                  "`socialSharingUrl` VARCHAR , " +
                  "`productIds` VARCHAR , " +
                  "`isUpgradePending` SMALLINT , " +
                  "`id` VARCHAR , " + //the primary key
                  "`entityId` VARCHAR , " +
                  "`publicationId` VARCHAR , " +
                  "`latestVersion` VARCHAR , " +
                  "`name` VARCHAR , " +
                  "`version` VARCHAR , " +
                  "`published` VARCHAR , " +
                  "`created` VARCHAR , " +
                  "`modified` VARCHAR , " +
                  "`isShell` SMALLINT , " +
                  "`importance` STRING , " +
                  "`advertiser` STRING , " +
                  "PRIMARY KEY (`id`) " +
                  ");");

            // Copy data from "collection" into "collection_temp"
            db.execSQL("INSERT INTO `collection_temp` " +
                  "(" +
                     "`openTo`, " +
                     "`allowDownload`, " +
                     "`horizontalNavigation`, " +
                     "`layoutId`, " +
                     "`cardMatrix`, " +
                     "`readingPosition`, " +
                     "`findElementHref`, " +
                     "`backgroundHref`, " +
                     "`openCount`, " +

                     "`restrictedContentMetadataMap`, " +

                     "`title`, " +
                     "`shortTitle`, " +
                     "`abstract`, " +
                     "`shortAbstract`, " +
                     "`category`, " +
                     "`department`, " +
                     "`author`, " +
                     "`authorUrl`, " +
                     "`isAd`, " +
                     "`thumbnailHref`, " +
                     "`socialSharingUrl`, " +
                     "`productIds`, " +
                     "`isUpgradePending`, " +
                     "`id`, " +
                     "`entityId`, " +
                     "`publicationId`, " +
                     "`latestVersion`, " +
                     "`name`, " +
                     "`version`, " +
                     "`published`, " +
                     "`created`, " +
                     "`modified`, " +
                     "`isShell`" +
                  ") " +
                  "SELECT " +
                     "`openTo`, " +
                     "`allowDownload`, " +  //pin state moved to the new table
                     "`horizontalNavigation`, " +
                     "`layoutId`, " +
                     "`cardMatrix`, " +
                     "`readingPosition`, " +
                     "`findElementHref`, " +
                     "`backgroundHref`, " +
                     "`openCount`, " +

                     "`restrictedContentMetadataMap`, " +

                     "`title`, " +
                     "`shortTitle`, " +
                     "`abstract`, " +
                     "`shortAbstract`, " +
                     "`category`, " +
                     "`department`, " +
                     "`author`, " +
                     "`authorUrl`, " +
                     "`isAd`, " +
                     "`thumbnailHref`, " +
                     "`socialSharingUrl`, " +
                     "`productIds`, " +
                     "`isUpgradePending`, " +
                     "`id`, " +
                     "`entityId`, " +
                     "`publicationId`, " +
                     "`latestVersion`, " +
                     "`name`, " +
                     "`version`, " +
                     "`published`, " +
                     "`created`, " +
                     "`modified`, " +
                     "`isShell` " +
                  "from `collection`;");

            //done writing to the temp table, drop "collection" so the temp table can take its place
            db.execSQL("DROP TABLE `collection`;");

            //done delete table, now rename it
            db.execSQL("ALTER TABLE `collection_temp` RENAME TO `collection`;");
         }

      }
   }

   // Fill `contentHref` of the article table from the article's `manifestHref`.
   // The `contentHref` excludes the trailing "/folio/manifest.xml".
   private void updateContentHref(SQLiteDatabase db)
   {
      // Returns without doing anything when article is absent, which is the case for any
      // oldVersion below 21 after the version-21 block.
      if (!tableExists(db, "article"))
      {
         return;
      }

      // The substring below drops as many trailing characters as this suffix has (19). Example:
      // content/a/folio/manifest.xml gives content/a.
      String manifestFileName = "/folio/manifest.xml";

      // Rows with NULL manifestHref are excluded by the query, so the substring is never called on
      // null.
      Cursor articleCursor = db.query(
            "article",
            new String[] { "id", "manifestHref" },
            "manifestHref IS NOT NULL",
            null, null, null, null);
      while (articleCursor.moveToNext())
      {
         String articleId = articleCursor.getString(0);
         String manifestHref = articleCursor.getString(1);
         String contentHref = manifestHref.substring(0,
               manifestHref.length() - manifestFileName.length());

         // The values are bound as parameters, so quotes in ids or hrefs need no escaping; one
         // UPDATE is issued per row while the cursor is still open.
         db.execSQL(
               "UPDATE `article` " +
               "SET `contentHref` = ? " +
               "WHERE `id` = ?;",
               new Object[] { contentHref, articleId });
      }
      articleCursor.close();
   }

   /**
    * True only when EntitlementPrefs holds a non-null entitlementTicket string; upgradeViewer uses
    * this to tell a first install apart from an older install that never stored a version.
    */
   private boolean oldPreferencesFound()
   {
      SharedPreferences oldPrefs = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0);
      return oldPrefs.getString(ENTITLEMENT_TICKET, null) != null;
   }

   private Version getOldVersion()
   {
      SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFS, 0);
      String versionString = upgradePrefs.getString(OLD_VIEWER_VERSION, "0.0.0");
      return Version.fromString(versionString);
   }

   /**
    * Records the literal 2015.8.0, which must stay equal to currentVersion in upgradeViewer; apply
    * makes the write asynchronous.
    */
   private void setCurrentVersion()
   {
      SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences(UPGRADE_PREFS, 0);
      SharedPreferences.Editor editor = upgradePrefs.edit();
      editor.putString(OLD_VIEWER_VERSION, "2015.8.0");
      editor.apply();
   }

   /**
    * Package-visible so the injection adapter can assign them directly; all of them are null until
    * injectMembers runs.
    */
   @Inject EntitlementService    _entitlementService;
   @Inject SharedPreferencesFactory  _sharedPreferencesFactory;
   @Inject FileUtils                 _fileUtils;
   @Inject BackgroundExecutor        _backgroundExecutor;
   @Inject StorageUtils _storageUtils;

   /**
    * Looks up sqlite_master by name, so an index or view with that name also counts as existing.
    * The name is bound as a query parameter, and a null cursor is treated as absent.
    */
   @SuppressWarnings("nls")
   public static boolean tableExists(SQLiteDatabase db, String tableName)
   {
      Cursor cursor = db.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[] {tableName});
      if (cursor != null)
      {
         if (cursor.getCount() > 0)
         {
            cursor.close();
            return true;
         }
         cursor.close();
      }
      return false;
   }

   /**
    * Holds the stored viewer version and the three cleanup flags. Callers open it with 0 in some
    * places and Context.MODE_PRIVATE in others, and these have the same value.
    */
   @SuppressWarnings("nls")
   private static final String UPGRADE_PREFS = "UpgradePrefs";
   /**
    * Cleared entirely for installs older than 2015.0.
    */
   @SuppressWarnings("nls")
   private static final String DEVICE_PREFS = "DevicePrefs";
   @SuppressWarnings("nls")
   private static final String ENTITLEMENT_PREFS = "EntitlementPrefs";
   /**
    * Only whether this key holds a value is checked; the value itself is never used here.
    */
   @SuppressWarnings("nls")
   private static final String ENTITLEMENT_TICKET = "entitlementTicket";
   @SuppressWarnings("nls")
   private static final String OLD_VIEWER_VERSION = "oldViewerVersion";
   /**
    * Folder names resolved against the external files directory by the legacy cleanup.
    */
   @SuppressWarnings("nls")
   private static final String DEPRECATE_LIBRARY_FOLDER = ".library";
   @SuppressWarnings("nls")
   private static final String DEPRECATE_PREVIEWS_FOLDER = ".previews";
   @SuppressWarnings("nls")
   private static final String DEPRECATE_TEMP_FOLDER = ".temp";
   /**
    * Names passed to Context.getDir by the classic cleanup.
    */
   @SuppressWarnings("nls")
   private static final String CLEANUP_PREVIEWPROVIDER_CACHE = "FolioPreviewProviderCache";
   @SuppressWarnings("nls")
   private static final String CLEANUP_WEBVIEW_CACHE = "webview";
   @SuppressWarnings("nls")
   private static final String CLEANUP_WEBVIEW_DB = "webdb";
   @SuppressWarnings("nls")
   private static final String CLEANUP_LEGACY_FOLIOS_DONE = "cleanUpLegacyFoliosDone";
   /**
    * Three-state key (absent, false, true) read by cleanUpClassicViewerFoliosIfNeeded.
    */
   @SuppressWarnings("nls")
   private static final String CLEANUP_CLASSIC_FOLIOS_DONE = "cleanUpClassicFoliosDone";
   @SuppressWarnings("nls")
   private static final String CLEANUP_DOWNSAMPLING_DONE = "cleanUpForImageDownsamplingDone";
}
