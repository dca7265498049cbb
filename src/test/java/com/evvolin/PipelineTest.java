package com.evvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvolin.base.BaseApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PipelineTest extends AppTestBase {
    @Test
    public void applicationComesFromTheManifestInResourcesApk() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        assertEquals("evvolin", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
