/*
 * Counts down millisInFuture in one-second ticks, doing nothing per tick, then logs and clears
 * HomeFragment.adDisplayed on finish.
 */
package com.pelronix.ravo.ui.fragment

import android.os.CountDownTimer
import com.blankj.utilcode.util.LogUtils

class CountdownRefreshTimer(millisInFuture: Long) : CountDownTimer(millisInFuture, 1000L) {

    override fun onTick(millisUntilFinished: Long) {

    }

    override fun onFinish() {

        LogUtils.i("ADS_MEM_TEST","可以刷新--native_banner-admob")
        HomeFragment.adDisplayed = false

    }
}
