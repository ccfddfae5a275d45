package com.ixlerel.dev5820.app645061;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideAppliesTheModuleNamedInTheManifest() {
        Context context = RuntimeEnvironment.getApplication();
        // Glide 3 reads GlideModule meta-data from the manifest; its own default is RGB_565.
        Glide glide = Glide.get(context);
        DecodeFormat format = ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat");
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format);
    }
}
