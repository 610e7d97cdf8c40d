package il.co.dortaro.allbe1;

import android.app.Activity;
import android.app.Application;
import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import model.AllBe1DeviceDatabase;

/**
 * Holds the devices database and the language the app's strings are shown in.
 */
public class AllBe1Application extends Application {
    private static String sDefSystemLanguage;
    private AllBe1DeviceDatabase allBe1DeviceDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        sDefSystemLanguage = Locale.getDefault().getLanguage();
        // The device list and the map read the database on the main thread.
        allBe1DeviceDatabase = Room.databaseBuilder(this, AllBe1DeviceDatabase.class, "allbe1_devices")
                .allowMainThreadQueries()
                .build();
    }

    public AllBe1DeviceDatabase getAllBe1DeviceDatabase() {
        return allBe1DeviceDatabase;
    }

    public static String getsDefSystemLanguage() {
        return sDefSystemLanguage;
    }

    /**
     * Shows the app in the given language: an Activity passed in is recreated with it.
     */
    public static void setLocale(Context context, String language) {
        sDefSystemLanguage = language;
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        updateLocale(context.getApplicationContext().getResources(), locale);
        updateLocale(context.getResources(), locale);
        if (context instanceof Activity) {
            ((Activity) context).recreate();
        }
    }

    private static void updateLocale(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
