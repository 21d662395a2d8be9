/*
 * Glide model loader for media store Uris. Its factory creates a new loader from the stored
 * context each time build is called. handles accepts only media store Uris, and buildLoadData
 * returns a video thumbnail fetcher keyed by the Uri. Models arrive as Object and are cast to Uri,
 * so a model of any other type throws ClassCastException. A load is built only for valid
 * dimensions with the target frame at its default; every other request returns null.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.data.mediastore.ThumbFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.resource.bitmap.VideoDecoder;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.util.Util;

/** Builds load data for media store Uris. */
public class MediaUriLoader implements ModelLoader {

  public static class MediaUriLoaderFactory implements ModelLoaderFactory {
    public final Context appContext;

    public MediaUriLoaderFactory(Context appContext) {
      this.appContext = appContext;
    }

    @Override
    public ModelLoader build(MultiModelLoaderFactory multiFactory) {
      return new MediaUriLoader(appContext);
    }

    @Override
    public void teardown() {
    }
  }

  public final Context appContext;

  public MediaUriLoader(Context appContext) {
    // Keeps the application context rather than the one passed in, so the loader holds no
    // reference to an Activity.
    this.appContext = appContext.getApplicationContext();
  }

  @Override
  public boolean handles(Object uri) {
    return handlesUri((Uri) uri);
  }

  @Override
  public LoadData buildLoadData(Object uri, int width, int height, Options options) {
    return buildUriLoadData((Uri) uri, width, height, options);
  }

  public LoadData buildUriLoadData(Uri uri, int width, int height, Options options) {
    // Any width and height pair that Glide's Util does not accept as valid dimensions yields null.
    if (!Util.isValidDimensions(width, height)) {
      return null;
    }
    if (isFrameNotSet(options)) {
      return new LoadData(
          new ObjectKey(uri),
          ThumbFetcher.buildVideoFetcher(appContext, uri));
    }
    return null;
  }

  public boolean handlesUri(Uri uri) {
    return MediaStoreUtil.isMediaStoreUri(uri);
  }

  /**
   * True only when the frame option is VideoDecoder.DEFAULT_FRAME, its value when none is set.
   */
  public final boolean isFrameNotSet(Options options) {
    Long frame = options.get(VideoDecoder.TARGET_FRAME);
    // The null check comes before the unboxing comparison, so a missing option gives false instead
    // of a NullPointerException.
    return frame != null && frame == VideoDecoder.DEFAULT_FRAME;
  }
}
