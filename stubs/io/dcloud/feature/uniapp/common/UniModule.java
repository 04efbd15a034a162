// Stand-in for the uni-app runtime's module base class, which no registry here serves. The host sets
// mUniSDKInstance on the modules it makes and hands them its Activity's permission results.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
