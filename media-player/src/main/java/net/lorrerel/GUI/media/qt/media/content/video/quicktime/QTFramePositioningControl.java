/*
 * Converts between frame numbers and media time using the frame rate in the handler's movie info,
 * and moves the player by frames. seek turns a frame into a time in the middle of that frame and
 * passes it to the handler. A compare-and-set flag keeps overlapping calls from both setting the
 * time. skip reads the current media time, shifts it by whole frames and seeks. seekInternal
 * instead positions the QuickTime movie in movie time units. It starts an unrealized player first,
 * and prerolls on the media queue when playback is wanted.
 */
package net.lorrerel.GUI.media.qt.media.content.video.quicktime;

import java.awt.Component;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.Controller;
import javax.media.ControllerAdapter;
import javax.media.DeallocateEvent;
import javax.media.MediaTimeSetEvent;
import javax.media.StartEvent;
import javax.media.Time;
import javax.media.control.FramePositioningControl;
import javax.swing.JComponent;

import net.lorrerel.GUI.util.SwingTask;
import net.lorrerel.common.job.Job;

import quicktime.QTException;
import quicktime.std.clocks.TimeRecord;

class QTFramePositioningControl implements FramePositioningControl {

	private static final Logger LOG = Logger.getLogger(QTFramePositioningControl.class.getName());

	private final QTHandler handler;

	private final AtomicBoolean valueIsAdjusting = new AtomicBoolean();

	public QTFramePositioningControl(QTHandler handler) {
		this.handler = handler;
	}

	private MovieInfo getInfo() {
		return handler.getInfo();
	}

	@Override
	public int seek(int frameNumber) {
		// Exactly one caller wins the compare-and-set; that caller owns the flag and clears it in
		// the finally block.
		final boolean adjusting = !valueIsAdjusting.compareAndSet(false, true);
		try {
			// A call that arrives while another call is setting the media time does not seek and
			// returns the requested frame unchanged, leaving the flag to that call to clear.
			if (!adjusting) {
				Time time = mapFrameToTime(frameNumber);
				Time oneFrame = mapFrameToTime(1);
				// Half a frame puts the time in the middle of the frame, clear of truncation: at
				// 30 fps frame 16 becomes 533,333,333 + 16,666,666 = 549,999,999 ns.
				time = new Time(time.getNanoseconds() + oneFrame.getNanoseconds() / 2);
				handler.setMediaTime(time);
				return frameNumber;
			}
			else {
				LOG.fine("seek: value was adjusting; returning frameNumber: " + frameNumber);
			}
			return frameNumber;
		}
		finally {
			if (!adjusting) {
				valueIsAdjusting.set(false);
			}
		}
	}

	private int seekInternal(int frameNumber, boolean isRecursiveCall) {
		// Only a non-recursive call cancels the media queue's current task and interrupts its
		// thread; the re-entry from the start listener passes true.
		if (!isRecursiveCall) {
			QTMediaQueue.abortMediaQueue();
		}
		if (handler.isClosed()) {
			return -1;
		}
		int returningFrame = -1;
		try {
			boolean notStarted = handler.getState() < Controller.Realized;
			boolean isPlaying = handler.getState() == Controller.Started;
			boolean wantToPlay = handler.getTargetState() == Controller.Started;

			LOG.fine("QTFramePositioningControl.seek(" + frameNumber + "); wantsToPlay:"
					+ wantToPlay + "; isPlaying:" + isPlaying + "; notStarted:" + notStarted
					+ "; targetState:" + handler.getTargetState());

			// Used only for an unrealized player: on start, a job waits 500 ms, sets the target
			// state to Realized and queues a recursive seek on the Swing thread. The listener
			// blocks until that job ends, then detaches.
			ControllerAdapter controllerAdapter = new ControllerAdapter() {

				public void deallocate(DeallocateEvent event) {
					handler.removeControllerListener(this);
				}

				public void start(StartEvent event) {
					Job job = new Job() {

						public void run() {
							try {
								Thread.sleep(500);
							}
							catch (InterruptedException e) {
								LOG.log(Level.WARNING, ", e");
							}

							handler.setTargetState(Controller.Realized);
							SwingTask.invokeLater(new Runnable() {

								public void run() {

									seekInternal(frameNumber, true);
								}
							});
						}
					};
					job.start();
					try {
						job.join();
					}
					catch (InterruptedException e) {
						LOG.log(Level.WARNING, ", e");
					}
					handler.removeControllerListener(this);
				}
			};

			// An unrealized player is started at the frame's movie time and the call returns at
			// once, leaving the positioning to the recursive call; frames 0 or below return 0
			// without a start.
			if (notStarted) {
				if (frameNumber <= 0) {
					return 0;
				}
				handler.addControllerListener(controllerAdapter);

				int time = mapFrameToQTTime(frameNumber);
				LOG.fine("Seek(): Calling handler start for recursiv seek at: " + time);
				handler.start(time);
				return frameNumber;
			}
			else {
				handler.removeControllerListener(controllerAdapter);
			}

			if (isPlaying){
				handler.stop();
			}
			if (handler.getState() < Controller.Realized) {
				return -1;
			}
			if (!getInfo().hasVideoTrack()) {
				return -1;
			}

			int newTime = mapFrameToQTTime(frameNumber);
			LOG.fine("QTFramePositioningControl: newTime before creating TimeRecord" + newTime);
			// Negative frames give a negative movie time, which returns -1.
			if (newTime < 0) {
				LOG.fine("seek() returning framenumber -1: newTime was " + newTime);
				return -1;
			}

			returningFrame = frameNumber;
			// If we got a seek on the frame we are already in then..
			if (frameNumber == (int)(handler.getQTTime() / getInfo().getMovieTimePerFrame())){
				LOG.fine("Seek() same frame " + frameNumber);
				if (!wantToPlay && handler.getState() < Controller.Realized){
					handler.setState(Controller.Realized, true);
				}
				return returningFrame;
			}

			TimeRecord newTimeRecord = new TimeRecord(getInfo().getMovieTimePerSecond(), newTime);
			handler.setQTTime(newTimeRecord);
			// Listeners get the same position in seconds: 320 units at 600 per second is about
			// 0.533 s.
			double newTimeInSeconds = (double)newTime / getInfo().getMovieTimePerSecond();
			if ((newTimeInSeconds) >= 0) {
				LOG.fine("New time = " + newTimeInSeconds);
				handler.controllerUpdate(new MediaTimeSetEvent(handler, new Time(newTimeInSeconds)));
			}
			else {
				LOG.fine("invalid new time: " + newTimeInSeconds);
			}
			// When playback is not wanted, startAndStop gets the new time. Otherwise a media queue
			// task prerolls at that time and the current rate, and resumes at that rate only if
			// preroll succeeds.
			if (!wantToPlay) {
				LOG.fine("seek() calling handler.startAndStop()");
				handler.startAndStop(newTime, isRecursiveCall);
			}
			else {
				 handler.setTargetState(Controller.Started);
				 LOG.fine("seek() calling handler.prerollSync()");
				 QTMediaQueue.getInstance().invokeLater(new QTMediaQueue.Task<QTException>() {

					@Override
					public void execute() throws QTException {
						float rate = handler.getRate();
						int loadTime = handler.getQTMovie().getQTMovie().maxLoadedTimeInMovie();

						LOG.fine("Seek: shall play further..." + rate + " loadTime: " + loadTime);

						if (handler.prerollSync(newTime, rate, true)) {
							handler.getQTMovie().getQTMovie().setRate(rate);
						}
						else {
							LOG.warning("Seek: not prerolled");
						}
					}

				 });

			}
		}
		catch (QTException e) {
			// After a QuickTime failure the result is -1, or frameNumber if the failure came after
			// it was set.
			LOG.log(Level.SEVERE, "Could not seek to the specified frame number.", e);
		}
		catch (RuntimeException e) {
			LOG.log(Level.SEVERE, "Got runtime exception", e);
			throw e;
		}
		LOG.fine("seek() returning framenumber " + returningFrame);
		return returningFrame;
	}

	/**
	 * Frame count times movie units per frame, truncated toward zero: at 20 units per frame, frame
	 * 16 is 320.
	 */
	private int mapFrameToQTTime(int frameNumber) {
		return (int) (frameNumber * getInfo().getMovieTimePerFrame());
	}

	/**
	 * Stops playback without stop events, adds the offset to the current frame and returns seek's
	 * result, or -1 if the handler is closed: at 30 fps, 1.0 s is frame 30, so skip(5) seeks frame
	 * 35.
	 */
	@Override
	public synchronized int skip(int framesToSkip) {
		if (handler.isClosed()) {
			return -1;
		}
		handler.stop_noStopEvents();

		Time mediaTime = handler.getMediaTime();
		int frame = mapTimeToFrame(mediaTime);
		Time newTime = mapFrameToTime(frame + framesToSkip);
		int newFrame = mapTimeToFrame(newTime);

		LOG.fine("QTFramePositioningControl.skip(" + framesToSkip + ") from frame: " + frame
				+ " to: " + newFrame);
		return seek(newFrame);
	}

	@Override
	public Time mapFrameToTime(int frameNumber) {
		// Without movie info this is TIME_UNKNOWN, and mapTimeToFrame gives Integer.MAX_VALUE.
		if (getInfo() == null) {
			return TIME_UNKNOWN;
		}

		double frameRate = getInfo().getFrameRate();
		return new Time(frameNumber / frameRate);
	}

	@Override
	public int mapTimeToFrame(Time mediaTime) {
		if (getInfo() == null) {
			return Integer.MAX_VALUE;
		}

		double frameRate = getInfo().getFrameRate();
		// A Time holds whole nanoseconds, truncated, so a frame's start (mapFrameToTime) can lie up
		// to 1 ns before it: frame 16 at 30 fps starts at 533,333,333 ns, still frame 16.
		return (int) ((mediaTime.getNanoseconds() + 1.0) * frameRate / 1e9);
	}

	@Override
	public Component getControlComponent() {
		return null;
	}

	public void dispose() {
		Component comp = getControlComponent();
		if (comp instanceof JComponent) {
			((JComponent) comp).removeAll();
		}
	}
}
