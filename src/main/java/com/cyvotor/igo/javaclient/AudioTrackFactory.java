package com.cyvotor.igo.javaclient;

import java.util.HashMap;

/**
 * This class is a factory responsible for managing the creation of IAudioTrackAdapters, looked up by registered name.
 */
public class AudioTrackFactory
{
	private static final AudioTrackFactory instance = new AudioTrackFactory();
	private HashMap<String, Class<? extends IAudioTrackAdapter>> adapterMap = new HashMap<String, Class<? extends IAudioTrackAdapter>>();
	private static final String logname = "AudioTrackFactory";
	private static final String defaultName = "android";

	private AudioTrackFactory()
	{
		DebugLogger.D3(logname, "AudioTrackFactory constructor started");
		// The default adapter is always registered, so the fallback in create() can find a class
		// unless "android" is later re-registered.
		register(defaultName, AndroidAudioTrackAdapter.class);
	}

	public static AudioTrackFactory getInstance()
	{
		return instance;
	}

	/**
	 * Creates and returns the IAudioTrackAdapter configured in sound/audio_track_adapter for the given parameters,
	 * falling back to the default adapter. Returns null if no adapter could be created.
	 */
	public IAudioTrackAdapter create(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode)
	{
		String adapterName = Config.getString("sound", "audio_track_adapter", defaultName);
		Class<? extends IAudioTrackAdapter> adapterClass = adapterMap.get(adapterName);
		IAudioTrackAdapter adapter = null;

		DebugLogger.D3(logname, "adapterClass for " + adapterName + ": " + adapterClass);

		// An unknown configured name falls back to the default. If the default itself was the name
		// requested, there is no second lookup.
		if ((adapterClass == null) && !adapterName.equals(defaultName))
		{
			adapterClass = adapterMap.get(defaultName);
			DebugLogger.D3(logname, "adapterClass was null for" + adapterName + " trying " + defaultName);
		}

		if (adapterClass != null)
		{
			try
			{
				// newInstance needs a public no-argument constructor. Any failure here or in
				// initFromFactory is logged, and null is returned.
				adapter = adapterClass.newInstance();
				adapter.initFromFactory(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
			}
			catch (Exception e)
			{
				DebugLogger.D1(logname, "Exception caught while creating " + adapterClass, e);
				adapter = null;
			}
		}

		return adapter;
	}

	/**
	 * Associates the specified class with the specified name.
	 * 
	 * @param name name to associate with the adapter class
	 * @param adapterClass adapter class
	 */
	public <T extends IAudioTrackAdapter> void register(String name, Class<T> adapterClass)
	{
		// Registering an existing name replaces its class. The map is not synchronized, so
		// concurrent calls to register() and create() are unguarded.
		adapterMap.put(name, adapterClass);
	}
}
