/*
 * Stand-in for the maker's cross-promotion (ad) module, which no registry serves: loading the
 * exit page fetches nothing and only marks the page loaded.
 */
package galsavio.lotus_3d.exitpage;

import android.app.Activity;

public class ExitPageHelper {

    public static boolean loaded;

    public static void load(Activity activity) {
        loaded = true;
    }
}
