package com.dratetro.streaming.media.content;

import com.dratetro.streaming.media.content.engine.PlayerOverlayInformationProvider;
import com.dratetro.streaming.media.content.engine.PlayerSource;

import java.util.ArrayList;
import java.util.List;

import javax.media.Time;

import net.lorrerel.common.Pair;

/**
 * The model between JMF time and the Player time. This uses a list
 * that indicates the cumulative duration of each clip in JMF time. There is
 * one entry per added source.
 */
public class ShotlistTimeTranslator {

	/**
	 * Supplies the current extra duration of EWC entries on every read, so totals can change after
	 * clips have been added.
	 */
	public static interface Context {

		public long getActualDuration(int playbackIndex);

	}

	/**
	 * This is used internally to keep track used for each playback time as well
	 * as the Presentation time this represents. Not reported on externally
	 */
	private class Entry {

		/**
		 * The index of this entry in the shotlist
		 */
		private int index;

		/**
		 * The duration of that playback time
		 */
		private long duration;

		/**
		 * If true this EWC that may have varying duration presentation time
		 */
		private boolean ewc;

		/**
		 * Constructor that indicates the duration of the clip(s) up to and
		 * including this one
		 *
		 * @param playbackIndex
		 * @param duration
		 *            in nanoseconds
		 * @param ewc
		 */
		public Entry(final int playbackIndex, final long duration, final boolean ewc) {
			this.index = playbackIndex;
			this.duration = duration;
			this.ewc = ewc;
		}

		/**
		 * @return the duration of this type of clip (up to/including above)
		 */
		public long getDuration() {
			// Entries store only the cumulative duration of the clips of fixed length (addClip adds
			// nothing for EWC clips), and the live duration of each EWC entry up to and including
			// this one is added on each read. Example: 10 s before it plus 4 s reported gives 14 s.
			// Without a context an EWC entry adds zero.
			long duration = this.duration;
			if (ShotlistTimeTranslator.this.context != null) {
				for (Entry entry : ShotlistTimeTranslator.this.lookup.subList(0, this.index + 1)) {
					if (entry.ewc == true) {
						duration += ShotlistTimeTranslator.this.context.getActualDuration(entry.index);
					}
				}
			}
			return duration;
		}

		/**
		 * @return true only if this is an ewc clip that may have varying duration
		 */
		public boolean isEwc() {
			return this.ewc;
		}

	}

	protected final TimeCodeTranslator timeCodeTranslator;

	/**
	 * The list of each playback time entry. the index is shotlist index
	 */
	protected List<Entry> lookup;

	protected final Context context;

	/**
	 * Constructor without a context
	 *
	 * @param timeCodeTranslator
	 */
	public ShotlistTimeTranslator(final TimeCodeTranslator timeCodeTranslator) {
		this(timeCodeTranslator, null);
	}

	/**
	 * @param timeCodeTranslator
	 * @param context
	 */
	public ShotlistTimeTranslator(final TimeCodeTranslator timeCodeTranslator, final Context context) {
		if (timeCodeTranslator == null) {
			throw new NullPointerException("timeCodeTranslator");
		}
		this.timeCodeTranslator = timeCodeTranslator;
		this.context = context;
		this.lookup = new ArrayList<Entry>();
	}

	/**
	 * This builds up the duration for the engine index and
	 * the presentation time for parsing the various lists and playlists PURELY
	 * in terms of the JMF MEDIA time. It is recommended this is not changed and
	 * you do conversions to these times to map between other domains, such as
	 * presentation time
	 *
	 * @param playerSource
	 */
	public void addClip(final PlayerSource playerSource) {
		// Entries are cumulative, each holding the total up to and including itself. Example:
		// clips of 2 s and 3 s give entries of 2 s and 5 s. The live durations of EWC clips are
		// left out, as Entry.getDuration adds them on each read.
		long totalDuration = (!this.lookup.isEmpty() ? this.lookup.get(this.lookup.size() - 1).duration : 0);
		if (playerSource.isEwc() == false) {
			totalDuration += this.timeCodeTranslator.toTimeCodeFromFrames(playerSource.getMediaSpan().getDuration()).toTimeUnit()
					.toNanoseconds();
		}
		// The index equals the list position, which is the playback index later passed to
		// Context.getActualDuration.
		final Entry newEntry = new Entry(this.lookup.size(), totalDuration, playerSource.isEwc());
		this.lookup.add(newEntry);
	}

	/**
	 * The total duration.
	 *
	 * @return Duration in nanoseconds
	 */
	public long getDuration() {
		// An empty list has a duration of 0.
		return (!this.lookup.isEmpty() ? this.lookup.get(this.lookup.size() - 1).getDuration() : 0);
	}

	/**
	 * Provides a mapping from long time to engine index and time
	 *
	 * @param timeInJmf
	 *            the time of the engine.
	 * @return a pair with the engine index and then time in the engine.
	 */
	public Pair<Integer, Time> toEngineIndexAndTime(Time timeInJmf) {
		return toEngineIndexAndTime(timeInJmf.getNanoseconds());
	}

	/**
	 * Provides a mapping from long time to engine index and time
	 *
	 * @param timeInJmf
	 *            the time of the engine.
	 * @return a pair with the engine index and then time in the engine.
	 */
	public Pair<Integer, Time> toEngineIndexAndTime(long timeInJmf) {
		Time engineTime = null;
		for (int index = 0; index < this.lookup.size(); index++) {
			// Picks the first entry whose cumulative end is past the time, so a time exactly on a
			// boundary belongs to the next clip. Example: entries 2 s and 5 s at time 2 s give
			// index 1 and engine time 0.
			if (timeInJmf < this.lookup.get(index).getDuration()) {
				// The time needs to be mapped to the time for the segment. The
				// easiest way to do this is to subtract the start time,
				// which is the cumulative duration of the previous clip.
				final long segmentOffset = 0L + (index > 0 ? this.lookup.get(index - 1).getDuration() : 0);

				engineTime = new Time(timeInJmf - segmentOffset);
				if (PlayerOverlayInformationProvider.DEBUG_PANEL_ENABLED) {
					PlayerOverlayInformationProvider.getInstance()
							.addInfoToMap(
									"Shotlist MT/EST/ET",
									this.timeCodeTranslator.toTimeCodeFromNano(timeInJmf)
											+ "/"
											+ this.timeCodeTranslator.toTimeCodeFromNano(index > 0 ? this.lookup.get(index - 1).getDuration()
													: 0) + "/" + this.timeCodeTranslator.toTimeCodeFromNano(engineTime));
					PlayerOverlayInformationProvider.getInstance().addInfoToMap("Shotlist Index", index);
				}
				return Pair.valueOf(index, engineTime);
			}
		}

		// if we are here we are in the last engine
		int index = 0;
		if (this.lookup.size() == 1) {
			engineTime = new Time(timeInJmf);
			PlayerOverlayInformationProvider.getInstance().addInfoToMap("Shotlist MT/EST/ET",
					this.timeCodeTranslator.toTimeCodeFromNano(timeInJmf) + "/" + this.timeCodeTranslator.toTimeCodeFromNano(0) + "/" + this.timeCodeTranslator.toTimeCodeFromNano(engineTime));
		} else {
			// Offset from the start of the last clip, so a time past the end gives an engine time
			// past that clip's length.
			engineTime = new Time(timeInJmf - this.lookup.get(this.lookup.size() - 2).getDuration());
			PlayerOverlayInformationProvider.getInstance().addInfoToMap("Shotlist MT/EST/ET",
					this.timeCodeTranslator.toTimeCodeFromNano(timeInJmf) + "/" + this.timeCodeTranslator.toTimeCodeFromNano(this.lookup.get(this.lookup.size() - 2).getDuration()) + "/" + this.timeCodeTranslator.toTimeCodeFromNano(engineTime));
		}
		index = this.lookup.size() - 1;
		PlayerOverlayInformationProvider.getInstance().addInfoToMap("Shotlist Index", index);
		return Pair.valueOf(index, engineTime);
	}

	/**
	 * Maps the engines current time back to the player time, although you can
	 * pass it any engine you want. It is recommended you then {@link #toEngineIndexAndTime(Time)}
	 * in a fluent call {@code toEngineIndexAndTime(segmentTimeToPlayerTime(engineTime, currentEngineIndex))}
	 * @param timeInEngine
	 *            the time in the given engine
	 * @param currentEngineIndex
	 *            the index of the engine
	 * @return the time that that engine represents
	 */
	public Time segmentTimeToPlayerTime(Time timeInEngine, int currentEngineIndex) {
		// Inverse of toEngineIndexAndTime: adds back the cumulative end of the preceding clip.
		return new Time(timeInEngine.getNanoseconds() + getSegmentOffset(currentEngineIndex));
	}

	/**
	 * @param engine
	 *            the engine you want to use
	 * @return the cumulative time offset for the given engine
	 */
	public long getTimeOffsetForNextPlaybackEngine(final int engine) {
		// The cumulative end of this engine, which is also where the next engine starts.
		return this.lookup.get(engine).getDuration();
	}

	/**
	 * Returns the offset for a particular segment (engine) used with both
	 * conversions to or from the player
	 *
	 * @param engineIndex
	 */
	public long getSegmentOffset(final int engineIndex) {
		// Engine 0 starts at 0. Any other engine starts at the cumulative end of the previous
		// engine.
		return engineIndex > 0 ? this.lookup.get(engineIndex - 1).getDuration() : 0;
	}

}
