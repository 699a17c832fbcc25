/*
 * Counts down a given number of ticks, one tick per time unit, and calls the subclass's onTick
 * with the remaining count and onFinish at the end. start zips a range of indexes with an interval
 * timer, so each interval tick releases one value. Callbacks arrive on the Android main thread.
 * The running and finished flags track the current run, and stop cancels it through the stored
 * Disposable.
 */
package com.telnovo.partnersminiscreentester_ble.utilities;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public abstract class CountdownTimer {

    private Disposable subscription;

    private Long tickCount;
    private TimeUnit unit;

    private boolean running;
    private boolean finished;

    /**
     *
     * @param tickCount Number of ticks the timer counts down from
     * @param unit Time unit of one tick
     */
    public CountdownTimer(Long tickCount, TimeUnit unit) {
        // A null tickCount makes start() throw a NullPointerException.
        this.unit = unit;
        this.tickCount = tickCount;
    }

    /**
     * Receives the remaining count, from tickCount down to 1; its unit is whatever was passed to
     * the constructor.
     */
    public abstract void onTick(long seconds);
    public abstract void onFinish();

    public boolean isFinished() {
        return finished;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        // finished is reset on each start, so isFinished reports only on the latest run.
        finished = false;

        // pairs each tick with a counter to emit the remaining count
        Observable.zip(Observable.range(0, tickCount.intValue()),
                Observable.interval(1L, unit), (i, n) -> tickCount - i)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onComplete() {
                        setRunning(false);
                        // finished is set before onFinish, so isFinished returns true inside that
                        // callback.
                        finished = true;
                        onFinish();
                    }
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The Disposable is stored for stop. A second start overwrites it, so stop
                        // then cancels only the latest run.
                        subscription = d;
                        setRunning(true);
                    }

                    @Override
                    public void onNext(Long time) {
                        onTick(time);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // After an error, finished stays false and onFinish is not called.
                        setRunning(false);
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Disposing means neither onComplete nor onFinish runs, so finished stays false after a stop.
     */
    public void stop() {
        setRunning(false);
        if (subscription != null) subscription.dispose();
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

}
