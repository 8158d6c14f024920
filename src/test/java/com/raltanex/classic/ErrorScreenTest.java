/*
 * Opens DeviceErrorActivity with an ErrorCode extra and checks the line it shows: a known code as
 * code/text, and any other as the code alone.
 */
package com.raltanex.classic;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.greendrivenew.R;
import com.raltanex.activity.DeviceErrorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorScreenTest {

    private static String shown(String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceErrorActivity.class).putExtra("ErrorCode", code);
        return ClassicPanel.text(Robolectric.buildActivity(DeviceErrorActivity.class, intent).setup().get(), R.id.tv_errorCode);
    }

    @Test
    public void codesUpTo10ShowTheirTextOthersShowRaw() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        assertEquals("00/" + c.getString(R.string.error_0), shown("00"));
        // The code is read as hex, so 0A picks error_10 and 10 picks error_16. 11, which is 17,
        // and lower-case 0a are shown raw.
        assertEquals("0A/" + c.getString(R.string.error_10), shown("0A"));
        assertEquals("10/" + c.getString(R.string.error_16), shown("10"));
        assertEquals("11", shown("11"));
        assertEquals("0a", shown("0a"));
    }
}
