package com.teldatec.androidplugin;

/**
 * A Runnable that carries one parameter to the thread it runs on: set it with setParam, read
 * mParam inside run.
 */
public abstract class CldRunnable implements Runnable {
    protected Object mParam;

    public void setParam(Object param) {
        mParam = param;
    }
}
