/*
 * Plays audio through an ijkplayer instance with video decoding switched off, and forwards its
 * callbacks to listeners supplied through setters. initialize stores the context and cache
 * settings and builds the player. prepare resets the player, applies proxy and cache options, sets
 * the data source and starts asynchronous preparation; onPrepared then marks the player ready and
 * starts playback if playWhenReady is set. The prepared and playing flags are shared state that
 * start, pause, stop, seek and the getters all consult. While playing, a runnable on a main-looper
 * handler reports progress every 200 ms, and HTTP status codes captured from native events feed
 * the error mapping in onError.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.flutter.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaMeta;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Audio player implementation backed by ijkplayer.
 */
public class IjkPlayerImpl implements VideoPlayer {
	/**
	 * A single static instance shared by every player, passed to IjkMediaPlayer.setFNCacheBridge
	 * each time initPlayer builds a player.
	 */
	public static final FnCacheBridge fnCacheBridge = new FnCacheBridge();

	/**
	 * Null until initPlayer runs and null again after release; most public methods check for null
	 * and then do nothing.
	 */
	public IjkMediaPlayer mediaPlayer;
	public Context context;
	public String cacheTag;
	public Boolean cacheEnabled;
	public PlaybackListener playbackListener;
	public ProgressListener progressListener;
	public EventListener eventListener;
	public MetaListener metaListener;
	public AudioSessionListener audioSessionListener;
	public int audioSessionId;

	public String currentUrl;
	public Map currentHeaders;
	public MediaMetaReader metaMapper;
	/**
	 * Holds the last positive HTTP status from native open or seek events. prepare resets it to 0
	 * so a status from the previous source cannot shape the next error mapping. It is volatile so
	 * a value written in the native-invoke callback is visible wherever onError later reads it.
	 */
	public volatile int httpCode;
	/**
	 * Set by applyCacheOptions only when a cache config exists for the URL, otherwise null after
	 * prepare; onError checks it.
	 */
	public String cacheKey;

	/**
	 * Set only by onPrepared and cleared by prepare, stop and release; start, seekTo and the
	 * position getters refuse to act while it is false.
	 */
	public boolean prepared = false;
	public boolean playing = false;
	public boolean buffering = false;
	/**
	 * Persists across prepare and release, so a value set before preparation is applied when
	 * onPrepared fires.
	 */
	public boolean playWhenReady = false;

	public final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Reposts itself every 200 ms and stops the chain as soon as the player is null, playback is
	 * paused or no progress listener is set; only startProgressUpdates restarts it. Buffered
	 * position is the current position plus cached audio, e.g. 30000 ms plus 5000 ms cached
	 * reports 35000.
	 */
	public final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (mediaPlayer == null || !playing || progressListener == null) {
				return;
			}
			long position = mediaPlayer.getCurrentPosition();
			long bufferedPosition = position + mediaPlayer.getAudioCachedDuration();
			progressListener.onProgress(position, bufferedPosition);
			handler.postDelayed(this, 200);
		}
	};

	/**
	 * Reserved inputs are checked first and override everything else. For IO errors the HTTP
	 * status from native events wins over extra: httpCode 404 with extra 503 gives 10007, while
	 * httpCode 0 with extra 503 gives 10008. An unmatched what value is still checked against
	 * httpCode, then any what below -100000 gives 10000, and everything else falls to 10006.
	 */
	public static int mapErrorCode(int what, int extra, int httpCode) {
		if (httpCode == PlayerErrorCodes.RESERVED_CODE || what == PlayerErrorCodes.RESERVED_WHAT || extra == PlayerErrorCodes.RESERVED_CODE) {
			return PlayerErrorCodes.RESERVED_CODE;
		}
		switch (what) {
			case IMediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			case IMediaPlayer.MEDIA_ERROR_MALFORMED:
				return 10000;
			case IMediaPlayer.MEDIA_ERROR_IO:
				if (httpCode >= 400 && httpCode < 500) {
					return 10007;
				}
				if (httpCode >= 500 && httpCode < 600) {
					return 10008;
				}
				if (extra >= 400 && extra < 500) {
					return 10007;
				}
				if (extra >= 500 && extra < 600) {
					return 10008;
				}
				return 10006;
			case IMediaPlayer.MEDIA_ERROR_TIMED_OUT:
				return 10002;
			case -22: // Invalid argument.
				return 10009;
		}
		if (httpCode >= 400 && httpCode < 500) {
			return 10007;
		}
		if (httpCode >= 500 && httpCode < 600) {
			return 10008;
		}
		if (what < -100000) {
			return 10000;
		}
		return 10006;
	}

	private void startProgressUpdates() {
		// Removing before posting keeps a repeated start from running two update chains at once,
		// which would double the reporting rate.
		handler.removeCallbacks(progressRunnable);
		handler.post(progressRunnable);
	}

	private void stopProgressUpdates() {
		handler.removeCallbacks(progressRunnable);
	}

	/**
	 * Does nothing if a player already exists, so initialize and prepare can both call it; after
	 * release it builds a fresh player with all options and listeners applied again.
	 */
	private void initPlayer() {
		if (mediaPlayer != null) {
			return;
		}

		mediaPlayer = new IjkMediaPlayer();

		// Use software decoding
		mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
		mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
		mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
		mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);

		// Don't start playback automatically once prepared
		mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);

		// Audio only
		mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "an", 0);  // Enable audio
		mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "vn", 1);  // Disable video

		mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", 10000000);  // 10 seconds
		mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);  // Auto-reconnect
		// Allow IJK internal streams used by native cache to pass scheme validation.
		mediaPlayer.setOption(
			IjkMediaPlayer.OPT_CATEGORY_FORMAT,
			"protocol_whitelist",
			"async,cache,crypto,file,http,https,ijkhttphook,ijkinject,ijklivehook,ijklongurl,ijksegment,"
				+ "ijktcphook,pipe,rtp,tcp,tls,udp,ijkurlhook,fnmov,fncache,data"
		);
		IjkMediaPlayer.setFNCacheBridge(fnCacheBridge);

		bindListeners();

		// Set audio stream type
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The session id is reported only here, so an audio session listener must be registered
		// before the player is created to receive it.
		audioSessionId = mediaPlayer.getAudioSessionId();
		if (audioSessionListener != null) {
			audioSessionListener.onAudioSessionIdChanged(audioSessionId);
		}
		Log.d("IjkPlayerImpl", "IjkMediaPlayer initialized with audio session ID: " + audioSessionId);
	}

	@Override
	public void setMetaListener(MetaListener listener) {
		this.metaListener = listener;
	}

	@Override
	public void setAudioSessionListener(AudioSessionListener listener) {
		this.audioSessionListener = listener;
	}

	@Override
	public void initialize(Context context, String cacheTag, Boolean cacheEnabled) {
		this.context = context;
		this.cacheTag = cacheTag;
		this.cacheEnabled = cacheEnabled;
		initPlayer();
		createMetaMapper();
	}

	@Override
	public void setEventListener(EventListener listener) {
		this.eventListener = listener;
	}

	/**
	 * Only buffering start and end change state and reach the listener; the other handled codes
	 * are only logged. Returning false leaves the event otherwise unhandled.
	 */
	public final boolean onInfo(IMediaPlayer mp, int what, int extra) {
		switch (what) {
			case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
				Log.d("IjkPlayerImpl", "MEDIA_INFO_BUFFERING_START");
				buffering = true;
				if (playbackListener != null) {
					playbackListener.onBufferingStart();
				}
				break;
			case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
				Log.d("IjkPlayerImpl", "MEDIA_INFO_BUFFERING_END");
				buffering = false;
				if (playbackListener != null) {
					playbackListener.onBufferingEnd();
				}
				break;
			case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				Log.d("IjkPlayerImpl", "MEDIA_INFO_VIDEO_RENDERING_START");
				break;
			case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				Log.d("IjkPlayerImpl", "MEDIA_INFO_NOT_SEEKABLE");
				break;
		}
		return false;
	}

	@Override
	public void setPlaybackListener(PlaybackListener listener) {
		this.playbackListener = listener;
	}

	@Override
	public void setProgressListener(ProgressListener listener) {
		this.progressListener = listener;
	}

	public final void dispatchMediaMeta() {
		// Runs only when caching is enabled and createMetaMapper built a reader; the mapped result
		// is posted to the main-looper handler, and a null or empty map posts nothing.
		if (mediaPlayer == null || metaListener == null || !Boolean.TRUE.equals(cacheEnabled) || metaMapper == null) {
			return;
		}

		IjkMediaMeta meta = IjkMediaMeta.parse(mediaPlayer.getMediaMeta());
		if (meta == null) {
			return;
		}

		Map map = metaMapper.read(meta);
		if (map == null || map.isEmpty()) {
			return;
		}

		handler.post(() -> notifyMetaListener(map));
	}

	public void pause() {
		if (mediaPlayer == null) {
			Log.w("IjkPlayerImpl", "Player not initialized");
			return;
		}
		// Acting only while playing keeps a repeated pause from sending a second
		// onPlayingChanged(false).
		if (playing) {
			mediaPlayer.pause();
			playing = false;
			stopProgressUpdates();
			if (playbackListener != null) {
				playbackListener.onPlayingChanged(false);
			}
			Log.d("IjkPlayerImpl", "pause");
		}
	}

	@Override
	public void prepare(String url, Map headers) {
		// The reset clears the previous source before the flags and per-source fields are cleared.
		// Headers are copied so that removing the proxy header does not change the caller's map,
		// and currentHeaders is stored after that removal. Cache options must be applied before
		// setDataSource. Only IOException is reported, as code -1; the outcome of prepareAsync
		// arrives later through onPrepared or onError.
		initPlayer();

		try {
			mediaPlayer.reset();
			prepared = false;
			playing = false;
			httpCode = 0;
			currentUrl = url;
			cacheKey = null;

			Map requestHeaders = headers == null ? null : new HashMap(headers);
			applyProxyOption(requestHeaders, url);

			currentHeaders = requestHeaders;

			// Apply fncache (native cache) options
			applyCacheOptions(url);

			// Set data source with custom headers
			if (requestHeaders != null && !requestHeaders.isEmpty()) {
				// This overload needs the context stored by initialize, so a prepare with
				// non-empty headers relies on initialize having run first.
				Uri uri = Uri.parse(url);
				mediaPlayer.setDataSource(context, uri, requestHeaders);
			} else {
				mediaPlayer.setDataSource(url);
			}

			mediaPlayer.prepareAsync();
			Log.d("IjkPlayerImpl", "prepareDataSource: " + url);
		} catch (IOException e) {
			Log.e("IjkPlayerImpl", "prepareDataSource failed", e);
			if (playbackListener != null) {
				playbackListener.onError(-1, "Failed to set data source: " + e.getMessage());
			}
		}
	}

	public final void createMetaMapper() {
		// Leaves metaMapper null when caching is off or no context exists, which makes
		// dispatchMediaMeta return early.
		if (!Boolean.TRUE.equals(cacheEnabled) || context == null) {
			metaMapper = null;
			return;
		}
		metaMapper = new MediaMetaReader(context, cacheTag);
	}

	@Override
	public void release() {
		// Removing the runnable first stops any pending progress report before the player becomes
		// null. Listeners and playWhenReady are kept for the next player.
		handler.removeCallbacks(progressRunnable);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		prepared = false;
		playing = false;
		Log.d("IjkPlayerImpl", "IjkMediaPlayer released");
	}

	public final void bindListeners() {
		mediaPlayer.setOnNativeInvokeListener((what, args) -> onNativeInvoke(what, args));
		mediaPlayer.setOnPreparedListener(mp -> onPrepared(mp));
		mediaPlayer.setOnCompletionListener(mp -> onCompletion(mp));
		mediaPlayer.setOnErrorListener((mp, what, extra) -> onError(mp, what, extra));
		mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
			// Buffering state is tracked through info events instead.
		});
		mediaPlayer.setOnSeekCompleteListener(mp -> onSeekComplete(mp));
		mediaPlayer.setOnInfoListener((mp, what, extra) -> onInfo(mp, what, extra));
	}

	public final boolean isRemoteHttpUrl(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String authority = uri.getHost();

		boolean isHttpScheme = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
		boolean isLoopback = "127.0.0.1".equals(authority)
			|| "localhost".equalsIgnoreCase(authority)
			|| "::1".equals(authority);
		return isHttpScheme && authority != null && !isLoopback;
	}

	public void start() {
		if (mediaPlayer == null) {
			Log.w("IjkPlayerImpl", "Player not initialized");
			return;
		}
		// Calling start before onPrepared is only logged; playback begins later through
		// playWhenReady in onPrepared.
		if (prepared) {
			if (!playing) {
				mediaPlayer.start();
				playing = true;
				startProgressUpdates();
				if (playbackListener != null) {
					playbackListener.onPlayingChanged(true);
				}
				Log.d("IjkPlayerImpl", "start");
			}
		} else {
			Log.w("IjkPlayerImpl", "Player not prepared yet");
		}
	}

	@Override
	public boolean isPlayWhenReady() {
		return playWhenReady;
	}

	@Override
	public long getBufferedPosition() {
		if (mediaPlayer == null || !prepared) {
			return -1;
		}
		long duration = mediaPlayer.getDuration();
		// A duration that is zero or negative yields -1 rather than a buffered position.
		if (duration <= 0) {
			return -1;
		}
		return mediaPlayer.getCurrentPosition() + mediaPlayer.getAudioCachedDuration();
	}

	@Override
	public long getCurrentPosition() {
		if (mediaPlayer == null || !prepared) {
			return -1;
		}
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public long getDuration() {
		if (mediaPlayer == null || !prepared) {
			return -1;
		}
		return mediaPlayer.getDuration();
	}

	@Override
	public void setAudioAttributes(AudioAttributesConfig config) {
		// Not supported by ijkplayer; only logs a warning
		Log.w("IjkPlayerImpl", "setAudioAttributes not fully supported by ijkplayer");
	}

	@Override
	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
		// When not yet prepared, only the flag is stored, and onPrepared starts playback later.
		if (playWhenReady && prepared && !playing) {
			start();
		} else if (!playWhenReady && playing) {
			pause();
		}
	}

	/**
	 * Apply ijkplayer HTTP cache options for native fncache stream protocol.
	 * Call this before setDataSource() to enable native caching.
	 */
	public final void applyCacheOptions(String url) {
		// With no config the method returns before setting any option, so cacheKey stays null and
		// the source plays without these options.
		FnCacheConfig cacheConfig = FnCacheConfigs.forUrl(url);
		if (cacheConfig == null) {
			return;
		}
		cacheKey = cacheConfig.cacheKey();
		mediaPlayer.setOption(
			IjkMediaPlayer.OPT_CATEGORY_FORMAT,
			"fncache_cache_key",
			cacheConfig.cacheKey()
		);
		mediaPlayer.setOption(
			IjkMediaPlayer.OPT_CATEGORY_FORMAT,
			"fncache_cache_dir",
			cacheConfig.cacheDir().getPath()
		);
		mediaPlayer.setOption(
			IjkMediaPlayer.OPT_CATEGORY_FORMAT,
			"fncache_eviction_mode",
			cacheConfig.evictionMode().value()
		);
		mediaPlayer.setOption(
			IjkMediaPlayer.OPT_CATEGORY_FORMAT,
			"fncache_fill_mode",
			cacheConfig.fillMode().value()
		);
		mediaPlayer.setOption(
			IjkMediaPlayer.OPT_CATEGORY_FORMAT,
			"fncache_sticky_eof",
			1
		);
		mediaPlayer.setOption(
			IjkMediaPlayer.OPT_CATEGORY_FORMAT,
			"protocol_whitelist",
			"async,cache,crypto,file,http,https,ijkhttphook,ijkinject,ijklivehook,ijklongurl,ijksegment,"
				+ "ijktcphook,pipe,rtp,tcp,tls,udp,ijkurlhook,fnmov,fncache,data"
		);
		// The log shows a hex hash of the cache key rather than the key itself.
		Log.d(
			"IjkPlayerImpl",
			"apply fncache options taskKey=" + cacheConfig.taskKey()
				+ " connectionHash=" + Integer.toHexString(cacheConfig.cacheKey().hashCode())
				+ " cacheDir=" + cacheConfig.cacheDir().getPath()
				+ " fillMode=" + cacheConfig.fillMode().value()
				+ " evictionMode=" + cacheConfig.evictionMode().value()
		);
	}

	public final void applyProxyOption(Map requestHeaders, String originalUrl) {
		// The proxy header is always removed from the request headers, even when it goes unused,
		// so it is never sent as an ordinary request header.
		String proxyUrl = requestHeaders == null
			? null
			: (String) requestHeaders.remove("X-TRIM-IJK-HTTP-Proxy");
		String effectiveProxyUrl = !isRemoteHttpUrl(originalUrl) || proxyUrl == null ? "" : proxyUrl;
		mediaPlayer.setOption(
			IjkMediaPlayer.OPT_CATEGORY_FORMAT,
			"http_proxy",
			effectiveProxyUrl
		);
	}

	// Core player operations
	@Override
	public void seekTo(long position) {
		// Seeks requested before onPrepared are dropped, not queued.
		if (mediaPlayer != null && prepared) {
			mediaPlayer.accurateSeek(position);
			Log.d("IjkPlayerImpl", "accurateSeek: " + position);
		}
	}

	@Override
	public void setLooping(boolean loop) {
		if (mediaPlayer != null) {
			mediaPlayer.setLooping(loop);
		}
	}

	@Override
	public void setPlaybackSpeed(float speed) {
		if (mediaPlayer != null) {
			mediaPlayer.setSpeed(speed);
			Log.d("IjkPlayerImpl", "setPlaybackSpeed: " + speed);
		}
	}

	@Override
	public void setVolume(float left, float right) {
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(left, right);
		}
	}

	@Override
	public void stop() {
		// Clearing prepared means start refuses to play until prepare runs again.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			playing = false;
			prepared = false;
			stopProgressUpdates();
			if (playbackListener != null) {
				playbackListener.onPlayingChanged(false);
			}
			Log.d("IjkPlayerImpl", "stop");
		}
	}

	public final void notifyMetaListener(Map map) {
		// Runs on the main-looper handler because dispatchMediaMeta posts it there.
		metaListener.onMeta(map);
	}

	public final boolean onNativeInvoke(int what, Bundle args) {
		// Native HTTP open / seek finished events carrying the HTTP status
		if (what == IjkMediaPlayer.OnNativeInvokeListener.EVENT_DID_HTTP_OPEN
				|| what == IjkMediaPlayer.OnNativeInvokeListener.EVENT_DID_HTTP_SEEK) {
			int value = 0;
			if (args != null) {
				value = args.getInt("http_code", 0);
			}
			// A missing or zero http_code keeps the earlier status instead of clearing it.
			if (value > 0) {
				httpCode = value;
			}
		}
		return true;
	}

	/**
	 * The listener gets the duration first, then metadata is dispatched, and auto-start runs last.
	 */
	public final void onPrepared(IMediaPlayer mp) {
		Log.d("IjkPlayerImpl", "onPrepared");
		prepared = true;
		if (playbackListener != null) {
			long durationMs = mediaPlayer.getDuration();
			playbackListener.onPrepared(durationMs);
		}
		dispatchMediaMeta();

		// Start if playWhenReady is set
		if (playWhenReady) {
			start();
		}
	}

	/**
	 * prepared stays true, so the flags let start be called again after completion.
	 */
	public final void onCompletion(IMediaPlayer mp) {
		Log.d("IjkPlayerImpl", "onCompletion");
		playing = false;
		stopProgressUpdates();
		if (playbackListener != null) {
			playbackListener.onCompletion();
		}
	}

	public final boolean onError(IMediaPlayer mp, int what, int extra) {
		Log.e("IjkPlayerImpl", "onError: what=" + what + ", extra=" + extra);
		playing = false;
		stopProgressUpdates();
		int mappedErrorCode = mapErrorCode(what, extra, httpCode);
		// Whenever the cache key marks a cached source, any mapped code becomes the reserved code,
		// so a network-derived code is never reported for cached playback.
		if (mappedErrorCode != PlayerErrorCodes.RESERVED_CODE && UrlUtils.isCachedSource(cacheKey)) {
			mappedErrorCode = PlayerErrorCodes.RESERVED_CODE;
		}
		if (playbackListener != null) {
			playbackListener.onError(mappedErrorCode, "IjkPlayer error: what=" + what + ", extra=" + extra);
		}
		return true;
	}

	public final void onSeekComplete(IMediaPlayer mp) {
		Log.d("IjkPlayerImpl", "onSeekComplete");
		if (playbackListener != null) {
			playbackListener.onSeekComplete();
		}
	}
}
