package unnamed;

import android.content.Context;
import android.net.Uri;

/** Builds load data for media store Uris. */
public class MediaUriLoader implements ModelLoader {

  public static class MediaUriLoaderFactory implements ModelLoaderFactory {
    public final Context appContext;

    public MediaUriLoaderFactory(Context appContext) {
      this.appContext = appContext;
    }

    @Override
    public ModelLoader build(MultiModelContext context) {
      return new MediaUriLoader(appContext);
    }
  }

  public final Context appContext;

  public MediaUriLoader(Context appContext) {
    // Keeps the application context, so the loader does not hold a shorter-lived context alive.
    this.appContext = appContext.getApplicationContext();
  }

  @Override
  public boolean handles(Object uri) {
    // Casts without checking, so a model that is not a Uri throws ClassCastException.
    return handlesUri((Uri) uri);
  }

  @Override
  public LoadData buildLoadData(Object uri, int width, int height, Options options) {
    return buildUriLoadData((Uri) uri, width, height, options);
  }

  /**
   * Returns null when the dimensions are invalid or the frame option is not -1.
   */
  public LoadData buildUriLoadData(Uri uri, int width, int height, Options options) {
    if (!MediaStoreUtils.isValidDimensions(width, height)) {
      return null;
    }
    if (isFrameNotSet(options)) {
      return new LoadData(
          new UriSourceKey(uri),
          ThumbnailFetchers.create(appContext, uri));
    }
    return null;
  }

  public boolean handlesUri(Uri uri) {
    return MediaStoreUtils.isMediaStoreUri(uri);
  }

  /**
   * True only when the frame option is present and equals -1. An absent option gives false.
   */
  public final boolean isFrameNotSet(Options options) {
    Long frame = (Long) options.get(VideoFrameOptions.FRAME_OPTION);
    return frame != null && (long) frame == -1L;
  }
}
