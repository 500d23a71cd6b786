/*
 * Averages speeds in the log domain, which gives a weighted geometric mean. The first value is
 * taken as it is, the next windowSize updates use a weight that grows toward 1 - alpha, and after
 * that the weights stay fixed at 1 - alpha and alpha.
 */
package com.ss.android.socialbase.downloader.speed;

/**
 * 变长滑动平均算法，平滑最近多次速率的统计结果，用以计算目标速率。
 * 刚开始时，窗口较小，类似等权移动平均；当数据达到一定数量时，使用
 * 指数衰减移动平均。
 */
class SpeedSmoother {

    private double average = -1;
    private int count;

    private final double alpha;
    private final int windowSize;

    /**
     * @param alpha 指数衰减系数
     */
    public SpeedSmoother(double alpha) {
        this.alpha = alpha;
        // With alpha 0.05, windowSize is 20, so the fixed weights start at the 22nd update.
        windowSize = alpha == 0 ? Integer.MAX_VALUE : (int) Math.ceil(1 / alpha);
    }

    public void update(double v) {
        double beta = 1 - alpha;
        if (count > windowSize) {
            average = Math.exp(beta * Math.log(average) + alpha * Math.log(v));
        } else if (count > 0) {
            // Example: on the second update (count 1), a is 0.475, so the new value weighs 0.525.
            double a = beta * count / (double) (count + 1);
            double b = 1 - a;
            average = Math.exp(a * Math.log(average) + b * Math.log(v));
        } else {
            average = v;
        }
        count++;
    }

    public double getAverage() {
        return average;
    }
}
