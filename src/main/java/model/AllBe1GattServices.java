package model;

import java.util.UUID;

/**
 * GATT services and characteristics of the AllBe1 tag. The layout follows TI's SensorTag: the
 * magnetometer service carries the tag's data and configuration, the connection control service
 * its connection parameters.
 */
public class AllBe1GattServices {
    public static final UUID UUID_MAG_SERV = UUID.fromString("f000aa30-0451-4000-b000-000000000000");
    public static final UUID UUID_MAG_DATA = UUID.fromString("f000aa31-0451-4000-b000-000000000000");
    public static final UUID UUID_MAG_CONF = UUID.fromString("f000aa32-0451-4000-b000-000000000000");
    public static final UUID UUID_MAG_PERI = UUID.fromString("f000aa33-0451-4000-b000-000000000000");

    public static final UUID UUID_CON_SERV = UUID.fromString("f000ccc0-0451-4000-b000-000000000000");
    public static final UUID UUID_CON_CONF = UUID.fromString("f000ccc2-0451-4000-b000-000000000000");

    public static final UUID UUID_DEVINFO_SERV = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_FIRMWARE_REV = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
