/*
 * Static helpers shared by the screens: they plug SVG support into Glide and show the app's error
 * dialogs and saved-image toasts. registerSvgDecoders has to run on the Glide instance before any
 * request from the builders here. Requests for SVG or PictureDrawable only resolve through the
 * decoder and transcoder it adds: SvgDecoder parses the loaded stream into an SVG, and
 * SvgDrawableTranscoder then draws that SVG into a PictureDrawable.
 */
package velvovan.svgviewer.helpers;

import android.content.Context;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import velvovan.svgviewer.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

public final class UtilFactory {
    /**
     * Edge in pixels of the file explorer's previews.
     */
    private static final int THUMB_SIZE = 256;

    private UtilFactory() {
    }

    /**
     * Teaches Glide to read an SVG (InputStream to SVG) and to draw it (SVG to PictureDrawable).
     */
    public static void registerSvgDecoders(Context context) {
        // The transcoder and the decoder together give Glide the chain from a loaded stream to a
        // drawable; append places the decoder after any already registered for the same classes.
        Glide.get(context).getRegistry()
                .register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder())
                .append(InputStream.class, SVG.class, new SvgDecoder());
    }

    public static RequestBuilder<PictureDrawable> getSVGRequestBuilder(Context context) {
        return Glide.with(context).as(PictureDrawable.class);
    }

    /**
     * override with a single value sets both width and height, so thumbnails are requested as 256
     * by 256 pixel squares.
     */
    public static RequestBuilder<PictureDrawable> getSvgThumbRequestBuilder(Context context) {
        return getSVGRequestBuilder(context).override(THUMB_SIZE);
    }

    public static RequestBuilder<SVG> getSVGRequest(Context context) {
        return Glide.with(context).as(SVG.class);
    }

    public static void showErrorMessage(Context context, String message) {
        showErrorMessage(context, message, context.getString(R.string.error_title));
    }

    /**
     * context must be an Activity, since an AlertDialog needs a window to show in.
     */
    public static void showErrorMessage(Context context, String message, String title) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * A null uri is accepted; the image_saved string then gets a null path argument.
     */
    public static void showSavedImageStatus(Context context, Uri uri) {
        String path = uri == null ? null : uri.getPath();
        Toast.makeText(context, context.getString(R.string.image_saved, path), Toast.LENGTH_LONG).show();
    }

    static class SvgDecoder implements ResourceDecoder<InputStream, SVG> {
        @Override
        public boolean handles(@NonNull InputStream source, @NonNull Options options) {
            // Every stream is claimed; one that is not an SVG fails later, in decode.
            return true;
        }

        @Override
        public Resource<SVG> decode(@NonNull InputStream source, int width, int height, @NonNull Options options) throws IOException {
            try {
                return new SimpleResource<>(SVG.getFromInputStream(source));
            } catch (SVGParseException e) {
                // SVGParseException is wrapped because decode may only throw IOException, which
                // Glide reports as a failed load.
                throw new IOException("Cannot load SVG from stream", e);
            }
        }
    }

    static class SvgDrawableTranscoder implements ResourceTranscoder<SVG, PictureDrawable> {
        @Override
        public Resource<PictureDrawable> transcode(@NonNull Resource<SVG> toTranscode, @NonNull Options options) {
            Picture picture = toTranscode.get().renderToPicture();
            return new SimpleResource<>(new PictureDrawable(picture));
        }
    }
}
