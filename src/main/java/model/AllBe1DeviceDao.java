/*
 * Room data access for the AllBe1Devices table. Insert replaces any row with the same MAC, while
 * update and delete match rows by that primary key. The two set queries return or count every
 * device whose address is not in the given set.
 */
package model;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;
import java.util.Set;

@Dao
public interface AllBe1DeviceDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAllBe1Devices(AllBe1Device... allBe1Devices);
    @Update
    void updateAllBe1Devices(AllBe1Device... allBe1Devices);
    @Delete
    void deleteAllBe1Devices(AllBe1Device... allBe1Devices);

    @Query("SELECT * FROM AllBe1Devices")
    List<AllBe1Device> getAllAllBe1Devices();

    @Query("SELECT DISTINCT * FROM AllBe1Devices WHERE deviceMacAddress = :mac")
    AllBe1Device getDeviceByMac(String mac);

    @Query("SELECT * FROM AllBe1Devices WHERE deviceMacAddress NOT IN(:addresses)")
    List<AllBe1Device> getDevices(Set<String> addresses);

    @Query("SELECT COUNT(*) FROM AllBe1Devices WHERE deviceMacAddress NOT IN(:addresses)")
    int getDevicesCount(Set<String> addresses);
}
