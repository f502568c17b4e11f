package pl.syrato.ispeedtest.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.AbstractClientConnAdapter;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

import pl.syrato.ispeedtest.app.TestHolderFragment;
import pl.syrato.log.Log2;
import pl.syrato.math.Curve;
import pl.syrato.math.LinearRamp;

/**
 * Network speed test engine.
 */
public class TestEngine {
	// @formatter:off
	
	private static enum State {
		// not yet initialized
		NOT_STARTED,
		// preparing server, ping servers, choose one
		PING,
		PING_INERTIA,
		// download test
		DOWNLOAD,
		DOWNLOAD_INERTIA,
		// upload test
		UPLOAD,
		UPLOAD_INERTIA,
		// all done
		FINISHED
	}
	
	// The current stage of the speed test
	private State state;
	
	// @formatter:on
	
	// The target server chosen for speed test
	private Server server;
	
	private float stageProgress;
	private float progress;
	private int plannedRounds;
	private int imageIndex;
	private int uploadLength;
	
	private long stageStartTime;
	private LinkedList<Sample> samples;
	
	private double maxRawSpeed;
	
	private double peakProgress;
	/** Download speed according to 80% of sorted samples. */
	private double percentileSpeed;
	private ArrayList<Double> sortedSpeeds;
	
	/** Last upload speed. */
	private double finalUploadSpeed;
	
	private double firstUploadSpeed;
	
	private boolean downloading = false;
	private boolean uploading = false;
	private boolean firstUploadPass = true;
	
	private int downloadStage = 0;
	
	private String uploadPayload;
	
	private int pingMs = 0;
	/** List of all servers available for speed test. */
	private List<Server> servers = new LinkedList<Server>();
	private float downloadSpeed = 0F;
	private float displayedDownloadSpeed = 0F;
	private float uploadSpeed = 0F;
	private float displayedUploadSpeed = 0F;
	
	private boolean connected;
	
	/** The engine worker thread. */
	private Thread worker;
	
	/**
	 * The connectivity flag is read once here and refreshed by start and onNetworkChanged; every
	 * stage throws NotConnectedException when it is false, which unwinds the worker thread out of
	 * the nested stage calls.
	 */
	public TestEngine(Context context) {
		reset();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		connected = cm.getActiveNetworkInfo() != null;
	}
	
	/**
	 * Notify that the test is running.
	 */
	public boolean isRunning() {
		// Running covers every stage from PING through UPLOAD_INERTIA.
		return state != State.NOT_STARTED && state != State.FINISHED;
	}
	
	/** Notify that the test is finished. */
	public boolean isFinished() {
		return state == State.FINISHED;
	}
	
	/**
	 * Check the state of transaction, ping is the first step of test
	 * 
	 * @return true if the app check the speed of ping
	 */
	public boolean isPinging() {
		return state == State.PING;
	}
	
	public boolean isPingInertia() {
		return state == State.PING_INERTIA;
	}
	
	public boolean isDownloading() {
		return state == State.DOWNLOAD;
	}
	
	public boolean isDownloadInertia() {
		return state == State.DOWNLOAD_INERTIA;
	}
	
	public boolean isUploading() {
		return state == State.UPLOAD;
	}
	
	public int getPingMs() {
		return pingMs;
	}
	
	public String getServerInfo() {
		return server != null ? describeServer(server) : null;
	}
	
	private String describeServer(Server s) {
		return s.getCity() + ", " + s.getCountry();
	}
	
	/** Returns the current download speed. */
	public float getDownloadSpeed() {
		return downloadSpeed;
	}
	
	/** Returns the download speed shown when the download stage finishes. */
	public float getDisplayedDownloadSpeed() {
		return displayedDownloadSpeed;
	}
	
	/** Returns the current upload speed. */
	public float getUploadSpeed() {
		return uploadSpeed;
	}
	
	/** Returns the upload speed shown when the test finishes. */
	public float getDisplayedUploadSpeed() {
		return displayedUploadSpeed;
	}
	
	public float getStageProgress() {
		return stageProgress;
	}
	
	public float getProgress() {
		return progress;
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	private void reset() {
		// @formatter:off
		state = State.NOT_STARTED;
		percentileSpeed = 0d;
		maxRawSpeed = 0d;
		downloading = false;
		uploading = false;
		downloadStage = 0;
		firstUploadPass = true;
		plannedRounds = 2;
		imageIndex = 3;
		peakProgress = 0;
		pingMs = 0;
		downloadSpeed = 0f;
		displayedDownloadSpeed = 0f;
		uploadSpeed = 0f;
		displayedUploadSpeed = 0f;
		stageProgress = 0f;
		progress = 0f;
		// @formatter:on
	}
	
	public void start(Context context) {
		IdGenerator.setContext(context);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		connected = cm.getActiveNetworkInfo() != null;
		
		// A second call while a worker exists does nothing, so only one test thread runs at a
		// time.
		if (worker == null) {
			reset();
			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (!connected) throw new NotConnectedException();
						startPing();
					} catch (Throwable t) {
						worker = null;
						// a stage that failed leaves no test running
						reset();
					}
					
					if (!connected) {
						reset();
						state = State.NOT_STARTED;
						worker = null;
					}
				} // end run.
			});
			worker.start();
		}
	}
	
	public void onNetworkChanged(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		connected = cm.getActiveNetworkInfo() != null;
		
		if (!connected && worker != null) {
			// The stages swallow InterruptedException from their sleeps, so the worker keeps going
			// until it next reads connected and throws NotConnectedException.
			worker.interrupt();
			worker = null;
			reset();
		}
	}
	
	private static class NotConnectedException extends RuntimeException {
	}
	
	// #########################################
	// # Ping
	
	/** Run the ping test. */
	private void startPing() {
		// Only starts from NOT_STARTED or FINISHED, never over a running test.
		if (!isRunning()) {
			state = State.PING;
			startStressTest();
		}
	}
	
	/** Ping servers and select best one. */
	private void startStressTest() {
		try {
			Thread.sleep(500L);
		} catch (InterruptedException ie) {
		}
		
		if (!connected) throw new NotConnectedException();
		
		try {
			List<Server> use = null;
			
			// With a server already chosen only that server is timed; otherwise the fetched user
			// servers are timed to pick one.
			if (server != null) { // server is selected -> stress test disabled.
				use = new LinkedList<Server>();
				use.add(server);
			} else { // automatic server selection -- ping the listed servers.
				Server.ServerGroups groups = Server.fetchServerLists();
				servers = groups.servers;
				use = groups.userServers;
			}
			
			long pingTimes[] = new long[use.size()];
			for (int j = 0; j < use.size(); ++j) {
				try {
					Server testedServer = use.get(j);
					Log2.log("ping domain=" + testedServer.getDomain());
					InetAddress in = InetAddress.getByName(testedServer.getDomain());
					Date start = new Date();
					
					// The start time is reset right before the fallback GET, so a failed
					// reachability check is not counted in the ping.
					if (!in.isReachable(1000)) {
						try {
							// Host not reachable, try with a GET request
							String full = testedServer.getScheme() + "://" + testedServer.getDomain();
							Log2.log("trying get request for ping: address=" + in);
							URL url = new URL(full);
							URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
							HttpGet req = new HttpGet(uri);
							
							BasicHttpParams httpParameters = new BasicHttpParams();
							HttpConnectionParams.setConnectionTimeout(httpParameters, 1000);
							HttpClient client = new DefaultHttpClient(httpParameters);
							
							HttpResponse rp = null;
							
							// prepare start time
							start = new Date();
							rp = client.execute(req);
							
							if (rp.getStatusLine().getStatusCode() != 200) {
								throw new RuntimeException();
							}
						} catch (SocketTimeoutException e) {
							throw new RuntimeException();
						}
					}
					Date stop = new Date();
					
					pingTimes[j] = stop.getTime() - start.getTime();
				} catch (Throwable t) {
					// A failed server gets Long.MAX_VALUE so it never wins the minimum. If every
					// server fails, the cast at onPingResult turns Long.MAX_VALUE into -1, which
					// takes the failed-ping path.
					pingTimes[j] = Long.MAX_VALUE;
				}
			} // end for time.
			
			// Get min ping time.
			long bestTime = pingTimes[0];
			int bestServerIndex = 0;
			for (int i = 1; i < pingTimes.length; i++) {
				if (pingTimes[i] < bestTime) {
					bestTime = pingTimes[i];
					bestServerIndex = i;
				}
			}
			
			// Without a preselected server this pass only picks the fastest one and resets to
			// NOT_STARTED; the next start runs the full test against it.
			if (server == null) {
				server = use.get(bestServerIndex);
				worker = null;
				reset();
			} else {
				onPingResult((int) bestTime);
			}
		} catch (Exception e) {
			// On error report a failed ping
			onPingResult(-1);
		}
	}
	
	private void startDownload() {
		try {
			Thread.sleep(500L);
		} catch (InterruptedException ie) {
		}
		
		state = State.DOWNLOAD;
		percentileSpeed = 0d;
		maxRawSpeed = 0d;
		stageStartTime = new Date().getTime();
		samples = new LinkedList<Sample>();
		sortedSpeeds = new ArrayList<Double>();
		downloading = true;
		downloadImage(0, 3);
	}
	
	/**
	 * Download the test image with the given index from the server
	 * 
	 * @param byteSize upload length to use later, ignored unless positive
	 * @param index index of the test image
	 */
	private void downloadImage(int byteSize, int index) {
		boolean failed = false;
		InputStream httpIs = null;
		
		// Timing, speed window and samples restart for every image, so speeds are per image.
		stageStartTime = new Date().getTime();
		samples = new LinkedList<Sample>();
		sortedSpeeds = new ArrayList<Double>();
		imageIndex = index;
		
		// Each image after the first sets the upload size used later; 0 keeps the current one.
		if (byteSize > 0) uploadLength = byteSize;
		// Stage 1 is the first image, index 3; every call adds one stage.
		++downloadStage;
		
		try {
			String fullAddress = server.getScheme() + "://" + server.getDomain() + server.getDownloadPath() + "random" + index + ".jpg"
					+ "?id=" + IdGenerator.generateId(40);
			Log2.log("download address=" + fullAddress);
			URL url = new URL(fullAddress);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			HttpClient httpClient = new DefaultHttpClient();
			
			HttpGet httpGet = new HttpGet(uri);
			HttpResponse response = httpClient.execute(httpGet);
			httpIs = new BufferedInputStream(response.getEntity().getContent());
			
			long bytesTotal = response.getEntity().getContentLength();
			
			int downloadBufferSize = 32 * 1024;
			byte[] buffer = new byte[downloadBufferSize];
			long bytesRead = 0;
			
			while (true) {
				long r = httpIs.read(buffer, 0, downloadBufferSize);
				
				if (r < 0) break;
				bytesRead += r;
				
				onDownloadProgress(bytesRead, bytesTotal);
				if (!connected) throw new NotConnectedException();
			}
		} catch (Exception e) {
			failed = true;
			Log.d("speedchecker", "TestEngine.downloadImage : exception=" + e);
		} finally {
			if (httpIs != null) {
				try {
					httpIs.close();
					httpIs = null;
				} catch (Exception e) {
					// silent
				}
			}
		}
		
		if (!connected) throw new NotConnectedException();
		
		if (failed) {
			onDownloadError();
		} else {
			nextDownloadStage();
		}
	}
	
	private void onDownloadProgress(long bytesReceived, long bytesTotal) {
		if (!connected) throw new NotConnectedException();
		if (!downloading || downloadStage <= 0) return;
		
		long timeElapsed = new Date().getTime() - stageStartTime;
		// Avoids dividing by zero elapsed time below.
		if (timeElapsed == 0L) return;
		
		// Maps this image onto the whole stage bar: stage 1 covers 0-30, stage 2 covers 30-100
		// with two rounds or 30-60 with three, and stage 3 covers 60-100. For example, half of
		// stage 2 with two rounds gives 30 + 70 * 0.5 = 65.
		double progress = ((double) bytesReceived) / bytesTotal;
		
		if (downloadStage == 1) progress *= 30;
		
		if (downloadStage == 2) {
			if (plannedRounds == 2) { // only 2
				progress = 30 + (70 * progress);
			}
			
			if (plannedRounds == 3) {
				progress = 30 + (30 * progress);
			}
		}
		
		if (downloadStage == 3) {
			progress = 60 + (40 * progress);
		}
		
		// Never below the highest progress so far, so the bar never moves back.
		if (progress < peakProgress) {
			progress = peakProgress;
		}
		peakProgress = progress;
		
		setStageProgress(progress);
		
		// Compute the current speed
		double speed = 0d;
		if (!samples.isEmpty()) {
			// Drops old samples while the second one is still more than 1000 ms old, so the first
			// sample stays about one second behind now.
			while (samples.size() > 1 && (timeElapsed - samples.get(1).timeMs) > 1000) {
				samples.removeFirst();
			}
			Sample first = samples.getFirst();
			
			long timeDiff = timeElapsed - first.timeMs;
			// Relative speed over about the last second
			speed = (((double) (bytesReceived - first.bytes)) / timeDiff) * 8d;
		} else {
			// Absolute speed since the stage start
			speed = (((double) bytesReceived) / timeElapsed) * 8d;
		}
		
		// A zero time difference against the first sample gives an infinite speed; that reading is
		// skipped.
		if (!Double.isInfinite(speed)) {
			samples.add(new Sample(timeElapsed, bytesReceived));
			
			double realSpeed = (((double) bytesReceived) / timeElapsed) * 8d;
			
			// Record at most one speed per 100ms of elapsed time.
			if (timeElapsed > 100 * sortedSpeeds.size()) {
				// Insert to the proper position to have sortedSpeeds
				// still sorted after it.
				int index;
				int left = 0;
				int right = sortedSpeeds.size();
				// Binary search for the first position whose speed is not lower; equal speeds go
				// in front of existing ones.
				while (left < right) {
					int middle = (left + right) / 2;
					
					if (speed > sortedSpeeds.get(middle)) {
						left = middle + 1;
					} else {
						right = middle;
					}
				}
				index = left;
				
				sortedSpeeds.add(index, speed);
			}
			
			// Takes the entry at 80% of the sorted list; with 10 entries, index 8.
			percentileSpeed = sortedSpeeds.get((sortedSpeeds.size() * 4) / 5);
			
			if (realSpeed > maxRawSpeed) {
				maxRawSpeed = realSpeed;
			}
			
			// A fast first round that has already passed 59% within 2 seconds earns a third image,
			// as long as one follows the current image.
			if (downloadStage <= 2 // 1 speed check & 1st test done
			&& plannedRounds < 3 // only 2 rounds planned
			&& progress > 59 // not much remained to move a progress bar
			&& timeElapsed < 2000 // less than 2 seconds to run another test
			&& (nextImageIndex(imageIndex)) > 0) { // a next image exists
				plannedRounds = 3;
			}
			
			smoothDownloadSpeed(speed, false);
		}
	}
	
	private void nextDownloadStage() {
		long timeElapsed = new Date().getTime() - stageStartTime;
		
		// Choose the next image by the duration of the first download
		if (downloadStage == 1) {
			// The three branches cover every duration, so stage 1 always moves on to a second
			// image chosen by link speed.
			if (timeElapsed <= 500) {
				// fast link
				downloadImage(100000, 5);
				return;
			} else if (timeElapsed <= 4000) {
				// medium link
				downloadImage(40000, 2);
				return;
			} else if (timeElapsed > 4000) {
				// slow link
				downloadImage(15000, 3);
				return;
			}
		}
		
		// Stops once the stage count reaches the planned rounds, 2 or 3.
		if (downloadStage <= 0 || downloadStage >= plannedRounds) {
			// Finished
			downloading = false;
			setStageProgress(100);
			
			// The reported download speed is the higher of the 80% sample and the best whole-image
			// average.
			if (maxRawSpeed > percentileSpeed) percentileSpeed = maxRawSpeed;
			animateDownloadFinish(percentileSpeed);
		} else {
			// Next stage
			downloadImage(0, nextImageIndex(imageIndex));
		}
	}
	
	private void onDownloadError() {
		animateUploadFinish(0.0);
	}
	
	private void startUpload() {
		try {
			Thread.sleep(500L);
		} catch (InterruptedException ie) {
		}
		
		state = State.UPLOAD;
		uploading = true;
		
		// The second pass sends five times the data; a 40000 upload size becomes 200000.
		if (firstUploadPass) {
			uploadPayload = randomPayload(uploadLength);
			stageStartTime = new Date().getTime();
			uploadData();
		} else {
			uploadLength *= 5;
			uploadPayload = randomPayload(uploadLength);
			stageStartTime = new Date().getTime();
			uploadData();
		}
	}
	
	private void uploadData() {
		try {
			String fullUrl = server.getScheme() + "://" + server.getDomain() + server.getUploadPath() 
				+ "upload." + server.getScript() + "?id=" + IdGenerator.generateId(40);
			URL url = new URL(fullUrl);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost request = new HttpPost(uri);
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
			pairs.add(new BasicNameValuePair("data", uploadPayload));
			request.setEntity(new UrlEncodedFormEntity(pairs));

			stageStartTime = new Date().getTime();
			
			HttpContext localCtx = new BasicHttpContext();
			// The watcher polls sent bytes from the connection in the context while execute
			// blocks.
			UploadWatcher watcher = new UploadWatcher(localCtx, firstUploadPass);
			new Thread(watcher).start();
			httpClient.execute(request, localCtx);
			
			onUploadComplete(true);
			
		} catch (Exception e) {
			Log.d(TestHolderFragment.TAG, "Upload test failed: " + e);
			onUploadComplete(false);
		}
		if (!connected) throw new NotConnectedException();
	}
	
	private class UploadWatcher implements Runnable {
		
		private HttpContext context;
		private boolean firstPass;
		
		public UploadWatcher(HttpContext ctx, boolean firstPass) {
			super();
			this.context = ctx;
			this.firstPass = firstPass;
		}
		
		@Override
		public void run() {
			// Stops when the upload ends or the pass changes, so a first-pass watcher does not
			// report into the second pass. Exceptions are ignored and the poll repeats after the
			// same pause.
			while (TestEngine.this.uploading && firstPass == TestEngine.this.firstUploadPass)
				try {
					@SuppressWarnings("deprecation")
					int value = (int) ((AbstractClientConnAdapter) context.getAttribute(ExecutionContext.HTTP_CONNECTION)).getMetrics().getSentBytesCount();
					onUploadProgress(value);
					Thread.sleep(50);
				} catch (Exception e) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException ie) {
					}
				}
		}
	}
	
	private void onUploadProgress(int progress) {
		// The sent bytes fill half of the bar per pass: the first pass gives 0-50 and the second
		// 50-100.
		double passProgress = (progress * 50.0) / uploadLength;
		
		updateProgress(!firstUploadPass ? passProgress + 50 : passProgress, false);
		
		// Calculate upload speed
		long timeElapsed = new Date().getTime() - stageStartTime;
		double speed = (((double) progress) / timeElapsed) * 8d;
		
		smoothUploadSpeed(speed, false);
	}
	
	private void onUploadComplete(boolean success) {
		uploading = false;
		
		if (success) {
			// After the first pass succeeds, the second pass starts on this same thread.
			if (firstUploadPass) {
				firstUploadPass = false;
				
				long timeElapsed = new Date().getTime() - stageStartTime;
				firstUploadSpeed = (((double) uploadLength) / timeElapsed) * 8d;
				startUpload();
			} else {
				long timeElapsed = new Date().getTime() - stageStartTime;
				finalUploadSpeed = (((double) uploadLength) / timeElapsed) * 8d;
				
				// The final upload speed is never lower than the first-pass speed.
				if (finalUploadSpeed < firstUploadSpeed) finalUploadSpeed = firstUploadSpeed;
				smoothUploadSpeed(finalUploadSpeed, false);
				finishUploadTest();
			}
		} else {
			// A failed upload ends the test as a failed download does.
			animateUploadFinish(0.0);
		}
	}
	
	// #########################################
	// # Utils
	
	private int nextImageIndex(int i) {
		// @formatter:off
		switch (i) {
			// Image order is 3, 2, 4, 5; 0 means there is no next image.
			case 2: return 4;
			case 4: return 5;
			case 3: return 2;
		}
		
		return 0;
		// @formatter:on
	}
	
	private String randomPayload(int size) {
		StringBuilder sb = new StringBuilder(size);
		int newId;
		
		while (sb.length() < size) {
			// Appends decimal numbers from 1 to 100000000 until the length is reached, so the text
			// may run up to 9 characters over. It holds only digits, so form encoding does not
			// enlarge it.
			newId = ((int) Math.floor(Math.random() * 100000000)) + 1;
			sb.append(newId);
		}
		
		return sb.toString();
	}
	
	private static class Sample {
		long timeMs, bytes;
		
		Sample(long timeMs, long bytes) {
			this.timeMs = timeMs;
			this.bytes = bytes;
		}
	}
	
	// #########################################
	// # Step final
	
	/** Finish the test and save the data */
	private void finishUploadTest() {
		uploading = false;
		updateProgress(100, true);
		animateUploadFinish(finalUploadSpeed);
		onSpeedsReported(percentileSpeed, finalUploadSpeed);
	}
	
	/**
	 * Called when download & upload were finished
	 * and final speeds were reported.
	 */
	private void onSpeedsReported(double download, double upload) {
		
	}
	
	// #########################################
	// # Control
	
	private void onPingResult(int milliseconds) {
		if (!connected) throw new NotConnectedException();
		
		pingMs = milliseconds;
		
		state = State.PING_INERTIA;
		// if there is a ping result => got to download
		try {
			Thread.sleep(500L);
		} catch (InterruptedException ie) {
		}
		
		// A negative ping skips download and upload and goes straight to the finish, which saves
		// results and sets FINISHED.
		if (pingMs >= 0) {
			startDownload();
		} else {
			animateUploadFinish(0.0);
		}
	}
	
	private void setStageProgress(double progress) {
		stageProgress = (float) progress;
	}
	
	private void smoothDownloadSpeed(double downloadSpeed, boolean fullStep) {
		float goTo = (float) (downloadSpeed / 1024);
		// Without fullStep a nonzero speed moves at most 1% per update; from 100 toward 200 it
		// shows 101. A zero current speed or fullStep jumps straight to the target.
		if (this.downloadSpeed > 0 && !fullStep) {
			// Limit the speeds to smooth 1% steps for nice animation
			if (goTo > this.downloadSpeed * 1.01f) {
				goTo = this.downloadSpeed * 1.01f;
			} else if (goTo < this.downloadSpeed * 0.99f) {
				goTo = this.downloadSpeed * 0.99f;
			}
			
			this.downloadSpeed = goTo;
		} else {
			this.downloadSpeed = (float) (downloadSpeed / 1024);
		}
	}
	
	private void setDisplayedDownloadSpeed(double downloadSpeed) {
		displayedDownloadSpeed = (float) (downloadSpeed / 1024);
	}
	
	/** Finish the download stage and animate its result */
	private void animateDownloadFinish(double downloadSpeed) {
		if (!connected) throw new NotConnectedException();
		
		setStageProgress(100);
		
		smoothDownloadSpeed(downloadSpeed, true);
		setDisplayedDownloadSpeed(downloadSpeed);
		
		// Animate the values back to zero.
		state = State.DOWNLOAD_INERTIA;
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		
		// Over 750 ms, progress and displayed speed are scaled by one minus the ramp value, then
		// set to 0 before the upload starts.
		Curve inertia = new LinearRamp(0.0, 750.0);
		long start = System.currentTimeMillis(), now = start;
		while ((now - start) < 750) {
			double interArg = inertia.evaluate(now - start);
			
			setStageProgress((1 - interArg) * 100);
			setDisplayedDownloadSpeed((1 - interArg) * downloadSpeed);
			
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			
			now = System.currentTimeMillis();
		}
		
		setStageProgress(0);
		setDisplayedDownloadSpeed(0);
		startUpload();
	}
	
	/** Set the upload progress */
	private void updateProgress(double progress, boolean fullStep) {
		float targetProgress = (float) progress;
		// Without fullStep, a target not above the current value still nudges the bar up by 2,
		// capped at 50 in the first pass and 99 in the second.
		if (targetProgress <= this.progress && targetProgress < 100 && !fullStep) {
			targetProgress = this.progress + 2;
			
			if (firstUploadPass) {
				// Let the progress go only up to 50% during the first pass
				if (targetProgress > 50) targetProgress = 50;
			} else if (targetProgress > 99) {
				// Cannot reach 100% until we're done
				targetProgress = 99;
			}
		}
		this.progress = targetProgress;
	}
	
	private void setDisplayedUploadSpeed(double uploadSpeed) {
		displayedUploadSpeed = (float) (uploadSpeed / 1024);
	}
	
	private void smoothUploadSpeed(double uploadSpeed, boolean fullStep) {
		float goTo = (float) (uploadSpeed / 1024);
		if (this.uploadSpeed > 0 && !fullStep) {
			// Limit the speeds to smooth 1% steps for nice animation
			if (goTo > this.uploadSpeed * 1.01f) {
				goTo = this.uploadSpeed * 1.01f;
			} else if (goTo < this.uploadSpeed * 0.99f) {
				goTo = this.uploadSpeed * 0.99f;
			}
			
			this.uploadSpeed = goTo;
		} else {
			this.uploadSpeed = (float) (uploadSpeed / 1024);
		}
	}
	
	/** Save the results and animate the end of the test */
	private void animateUploadFinish(double uploadSpeed) {
		if (!connected) throw new NotConnectedException();
		
		// Save the results of the finished test; with no server chosen there is none to save them for
		if (server != null) ResultUploader.saveResults(server.getServerId(), (int) (downloadSpeed * 1024), (int) uploadSpeed, pingMs);
		
		updateProgress(100, true);
		smoothUploadSpeed(uploadSpeed, true);
		setDisplayedUploadSpeed(uploadSpeed);
		
		// Animate the values back to zero.
		state = State.UPLOAD_INERTIA;
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		
		Curve inertia = new LinearRamp(0.0, 750.0);
		long start = System.currentTimeMillis(), now = start;
		while ((now - start) < 750) {
			double interArg = inertia.evaluate(now - start);
			
			updateProgress((1 - interArg) * 100, true);
			setDisplayedUploadSpeed((1 - interArg) * uploadSpeed);
			
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			
			now = System.currentTimeMillis();
		}
		
		updateProgress(0, true);
		setDisplayedUploadSpeed(0);
		// Clearing the worker lets start run a new test after FINISHED.
		worker = null;
		state = State.FINISHED;
	}
}
