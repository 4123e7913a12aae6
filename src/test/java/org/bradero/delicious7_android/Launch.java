/*
 * Device.phone() runs before the activity is built, and the activity is driven through create,
 * start, resume and visible. The view tree is then printed depth first with each view's laid-out
 * size. After it come the message and visible buttons of the latest dialog, if that dialog is
 * still showing. Nothing is asserted; the output is only for reading.
 */
package org.bradero.delicious7_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as a phone would, and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Device.phone();
        Delicious7_phone activity = Robolectric.buildActivity(Delicious7_phone.class).create().start().resume().visible().get();
        // Idling the main looper runs the work the launch posted, such as a dialog, before the
        // screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen of " + activity.getClass().getName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
        // The latest dialog may already be dismissed, so isShowing is checked as well as null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            if (dialog instanceof AlertDialog) {
                System.out.println("  " + shadowOf((AlertDialog) dialog).getMessage());
                // Buttons print in positive, neutral, negative order; one the dialog never set is
                // null or not visible and is skipped.
                for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        System.out.println("  [" + button.getText() + "]");
                    }
                }
            }
        }
    }

    /**
     * Each level of the tree adds two spaces, so a child prints two spaces further in than its
     * parent; a view not yet laid out prints as 0x0.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
