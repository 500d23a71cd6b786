/*
 * A splash activity that is the same as its parent except that isFitXY answers true.
 */
package com.calvoria.ij.h.ane;

/**
 * 开屏：广告拉伸全屏（SplashManager isFitXY时启动）
 */
public class ADSplashActivity extends ADSplashNotStretchActivity {

    @Override
    protected boolean isFitXY() {
        return true;
    }
}
