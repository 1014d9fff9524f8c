package de.brivovia.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** Helpers that wait for the app and read its dialogs as the user does. */
final class TestHilfe {

    private TestHilfe() {
    }

    /** Runs the main looper, while background threads work, until the condition holds. */
    static void warteBis(BooleanSupplier bedingung) throws InterruptedException {
        long ende = System.currentTimeMillis() + 10_000;
        while (!bedingung.getAsBoolean()) {
            assertTrue("Zeit abgelaufen", System.currentTimeMillis() < ende);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Title and message of an androidx AlertDialog, as the user reads them. */
    static String text(Dialog dialog) {
        TextView titel = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView nachricht = dialog.findViewById(android.R.id.message);
        return titel.getText() + (nachricht == null ? "" : ": " + nachricht.getText());
    }
}
