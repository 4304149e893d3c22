// Stands in for the Baidu push SDK's Application (com.baidu.frontia.FrontiaApplication), which
// MyApplication extends. A plain Application: the push service is not part of this build.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
