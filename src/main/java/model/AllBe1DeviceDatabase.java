/*
 * Declares a Room database with only the AllBe1Device entity, schema version 1, exposing its DAO.
 */
package model;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

@Database(entities = {AllBe1Device.class}, version = 1, exportSchema = false)
public abstract class AllBe1DeviceDatabase extends RoomDatabase {
    public abstract AllBe1DeviceDao allBe1DeviceDao();
}
