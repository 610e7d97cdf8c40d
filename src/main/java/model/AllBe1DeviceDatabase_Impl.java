/*
 * Provides the concrete Room database for AllBe1DeviceDatabase. It builds the open helper that
 * creates, drops and validates the AllBe1Devices table, registers that table with the invalidation
 * tracker, clears its rows on request and hands out one shared DAO. Room calls createOpenHelper
 * and createInvalidationTracker while it sets up the database, and the delegate's callbacks run
 * when the file is created or opened. The DAO is created on the first request and reused after
 * that.
 */
package model;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class AllBe1DeviceDatabase_Impl extends AllBe1DeviceDatabase {
  /**
   * volatile so that the unsynchronized null check in allBe1DeviceDao sees a fully constructed
   * DAO.
   */
  private volatile AllBe1DeviceDao _allBe1DeviceDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Columns mirror the AllBe1Device fields; the MAC is the NOT NULL primary key, while the
        // name and both coordinates may be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AllBe1Devices` (`deviceMacAddress` TEXT NOT NULL, `deviceName` TEXT, `lastConnection` INTEGER NOT NULL, `connected` INTEGER NOT NULL, `shouldAutoConnect` INTEGER NOT NULL, `longitude` REAL, `latitude` REAL, PRIMARY KEY(`deviceMacAddress`))");
        // Bookkeeping table whose single row holds the identity hash, the same string passed to
        // RoomOpenHelper below as the expected identity.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"3fbf4d1c792e55419d00e17ebd31c087\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `AllBe1Devices`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and the invalidation tracker initialized before user callbacks run, so
        // a callback that queries finds the database ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Rebuilds the expected schema and compares it with what TableInfo.read finds on disk; any
      // difference in columns, types, nullability or key positions throws IllegalStateException.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsAllBe1Devices = new HashMap<String, TableInfo.Column>(7);
        // The last argument is the primary key position: 1 for the MAC and 0 for every column
        // outside the key.
        _columnsAllBe1Devices.put("deviceMacAddress", new TableInfo.Column("deviceMacAddress", "TEXT", true, 1));
        _columnsAllBe1Devices.put("deviceName", new TableInfo.Column("deviceName", "TEXT", false, 0));
        _columnsAllBe1Devices.put("lastConnection", new TableInfo.Column("lastConnection", "INTEGER", true, 0));
        _columnsAllBe1Devices.put("connected", new TableInfo.Column("connected", "INTEGER", true, 0));
        _columnsAllBe1Devices.put("shouldAutoConnect", new TableInfo.Column("shouldAutoConnect", "INTEGER", true, 0));
        _columnsAllBe1Devices.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0));
        _columnsAllBe1Devices.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAllBe1Devices = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAllBe1Devices = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAllBe1Devices = new TableInfo("AllBe1Devices", _columnsAllBe1Devices, _foreignKeysAllBe1Devices, _indicesAllBe1Devices);
        final TableInfo _existingAllBe1Devices = TableInfo.read(_db, "AllBe1Devices");
        if (! _infoAllBe1Devices.equals(_existingAllBe1Devices)) {
          throw new IllegalStateException("Migration didn't properly handle AllBe1Devices(model.AllBe1Device).\n"
                  + " Expected:\n" + _infoAllBe1Devices + "\n"
                  + " Found:\n" + _existingAllBe1Devices);
        }
      }
    }, "3fbf4d1c792e55419d00e17ebd31c087", "27147867d77d30eb0dd3fec9f6067f00");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openHelper)
        .build();
    // The factory from the configuration creates the actual SQLite helper, with the RoomOpenHelper
    // as its callback so that creation and validation run when the database opens.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only AllBe1Devices is tracked, so observers hear of changes to that table alone.
    return new InvalidationTracker(this, "AllBe1Devices");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `AllBe1Devices`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the delete commits, a full WAL checkpoint is forced, and VACUUM runs only when no
      // enclosing transaction is open, because SQLite does not allow VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AllBe1DeviceDao allBe1DeviceDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check inside synchronized stops two threads from each creating one.
    if (_allBe1DeviceDao != null) {
      return _allBe1DeviceDao;
    } else {
      synchronized(this) {
        if(_allBe1DeviceDao == null) {
          _allBe1DeviceDao = new AllBe1DeviceDao_Impl(this);
        }
        return _allBe1DeviceDao;
      }
    }
  }
}
