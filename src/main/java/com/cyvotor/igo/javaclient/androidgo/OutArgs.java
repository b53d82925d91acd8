package com.cyvotor.igo.javaclient.androidgo;

/**
 * Several return values of a functor; AndroidGo.callFunctor writes each of them as one argument
 * of the result buffer.
 */
public class OutArgs {
	private Object[] mValues;

	public OutArgs(Object... values) {
		// The array is kept as passed, not copied.
		mValues = values;
	}

	public Object[] getValues() {
		return mValues;
	}
}
