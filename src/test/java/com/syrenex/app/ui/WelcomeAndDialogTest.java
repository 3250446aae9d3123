/*
 * Robolectric tests for the welcome stay timer and for ConfirmDialog's button wiring. Each dialog
 * test builds a fresh activity-backed dialog through the helper. The helper's callback appends
 * each callback's name to the shared calls list, so the asserts check exactly which callbacks
 * fired and in what order.
 */
package com.syrenex.app.ui;

import static com.syrenex.app.AppTestSupport.idle;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;

import com.syrenex.app.ui.view.dialog.ConfirmDialog;
import com.syrenex.app.ui.view.dialog.DialogCallback;
import com.syrenex.app.util.WelcomeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.xyouxi.dfhuj.R;

@RunWith(RobolectricTestRunner.class)
public class WelcomeAndDialogTest {

    /**
     * Holds callback names in firing order. JUnit makes a new instance for each test, so the list
     * starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Builds a dialog of the given type on a freshly set-up activity and wires a recorder
     * callback. It shows the dialog before returning so tests can look up and click its views.
     */
    private ConfirmDialog dialog(int type) {
        ConfirmDialog dialog = new ConfirmDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.setListener(type, new DialogCallback() {
            @Override
            public void onButtonClick() {
                calls.add("button");
            }

            @Override
            public void onConfirm() {
                calls.add("confirm");
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }

            @Override
            public void onClose() {
                calls.add("close");
            }
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void welcomeStaysForTwoSecondsSinceShown() {
        // The stay time counts down from markShown. Under Robolectric, SystemClock.sleep advances
        // the virtual clock, so 2000 - 1500 gives exactly 500, and a further 1000 is clamped to 0
        // rather than going negative.
        WelcomeManager.markShown();
        assertEquals(2000, WelcomeManager.getRemainingStayTime());
        SystemClock.sleep(1500);
        assertEquals(500, WelcomeManager.getRemainingStayTime());
        SystemClock.sleep(1000);
        assertEquals(0, WelcomeManager.getRemainingStayTime());
    }

    @Test
    public void oneButtonDialogCallsButtonClick() {
        ConfirmDialog dialog = dialog(ConfirmDialog.TYPE_ONE_BUTTON);
        // The one-button type hides the cancel button and routes the confirm button to
        // onButtonClick, not onConfirm.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialogCancel).getVisibility());
        dialog.findViewById(R.id.dialogConfirm).performClick();
        assertEquals(List.of("button"), calls);
    }

    @Test
    public void twoButtonDialogCallsConfirmCancelAndCloseOnBack() {
        ConfirmDialog dialog = dialog(2);
        dialog.findViewById(R.id.dialogConfirm).performClick();
        dialog.findViewById(R.id.dialogCancel).performClick();
        // A back press is reported as onClose. idle runs pending main-looper work before the list
        // is compared.
        dialog.onBackPressed();
        idle();
        assertEquals(List.of("confirm", "cancel", "close"), calls);

        // Setting an empty negative text hides the cancel button again.
        dialog.setNegativeText("");
        assertEquals(View.GONE, dialog.findViewById(R.id.dialogCancel).getVisibility());
    }
}
