/*
 * Bridges a Flutter method channel to PAG animation players, each drawing into a Flutter texture
 * of its own. initPag loads the file, creates a surface texture and a Surface on it, and stores
 * player, texture and Surface under the texture id in three parallel maps. It then chains the
 * player's initialize and bindSurface callbacks before replying. Every other call finds its player
 * by the "textureId" argument and forwards to it. Release removes all three entries at once and
 * frees the Surface and texture only when the player's asynchronous release calls back.
 */
package com.example.flutter_pag_plugin;

import android.view.Surface;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;

import org.libpag.PAGFile;

/**
 * Channel "flutter_pag_plugin": each initPag loads a .pag file into a FlutterPagPlayer drawing on
 * a new Flutter texture; the other calls address that player by its textureId.
 */
public class FlutterPagPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  /**
   * The three maps are kept in step: initPag adds an entry to each under the same id, and release
   * removes all three together.
   */
  private final Map<Long, FlutterPagPlayer> players = new HashMap<>();

  private final Map<Long, TextureRegistry.SurfaceTextureEntry> textures = new HashMap<>();

  private final Map<Long, Surface> surfaces = new HashMap<>();

  private MethodChannel channel;

  private TextureRegistry textureRegistry;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    textureRegistry = binding.getTextureRegistry();
    channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_pag_plugin");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
    // Keys are copied first because release removes entries from players; iterating the live key
    // set while removing would throw ConcurrentModificationException.
    for (Long textureId : players.keySet().toArray(new Long[0])) {
      // A null result means no Dart caller waits for an answer.
      release(textureId, null);
    }
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if ("initPag".equals(call.method)) {
      initPag(call, result);
      return;
    }
    // The id arrives as a Number because a Dart int can come as Integer or Long; longValue() turns
    // it into the map's key type.
    Number textureId = call.argument("textureId");
    // A missing or unknown id ends in "no_player", so a second release of the same id answers with
    // that error.
    FlutterPagPlayer player = textureId == null ? null : players.get(textureId.longValue());
    if (player == null) {
      result.error("no_player", "No PAG player for textureId " + textureId, null);
      return;
    }
    switch (call.method) {
      case "start": player.start(); break;
      case "stop": player.stop(); break;
      case "pause": player.pause(); break;
      case "setProgress": player.setProgressValue(number(call, "progress", 0).doubleValue()); break;
      case "playAudio": player.playAudio(); break;
      case "pauseAudio": player.pauseAudio(); break;
      case "getLayersUnderPoint":
        // The answer comes later from the callback, so this case returns instead of reaching the
        // success(null) below.
        player.layersUnderPoint(number(call, "x", 0).floatValue(), number(call, "y", 0).floatValue(),
            (names, failure) -> {
              if (failure == null) {
                result.success(names);
              } else {
                result.error("layers_failed", String.valueOf(failure), null);
              }
            });
        return;
      case "getFlushStats":
        HashMap<String, Object> stats = new HashMap<>();
        player.addFlushStats(stats);
        FlutterPagPlayer.addProcessFlushStats(stats);
        result.success(stats);
        return;
      case "release":
        release(textureId.longValue(), result);
        return;
      default:
        result.notImplemented();
        return;
    }
    // Only the synchronous commands, start through pauseAudio, get here.
    result.success(null);
  }

  /**
   * Returns the fallback when the argument is absent; for example, no "repeatCount" gives 1 in
   * initPag.
   */
  private static Number number(MethodCall call, String key, Number fallback) {
    Number value = call.argument(key);
    return value != null ? value : fallback;
  }

  /** Answers once the composition is loaded and bound to the texture: {textureId, duration (µs)}. */
  private void initPag(MethodCall call, MethodChannel.Result result) {
    String path = call.argument("path");
    // A failed load happens before any texture exists, so there is nothing to undo.
    PAGFile file = PAGFile.Load(path);
    if (file == null) {
      result.error("load_failed", "Could not load PAG file " + path, null);
      return;
    }
    TextureRegistry.SurfaceTextureEntry texture = textureRegistry.createSurfaceTexture();
    long textureId = texture.id();
    FlutterPagPlayer player = new FlutterPagPlayer();
    Surface surface = new Surface(texture.surfaceTexture());
    // The maps are filled before initialize so that a failure path's release(textureId) finds
    // every entry.
    players.put(textureId, player);
    textures.put(textureId, texture);
    surfaces.put(textureId, surface);
    // Audio is on unless the caller passes an explicit false; a missing value counts as true.
    Boolean audio = call.argument("audio");
    player.initialize(file, number(call, "initProgress", 0).doubleValue(), channel, textureId,
        audio == null || audio, loaded -> player.bindSurface(surface, bound -> {
          Throwable failure = loaded != null ? loaded : bound;
          if (failure != null) {
            // Teardown goes through release with no result, so Dart receives only "init_failed".
            release(textureId, null);
            result.error("init_failed", String.valueOf(failure), null);
            return;
          }
          player.configureAnimator(number(call, "repeatCount", 1).intValue());
          // Only an explicit true starts playback; a missing value leaves the player stopped.
          if (Boolean.TRUE.equals(call.argument("autoPlay"))) {
            player.start();
          }
          Map<String, Object> reply = new HashMap<>();
          reply.put("textureId", textureId);
          reply.put("duration", player.duration());
          result.success(reply);
        }));
  }

  /** The texture goes once the player's native release is done; its lane slot only if that succeeded. */
  private void release(long textureId, MethodChannel.Result result) {
    // Entries leave the maps before the asynchronous release, so any further call on this id gets
    // "no_player" at once.
    FlutterPagPlayer player = players.remove(textureId);
    TextureRegistry.SurfaceTextureEntry texture = textures.remove(textureId);
    Surface surface = surfaces.remove(textureId);
    if (player == null) {
      return;
    }
    player.releaseAsync(failure -> {
      // The Surface and then its texture are released whether or not the native release failed.
      surface.release();
      texture.release();
      if (failure == null) {
        player.confirmResourcesReleased();
      }
      // Internal releases (detach, failed init) pass no result and stop here.
      if (result == null) {
        return;
      }
      if (failure == null) {
        result.success(null);
      } else {
        result.error("release_failed", String.valueOf(failure), null);
      }
    });
  }
}
