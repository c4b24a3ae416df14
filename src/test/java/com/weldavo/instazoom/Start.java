package com.weldavo.instazoom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app in its host: Robolectric builds the Instazoom activity as Android would, and this
 * prints what the first screen shows. Run it with the README's start command.
 */
public class Start extends Jobs {

    @Test
    public void start() {
        launch();
        // The activity's layout root is the first child of the content frame, and each child of
        // that root is one screen.
        ViewGroup screens = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        StringBuilder shown = new StringBuilder("Instazoom started; start page " + shadowOf(web).getLastLoadedUrl()
                + "; screens:\n");
        // Starts at index 1, so child 0 of the root is left out of the printed list.
        for (int i = 1; i < screens.getChildCount(); i++) {
            View screen = screens.getChildAt(i);
            shown.append(String.format("  %-8s %s%n", app.getResources().getResourceEntryName(screen.getId()),
                    screen.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
        shown.append("  login button: ").append(((Button) view(R.id.login_btn)).getText()).append('\n');
        System.out.println(shown);
        // The printout is only for reading; the test fails only when the login screen is hidden.
        assertTrue(shown(R.id.login));
    }
}
