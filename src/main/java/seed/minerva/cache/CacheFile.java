package seed.minerva.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileLock;
import java.util.Map;

import midaRen.MidaRen;

import lanvaVio.SettingsManager;

/**
 * A Cache object which saves itself to the hard drive. Can be initialized to
 * load from file, and can truncate its save file when changed.
 * 
 * This implementation handles thread-safety using the File locking
 * functionality. System-wide locks are acquired for read and write, so a writer
 * must finish or release the lock for another to read off an up-to-date cache
 * file.
 * 
 */
public class CacheFile extends Cache {

	private static final long serialVersionUID = 1L;

	/**
	 * Initialize a CacheFile, loading from the given FileName or creating a new
	 * one.
	 * 
	 * A lock is acquired to read the cache file and released immediately after
	 * the cache is read from disk. The put() and writeItem() methods
	 * will take care of keeping and writing items to disk, so you do not need
	 * to do anything special to save cache items.
	 * 
	 * @param fileName
	 *            The path of the cache file to load or start saving to.
	 */
	public CacheFile(String fileName) {
		this(fileName, false);
	}

	/**
	 * @param fileName
	 *            The path of the cache file to load or start saving to.
	 * @param readOnly
	 *            If true, don't enable automatic saving of data.
	 */
	public CacheFile(String fileName, boolean readOnly) {
		// No backing file for a read-only cache
		if (fileName == null && readOnly)
			return;

		MidaRen.makePath(fileName);
		this.fileName = fileName;
		this.readOnly = readOnly;

		// 1. Read cache file
		int i = 0;
		FileLock lock = null;
		FileInputStream fin = null;
		DataInputStream din = null;
		boolean rewrite = false;
		try {
			fin = new FileInputStream(fileName);
			din = new DataInputStream(fin);

			// TODO consider using a thread pool to assist in reading and
			// searlizing data

			// Lock the file
			lock = fin.getChannel().lock(0, Long.MAX_VALUE, true);

			// Now load cache values
			do {
				try {
					// Read data size
					byte[] data = null;
					int size = din.readInt();
					int bytesRead;
					if (size <= 0)
						bytesRead = 0;
					else {
						data = new byte[size];
						bytesRead = din.read(data, 0, size);
					}

					if (bytesRead != size) {
						System.err
								.println("WARNING: Error reading from cache file '"
										+ fileName
										+ "'. Next chunk size is "
										+ "reported as "
										+ size
										+ " bytes but only read "
										+ bytesRead
										+ " bytes. Truncating and abandoning cache.");
						rewrite = true;
						break;
					}

					// Read value
					ByteArrayInputStream bin = new ByteArrayInputStream(data);
					ObjectInputStream oin = new ObjectInputStream(bin);

					Key key = (Key) oin.readObject();
					Object value = oin.readObject();
					// Save to superclass storage
					super.put(key, value);

					// Clean up for read
					oin.close();
					bin.close();

					i++;
				} catch (InvalidClassException e) {
					System.err
							.println("WARNING: Unable to load "
									+ i
									+ "'th key/value pair from cache file '"
									+ fileName
									+ "'\n"
									+ "Class type mismatches local copy, ignoring cache entry. Exception message was: "
									+ e.getMessage());
					rewrite = true;
				} catch (ClassNotFoundException e) {
					System.err
							.println("WARNING: Unable to load "
									+ i
									+ "'th key/value pair from cache file '"
									+ fileName
									+ "'\n"
									+ "Class type does not exist locally, ignoring cache entry. Exception message was: "
									+ e.getMessage());
					rewrite = true;
				}
			} while (fin.available() > 0);
		} catch (FileNotFoundException err) {
			if (Integer.parseInt(SettingsManager.defaultGlobal().getProperty(
					"minerva.logLevel", "0")) > 1)
				System.out.println("No cache file '" + fileName
						+ "', Starting new cache.");
			clear();
			rewrite = true;
		} catch (IOException err) {
			System.err.println("WARNING: Error reading '" + fileName
					+ "', keeping the " + map.size() + " entries read.");
			err.printStackTrace();
			rewrite = true;
		}

		// Release the file lock
		if (lock != null)
			try {
				lock.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		if (din != null)
			try {
				din.close();
			} catch (IOException e) {
			}
		if (fin != null)
			try {
				fin.close();
			} catch (IOException e) {
			}

		if (rewrite && !readOnly) {
			System.err
					.println("Due to cache load failue, rewriting successfully loaded items to new cache file and restarting cache from scratch.");
			new File(fileName).delete();
			for (Map.Entry<Key, Object> item : map.entrySet())
				writeItem(item.getKey(), item.getValue());
		}
	}

	public void put(Key key, Object value) {
		super.put(key, value);

		writeItem(key, value);
	}

	private void writeItem(Key key, Object value) {
		if (fileName != null && readOnly == false) {
			try {
				// 1. Serialize the data first
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oout = new ObjectOutputStream(bos);
				oout.writeObject(key);
				oout.writeObject(value);
				oout.flush();
				oout.close();
				bos.close();

				byte[] data = bos.toByteArray();

				// 2. Acquire a write lock
				FileOutputStream fout = new FileOutputStream(fileName, true);
				try {
					FileLock lock = fout.getChannel().lock();

					// 3. Write the serialized data with size
					DataOutputStream dout = new DataOutputStream(fout);
					dout.writeInt(data.length);
					dout.write(data);

					// 4. Release write lock
					lock.release();

					dout.close();
				} finally {
					// Closing also releases the lock if writing failed
					fout.close();
				}

			} catch (IOException e) {
				System.out.println("WARNING: Unable to write to cache file '"
						+ fileName + "'. Not caching.");
				e.printStackTrace();
			}
		}
	}

	public void clear() {
		super.clear();
	}

	public void addProperty(String name, Object value) {
		throw new RuntimeException("Properties not supported");
	}

	public void removeProperty(String name) {
		throw new RuntimeException("Properties not supported");
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	private String fileName;

	private boolean readOnly;

}
