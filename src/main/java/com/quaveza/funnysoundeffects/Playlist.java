/*
 * Holds a playlist as a read-only snapshot and offers two ways to make one: Builder collects items
 * from parallel arrays and can be cancelled from another thread, and PlaylistFile reads or writes
 * the playlist in a binary form in app-private storage, after which Playlist(PlaylistFile) copies
 * the loaded values. The stream holds, in order, the format int, id, name, three ints, the
 * position, an item count with four strings per item, and a trailing timestamp. write and load
 * must keep that same order.
 */
package com.quaveza.funnysoundeffects;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of sounds with its playback state.
 */
final class Playlist
{
	final String id;
	final String name;
	final int selectedIndex;
	final int shuffleMode;
	final int repeatMode;
	final long playbackPosition;
	final List<AudioItem> items;

	private Playlist(String id, String name, int selectedIndex, int shuffleMode, int repeatMode,
			long playbackPosition, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.selectedIndex = selectedIndex;
		this.shuffleMode = shuffleMode;
		this.repeatMode = repeatMode;
		this.playbackPosition = playbackPosition;
		// unmodifiableList is a read-only view, not a copy, so the list passed in still backs it:
		// tracks added to a Builder after build show up in the playlist it returned.
		this.items = Collections.unmodifiableList(items);
	}

	/**
	 * Takes the values of a loaded file.
	 */
	Playlist(PlaylistFile file) {
		this(file.id, file.name, file.selectedIndex, file.shuffleMode, file.repeatMode,
				file.playbackPosition, file.items);
	}

	static final class Builder
	{
		enum State { NEW, RUNNING, DONE, CANCELLED }

		/**
		 * Both fields are volatile so that a cancel on one thread is seen by addTracks and build
		 * running on another.
		 */
		volatile State state = State.NEW;
		private volatile boolean cancelled;
		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<>();
		int selectedIndex;
		int shuffleMode;
		int repeatMode;
		long playbackPosition;

		Builder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds one item per file, and stops once cancel was called.
		 */
		Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// A cancel before the call keeps the state CANCELLED; otherwise it becomes RUNNING.
			if (!cancelled)
				state = State.RUNNING;
			// The flag is checked before each item, so a cancel partway through keeps only the
			// items added so far; titles, descriptions and trackTypes must be at least as long as
			// files, or the loop throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length && !cancelled; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		void cancel() {
			cancelled = true;
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Returns null once cancelled.
		 */
		Playlist build() {
			if (cancelled)
				return null;
			state = State.DONE;
			return new Playlist(id, name, selectedIndex, shuffleMode, repeatMode, playbackPosition, items);
		}
	}

	/**
	 * A playlist as stored in an app-private file, with the time it was written.
	 */
	static final class PlaylistFile
	{
		enum State { NEW, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * load reads this int first and rejects any file that starts with a different one.
		 */
		private static final int FORMAT = 0x504c5331;

		volatile State state = State.NEW;
		long timestamp;
		private String id;
		private String name;
		private int selectedIndex;
		private int shuffleMode;
		private int repeatMode;
		private long playbackPosition;
		private final List<AudioItem> items = new ArrayList<>();

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			id = playlist.id;
			name = playlist.name;
			selectedIndex = playlist.selectedIndex;
			shuffleMode = playlist.shuffleMode;
			repeatMode = playlist.repeatMode;
			playbackPosition = playlist.playbackPosition;
			items.addAll(playlist.items);
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. A file in another format leaves
		 * the state FAILED, and a state set to CANCELLED stops the read.
		 */
		void load(Context context, String filename) throws IOException {
			state = State.LOADING;
			// openFileInput throws before the try is entered, so for a missing file the state
			// stays LOADING and there is no stream to close.
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				if (in.readInt() != FORMAT) {
					state = State.FAILED;
					return;
				}
				id = in.readUTF();
				name = in.readUTF();
				selectedIndex = in.readInt();
				shuffleMode = in.readInt();
				repeatMode = in.readInt();
				playbackPosition = in.readLong();
				// Each item is four UTF strings in the order file, title, description, trackType,
				// the same order write uses.
				for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
					items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				timestamp = in.readLong();
				if (!isCancelled())
					state = State.LOADED;
			} catch (EOFException e) {
				// A file that ends early leaves the state FAILED instead of passing the exception
				// on.
				state = State.FAILED;
			} finally {
				in.close();
			}
		}

		void write(DataOutputStream out) throws IOException {
			out.writeInt(FORMAT);
			// writeUTF throws NullPointerException for a null id, name or item field, and
			// UTFDataFormatException for a string over 65535 encoded bytes.
			out.writeUTF(id);
			out.writeUTF(name);
			out.writeInt(selectedIndex);
			out.writeInt(shuffleMode);
			out.writeInt(repeatMode);
			out.writeLong(playbackPosition);
			out.writeInt(items.size());
			for (AudioItem item : items) {
				out.writeUTF(item.file);
				out.writeUTF(item.title);
				out.writeUTF(item.description);
				out.writeUTF(item.trackType);
			}
			// The time is taken at write, kept in the object and stored last, so a later load gets
			// back the moment the file was written.
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
		}
	}
}
