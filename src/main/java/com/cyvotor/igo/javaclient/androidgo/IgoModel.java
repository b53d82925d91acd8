package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.NNG;
import com.cyvotor.igo.javaclient.androidgo.types.DateType;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.androidgo.types.TimeType;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * This class implements access to model values in the igo backed,
 * via android-go protocol. It's a generic implementation, which can be used with 
 * any supported ompressed serialization type encoded in android-go protocol.
 * 
 * 
 */
public class IgoModel<T> {

	/**
	 * Root of every model path: its path is empty and its type is TYP_UNKNOWN, so get() on it
	 * always returns null without querying the backend.
	 */
	final public static IgoModel<?> ROOT_MODEL = new IgoModel<Object>("", AndroidGo.ArgumentTypes.TYP_UNKNOWN);
	private final static String logname = "IgoModel";

	String mModelPath;
	AndroidGo.ArgumentTypes mType;

	/**
	 * Create an IgoModel instance based on its pathname and value type. This model can be later 
	 * used with all the modes accecssors.
	 * 
	 * @param ModelPath the path to be opened. 
	 */
	IgoModel(String ModelPath, AndroidGo.ArgumentTypes type) {
		// Sub-models are built by plain concatenation, so this path must already carry any
		// separator a child path needs.
		mModelPath = ModelPath;
		mType = type;
	}

    @SuppressWarnings("unchecked")
    private T unchecked_cast(Object value) { return (T) value; }

	/**
	 * Add an viewer.
	 * @param viewer
	 */
	public void addViewer(IViewer<T> viewer) {
		//TODO
	}
	
	/**
	 * Clears all views.
	 */
	public void clearViewers() {
		//TODO
	}
	/**
	 * Access the model synchronously
	 */
	public T get() {
		T value = null;
		if (mType != AndroidGo.ArgumentTypes.TYP_UNKNOWN) {
			// The type's ordinal is sent as the wire type code, so reordering the ArgumentTypes
			// constants changes what the backend is asked for.
			byte[] blob = NNG.queryModelValue(this, mModelPath, (byte) mType.ordinal());
			// A null blob is the only failure that throws; a blob that fails to decode is logged
			// below and get() returns null.
			if (blob == null) {
				throw new RuntimeException(String.format("ERROR while getting value of model '%s'", mModelPath));
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(blob);
			AndroidGo.AndroidGoInputStream ags = new AndroidGo.AndroidGoInputStream(bais);
			try {
				AndroidGo.AndroidGoObject object =  ags.readSupportedObject();
				// The cast is unchecked, so a decoded value of the wrong type surfaces as a
				// ClassCastException only where the caller uses T.
				value = unchecked_cast(object.value);
			} catch (Exception e) {
				DebugLogger.D1(logname, String.format("ERROR while getting value of model '%s'", mModelPath), e);
			} finally {
				try {
					ags.close();
				} catch (IOException e) {
					// ignore this error
				}
			}
		}
		return value; 
	}

	/**
	 * Each typed accessor fixes both the Java type T and the wire type together; keep the pair
	 * consistent when adding one.
	 */
	public IgoModel<Boolean> getBoolModel(String SubModelPath) {
		return new IgoModel<Boolean>(mModelPath + SubModelPath, AndroidGo.ArgumentTypes.TYP_BOOL);
	}

	public IgoModel<String> getCStringModel(String SubModelPath) {
		return new IgoModel<String>(mModelPath + SubModelPath, AndroidGo.ArgumentTypes.TYP_CSTRING);
	}

	public IgoModel<DateType> getDateModel(String SubModelPath) {
		return new IgoModel<DateType>(mModelPath + SubModelPath, AndroidGo.ArgumentTypes.TYP_DATETYPE);
	}

	public IgoModel<Double> getDoubleModel(String SubModelPath) {
		return new IgoModel<Double>(mModelPath + SubModelPath, AndroidGo.ArgumentTypes.TYP_DOUBLE);
	}

	public IgoModel<GCoor> getGcoorModel(String SubModelPath) {
		return new IgoModel<GCoor>(mModelPath + SubModelPath, AndroidGo.ArgumentTypes.TYP_GCOOR);
	}

	public IgoModel<Integer> getIntModel(String SubModelPath) {
		return new IgoModel<Integer>(mModelPath + SubModelPath, AndroidGo.ArgumentTypes.TYP_INT);
	}

	public IgoModel<Long> getQwordModel(String SubModelPath) {
		return new IgoModel<Long>(mModelPath + SubModelPath, AndroidGo.ArgumentTypes.TYP_QWORD);
	}

	/**
	 * TYP_WSTRING and TYP_CSTRING both map to String; pick the one the backend model actually
	 * stores.
	 */
	public IgoModel<String> getStringModel(String SubModelPath) {
		return new IgoModel<String>(mModelPath + SubModelPath, AndroidGo.ArgumentTypes.TYP_WSTRING);
	}

	public IgoModel<TimeType> getTimeModel(String SubModelPath) {
		return new IgoModel<TimeType>(mModelPath + SubModelPath, AndroidGo.ArgumentTypes.TYP_TIMETYPE);
	}

	
	public void removeViewer(IViewer<T> viewer) {
		//TODO
	}
	
	/**
	 * Sets the model to the given value remotely at igo backed
	 */
	public void set(T value) {
		ByteArrayOutputStreamDirect baos = new ByteArrayOutputStreamDirect();
		AndroidGo.AndroidGoOutputStream ags = new AndroidGo.AndroidGoOutputStream(baos);
		try {
			ags.writeSupportedObject(value);
			ByteArrayOutputStreamDirect.ByteArrayRegion blob = baos.getBuffer();
			// Only the first size bytes of the buffer are valid; the buffer itself may be longer.
			NNG.setModelValue(this, mModelPath, blob.buffer, blob.size);
		} catch (Exception e) {
			// Encoding or sending failures are only logged, so a failed set() is silent to the
			// caller.
			DebugLogger.D1(logname, String.format("ERROR while setting value of model '%s'", mModelPath), e);
		} finally {
			try {
				ags.close();
			} catch (IOException e) {
			// ignore this error
			}
		}

	}

	public static abstract class IViewer<T> {

		private int mHandle;

		public IViewer() {

		}

		public abstract void update(IgoModel<T> model);

		public final void destroy() {
			// TODO
		}

	}

}
