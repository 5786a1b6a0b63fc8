/*
 * Launches the app through AppHost and prints the visible view tree of the main screen, for
 * looking at rather than checking.
 */
package nz.co.zaldelor.welcaliper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.zaldelor.welcaliper.caliperservice.AppHost;

/**
 * Starts the app as the launcher does and prints what the main screen shows. It asserts
 * nothing: run it alone with mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity main = AppHost.launch().get();
        System.out.println("== " + main.getTitle());
        print(main.getWindow().getDecorView(), "");
    }

    /**
     * Walks the tree depth-first and skips whole hidden subtrees. TextViews, including buttons,
     * print their text; other leaf views with an id print their resource entry name. Groups print
     * nothing themselves and indent their children by two more spaces.
     */
    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
