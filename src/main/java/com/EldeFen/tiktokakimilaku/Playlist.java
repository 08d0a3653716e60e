/*
 * Describes a playlist by its web directory, optional subdirectory and credentials, and its
 * tracks. Loader reads and writes it as a private binary file stamped with the save time, and
 * Expander builds its tracks from parallel arrays, forming each URL. Both keep a volatile state so
 * another thread can cancel them; a cancelled run never ends in LOADED or EXPANDED.
 */
package com.EldeFen.tiktokakimilaku;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of tracks that live in a web directory.
 */
public class Playlist {

	public String id;
	public String webDir;
	public String subdirectory = "";
	public boolean passwordProtected;
	public String username = "";
	public String password = "";
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String webDir) {
		this.id = id;
		this.webDir = webDir;
	}

	/**
	 * Builds the playlist the loader has read.
	 */
	public Playlist(Loader loader, Context context) {
		// The new track list holds the same AudioItem objects as the loader's playlist.
		this(loader.playlist.id, loader.playlist.webDir);
		subdirectory = loader.playlist.subdirectory;
		passwordProtected = loader.playlist.passwordProtected;
		username = loader.playlist.username;
		password = loader.playlist.password;
		tracks.addAll(loader.playlist.tracks);
	}

	/**
	 * Reads a playlist from, and writes one to, a private file with the time it was saved.
	 */
	public static class Loader {

		public enum State { LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

		/**
		 * Volatile so a CANCELLED set from another thread is seen by the load loop.
		 */
		public volatile State state;
		/**
		 * Taken from the file by load, and set to the current time by write.
		 */
		public long savedAtMillis;
		Playlist playlist;

		public Loader() {
		}

		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when the file is missing; a file that ends early leaves
		 * the state FAILED.
		 */
		public void load(Context context, String filename) throws IOException {
			// The field order must match write. Cancelling leaves state CANCELLED and the earlier
			// playlist, and IOExceptions other than EOF propagate with state still LOADING.
			state = State.LOADING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				savedAtMillis = in.readLong();
				final Playlist read = new Playlist(in.readUTF(), in.readUTF());
				read.subdirectory = in.readUTF();
				read.passwordProtected = in.readBoolean();
				read.username = in.readUTF();
				read.password = in.readUTF();
				// A count of zero or less reads no tracks.
				for (int n = in.readInt(); n > 0; n--) {
					if (isCancelled()) {
						return;
					}
					read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				playlist = read;
				state = State.LOADED;
			} catch (EOFException eof) {
				state = State.FAILED;
			}
		}

		/**
		 * Writes the playlist stamped with the current time.
		 */
		public void write(DataOutputStream out) throws IOException {
			savedAtMillis = System.currentTimeMillis();
			out.writeLong(savedAtMillis);
			// text turns null into "", since writeUTF rejects null, so null fields load back as
			// empty strings.
			out.writeUTF(text(playlist.id));
			out.writeUTF(text(playlist.webDir));
			out.writeUTF(text(playlist.subdirectory));
			out.writeBoolean(playlist.passwordProtected);
			out.writeUTF(text(playlist.username));
			out.writeUTF(text(playlist.password));
			out.writeInt(playlist.tracks.size());
			for (AudioItem item : playlist.tracks) {
				out.writeUTF(text(item.url));
				out.writeUTF(text(item.title));
				out.writeUTF(text(item.description));
				out.writeUTF(text(item.trackType));
			}
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		private static String text(String s) {
			return s == null ? "" : s;
		}
	}

	/**
	 * Builds a playlist's tracks from the file names, titles, descriptions and track types of its
	 * web directory.
	 */
	public static class Expander {

		public enum State { CONNECTING, EXPANDING, EXPANDED, CANCELLED, FAILED }

		/**
		 * Stays CONNECTING until expand starts.
		 */
		public volatile State state = State.CONNECTING;
		public String subdirectory = "";
		public boolean passwordProtected;
		public String username = "";
		public String password = "";
		private final Playlist playlist;

		public Expander(String id, String webDir) {
			playlist = new Playlist(id, webDir);
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Arrays shorter than the file names leave the state FAILED.
		 */
		public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Cancelled before it starts, it adds no tracks.
			if (isCancelled()) {
				return this;
			}
			state = State.EXPANDING;
			// Longer arrays are allowed and their extra entries ignored; the check runs before any
			// field is copied.
			if (titles.length < files.length || descriptions.length < files.length || trackTypes.length < files.length) {
				state = State.FAILED;
				return this;
			}
			// The public settings are copied when expand runs, so they must be set before it.
			playlist.subdirectory = subdirectory;
			playlist.passwordProtected = passwordProtected;
			playlist.username = username;
			playlist.password = password;
			for (int i = 0; i < files.length; i++) {
				// A cancel partway leaves some tracks added, but getPlaylist still returns null.
				if (isCancelled()) {
					return this;
				}
				playlist.tracks.add(new AudioItem(trackUrl(files[i]), titles[i], descriptions[i], trackTypes[i]));
			}
			state = State.EXPANDED;
			return this;
		}

		/**
		 * Returns null unless the expansion has ended well.
		 */
		public Playlist getPlaylist() {
			return state == State.EXPANDED ? playlist : null;
		}

		/**
		 * Joins the web directory, subdirectory and file with single slashes; an absolute URL
		 * stays as it is. A password-protected playlist puts its credentials into the URL.
		 */
		private String trackUrl(String file) {
			String url = file.contains("://") ? file : join(join(playlist.webDir, subdirectory), file);
			if (passwordProtected) {
				final int host = url.indexOf("://") + 3;
				url = url.substring(0, host) + username + ":" + password + "@" + url.substring(host);
			}
			return url;
		}

		private static String join(String base, String part) {
			// A null or empty part returns base unchanged; otherwise every trailing slash of base
			// and every leading slash of part is dropped.
			if (part == null || part.isEmpty()) {
				return base;
			}
			while (base.endsWith("/")) {
				base = base.substring(0, base.length() - 1);
			}
			while (part.startsWith("/")) {
				part = part.substring(1);
			}
			return base + "/" + part;
		}
	}
}
