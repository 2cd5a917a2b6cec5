package apps.syrupy.fullbatterychargealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsThroughTheApplicationWithMonitoringOff() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getApplication() instanceof SyrupyApplication);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disabledicon).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disabledtext).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enabledbutton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsbutton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.enabledicon).getVisibility());
    }
}
