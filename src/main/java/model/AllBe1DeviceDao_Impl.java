/*
 * Implements AllBe1DeviceDao against the AllBe1Devices table of a Room database, turning
 * AllBe1Device objects into SQL parameters and cursor rows back into objects. Three adapters,
 * built once in the constructor, hold the insert, delete and update statements. Each write method
 * wraps its adapter call in a transaction, so a batch is stored whole or not at all. The read
 * methods acquire a RoomSQLiteQuery, bind arguments, map each cursor row field by field, and close
 * the cursor and release the query in finally. The nested location object is flattened into
 * longitude and latitude columns and rebuilt on read.
 */
package model;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AllBe1DeviceDao_Impl implements AllBe1DeviceDao {
  /**
   * Database that runs every statement and owns the transactions the write methods open.
   */
  private final RoomDatabase __db;

  /**
   * Insert adapter; its statement uses OR REPLACE, so inserting a device whose MAC already has a
   * row overwrites that row instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfAllBe1Device;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAllBe1Device;

  /**
   * Update adapter keyed on the MAC; its statement uses OR ABORT, so a constraint conflict aborts
   * the statement and, inside the transaction wrappers below, the whole batch.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAllBe1Device;

  /**
   * Builds the three statement adapters once; they keep the SQL text and binding logic and are
   * reused by every write call.
   */
  public AllBe1DeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAllBe1Device = new EntityInsertionAdapter<AllBe1Device>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `AllBe1Devices`(`deviceMacAddress`,`deviceName`,`lastConnection`,`connected`,`shouldAutoConnect`,`longitude`,`latitude`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AllBe1Device value) {
        // Placeholders are 1-based and follow the column order of the INSERT text; a null MAC
        // binds NULL, though the table declares this column NOT NULL.
        if (value.getDeviceMacAddress() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDeviceMacAddress());
        }
        if (value.getDeviceName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDeviceName());
        }
        // lastConnection is a primitive long, so it is always bound and is never NULL.
        stmt.bindLong(3, value.getLastConnection());
        final int _tmp;
        // Booleans are stored as INTEGER 1 or 0; the read methods treat any nonzero value as true.
        _tmp = value.isConnected() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isShouldAutoConnect() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        final AllBe1Location _tmpLastKnownLocation;
        _tmpLastKnownLocation = value.getLastKnownLocation();
        // A null location becomes NULL in both coordinate columns; the read side rebuilds a null
        // location only when both are NULL.
        if (_tmpLastKnownLocation != null) {
          stmt.bindDouble(6, _tmpLastKnownLocation.getLongitude());
          stmt.bindDouble(7, _tmpLastKnownLocation.getLatitude());
        } else {
          stmt.bindNull(6);
          stmt.bindNull(7);
        }
      }
    };
    this.__deletionAdapterOfAllBe1Device = new EntityDeletionOrUpdateAdapter<AllBe1Device>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on the primary key only, so the other fields of the passed object play
        // no part.
        return "DELETE FROM `AllBe1Devices` WHERE `deviceMacAddress` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AllBe1Device value) {
        if (value.getDeviceMacAddress() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDeviceMacAddress());
        }
      }
    };
    this.__updateAdapterOfAllBe1Device = new EntityDeletionOrUpdateAdapter<AllBe1Device>(__db) {
      @Override
      public String createQuery() {
        // The MAC is both a SET target and the WHERE key; binding the same value to both keeps the
        // key unchanged, and a device whose MAC has no row updates nothing.
        return "UPDATE OR ABORT `AllBe1Devices` SET `deviceMacAddress` = ?,`deviceName` = ?,`lastConnection` = ?,`connected` = ?,`shouldAutoConnect` = ?,`longitude` = ?,`latitude` = ? WHERE `deviceMacAddress` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AllBe1Device value) {
        if (value.getDeviceMacAddress() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDeviceMacAddress());
        }
        if (value.getDeviceName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDeviceName());
        }
        stmt.bindLong(3, value.getLastConnection());
        final int _tmp;
        _tmp = value.isConnected() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isShouldAutoConnect() ? 1 : 0;
        stmt.bindLong(5, _tmp_1);
        final AllBe1Location _tmpLastKnownLocation;
        _tmpLastKnownLocation = value.getLastKnownLocation();
        if (_tmpLastKnownLocation != null) {
          stmt.bindDouble(6, _tmpLastKnownLocation.getLongitude());
          stmt.bindDouble(7, _tmpLastKnownLocation.getLatitude());
        } else {
          stmt.bindNull(6);
          stmt.bindNull(7);
        }
        // Position 8 is the WHERE placeholder, bound with the same MAC as position 1.
        if (value.getDeviceMacAddress() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDeviceMacAddress());
        }
      }
    };
  }

  @Override
  public void insertAllBe1Devices(AllBe1Device... devices) {
    // If insert throws, endTransaction runs without setTransactionSuccessful and the batch is
    // rolled back; for example, three devices with the second failing leaves none of them stored.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAllBe1Device.insert(devices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllBe1Devices(AllBe1Device... devices) {
    __db.beginTransaction();
    try {
      // handleMultiple binds and runs the DELETE once per device; a device whose MAC has no row
      // deletes nothing.
      __deletionAdapterOfAllBe1Device.handleMultiple(devices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAllBe1Devices(AllBe1Device... devices) {
    __db.beginTransaction();
    try {
      // Every device is updated by its MAC inside this one transaction, so a failure partway
      // through keeps none of the batch's updates.
      __updateAdapterOfAllBe1Device.handleMultiple(devices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AllBe1Device> getAllAllBe1Devices() {
    final String _sql = "SELECT * FROM AllBe1Devices";
    // Takes no arguments; the query object is released in finally so Room can reuse it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are resolved once before the loop; getColumnIndexOrThrow throws if the
      // table lacks a column.
      final int _cursorIndexOfDeviceMacAddress = _cursor.getColumnIndexOrThrow("deviceMacAddress");
      final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("deviceName");
      final int _cursorIndexOfLastConnection = _cursor.getColumnIndexOrThrow("lastConnection");
      final int _cursorIndexOfConnected = _cursor.getColumnIndexOrThrow("connected");
      final int _cursorIndexOfShouldAutoConnect = _cursor.getColumnIndexOrThrow("shouldAutoConnect");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      // Presized to the row count; the list holds one device per row in cursor order, and is empty
      // when the table is.
      final List<AllBe1Device> _result = new ArrayList<AllBe1Device>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AllBe1Location _tmpLastKnownLocation;
        // A location is created when at least one coordinate is non-NULL, so longitude 34.8 with
        // NULL latitude still yields a location object; only NULL in both gives null.
        if (!(_cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfLatitude))) {
          _tmpLastKnownLocation = new AllBe1Location();
          _tmpLastKnownLocation.setLongitude(_cursor.getDouble(_cursorIndexOfLongitude));
          _tmpLastKnownLocation.setLatitude(_cursor.getDouble(_cursorIndexOfLatitude));
        }  else  {
          _tmpLastKnownLocation = null;
        }
        final AllBe1Device _item;
        _item = new AllBe1Device();
        final String _tmpDeviceMacAddress;
        _tmpDeviceMacAddress = _cursor.getString(_cursorIndexOfDeviceMacAddress);
        _item.setDeviceMacAddress(_tmpDeviceMacAddress);
        final String _tmpDeviceName;
        _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        _item.setDeviceName(_tmpDeviceName);
        final long _tmpLastConnection;
        _tmpLastConnection = _cursor.getLong(_cursorIndexOfLastConnection);
        _item.setLastConnection(_tmpLastConnection);
        final boolean _tmpConnected;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfConnected);
        // Any nonzero INTEGER maps to true, matching the 1 or 0 the adapters write.
        _tmpConnected = _tmp != 0;
        _item.setConnected(_tmpConnected);
        final boolean _tmpShouldAutoConnect;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfShouldAutoConnect);
        _tmpShouldAutoConnect = _tmp_1 != 0;
        _item.setShouldAutoConnect(_tmpShouldAutoConnect);
        _item.setLastKnownLocation(_tmpLastKnownLocation);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even when mapping throws, so the cursor is always closed and the query released.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AllBe1Device> getDevices(Set<String> deviceMacAddresses) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Selects the rows whose MAC is NOT in the given set, so the result is the devices outside the
    // set.
    _stringBuilder.append("SELECT * FROM AllBe1Devices WHERE deviceMacAddress NOT IN(");
    final int _inputSize = deviceMacAddresses.size();
    // Appends one ? per set element; for a set of three MACs the SQL ends with NOT IN(?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count must equal the placeholder count so that every ? gets bound.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binding follows the set's iteration order, which NOT IN ignores; a null element binds NULL,
    // and under SQL rules NOT IN with a NULL in the list is never true, so no rows come back.
    for (String _item : deviceMacAddresses) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // This row mapping repeats the one in getAllAllBe1Devices and getDeviceByMac; a change to
      // the columns must be made in all three.
      final int _cursorIndexOfDeviceMacAddress = _cursor.getColumnIndexOrThrow("deviceMacAddress");
      final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("deviceName");
      final int _cursorIndexOfLastConnection = _cursor.getColumnIndexOrThrow("lastConnection");
      final int _cursorIndexOfConnected = _cursor.getColumnIndexOrThrow("connected");
      final int _cursorIndexOfShouldAutoConnect = _cursor.getColumnIndexOrThrow("shouldAutoConnect");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final List<AllBe1Device> _result = new ArrayList<AllBe1Device>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AllBe1Location _tmpLastKnownLocation;
        if (!(_cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfLatitude))) {
          _tmpLastKnownLocation = new AllBe1Location();
          _tmpLastKnownLocation.setLongitude(_cursor.getDouble(_cursorIndexOfLongitude));
          _tmpLastKnownLocation.setLatitude(_cursor.getDouble(_cursorIndexOfLatitude));
        }  else  {
          _tmpLastKnownLocation = null;
        }
        final AllBe1Device _item_1;
        _item_1 = new AllBe1Device();
        final String _tmpDeviceMacAddress;
        _tmpDeviceMacAddress = _cursor.getString(_cursorIndexOfDeviceMacAddress);
        _item_1.setDeviceMacAddress(_tmpDeviceMacAddress);
        final String _tmpDeviceName;
        _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        _item_1.setDeviceName(_tmpDeviceName);
        final long _tmpLastConnection;
        _tmpLastConnection = _cursor.getLong(_cursorIndexOfLastConnection);
        _item_1.setLastConnection(_tmpLastConnection);
        final boolean _tmpConnected;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfConnected);
        _tmpConnected = _tmp != 0;
        _item_1.setConnected(_tmpConnected);
        final boolean _tmpShouldAutoConnect;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfShouldAutoConnect);
        _tmpShouldAutoConnect = _tmp_1 != 0;
        _item_1.setShouldAutoConnect(_tmpShouldAutoConnect);
        _item_1.setLastKnownLocation(_tmpLastKnownLocation);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getDevicesCount(Set<String> deviceMacAddresses) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Counts the same rows getDevices returns for the same set, built with the same placeholder
    // scheme.
    _stringBuilder.append("SELECT COUNT(*) FROM AllBe1Devices WHERE deviceMacAddress NOT IN(");
    final int _inputSize = deviceMacAddresses.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : deviceMacAddresses) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // COUNT(*) yields a single row; the moveToFirst guard still returns 0 if the cursor is
      // empty.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AllBe1Device getDeviceByMac(final String deviceMac) {
    // deviceMacAddress is the primary key, so at most one row matches and DISTINCT changes
    // nothing.
    final String _sql = "SELECT DISTINCT * FROM AllBe1Devices WHERE deviceMacAddress = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null MAC binds NULL, and = NULL is never true in SQL, so the method then returns null.
    if (deviceMac == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceMac);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfDeviceMacAddress = _cursor.getColumnIndexOrThrow("deviceMacAddress");
      final int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("deviceName");
      final int _cursorIndexOfLastConnection = _cursor.getColumnIndexOrThrow("lastConnection");
      final int _cursorIndexOfConnected = _cursor.getColumnIndexOrThrow("connected");
      final int _cursorIndexOfShouldAutoConnect = _cursor.getColumnIndexOrThrow("shouldAutoConnect");
      final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
      final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
      final AllBe1Device _result;
      // Only the first row is read; with no match the method returns null instead of throwing.
      if(_cursor.moveToFirst()) {
        final AllBe1Location _tmpLastKnownLocation;
        if (!(_cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfLatitude))) {
          _tmpLastKnownLocation = new AllBe1Location();
          _tmpLastKnownLocation.setLongitude(_cursor.getDouble(_cursorIndexOfLongitude));
          _tmpLastKnownLocation.setLatitude(_cursor.getDouble(_cursorIndexOfLatitude));
        }  else  {
          _tmpLastKnownLocation = null;
        }
        _result = new AllBe1Device();
        final String _tmpDeviceMacAddress;
        _tmpDeviceMacAddress = _cursor.getString(_cursorIndexOfDeviceMacAddress);
        _result.setDeviceMacAddress(_tmpDeviceMacAddress);
        final String _tmpDeviceName;
        _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        _result.setDeviceName(_tmpDeviceName);
        final long _tmpLastConnection;
        _tmpLastConnection = _cursor.getLong(_cursorIndexOfLastConnection);
        _result.setLastConnection(_tmpLastConnection);
        final boolean _tmpConnected;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfConnected);
        _tmpConnected = _tmp != 0;
        _result.setConnected(_tmpConnected);
        final boolean _tmpShouldAutoConnect;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfShouldAutoConnect);
        _tmpShouldAutoConnect = _tmp_1 != 0;
        _result.setShouldAutoConnect(_tmpShouldAutoConnect);
        _result.setLastKnownLocation(_tmpLastKnownLocation);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
