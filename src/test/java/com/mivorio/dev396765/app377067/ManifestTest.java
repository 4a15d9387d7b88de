/*
 * Checks with Robolectric that the app's manifest lets Glide's ManifestParser find exactly one
 * module, a GlideConfiguration, and that the package manager knows SoundboardIntentReceiver as a
 * declared receiver.
 */
package com.mivorio.dev396765.app377067;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the app declares for the system and its libraries to find. */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void glideFindsItsConfigurationAndTheReceiverIsDeclared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<GlideModule> modules = new ManifestParser(app).parse();
        // Finding no module or a second one both fail here, before the type check.
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // getReceiverInfo throws NameNotFoundException for an undeclared component, so a missing
        // receiver fails the test before the names are compared.
        assertEquals(SoundboardIntentReceiver.class.getName(), app.getPackageManager()
                .getReceiverInfo(new ComponentName(app, SoundboardIntentReceiver.class), 0).name);
    }
}
