/*
 * Checks how ApiVersion picks the XSI protocol version for each feature: the defaults before any
 * server info, the versions that follow the server's release, and the versions that endpoints
 * advertise. Each test starts from a new ApiVersion and feeds it a ServerInfo through
 * loadFeatures. A later load replaces the results of an earlier one.
 */
package com.belrito.android.xsilibrary.version;

import static org.junit.Assert.assertEquals;

import com.belrito.android.xsilibrary.core.AccountType;
import com.belrito.android.xsilibrary.core.EndpointInfo;
import com.belrito.android.xsilibrary.core.ServerInfo;
import com.belrito.android.xsilibrary.core.VersionEntry;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ApiVersionTest {

    @Test
    public void versionsFollowTheRelease() {
        ApiVersion versions = new ApiVersion();
        // Before loadFeatures, the enterprise version is 20.0.
        assertEquals("20.0", versions.getEnterpriseVersion(AccountType.ENTERPRISE));

        // With release 22.0 and no endpoints, each feature takes a version from the release, while
        // a PERSONAL account stays at 20.0.
        versions.loadFeatures(new ServerInfo("22.0", new ArrayList<>()));
        assertEquals("22.0", versions.getEnterpriseVersion(AccountType.ENTERPRISE));
        assertEquals("20.0", versions.getEnterpriseVersion(AccountType.PERSONAL));
        assertEquals("21.1", versions.getVoiceVersion());
        assertEquals("21.7", versions.getProfileVersion());
        assertEquals("20.0", versions.getVoicemailRefreshVersion());

        // Loading 21.2 replaces the earlier result: enterprise follows the release, while profile
        // drops back to 20.0.
        versions.loadFeatures(new ServerInfo("21.2", new ArrayList<>()));
        assertEquals("21.2", versions.getEnterpriseVersion(AccountType.ENTERPRISE));
        assertEquals("20.0", versions.getProfileVersion());
    }

    @Test
    public void advertisedEndpointsTurnFeaturesOn() {
        ApiVersion versions = new ApiVersion();
        // With release 20.0 the endpoint lists decide; enterprise takes 21.5, the later and higher
        // of its two entries.
        versions.loadFeatures(new ServerInfo("20.0", Arrays.asList(
                new EndpointInfo("/v2.0/user/%userid%/directories/enterprise",
                        Arrays.asList(new VersionEntry("21.2"), new VersionEntry("21.5"))),
                new EndpointInfo("/v2.0/user/%userid%/profile",
                        Collections.singletonList(new VersionEntry("21.7"))),
                new EndpointInfo("/v2.0/user/%userid%/voicemessagingmessages/refresh",
                        Collections.singletonList(new VersionEntry("22.5"))))));
        assertEquals("21.5", versions.getEnterpriseVersion(AccountType.ENTERPRISE));
        assertEquals("21.7", versions.getProfileVersion());
        assertEquals("22.5", versions.getVoicemailRefreshVersion());
        // Voice has no advertised endpoint here, so it stays at 20.0.
        assertEquals("20.0", versions.getVoiceVersion());
    }
}
