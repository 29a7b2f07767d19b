package com.mivorio.dev637484.app628912;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by source URI. Parcelable (and deliberately not Serializable) so the whole map
 * travels in the loader's and saver's intents; the listener is never parcelled or saved. The
 * screens' sync tasks use it off the main thread, so every access is synchronized.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	/** Shared sentinel, compared by reference; never written into. */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheStore.CacheListener listener;

	public AudioCacheMap() {
	}

	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean hasFile(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.downloaded;
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	@Override
	public synchronized String getPath(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.path : "";
	}

	@Override
	public String getFileName(String uri) {
		return new File(getPath(uri)).getName();
	}

	@Override
	public String generatePath(String uri) {
		return CachePreferences.generatePath(uri);
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		return CachePreferences.getCacheDirPath();
	}

	@Override
	public synchronized void setListener(CacheStore.CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String uri, int progress) {
		CacheItem item = items.get(uri);
		if (item != null) {
			item.progress = progress;
		}
	}

	@Override
	public void setProgressStatus(String uri, int progress, CacheItem.CacheState state) {
		synchronized (this) {
			obtain(uri).progress = progress;
		}
		setStatus(uri, state);
	}

	@Override
	public void setStatus(String uri, CacheItem.CacheState state) {
		CacheStore.CacheListener listener;
		synchronized (this) {
			obtain(uri).state = state;
			listener = this.listener;
		}
		// Called outside the lock: the service's listener sends a broadcast.
		if (listener != null) {
			listener.onStatusChanged(uri, state);
		}
	}

	@Override
	public synchronized void setPath(String uri, String path) {
		obtain(uri).path = path != null ? path : "";
	}

	@Override
	public synchronized void setFlag(String uri, boolean flag) {
		CacheItem item = items.get(uri);
		if (item != null) {
			item.downloaded = flag;
		}
	}

	/** Writes the entries in the cache file format (states by name). */
	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.path);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.state.name());
			out.writeInt(item.progress);
		}
	}

	/**
	 * Reads entries written by write(). A download cannot still be running after a reload, so a
	 * saved DOWNLOADING entry comes back QUEUED, for the screens to restart it.
	 */
	synchronized void read(DataInputStream in) throws IOException {
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = obtain(in.readUTF());
			item.path = in.readUTF();
			item.downloaded = in.readBoolean();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			if (item.state == CacheItem.CacheState.DOWNLOADING) {
				item.state = CacheItem.CacheState.QUEUED;
			}
			item.progress = in.readInt();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.path);
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.state.name());
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for (int n = source.readInt(); n > 0; n--) {
				CacheItem item = map.obtain(source.readString());
				item.path = source.readString();
				item.downloaded = source.readInt() != 0;
				item.state = CacheItem.CacheState.valueOf(source.readString());
				item.progress = source.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}

	};

}
