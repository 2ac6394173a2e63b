/*
 * Checks, under Robolectric, that each of three bundled scripts comes back from
 * ResourceUtils.readEncryptedResource equal to its plain source, wrapped as a javascript: URL that
 * runs it inside an immediately invoked function.
 */
package com.rentetra.android.loginbox;

import static org.junit.Assert.assertEquals;

import com.rentetra.android.loginbox.util.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ScriptAssetsTest {

    /** The build encrypts each script with EncryptClassesUtil; the app reads it back through ResourceUtils. */
    @Test
    public void encryptedScriptsReadBackAsWritten() throws Exception {
        for (String name : new String[] {"record", "analyzer", "ready"}) {
            // The path is relative, so the test must run with the module folder as its working
            // directory; the source is decoded as UTF-8 before comparing.
            String source = new String(Files.readAllBytes(Paths.get("src/main/assets/script", name + ".js")), StandardCharsets.UTF_8);
            assertEquals("javascript: (function(){" + source + "})()",
                    ResourceUtils.readEncryptedResource(name, RuntimeEnvironment.getApplication().getAssets()));
        }
    }
}
