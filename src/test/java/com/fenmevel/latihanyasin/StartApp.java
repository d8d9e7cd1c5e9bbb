package com.fenmevel.latihanyasin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone would, in Robolectric: opens each launcher entry, does the system's
 * part and prints what the screen shows. Not a test (surefire's default run leaves it out by its
 * name); run it with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws ClassNotFoundException {
        Phone phone = new Phone();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(phone.app.getPackageName());
        // Only activities of this package that answer MAIN with the launcher category, as a
        // phone's home screen lists them.
        for (ResolveInfo entry : phone.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // launch needs a class, so each entry's activity name is loaded, with an unchecked
            // cast.
            Activity screen = phone.launch((Class<? extends Activity>) Class.forName(entry.activityInfo.name));
            System.out.println(screen.getTitle());
            for (String track : Phone.rows(screen)) {
                System.out.println("    " + track);
            }
        }
    }
}
