// Part of the device DRM agent's stand-in: hands Robolectric the stand-in's @Resetter, so that its
// rights store is emptied between runs (ShadowDrmManagerClient itself is registered with shadows=).
package stub.drm;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class DrmAgentShadowProvider implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        ShadowDrmManagerClient.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
