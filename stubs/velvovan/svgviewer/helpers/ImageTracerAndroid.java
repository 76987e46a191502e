// Stand-in for the vendored raster-to-SVG tracer, which no registry serves: a small tracer of its
// own, written from its caller. Pixels are smoothed (the "blurdelta" option), grouped by colour
// (the palette, or channels rounded to six levels) and written as one path of row runs per colour,
// filled with the average colour of its pixels.
package velvovan.svgviewer.helpers;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class ImageTracerAndroid {

    public static String imageToSVG(Bitmap bitmap, HashMap<String, Object> options, byte[][] palette) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Object blurDelta = options == null ? null : options.get("blurdelta");
        if (blurDelta instanceof Number) {
            pixels = selectiveBlur(pixels, width, height, ((Number) blurDelta).floatValue());
        }

        // colour key -> [sum r, sum g, sum b, sum a, count] and its path data
        Map<Integer, long[]> sums = new LinkedHashMap<>();
        Map<Integer, StringBuilder> paths = new LinkedHashMap<>();
        for (int y = 0; y < height; y++) {
            int x = 0;
            while (x < width) {
                int key = colorKey(pixels[y * width + x], palette);
                int end = x;
                long[] sum = sums.computeIfAbsent(key, k -> new long[5]);
                while (end < width && colorKey(pixels[y * width + end], palette) == key) {
                    int pixel = pixels[y * width + end];
                    sum[0] += Color.red(pixel);
                    sum[1] += Color.green(pixel);
                    sum[2] += Color.blue(pixel);
                    sum[3] += Color.alpha(pixel);
                    sum[4]++;
                    end++;
                }
                if (key != TRANSPARENT) {
                    paths.computeIfAbsent(key, k -> new StringBuilder())
                            .append('M').append(x).append(' ').append(y)
                            .append('h').append(end - x).append("v1h").append(x - end).append('z');
                }
                x = end;
            }
        }

        StringBuilder svg = new StringBuilder();
        svg.append(String.format(Locale.US,
                "<svg width=\"%d\" height=\"%d\" viewBox=\"0 0 %d %d\" version=\"1.1\" xmlns=\"http://www.w3.org/2000/svg\">",
                width, height, width, height));
        for (Map.Entry<Integer, StringBuilder> path : paths.entrySet()) {
            long[] sum = sums.get(path.getKey());
            svg.append(String.format(Locale.US,
                    "<path fill=\"rgb(%d,%d,%d)\" opacity=\"%.3f\" d=\"%s\"/>",
                    sum[0] / sum[4], sum[1] / sum[4], sum[2] / sum[4], sum[3] / sum[4] / 255f, path.getValue()));
        }
        return svg.append("</svg>").toString();
    }

    private static final int TRANSPARENT = -1;

    /**
     * The index of the nearest palette colour, or the colour with each channel rounded to one of
     * six levels; mostly transparent pixels are left out.
     */
    private static int colorKey(int pixel, byte[][] palette) {
        if (Color.alpha(pixel) < 128) {
            return TRANSPARENT;
        }
        if (palette == null) {
            return ((Color.red(pixel) + 25) / 51) * 36 + ((Color.green(pixel) + 25) / 51) * 6 + (Color.blue(pixel) + 25) / 51;
        }
        int best = 0, bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int distance = Math.abs(Color.red(pixel) - (palette[i][0] & 0xff))
                    + Math.abs(Color.green(pixel) - (palette[i][1] & 0xff))
                    + Math.abs(Color.blue(pixel) - (palette[i][2] & 0xff));
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Replaces each pixel by the average of its 3x3 neighbourhood where the two differ by at most
     * delta (summed over the channels), so flat areas are smoothed and edges are kept.
     */
    private static int[] selectiveBlur(int[] pixels, int width, int height, float delta) {
        int[] result = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int r = 0, g = 0, b = 0, a = 0, n = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx, ny = y + dy;
                        if (nx >= 0 && ny >= 0 && nx < width && ny < height) {
                            int p = pixels[ny * width + nx];
                            r += Color.red(p);
                            g += Color.green(p);
                            b += Color.blue(p);
                            a += Color.alpha(p);
                            n++;
                        }
                    }
                }
                int pixel = pixels[y * width + x];
                int blurred = Color.argb(a / n, r / n, g / n, b / n);
                float difference = Math.abs(Color.red(pixel) - r / n) + Math.abs(Color.green(pixel) - g / n)
                        + Math.abs(Color.blue(pixel) - b / n) + Math.abs(Color.alpha(pixel) - a / n);
                result[y * width + x] = difference <= delta ? blurred : pixel;
            }
        }
        return result;
    }
}
