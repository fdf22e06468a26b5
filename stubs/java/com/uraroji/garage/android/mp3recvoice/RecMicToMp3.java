/*
 * Stand-in for com.uraroji.garage.android.mp3recvoice.RecMicToMp3, a library no registry serves:
 * records the microphone (16-bit mono PCM from android.media.AudioRecord) on a thread of its own
 * and encodes it to an MP3 file with jump3r (de.sciss:jump3r), reporting its status codes 0-8 to
 * the handler.
 */
package com.uraroji.garage.android.mp3recvoice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecMicToMp3 {

	private static final int MSG_REC_STARTED = 0;
	private static final int MSG_REC_STOPPED = 1;
	private static final int MSG_ERROR_GET_MIN_BUFFERSIZE = 2;
	private static final int MSG_ERROR_CREATE_FILE = 3;
	private static final int MSG_ERROR_REC_INIT = 4;
	private static final int MSG_ERROR_REC_START = 5;
	private static final int MSG_ERROR_AUDIO_ENCODE = 6;
	private static final int MSG_ERROR_WRITE_FILE = 7;
	private static final int MSG_ERROR_CLOSE_FILE = 8;

	// A voice bitrate; at 32 kbps LAME writes 44.1 kHz input as 22.05 kHz MPEG-2 frames.
	private static final int BITRATE_KBPS = 32;

	private final String mFilePath;
	private final int mSampleRate;
	private Handler mHandler;
	private volatile boolean mIsRecording = false;
	private Thread mThread;

	public RecMicToMp3(String filePath, int sampleRate) {
		mFilePath = filePath;
		mSampleRate = sampleRate;
	}

	public void setHandle(Handler handler) {
		mHandler = handler;
	}

	public void start() {
		mIsRecording = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				record();
			}
		});
		mThread.start();
	}

	/**
	 * Ends the recording and waits until the file is complete.
	 */
	public void stop() {
		mIsRecording = false;
		if (mThread != null) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mThread = null;
		}
	}

	private void record() {
		int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (minBufferSize < 0) {
			send(MSG_ERROR_GET_MIN_BUFFERSIZE);
			return;
		}
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				mSampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			audioRecord.release();
			send(MSG_ERROR_REC_INIT);
			return;
		}
		FileOutputStream output;
		try {
			output = new FileOutputStream(mFilePath);
		} catch (FileNotFoundException e) {
			audioRecord.release();
			send(MSG_ERROR_CREATE_FILE);
			return;
		}
		LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(
				mSampleRate, 16, 1, true, false), BITRATE_KBPS,
				LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		short[] pcm = new short[Math.min(minBufferSize, encoder.getPCMBufferSize()) / 2];
		int status = encode(audioRecord, pcm, encoder, output);
		encoder.close();
		audioRecord.release();
		try {
			output.close();
		} catch (IOException e) {
			if (status == MSG_REC_STOPPED) {
				status = MSG_ERROR_CLOSE_FILE;
			}
		}
		send(status);
	}

	/**
	 * Reads the microphone while recording and writes the MP3 frames; returns the final status.
	 */
	private int encode(AudioRecord audioRecord, short[] pcm, LameEncoder encoder,
			FileOutputStream output) {
		byte[] pcmBytes = new byte[pcm.length * 2];
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		try {
			audioRecord.startRecording();
		} catch (IllegalStateException e) {
			return MSG_ERROR_REC_START;
		}
		if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			return MSG_ERROR_REC_START;
		}
		send(MSG_REC_STARTED);
		try {
			while (mIsRecording) {
				int read = audioRecord.read(pcm, 0, pcm.length);
				if (read < 0) {
					return MSG_ERROR_REC_START;
				}
				// 16-bit samples as little-endian bytes, the source format given to the encoder.
				for (int i = 0; i < read; i++) {
					pcmBytes[2 * i] = (byte) pcm[i];
					pcmBytes[2 * i + 1] = (byte) (pcm[i] >> 8);
				}
				int encoded;
				try {
					encoded = encoder.encodeBuffer(pcmBytes, 0, read * 2, mp3);
				} catch (RuntimeException e) {
					return MSG_ERROR_AUDIO_ENCODE;
				}
				output.write(mp3, 0, encoded);
			}
			int flushed;
			try {
				flushed = encoder.encodeFinish(mp3);
			} catch (RuntimeException e) {
				return MSG_ERROR_AUDIO_ENCODE;
			}
			output.write(mp3, 0, flushed);
		} catch (IOException e) {
			return MSG_ERROR_WRITE_FILE;
		} finally {
			audioRecord.stop();
		}
		return MSG_REC_STOPPED;
	}

	private void send(int what) {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(what);
		}
	}
}
