package base;

import descriptors.SignalDesc;

import signals.Signal;

/** A source of signals, from a data server or a local cache, by path or by descriptor. */
public interface SignalFetcher
{
	public Signal getSig(String path);

	public Signal getSig(SignalDesc signalDesc);

	/** Drops the signal from the fetcher's memory cache. */
	public void freeFromMemory(Signal sig);

	public void clearMemoryCache();

	/** The folder of the disk cache, or null if there is none. */
	public String getCacheRoot();

	public boolean isCachingToDisk();
}
